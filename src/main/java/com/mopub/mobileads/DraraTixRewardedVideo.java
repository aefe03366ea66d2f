/*
 * Connects the DraraTix "Rewarded" placement to MoPub's rewarded-video custom event flow.
 * checkAndInitializeSdk must run first: it reads the kill switch and debug-toast setting and keeps
 * the application context, and until it runs mEnabled is false, so any load fails.
 * loadWithSdkInitialized then fetches the placement, attaches a listener and starts the load. The
 * listener turns each placement event into a MoPubRewardedVideoManager call tagged with this
 * instance's id and updates mIsAdAvailable, which show() checks before asking the placement to
 * display.
 */
package com.mopub.mobileads;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.draratix.android.sdk.core.DraraTix;
import com.draratix.android.sdk.core.DraraTixErrors;
import com.draratix.android.sdk.placement.Placement;
import com.draratix.android.sdk.placement.RewardedPlacementListener;
import com.mopub.common.LifecycleListener;
import com.mopub.common.MoPubReward;

import csdk.gluads.util.Common;
import csdk.gluads.util.log.YLogger;

import java.util.Map;

/**
 * Adapts the DraraTix "Rewarded" placement to the MoPub custom event lifecycle; server extras are
 * not read.
 */
public class DraraTixRewardedVideo extends CustomEventRewardedVideo {
    private final YLogger mLog = AdapterUtil.getLogger(getClass());
    /**
     * A random id per instance, returned by getAdNetworkId so MoPub can match callbacks to this
     * adapter instance; it also tags every log line.
     */
    private final String mAdapterId = Common.uuid();
    /**
     * Key/value pairs appended to every log call, naming the network and this instance.
     */
    private final Object[] mLogCommon = new Object[] { "l", "draraTix",
            "adapterId", mAdapterId };

    private boolean mEnabled;
    private boolean mIsAdAvailable;
    private boolean mIsDebug;
    private Context mApplicationContext;
    private Placement mDraraTixPlacement;

    @Override
    protected boolean checkAndInitializeSdk(@NonNull Activity activity, @NonNull Map<String, Object> localExtras, @NonNull Map<String, String> serverExtras) throws Exception {
        // The returned value tells MoPub whether initialization succeeded, so a disabled network
        // reports failure here.
        mEnabled = AdapterUtil.isEnabled(AdapterUtil.killSwitchForRewardedVideos().draraTixEnabled);
        mIsDebug = AdapterUtil.debugSettingsForRewardedVideos().isToastEnabled;
        // The application context is kept rather than the activity; it is used only for the debug
        // toast in onAdStarted.
        mApplicationContext = activity.getApplicationContext();
        return mEnabled;
    }

    @Override
    protected void loadWithSdkInitialized(@NonNull Activity activity, @NonNull Map<String, Object> localExtras, @NonNull Map<String, String> serverExtras) throws Exception {
        // When disabled, no placement is fetched and mDraraTixPlacement stays null, so isReady
        // stays false and show() never reaches it.
        if (!mEnabled) {
            mLog.i("REWARDED_INTERSTITIAL.DISABLE.CONFIG", mLogCommon);
            MoPubRewardedVideoManager.onRewardedVideoLoadFailure(getClass(), getAdNetworkId(), MoPubErrorCode.INTERNAL_ERROR);
            return;
        }

        mLog.d("REWARDED_INTERSTITIAL.LOAD", mLogCommon);
        // The placement name is fixed, so every instance loads the same DraraTix placement.
        mDraraTixPlacement = DraraTix.INSTANCE.getPlacement("Rewarded");
        // The listener is attached before loadAd so the availability result of this load is
        // delivered to this instance.
        mDraraTixPlacement.setPlacementListener(new DraraTixRewardedPlacementListener());
        mDraraTixPlacement.loadAd();
    }

    @Override
    protected String getAdNetworkId() {
        return mAdapterId;
    }

    @Override
    protected void onInvalidate() {
        // Only logs; the placement and its listener are left in place.
        mLog.d("REWARDED_INTERSTITIAL.INVALIDATE", mLogCommon);
    }

