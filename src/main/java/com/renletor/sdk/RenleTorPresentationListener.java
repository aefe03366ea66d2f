package com.renletor.sdk;

/**
 * Implemented by callers to learn how a presentation ended.
 */
public interface RenleTorPresentationListener {
     /**
       * Called once the presentation has finished. The results object exposes
       * success, visitedStore, zoneId and the custom data of the presentation.
       **/
     void onRenleTorPresentationFinished(RenleTorPresentationResult results);
}
