/*
 * Connects Vungle ads to MoPub's rewarded-video custom event and reports each step to
 * MoPubRewardedVideoManager. checkAndInitializeSdk runs first and records the kill-switch result,
 * the toast flag, the application context and the logging fields. loadWithSdkInitialized depends
 * on that: it refuses when disabled, reads "pid", and reports success at once or after
 * Vungle.loadAd. show checks isReady and plays the placement. The inner listeners report start,
 * reward, click, close and errors. Every report carries this class and a per-instance id, so the
 * manager can tell adapters apart.
 */
package com.mopub.mobileads;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.mopub.common.LifecycleListener;
import com.mopub.common.MoPubReward;
import com.vungle.warren.AdConfig;
import com.vungle.warren.LoadAdCallback;
import com.vungle.warren.PlayAdCallback;
import com.vungle.warren.Vungle;

import csdk.gluads.util.Common;
import csdk.gluads.util.log.YLogger;

import java.util.Map;

public class VungleRewardedVideo extends CustomEventRewardedVideo {

    private final YLogger mLog;
    /**
     * Random id made once per instance and returned from getAdNetworkId, so all reports from one
     * adapter share it.
     */
    private final String mAdapterId;
    private boolean mEnabled;
    private boolean mIsDebug;
    private Context mApplicationContext;
    private String mPlacementId;
    /**
     * Key/value pairs added to every log call. The pid is "?" until a load supplies one.
     */
    private Object[] mLogCommon;

    public VungleRewardedVideo() {
        mLog = AdapterUtil.getLogger(this.getClass());
        mAdapterId = Common.uuid();
    }

    @NonNull
    @Override
    protected String getAdNetworkId() {
        return mAdapterId;
    }

    @Override
    protected boolean checkAndInitializeSdk(@NonNull Activity launcherActivity, @NonNull Map<String, Object> localExtras, @NonNull Map<String, String> serverExtras) throws Exception {
        // Vungle itself is not set up here: the return value is just whether the kill switch
        // allows Vungle.
        mEnabled = AdapterUtil.isEnabled(AdapterUtil.killSwitchForRewardedVideos().vungleEnabled);
        mIsDebug = AdapterUtil.debugSettingsForRewardedVideos().isToastEnabled;
        mApplicationContext = launcherActivity.getApplicationContext();
        // Built with a null pid, so logs written before a load show "?".
        mLogCommon = createLogCommon(getAdNetworkId(), null);
        return mEnabled;
    }

