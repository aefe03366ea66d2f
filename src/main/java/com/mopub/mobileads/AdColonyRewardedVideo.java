/*
 * Adapts AdColony rewarded interstitials to the MoPub rewarded-video manager.
 * checkAndInitializeSdk must run first: it reads the kill switch and the debug toast flag, creates
 * the per-instance adapter id and log context, and, when enabled, registers the reward listener
 * and builds the interstitial listener. loadWithSdkInitialized then requests an ad for the zone
 * from the server extras. AdColony calls back into the inner listener, which stores the filled ad
 * in mAd and forwards load, show, click and close events to the manager under this class and
 * adapter id. show plays mAd only while it exists and has not expired.
 */
package com.mopub.mobileads;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyInterstitial;
import com.adcolony.sdk.AdColonyInterstitialListener;
import com.adcolony.sdk.AdColonyReward;
import com.adcolony.sdk.AdColonyRewardListener;
import com.adcolony.sdk.AdColonyZone;
import com.mopub.common.LifecycleListener;
import com.mopub.common.MoPubReward;

import csdk.gluads.DebugSettings;
import csdk.gluads.util.Common;
import csdk.gluads.util.log.YLogger;

import java.util.Map;

public class AdColonyRewardedVideo extends CustomEventRewardedVideo {
    /**
     * Key in serverExtras for the AdColony zone to request; a missing or empty value fails the
     * load with a configuration error.
     */
    static public final String ZONE_ID_KEY = "zoneId";

    private final YLogger mLog = AdapterUtil.getLogger(getClass());
    /**
     * Random id from Common.uuid(), set in checkAndInitializeSdk and passed as the network id in
     * every manager callback.
     */
    private String mAdapterId;
    private Object[] mLogCommon;

    private boolean mEnabled;
    private boolean mIsDebug;
    private Context mApplicationContext;

    private AdColonyListenerImpl mListener;

    /**
     * Set only by onRequestFilled; isReady and show depend on it.
     */
    private AdColonyInterstitial mAd;

    /**
     * Alternating keys and values for the logger, with a null zone logged as "?", so
     * createLogCommon("x", null) ends with "zoneId", "?".
     */
    private static Object[] createLogCommon(String adapterId, String zoneId) {
        return new Object[] { "l", "adcolony", "adapterId", adapterId, "zoneId", zoneId == null ? "?" : zoneId };
    }

    @NonNull
    @Override
    protected String getAdNetworkId() {
        return mAdapterId;
    }

    @Override
    protected void onInvalidate() {
        mLog.d("REWARDED_INTERSTITIAL.INVALIDATE", mLogCommon);
        // mAd can only be set through mListener, which exists only when enabled, so the enabled
        // check matches how the ad was obtained.
        if (mEnabled && mAd != null) {
            // A null of the listener type is set before destroy, detaching the callbacks from the
            // ad.
            @SuppressWarnings("deprecation")
            AdColonyListenerImpl forRelease = null;
            mAd.setListener(forRelease);
            mAd.destroy();
        }
    }

    @Nullable
    @Override
    protected LifecycleListener getLifecycleListener() {
        return null;
    }

    @Override
    protected boolean checkAndInitializeSdk(@NonNull Activity launcherActivity,
                                            @NonNull Map<String, Object> localExtras, @NonNull Map<String, String> serverExtras)
            throws Exception {
        // The kill-switch field is a Future; the adapter counts as enabled only if that Future has
        // already completed without error (see AdapterUtil.isEnabled).
        mEnabled = AdapterUtil.isEnabled(AdapterUtil.killSwitchForRewardedVideos().adColonyEnabled);
        DebugSettings debugSettings = AdapterUtil.debugSettingsForRewardedVideos();
        mIsDebug = debugSettings.isToastEnabled;

        mApplicationContext = launcherActivity.getApplicationContext();
        mAdapterId = Common.uuid();
        mLogCommon = createLogCommon(mAdapterId, null);

        // The reward listener goes through a static AdColony call rather than onto one ad. When
        // disabled, mListener stays null, but loads then never reach requestInterstitial.
        if (mEnabled) {
            AdColonyRewardListener rewardListener = new AdColonyRewardListenerImpl();
            AdColony.setRewardListener(rewardListener);
            mListener = new AdColonyListenerImpl();
        }
        return mEnabled;
    }

