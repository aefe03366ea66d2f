/*
 * Bridges adapter callbacks to the AdView: load requests call loadAd, errors go to
 * AdView.handleAdError, and player events go to the current adBuilder.
 */
package com.misavo.library;

import com.misavo.library.error.AdError;
import com.misavo.library.adapter.AdAdapterListener;
import com.misavo.library.player.AdEvent;

class AdViewAdapterListener implements AdAdapterListener {
    final AdView adView;
    AdViewAdapterListener(AdView adView) {
        this.adView = adView;
    }

    @Override
    public void onLoadRequested() { adView.loadAd(); }

    @Override
    public void onAdError(AdError adError) { AdView.handleAdError(adView, adError); }

    // Route player event to the current adBuilder
    @Override
    public void onPlayerEvent(final String type, final AdEvent event) {
        // The event type is ignored here; adBuilder must already be set, or this throws
        // NullPointerException.
        adView.adBuilder.dispatch(event);
    }
}