    @Override
    protected void loadWithSdkInitialized(@NonNull Activity activity, @NonNull Map<String, Object> localExtras, @NonNull Map<String, String> serverExtras) throws Exception {
        // mEnabled is only set by checkAndInitializeSdk, so that call must come first.
        if (!mEnabled) {
            mLog.i("REWARDED_INTERSTITIAL.DISABLE.CONFIG", mLogCommon);
            MoPubRewardedVideoManager.onRewardedVideoLoadFailure(getClass(), getAdNetworkId(), MoPubErrorCode.INTERNAL_ERROR);
            return;
        }

        mPlacementId = serverExtras.get("pid");
        if (TextUtils.isEmpty(mPlacementId)) {
            mLog.e("REWARDED_INTERSTITIAL.LOAD.ERROR", "status", "pid is null or empty", mLogCommon);
            MoPubRewardedVideoManager.onRewardedVideoLoadFailure(getClass(), getAdNetworkId(), MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            return;
        }
        // The logging fields are rebuilt only once the pid is known to be non-empty.
        mLogCommon = createLogCommon(getAdNetworkId(), mPlacementId);

        mLog.d("REWARDED_INTERSTITIAL.LOAD", mLogCommon);
        // Same shortcut as loading: an already playable placement reports success without calling
        // Vungle.loadAd.
        if (isReady()) {
            mLog.d("REWARDED_INTERSTITIAL.LOAD.OK", mLogCommon);
            MoPubRewardedVideoManager.onRewardedVideoLoadSuccess(getClass(), getAdNetworkId());
        } else {
            Vungle.loadAd(mPlacementId, new VungleInterstitialLoadListener());
        }
    }

    @Deprecated
    @Override
    protected boolean hasVideoAvailable() {
        return isReady();
    }

    @Override
    protected boolean isReady() {
        return Vungle.isInitialized() && Vungle.canPlayAd(mPlacementId);
    }

    /**
     * Left empty; playback goes through show() instead.
     */
    @Deprecated
    @Override
    protected void showVideo() {
    }

    @Override
    protected void show() {
        mLog.d("REWARDED_INTERSTITIAL.SHOW", "l", "vungle");
        if (!isReady()) {
            // A not-ready show is reported as a playback error, not as a load failure.
            mLog.e("REWARDED_INTERSTITIAL.SHOW.ERROR", "m", "not-ready", mLogCommon);
            MoPubRewardedVideoManager.onRewardedVideoPlaybackError(getClass(), getAdNetworkId(), MoPubErrorCode.VIDEO_PLAYBACK_ERROR);
            return;
        }
        AdConfig config = new AdConfig();
        config.setAutoRotate(true);
        Vungle.playAd(mPlacementId, config, new VungleInterstitialShowListener());
    }

    @Override
    protected void onInvalidate() {
        mLog.d("REWARDED_INTERSTITIAL.INVALIDATE", mLogCommon);
    }

    @Nullable
    @Override
    protected LifecycleListener getLifecycleListener() {
        // Returns null, so this adapter has no lifecycle hooks.
        return null;
    }

    private static Object[] createLogCommon(final String adapterId, final String placementId) {
        // For example, createLogCommon("abc", null) gives {"l", "vungle", "adapterId", "abc",
        // "pid", "?"}.
        return new Object[]{"l", "vungle", "adapterId", adapterId, "pid", (placementId == null ? "?" : placementId)};
    }

    private class VungleInterstitialLoadListener implements LoadAdCallback {

        @Override
        public void onAdLoad(String placementId) {
            mLog.d("REWARDED_INTERSTITIAL.LOAD.OK", mLogCommon);
            // The outer class literal is used because getClass() here would name this inner
            // listener class instead.
            MoPubRewardedVideoManager.onRewardedVideoLoadSuccess(VungleRewardedVideo.class, getAdNetworkId());
        }

        @Override
        public void onError(String placementId, Throwable throwable) {
            mLog.e("REWARDED_INTERSTITIAL.LOAD.ERROR", "status", MoPubErrorCode.NETWORK_NO_FILL, "m", throwable.getMessage(), mLogCommon);
            // Every load error becomes NETWORK_NO_FILL; the throwable's message appears only in
            // the log.
            MoPubRewardedVideoManager.onRewardedVideoLoadFailure(VungleRewardedVideo.class, getAdNetworkId(), MoPubErrorCode.NETWORK_NO_FILL);
        }
    }

    private class VungleInterstitialShowListener implements PlayAdCallback {

        @Override
        public void onAdEnd(String placementId, boolean completed, boolean clicked) {
            // The reward is granted only for a completed view. The order of reports is completed,
            // then clicked, then closed, and closed is always sent.
            if (completed) {
                mLog.d("REWARD.RECEIVE", mLogCommon);
                // The reward is built with an empty label and the fixed amount -123.
                final MoPubReward r = MoPubReward.success("", -123);
                MoPubRewardedVideoManager.onRewardedVideoCompleted(VungleRewardedVideo.class, getAdNetworkId(), r);
            }
            if (clicked) {
                mLog.d("REWARDED_INTERSTITIAL.SHOW.CLICK", mLogCommon);
                MoPubRewardedVideoManager.onRewardedVideoClicked(VungleRewardedVideo.class, getAdNetworkId());
            }
            mLog.d("REWARDED_INTERSTITIAL.SHOW.DISMISS", mLogCommon);
            MoPubRewardedVideoManager.onRewardedVideoClosed(VungleRewardedVideo.class, getAdNetworkId());
        }

        @Override
        public void onAdStart(String placementId) {
            mLog.d("REWARDED_INTERSTITIAL.SHOW.OK", mLogCommon);
            // The debug message uses the context and toast flag saved in checkAndInitializeSdk.
            AdapterUtil.showDebugMessage(mIsDebug, mApplicationContext, "Vungle rewarded video");
            MoPubRewardedVideoManager.onRewardedVideoStarted(VungleRewardedVideo.class, getAdNetworkId());
        }

        @Override
        public void onError(String placementId, Throwable throwable) {
            mLog.e("REWARDED_INTERSTITIAL.SHOW.ERROR", "m", throwable.getMessage(), mLogCommon);
            // Playback errors from Vungle use the same VIDEO_PLAYBACK_ERROR code as the not-ready
            // case in show.
            MoPubRewardedVideoManager.onRewardedVideoPlaybackError(VungleRewardedVideo.class, getAdNetworkId(), MoPubErrorCode.VIDEO_PLAYBACK_ERROR);
        }
    }
}
