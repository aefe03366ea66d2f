/*
 * Serves AdMob rewarded ads through the shared GooglePlayServicesRewardedVideoRouter, keyed by the
 * ad unit id from server extras. checkAndInitializeSdk reads the kill switch and the
 * adMobNpaBundle setting. loadWithSdkInitialized validates the "adunit" extra and asks the router
 * to load with a fresh RouterListener. The router reports back through that listener, which
 * forwards each event to MoPubRewardedVideoManager under this instance's id. isReady and show
 * delegate to the router, which is looked up with the application context stored during load, and
 * onInvalidate unregisters the listener.
 */
package com.mopub.mobileads;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.mopub.common.LifecycleListener;
import com.mopub.common.MoPubReward;

import csdk.gluads.util.Common;
import csdk.gluads.util.log.YLogger;

import java.util.Map;

public class GooglePlayServicesRewardedVideo extends CustomEventRewardedVideo {
    /**
     * Server-extras key whose value is the AdMob ad unit id.
     */
    private static final String KEY_EXTRA_AD_UNIT_ID = "adunit";

    private final YLogger mLog = AdapterUtil.getLogger(getClass());
    private final String mAdapterId = Common.uuid();
    private final Object[] mLogCommon = new Object[] { "l", "adMob",
            "adapterId", mAdapterId };

    private boolean mEnabled;
    /**
     * True only after onAdLoaded for the current load; reset at the start of each load and read
     * only by hasVideoAvailable.
     */
    private boolean isAdLoaded;
    private boolean mIsDebug;
    @NonNull
    private String mAdUnitId;
    private Context mApplicationContext;
    /**
     * Passed to the router on every load; read even when the network is disabled.
     */
    private Bundle mNpaBundle;
    /**
     * The same listener object is given to loadAd, showAd and removeListener, so the router can
     * match it under mAdUnitId.
     */
    private GooglePlayServicesRewardedVideoRouter.RouterListener mRouterListener;

    @NonNull
    @Override
    protected String getAdNetworkId() {
        return mAdapterId;
    }

    @Override
    protected void onInvalidate() {
        mLog.d("REWARDED_INTERSTITIAL.INVALIDATE", mLogCommon);
        // A disabled instance never loads through the router, so there is no listener to remove.
        if (mEnabled) {
            GooglePlayServicesRewardedVideoRouter.getInstance(mApplicationContext).removeListener(mAdUnitId, mRouterListener);
        }
    }

    @Override
    protected boolean checkAndInitializeSdk(@NonNull Activity activity, @NonNull Map<String, Object> localExtras, @NonNull Map<String, String> serverExtras) throws Exception {
        mEnabled = AdapterUtil.isEnabled(AdapterUtil.killSwitchForRewardedVideos().adMobEnabled);
        mNpaBundle = AdapterUtil.customSettingsForRewardedVideos().adMobNpaBundle;
        return mEnabled;
    }

