/*
 * Click listener for a view supplied through the request config that opens the current ad's click
 * URL via AdView.handleClick.
 */
package com.misavo.library;

import android.view.View;

import com.misavo.library.log.Log2;

class ClickElementListener implements View.OnClickListener {
    final AdEventHandler eventHandler;
    ClickElementListener(AdEventHandler eventHandler) {
        this.eventHandler = eventHandler;
    }

    @Override
    public void onClick(View v) {
        // Checks again at click time for a current ad with a non-empty click URL, so a click
        // without one does nothing.
        if(eventHandler.adView.currentAd != null &&
                eventHandler.adView.currentAd.clickUrl != null &&
                eventHandler.adView.currentAd.clickUrl.length() > 0) {
            Log2.warn("User clicked on the external clickElement");
            AdView.handleClick(
                    eventHandler.adView,
                    eventHandler.adView.adRequest.clickContext,
                    eventHandler.adView.currentAd.clickUrl);
        }
    }
}