    @Override
    @Deprecated
    protected boolean hasVideoAvailable() {
        // Deprecated MoPub entry point, answered the same way as isReady.
        return isReady();
    }

    @Override
    @Deprecated
    protected void showVideo() { }

    @Override
    protected boolean isReady() {
        // Set true only by the availability callback of the placement this instance created, and
        // set false by the not-available, closed and display-error callbacks.
        return mIsAdAvailable;
    }

    @Override
    protected void show() {
        // Without a successful load, playback error is reported instead of calling showAd, which
        // also keeps a null placement from being used.
        if (!isReady()) {
            mLog.w("REWARDED_INTERSTITIAL.SHOW.ERROR", mLogCommon);
            MoPubRewardedVideoManager.onRewardedVideoPlaybackError(DraraTixRewardedVideo.class, getAdNetworkId(), MoPubErrorCode.VIDEO_PLAYBACK_ERROR);
            return;
        }
        mDraraTixPlacement.showAd();
    }

    @Nullable
    @Override
    protected LifecycleListener getLifecycleListener() {
        // Returning null means MoPub forwards no activity lifecycle events to this adapter.
        return null;
    }

    /** Inner classes **/

    private class DraraTixRewardedPlacementListener implements RewardedPlacementListener {
        @Override
        public void onAdRewarded(Placement placement, String rewardName, int rewardAmount) {
            mLog.d("REWARD.RECEIVE", mLogCommon);
            // The reward name and amount from DraraTix are ignored; MoPub gets an empty label with
            // amount 0.
            MoPubRewardedVideoManager.onRewardedVideoCompleted(DraraTixRewardedVideo.class, getAdNetworkId(), MoPubReward.success("", 0));
        }

        @Override
        public void onAdAvailable(Placement placement) {
            mLog.d("REWARDED_INTERSTITIAL.LOAD.OK", mLogCommon);
            // The flag is set before reporting success, so isReady is already true when MoPub
            // reacts to the load.
            mIsAdAvailable = true;
            MoPubRewardedVideoManager.onRewardedVideoLoadSuccess(DraraTixRewardedVideo.class, getAdNetworkId());
        }

        @Override
        public void onAdClosed(Placement placement, boolean b) {
            mLog.d("REWARDED_INTERSTITIAL.SHOW.DISMISS", mLogCommon);
            // Cleared on close, so a second show() without a new load reports a playback error.
            mIsAdAvailable = false;
            MoPubRewardedVideoManager.onRewardedVideoClosed(DraraTixRewardedVideo.class, getAdNetworkId());
        }

        @Override
        public void onAdDisplayError(Placement placement, DraraTixErrors draraTixErrors) {
            mLog.w("REWARDED_INTERSTITIAL.SHOW.ERROR", mLogCommon);
            mIsAdAvailable = false;
            MoPubRewardedVideoManager.onRewardedVideoPlaybackError(DraraTixRewardedVideo.class, getAdNetworkId(), MoPubErrorCode.VIDEO_PLAYBACK_ERROR);
        }

        @Override
        public void onAdNotAvailable(Placement placement) {
            mLog.d("REWARDED_INTERSTITIAL.LOAD.ERROR", mLogCommon);
            // No fill from DraraTix is reported to MoPub as NETWORK_NO_FILL.
            mIsAdAvailable = false;
            MoPubRewardedVideoManager.onRewardedVideoLoadFailure(DraraTixRewardedVideo.class, getAdNetworkId(), MoPubErrorCode.NETWORK_NO_FILL);
        }

        @Override
        public void onAdStarted(Placement placement) {
            mLog.d("REWARDED_INTERSTITIAL.SHOW.OK", mLogCommon);
            // The toast appears only when debug toasts were enabled during initialization.
            AdapterUtil.showDebugMessage(mIsDebug, mApplicationContext, "DraraTix rewarded video");
            MoPubRewardedVideoManager.onRewardedVideoStarted(DraraTixRewardedVideo.class, getAdNetworkId());
        }
    }
}