    @Override
    protected void loadWithSdkInitialized(@NonNull Activity activity, @NonNull Map<String, Object> localExtras, @NonNull Map<String, String> serverExtras) throws Exception {
        if (!mEnabled) {
            mLog.i("REWARDED_INTERSTITIAL.DISABLE.CONFIG", mLogCommon);
            MoPubRewardedVideoManager.onRewardedVideoLoadFailure(getClass(), getAdNetworkId(), MoPubErrorCode.INTERNAL_ERROR);
            return;
        }

        // Reset so hasVideoAvailable stays false until this load's onAdLoaded arrives.
        isAdLoaded = false;
        mIsDebug = AdapterUtil.debugSettingsForRewardedVideos().isToastEnabled;
        mApplicationContext = activity.getApplicationContext();
        // A new listener is created for each load and replaces the one from any earlier load.
        mRouterListener = new RouterListener();
        mAdUnitId = serverExtras.get(KEY_EXTRA_AD_UNIT_ID);
        // A missing or empty ad unit id fails the load with ADAPTER_CONFIGURATION_ERROR before the
        // router is called.
        if (TextUtils.isEmpty(mAdUnitId)) {
            MoPubRewardedVideoManager.onRewardedVideoLoadFailure(getClass(), getAdNetworkId(),
                    MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            return;
        }

        mLog.d("REWARDED_INTERSTITIAL.LOAD", mLogCommon);
        GooglePlayServicesRewardedVideoRouter.getInstance(mApplicationContext).loadAd(mAdUnitId, mRouterListener, mNpaBundle);
    }

    @Deprecated
    @Override
    protected boolean hasVideoAvailable() {
        // Both checks must hold: the router reports an ad available, and this instance has seen
        // onAdLoaded since its last load.
        return isReady() && isAdLoaded;
    }

    @Deprecated
    @Override
    protected void showVideo() { }

    @Override
    protected boolean isReady() {
        // No local flag is consulted; the router singleton answers, using the context stored
        // during load.
        return GooglePlayServicesRewardedVideoRouter.getInstance(mApplicationContext).isAdAvailable();
    }

    @Override
    protected void show() {
        // No readiness check is made here; the router shows the ad and reports start, close or
        // playback error through the listener.
        GooglePlayServicesRewardedVideoRouter.getInstance(mApplicationContext).showAd(mAdUnitId, mRouterListener);
    }

    @Nullable
    @Override
    protected LifecycleListener getLifecycleListener() {
        return null;
    }

    /** Inner classes **/

    private class RouterListener implements GooglePlayServicesRewardedVideoRouter.RouterListener {
        @Override
        public void onAdLoaded() {
            mLog.d("REWARDED_INTERSTITIAL.LOAD.OK", mLogCommon);
            MoPubRewardedVideoManager.onRewardedVideoLoadSuccess(GooglePlayServicesRewardedVideo.class, getAdNetworkId());
            // The load flag is set only after MoPub has been told the load succeeded.
            isAdLoaded = true;
        }

        @Override
        public void onAdClosed() {
            mLog.d("REWARDED_INTERSTITIAL.SHOW.DISMISS", mLogCommon);
            MoPubRewardedVideoManager.onRewardedVideoClosed(GooglePlayServicesRewardedVideo.class, getAdNetworkId());
        }

        @Override
        public void onAdUnavailable(MoPubErrorCode errorCode) {
            // The router's error code is logged and passed to MoPub unchanged.
            mLog.d("REWARDED_INTERSTITIAL.LOAD.ERROR", "status", errorCode.toString(), mLogCommon);
            MoPubRewardedVideoManager.onRewardedVideoLoadFailure(GooglePlayServicesRewardedVideo.class, getAdNetworkId(), errorCode);
        }

        @Override
        public void onAdPlaybackError() {
            mLog.w("REWARDED_INTERSTITIAL.SHOW.ERROR", mLogCommon);
            MoPubRewardedVideoManager.onRewardedVideoPlaybackError(GooglePlayServicesRewardedVideo.class, getAdNetworkId(), MoPubErrorCode.VIDEO_PLAYBACK_ERROR);
        }

        @Override
        public void onAdStarted() {
            mLog.d("REWARDED_INTERSTITIAL.SHOW.START", mLogCommon);
            // The toast appears only when debug toasts were enabled at load time.
            AdapterUtil.showDebugMessage(mIsDebug, mApplicationContext, "AdMob rewarded video");
            MoPubRewardedVideoManager.onRewardedVideoStarted(GooglePlayServicesRewardedVideo.class, getAdNetworkId());
        }

        @Override
        public void onAdClicked() {
            mLog.d("REWARD_INTERSTITIAL.SHOW.CLICK".replace("REWARD_", "REWARDED_"), mLogCommon);
            MoPubRewardedVideoManager.onRewardedVideoClicked(GooglePlayServicesRewardedVideo.class, getAdNetworkId());
        }

        @Override
        public void onRewarded() {
            mLog.d("REWARD.RECEIVE", mLogCommon);
            MoPubRewardedVideoManager.onRewardedVideoCompleted(GooglePlayServicesRewardedVideo.class, getAdNetworkId(), MoPubReward.success("", -123));
        }
    }
}
