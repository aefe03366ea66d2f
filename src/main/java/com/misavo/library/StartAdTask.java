package com.misavo.library;

import com.misavo.library.error.AdError;
import com.misavo.library.error.AdErrorCode;
import com.misavo.library.log.Log2;
import com.misavo.library.builder.AdBuilder;

class StartAdTask implements Runnable {
    final AdView adView;
    StartAdTask(AdView adView) {
        this.adView = adView;
    }

    @Override public void run() {
        // Apply pending run-time parameters to the request
        if(adView.pendingParams != null) {
            Log2.info("Ingest Run-time Parameters");
            adView.adRequest.applyRuntimeParams();
            // Cleared after applying so the same parameters are not ingested again on a later run.
            adView.pendingParams = null;
        }

        // Build and start the ad only when a publisher id is defined
        if(adView.adRequest.hasPublisherId()) {
            // The builder must exist before startAd, since player events are dispatched to it.
            adView.adBuilder = AdBuilder.build(adView.adRequest);
            adView.startAd();
        } else {
            AdView.handleAdError(adView, new AdError(AdErrorCode.UndefinedPublisherId));
        }
    }
}