    @Override
    protected void loadWithSdkInitialized(@NonNull Activity launcherActivity, @NonNull Map<String, Object> localExtras,
                                          @NonNull Map<String, String> serverExtras) throws Exception {
        if (!mEnabled) {
            mLog.i("REWARDED_INTERSTITIAL.DISABLE.CONFIG", mLogCommon);
            // A disabled adapter fails every load with INTERNAL_ERROR.
            MoPubRewardedVideoManager.onRewardedVideoLoadFailure(this.getClass(), mAdapterId,
                    MoPubErrorCode.INTERNAL_ERROR);
        } else {
            String zoneId = serverExtras.get(ZONE_ID_KEY);
            mLogCommon = createLogCommon(mAdapterId, zoneId);
            mLog.d("REWARDED_INTERSTITIAL.LOAD", mLogCommon);
            if (TextUtils.isEmpty(zoneId)) {
                MoPubRewardedVideoManager.onRewardedVideoLoadFailure(this.getClass(), mAdapterId,
                        MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            } else {
                AdColony.requestInterstitial(zoneId, mListener);
            }
        }
    }

    @Override
    @Deprecated
    protected boolean hasVideoAvailable() {
        return isReady();
    }

    @Override
    protected boolean isReady() {
        // An ad that AdColony reports as expired counts as not ready even though mAd still holds
        // it.
        return mAd != null && !mAd.isExpired();
    }

    @Override
    protected void show() {
        if (isReady()) {
            mLog.d("REWARDED_INTERSTITIAL.SHOW.START", mLogCommon);
            mAd.show();
        } else {
            mLog.w("REWARDED_INTERSTITIAL.SHOW.ERROR", mLogCommon);
            // Calling show before a fill, or after expiry, reports a playback error instead of
            // showing.
            MoPubRewardedVideoManager.onRewardedVideoPlaybackError(this.getClass(), mAdapterId,
                    MoPubErrorCode.VIDEO_PLAYBACK_ERROR);
        }
    }

    @Override
    @Deprecated
    protected void showVideo() {
    }

    private class AdColonyListenerImpl extends AdColonyInterstitialListener {
        @Override
        public void onRequestFilled(AdColonyInterstitial ad) {
            mLog.d("REWARDED_INTERSTITIAL.LOAD.OK", mLogCommon);
            AdColonyRewardedVideo.this.mAd = ad;
            MoPubRewardedVideoManager.onRewardedVideoLoadSuccess(AdColonyRewardedVideo.class, mAdapterId);
        }

        @Override
        public void onRequestNotFilled(AdColonyZone zone) {
            mLog.d("REWARDED_INTERSTITIAL.LOAD.ERROR", "m", "not-available", mLogCommon);
            MoPubRewardedVideoManager.onRewardedVideoLoadFailure(AdColonyRewardedVideo.class, mAdapterId,
                    MoPubErrorCode.NETWORK_NO_FILL);
        }

        @Override
        public void onExpiring(AdColonyInterstitial ad) {
            mLog.d("REWARDED_INTERSTITIAL.LOAD.EXPIRE", mLogCommon);
            // Expiry is reported as a load failure with VIDEO_NOT_AVAILABLE; isReady also turns
            // false for the expired ad.
            MoPubRewardedVideoManager.onRewardedVideoLoadFailure(AdColonyRewardedVideo.class, mAdapterId,
                    MoPubErrorCode.VIDEO_NOT_AVAILABLE);
        }

        @Override
        public void onOpened(AdColonyInterstitial ad) {
            mLog.d("REWARDED_INTERSTITIAL.SHOW.OK", mLogCommon);
            AdapterUtil.showDebugMessage(mIsDebug, mApplicationContext, "AdColony rewarded video");
            MoPubRewardedVideoManager.onRewardedVideoStarted(AdColonyRewardedVideo.class, mAdapterId);
        }

        @Override
        public void onClosed(AdColonyInterstitial ad) {
            mLog.d("REWARDED_INTERSTITIAL.SHOW.DISMISS", mLogCommon);
            MoPubRewardedVideoManager.onRewardedVideoClosed(AdColonyRewardedVideo.class, mAdapterId);
        }

        @Override
        public void onClicked(AdColonyInterstitial ad) {
            mLog.d("REWARDED_INTERSTITIAL.SHOW.CLICK", mLogCommon);
            MoPubRewardedVideoManager.onRewardedVideoClicked(AdColonyRewardedVideo.class, mAdapterId);
        }
    }

    private class AdColonyRewardListenerImpl implements AdColonyRewardListener {
        @Override
        public void onReward(AdColonyReward reward) {
            mLog.d("REWARD.RECEIVE", "n", reward.getRewardName(), "v", reward.getRewardAmount(), "success",
                    reward.success(), mLogCommon);
            // A successful reward keeps AdColony's name and amount, so name "coins" and amount 5
            // give MoPubReward.success("coins", 5). Otherwise a failure reward is built; either
            // way the video is reported completed.
            MoPubReward moPubReward = reward.success() ? MoPubReward.success(reward.getRewardName(),
                    reward.getRewardAmount()) : MoPubReward.failure();
            MoPubRewardedVideoManager.onRewardedVideoCompleted(AdColonyRewardedVideo.class, mAdapterId, moPubReward);
        }
    }
}
