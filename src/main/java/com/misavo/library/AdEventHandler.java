/*
 * Turns event type strings from the ad player into actions on the shared AdView. It starts
 * playback once the ad loads, records impressions and quartile progress through the tracker, sets
 * up click handling, and stops the ad on stop or error. Most events are then sent on to the
 * AdView's own listeners. All state lives on the AdView, so flags set here, such as started and
 * impressionFired, control how later events are handled.
 */
package com.misavo.library;

import com.misavo.library.event.AdBaseEvent;
import com.misavo.library.event.AdErrorEvent;
import com.misavo.library.event.AdEventListener;
import com.misavo.library.event.AdImpressionEvent;
import com.misavo.library.event.ClickThruEvent;
import com.misavo.library.log.Log2;

class AdEventHandler implements AdEventListener {
    /**
     * The view whose fields every branch reads and changes; the click helpers created below reach
     * it through this handler.
     */
    final AdView adView;
    AdEventHandler(AdView adView) {
        this.adView = adView;
    }

    // Route player/view event to the appropriate handler
    @Override
    public void onEvent(AdBaseEvent event) {
        // Matching is by exact, case-sensitive string, and an unknown type falls through every
        // branch and is ignored.
        final String type = event.getType();
        if(type.equals("AdLoaded")) {
            Log2.info("Adapter Event=AdLoaded calling startAd()");
            // A loaded ad is started at once; only the later AdStarted event marks the view as
            // started.
            adView.player.start();
        } else if(type.equals("AdStarted")) {
            // While started stays true, repeated AdStarted reports from the player reach listeners
            // only once.
            if(!adView.started) {
                adView.started = true;
                adView.dispatchEvent(new AdBaseEvent("AdStarted"));
            }
        } else if(type.equals("AdImpression")) {
            Log2.debug("Adapter Event=AdImpression - Current inventory slot filled!");
            // Set before the overlay work so that later duration and remaining-time events know
            // they may move the overlay.
            adView.impressionFired = true;
            adView.currentAd.markImpressed();
            adView.impressed = true;
            adView.tracker.track(adView.currentAd, "impression");
            if(adView.clickOverlay != null &&
                adView.adRequest.config.trackingMode != 0) {
                // With an offset, the overlay shrinks by the inset on each axis; for example, a
                // 640x360 ad with inset 20 gives a 620x340 overlay.
                if(adView.adBuilder.hasOffset()) {
                    adView.clickOverlay.setSize(adView.adBuilder.getWidth() -
                        adView.adBuilder.getInset(),
                        adView.adBuilder.getHeight() -
                            adView.adBuilder.getInset());
                }
                // Clicks on the overlay come back through ClickUrlCallback, which passes the url
                // to AdView.handleClick.
                adView.clickOverlay.setClickUrl(
                        adView.currentAd.clickUrl,
                        new ClickUrlCallback(this));
                adView.clickOverlay.show();
                // Syncs the overlay with current playback now rather than waiting for the next
                // time-change event.
                adView.clickOverlay.updatePosition(
                    adView.player.getPosition(),
                    adView.player.getDuration());
            }
            // The external click element is armed only when the ad has a non-empty click URL; an
            // empty string counts as none.
            if(adView.currentAd.clickUrl != null &&
                adView.currentAd.clickUrl.length() > 0) {
                if(adView.adRequest.config.clickElement != null) {
                    Log2.warn("Found clickElement, setting click listener");
                    adView.adRequest.config.clickElement.setClickable(true);
                    adView.adRequest.config.clickElement.setEnabled(true);
                    // setOnClickListener replaces any earlier listener, so the element serves only
                    // the ad from the latest impression.
                    adView.adRequest.config.clickElement.setOnClickListener(
                            new ClickElementListener(this));
                }
            } else {
                Log2.info("Current ad has no click URL defined");
            }
            // Listeners receive the ad id so they can tell which ad was shown.
            adView.dispatchEvent(new AdBaseEvent(
                    "AdImpression", new AdImpressionEvent(adView.currentAd.adId)));
        } else if(type.equals("AdPaused")) {
            adView.tracker.track(adView.currentAd, "pause");
            adView.dispatchEvent(new AdBaseEvent("AdPaused"));
        } else if(type.equals("AdPlaying")) {
            adView.tracker.track(adView.currentAd, "resume");
            adView.dispatchEvent(new AdBaseEvent("AdPlaying"));
        } else if(type.equals("AdVideoStart")) {
            adView.dispatchEvent(new AdBaseEvent("AdVideoStart"));
        } else if(type.equals("AdVideoFirstQuartile")) {
            // Quartile events report percentage progress to the tracker: 25, 50 and 75 here, and
            // 100 on completion.
            adView.tracker.track(adView.currentAd, 25);
            adView.dispatchEvent(new AdBaseEvent("AdVideoFirstQuartile"));
        } else if(type.equals("AdVideoMidpoint")) {
            adView.tracker.track(adView.currentAd, 50);
            adView.dispatchEvent(new AdBaseEvent("AdVideoMidpoint"));
        } else if(type.equals("AdVideoThirdQuartile")) {
            adView.tracker.track(adView.currentAd, 75);
            adView.dispatchEvent(new AdBaseEvent("AdVideoThirdQuartile"));
        } else if(type.equals("AdVideoComplete")) {
            adView.tracker.track(adView.currentAd, 100);
            adView.dispatchEvent(new AdBaseEvent("AdVideoComplete"));
        } else if(type.equals("AdClickThru")) {
            // Assumes every AdClickThru event is a ClickThruEvent; any other class would throw
            // ClassCastException.
            ClickThruEvent clickEvent = (ClickThruEvent)event;
            AdView.handleClick(adView, clickEvent.getUrl(), clickEvent.getTarget());
        } else if(type.equals("AdSkipped")) {
            adView.tracker.track(adView.currentAd, "skip");
            // Forwards the original event object rather than a new AdBaseEvent, so any extra data
            // it carries is kept.
            adView.dispatchEvent(event);
        } else if(type.equals("AdStopped")) {
            adView.stopAd();
        } else if(type.equals("AdError")) {
            // Same cast rule as click-thru: AdError events must be AdErrorEvent instances.
            AdErrorEvent errorEvent = (AdErrorEvent)event;
            int errorId = errorEvent.getCode();
            Log2.debug("Adapter Event=AdError id=" + errorId +
                " message=" + errorEvent.getMessage());
            // The error is reported against the current ad before stopAd runs.
            adView.tracker.reportError(adView.currentAd, errorId);
            adView.stopAd();
        } else if(type.equals("AdRemainingTimeChange") ||
            type.equals("AdDurationChange")) {
            // Both change events refresh the ad's stored duration from the player.
            adView.currentAd.setDuration(adView.player.getDuration());
            if(adView.player != null &&
                adView.clickOverlay != null &&
                adView.adRequest.config.trackingMode != 0 &&
                adView.impressionFired) {
                adView.clickOverlay.updatePosition(
                    adView.player.getPosition(),
                    adView.player.getDuration());
            }
        } else if(type.equals("AdSkippableStateChange")) {
            adView.dispatchEvent(event);
        }
    }
}
