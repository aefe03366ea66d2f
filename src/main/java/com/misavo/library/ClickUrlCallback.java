/*
 * Passes a URL clicked in the overlay to AdView.handleClick, together with the request's click
 * context and the event handler's view.
 */
package com.misavo.library;

import com.misavo.library.overlay.ClickCallback;

class ClickUrlCallback  implements  ClickCallback {
    final AdEventHandler eventHandler;
    ClickUrlCallback(AdEventHandler eventHandler) {
        this.eventHandler = eventHandler;
    }

    @Override
    public void onClickUrl(final String url) {
        AdView.handleClick(
                eventHandler.adView,
                eventHandler.adView.adRequest.clickContext,
                url);
    }
}
