/*
 * Adapts RenleTor zone presentations to MoPub's rewarded-video custom event contract.
 * checkAndInitializeSdk must run first to set the enabled flag, context and base log fields.
 * loadWithSdkInitialized then stores the zone id, which isReady and show both read. show reports
 * the start before presenting, and one finish callback later reports completion, click and close
 * in that order.
 */
package com.mopub.mobileads;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.renletor.sdk.RenleTor;
import com.renletor.sdk.RenleTorPresentationListener;
import com.renletor.sdk.RenleTorPresentationResult;
import com.mopub.common.LifecycleListener;
import com.mopub.common.MoPubReward;

import csdk.gluads.util.Common;
import csdk.gluads.util.log.YLogger;

import java.util.Map;

/**
 * Nothing is preloaded here. Readiness is asked of the RenleTor SDK per zone, so load only
 * checks it and reports the result.
 */
public class RenleTorRewardedVideo extends CustomEventRewardedVideo {
    /**
     * A missing or empty value under this key fails the load with ADAPTER_CONFIGURATION_ERROR
     * after mZoneId has already been overwritten.
     */
    private static final String ZONE_ID_KEY = "zoneId";

    private final YLogger mLog = AdapterUtil.getLogger(getClass());
    private final String  mAdapterId = Common.uuid();

    private Context mApplicationContext;
    /**
     * Overwritten on each load and read by isReady and show; null before the first load.
     */
    private String  mZoneId;

    private boolean mEnabled;
    private boolean mIsDebug;
    private Object[] mLogCommon = null;


    @NonNull
    @Override
    protected String getAdNetworkId() {
        return mAdapterId;
    }


    @Override
    protected void onInvalidate() {
        // Only logs; no state is cleared, so mZoneId stays set and isReady keeps querying the SDK
        // for that zone.
        mLog.d("REWARDED_INTERSTITIAL.INVALIDATE", mLogCommon);
    }


    @Override
    protected boolean checkAndInitializeSdk(@NonNull Activity activity, @NonNull Map<String, Object> localExtras, @NonNull Map<String, String> serverExtras)
        throws Exception
    {
        // Returns mEnabled, so a disabled adapter reports false here as well as failing any later
        // load.
        mEnabled            = AdapterUtil.isEnabled(AdapterUtil.killSwitchForRewardedVideos().renleTorEnabled);
        mIsDebug            = AdapterUtil.debugSettingsForRewardedVideos().isToastEnabled;
        mApplicationContext = activity.getApplicationContext();
        mLogCommon          = createLogCommon(getAdNetworkId(), null);//make sure log method will produce a valid result in fail route

        return mEnabled;
    }


    @Override
    protected void loadWithSdkInitialized(@NonNull Activity activity, @NonNull Map<String, Object> localExtras, @NonNull Map<String, String> serverExtras)
        throws Exception
    {
        if (!mEnabled) {
            mLog.i("REWARDED_INTERSTITIAL.DISABLE.CONFIG", mLogCommon);
            MoPubRewardedVideoManager.onRewardedVideoLoadFailure(getClass(), getAdNetworkId(), MoPubErrorCode.INTERNAL_ERROR);
            return;
        }

        mZoneId = serverExtras.get(ZONE_ID_KEY);
        if (TextUtils.isEmpty(mZoneId)) {
            mLog.d("REWARDED_INTERSTITIAL.LOAD.ERROR", "m", "zoneId is null or empty", mLogCommon);
            MoPubRewardedVideoManager.onRewardedVideoLoadFailure(getClass(), getAdNetworkId(), MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            return;
        }
        // Rebuilt now that the zone id is known, replacing the "?" placeholder.
        mLogCommon = createLogCommon(getAdNetworkId(), mZoneId);

        mLog.d("REWARDED_INTERSTITIAL.LOAD", mLogCommon);
        // Readiness is checked only once: a zone that is not ready right now fails the load
        // immediately with NETWORK_NO_FILL.
        if (isReady()) {
            mLog.d("REWARDED_INTERSTITIAL.LOAD.OK", mLogCommon);
            MoPubRewardedVideoManager.onRewardedVideoLoadSuccess(getClass(), getAdNetworkId());
        }
        else {
            mLog.d("REWARDED_INTERSTITIAL.LOAD.ERROR", mLogCommon);
            MoPubRewardedVideoManager.onRewardedVideoLoadFailure(getClass(), getAdNetworkId(), MoPubErrorCode.NETWORK_NO_FILL);
        }
    }


    @Deprecated
    @Override
    protected void showVideo() { /* empty */ }


    @Deprecated
    @Override
    protected boolean hasVideoAvailable() {
        return isReady();
    }


    @Override
    protected boolean isReady() {
        return RenleTor.isZoneReady(mZoneId);
    }


    @Override
    protected void show() {
        if (isReady()) {
            mLog.d("REWARDED_INTERSTITIAL.SHOW.START", mLogCommon);
            // Started is reported before showPresentation is called, not in response to an SDK
            // event.
            MoPubRewardedVideoManager.onRewardedVideoStarted(getClass(), getAdNetworkId());

            AdapterUtil.showDebugMessage(mIsDebug, mApplicationContext, "RenleTor rewarded video");
            // Inside the anonymous listener getClass() would return the listener's own class, so
            // the callbacks below name RenleTorRewardedVideo.class explicitly.
            RenleTor.showPresentation(mZoneId, new RenleTorPresentationListener() {
                @Override
                public void onRenleTorPresentationFinished(RenleTorPresentationResult result) {
                    // The reward and store-visit checks are independent, so a result may report
                    // either, both or neither. A close is reported in every case.
                    if (result.success()) {
                        mLog.d("REWARD.RECEIVE", mLogCommon);
                        MoPubRewardedVideoManager.onRewardedVideoCompleted(RenleTorRewardedVideo.class, getAdNetworkId(), MoPubReward.success("", -123));
                    }

                    if (result.visitedStore()) {
                        mLog.d("REWARDED_INTERSTITIAL.SHOW.CLICK", mLogCommon);
                        MoPubRewardedVideoManager.onRewardedVideoClicked(RenleTorRewardedVideo.class, getAdNetworkId());
                    }

                    mLog.d("REWARDED_INTERSTITIAL.SHOW.DISMISS", mLogCommon);
                    MoPubRewardedVideoManager.onRewardedVideoClosed(RenleTorRewardedVideo.class, getAdNetworkId());
                }
            });
        }
        else {
            mLog.w("REWARDED_INTERSTITIAL.SHOW.ERROR", mLogCommon);
            // Reached when the zone is not ready at show time; no start event is sent in this
            // case.
            MoPubRewardedVideoManager.onRewardedVideoPlaybackError(getClass(), getAdNetworkId(), MoPubErrorCode.VIDEO_PLAYBACK_ERROR);
        }
    }


    @Nullable
    @Override
    protected LifecycleListener getLifecycleListener() {
        return null;
    }


    // [utils]
    private static Object[] createLogCommon(String adapterId, String zoneId) {
        // A null zone id becomes "?" so the key/value array stays complete before the zone is
        // read.
        return new Object[] {
            "l", "renleTor",
            "adapterId", adapterId,
            "zoneId", (zoneId != null) ? zoneId : "?"
        };
    }
    // [/utils]
}
