/*
 * Adapts an AppLovin incentivized interstitial to MoPub's rewarded-video custom event contract.
 * checkAndInitializeSdk must run first. It caches the kill-switch flag, the debug flag and the
 * application context. loadWithSdkInitialized then reads the zone id, obtains the SDK and preloads
 * an interstitial with this object as load listener. show passes this object as every listener, so
 * AppLovin's callbacks land in the overrides here and are forwarded to MoPubRewardedVideoManager
 * under this class and the instance's adapter id. mLogCommon carries the network tag, adapter id
 * and zone id into every log call.
 */
package com.mopub.mobileads;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkSettings;
import com.mopub.common.LifecycleListener;
import com.mopub.common.MoPubReward;

import csdk.gluads.util.Common;
import csdk.gluads.util.log.YLogger;

import java.lang.reflect.Method;
import java.util.Map;

/**
 * Implements all five AppLovin listener interfaces so one instance receives load, display, click,
 * playback and reward events for its own interstitial.
 */
public class AppLovinRewardedVideo extends CustomEventRewardedVideo implements AppLovinAdLoadListener, AppLovinAdDisplayListener,
    AppLovinAdClickListener, AppLovinAdVideoPlaybackListener, AppLovinAdRewardListener
{
    /**
     * Key read from serverExtras in loadWithSdkInitialized; a missing or empty value fails the
     * load with ADAPTER_CONFIGURATION_ERROR.
     */
    private static final String ZONE_ID_KEY = "zone_id";

    private Context mApplicationContext;
    private AppLovinSdk mSDK;
    /**
     * Null until a load creates one, and again after onInvalidate; isReady treats null as not
     * ready.
     */
    private AppLovinIncentivizedInterstitial mIncentivizedInterstitial;

    private final YLogger mLog = AdapterUtil.getLogger(getClass());
    /**
     * Generated once per instance and returned by getAdNetworkId, so every manager callback from
     * this instance carries the same id.
     */
    private final String  mAdapterId = Common.uuid();

    /**
     * Set from the kill switch in checkAndInitializeSdk; false makes loadWithSdkInitialized fail
     * with INTERNAL_ERROR before the zone id is read.
     */
    private boolean mEnabled;
    private boolean mIsDebug;
    /**
     * Alternating key/value pairs appended to log calls; null until checkAndInitializeSdk, then
     * rebuilt once the zone id is known.
     */
    private Object[] mLogCommon = null;


    @Override
    public void adReceived(AppLovinAd appLovinAd) {
        mLog.d("REWARDED_INTERSTITIAL.LOAD.OK", mLogCommon);
        MoPubRewardedVideoManager.onRewardedVideoLoadSuccess(getClass(), getAdNetworkId());
    }


    @Override
    public void failedToReceiveAd(int code) {
        mLog.d("REWARDED_INTERSTITIAL.LOAD.ERROR", mLogCommon);
        // The AppLovin int code is translated by toMoPubErrorCode, e.g. 204 becomes
        // NETWORK_NO_FILL and 7 becomes UNSPECIFIED.
        MoPubRewardedVideoManager.onRewardedVideoLoadFailure(getClass(), getAdNetworkId(), toMoPubErrorCode(code));
    }


    @Override
    public void adDisplayed(AppLovinAd appLovinAd) {
        AdapterUtil.showDebugMessage(mIsDebug, mApplicationContext, "AppLovin rewarded video");
        // Video start is reported here, when the ad is displayed, not from videoPlaybackBegan.
        MoPubRewardedVideoManager.onRewardedVideoStarted(getClass(), getAdNetworkId());
    }


    @Override
    public void adHidden(AppLovinAd appLovinAd) {
        mLog.d("REWARDED_INTERSTITIAL.SHOW.DISMISS", mLogCommon);
        MoPubRewardedVideoManager.onRewardedVideoClosed(getClass(), getAdNetworkId());
    }


    @Override
    public void adClicked(AppLovinAd appLovinAd) {
        mLog.d("REWARDED_INTERSTITIAL.SHOW.CLICK", mLogCommon);
        MoPubRewardedVideoManager.onRewardedVideoClicked(getClass(), getAdNetworkId());
    }


    @Override
    public void videoPlaybackBegan(AppLovinAd appLovinAd) {
    }


    @Override
    public void videoPlaybackEnded(AppLovinAd appLovinAd, double percentViewed, boolean fullyWatched) {
        // Only a full watch reports completion; a partial view reports nothing here, whatever
        // percentViewed is.
        if (fullyWatched) {
            mLog.d("REWARD.RECEIVE", mLogCommon);
            MoPubRewardedVideoManager.onRewardedVideoCompleted(getClass(), getAdNetworkId(), MoPubReward.success("", 0));
        }
    }


    @Override
    public void validationRequestFailed(AppLovinAd appLovinAd, int code) {
    }


    @Override
    public void userRewardRejected(AppLovinAd appLovinAd, Map map) {
    }


    @Override
    public void userOverQuota(AppLovinAd appLovinAd, Map map) {
    }


    @Override
    public void userDeclinedToViewAd(AppLovinAd appLovinAd) {
        // A declined view is reported as a close, the same as adHidden, with no completion.
        mLog.d("REWARDED_INTERSTITIAL.SHOW.DISMISS", mLogCommon);
        MoPubRewardedVideoManager.onRewardedVideoClosed(getClass(), getAdNetworkId());
    }


    @Override
    public void userRewardVerified(AppLovinAd appLovinAd, Map map) {
    }


    @Override
    protected boolean checkAndInitializeSdk(@NonNull Activity activity, @NonNull Map<String, Object> localExtras, @NonNull Map<String, String> serverExtras)
        throws Exception
    {
        // Returns mEnabled, so a disabled adapter reports false here as well as failing any later
        // load.
        mEnabled            = AdapterUtil.isEnabled(AdapterUtil.killSwitchForRewardedVideos().appLovinEnabled);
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

        String zoneId = serverExtras.get(ZONE_ID_KEY);
        if (TextUtils.isEmpty(zoneId)) {
            mLog.d("REWARDED_INTERSTITIAL.LOAD.ERROR", "m", "zone_id is null or empty", mLogCommon);
            MoPubRewardedVideoManager.onRewardedVideoLoadFailure(getClass(), getAdNetworkId(), MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            return;
        }
        // Rebuilt now that the zone id is known, replacing the "?" placeholder used in earlier
        // logs.
        mLogCommon = createLogCommon(getAdNetworkId(), zoneId);

        // An empty configured SDK key falls back to the default SDK instance; see retrieveSdk.
        mSDK = retrieveSdk(AdapterUtil.customSettingsForRewardedVideos().appLovinSdkKey, mApplicationContext);
        mLog.d("REWARDED_INTERSTITIAL.LOAD", mLogCommon);//log is here because incentivized object could be already available

        // If an interstitial from an earlier load is still ready, success is reported at once and
        // no new one is created or preloaded.
        if (isReady()) {
            mLog.d("REWARDED_INTERSTITIAL.LOAD.OK", mLogCommon);
            MoPubRewardedVideoManager.onRewardedVideoLoadSuccess(getClass(), getAdNetworkId());
        }
        else {
            mIncentivizedInterstitial = createIncentivizedInterstitialForZoneId(zoneId, mSDK);
            // creation failure has already been reported as a load failure
            if (mIncentivizedInterstitial != null) {
                // The outcome comes back through adReceived or failedToReceiveAd.
                mIncentivizedInterstitial.preload(this);
            }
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
        return (mIncentivizedInterstitial != null && mIncentivizedInterstitial.isAdReadyToDisplay());
    }


    @Override
    protected void show() {
        if (isReady()) {
            mLog.d("REWARDED_INTERSTITIAL.SHOW.START", mLogCommon);
            // This adapter is passed for each listener parameter, so reward, playback, display and
            // click events all reach the overrides above.
            mIncentivizedInterstitial.show(mApplicationContext, this, this, this, this);
        }
        else {
            mLog.w("REWARDED_INTERSTITIAL.SHOW.ERROR", mLogCommon);
            // Showing without a ready ad, including after onInvalidate, reports a playback error
            // instead of calling the SDK.
            MoPubRewardedVideoManager.onRewardedVideoPlaybackError(getClass(), getAdNetworkId(), MoPubErrorCode.VIDEO_PLAYBACK_ERROR);
        }
    }


    @NonNull
    @Override
    protected String getAdNetworkId() {
        return mAdapterId;
    }


    @Nullable
    @Override
    protected LifecycleListener getLifecycleListener() {
        return null;
    }


    @Override
    protected void onInvalidate() {
        mLog.d("REWARDED_INTERSTITIAL.INVALIDATE", mLogCommon);
        // Dropping the reference makes isReady false, so the next load creates and preloads a new
        // interstitial.
        mIncentivizedInterstitial = null;
    }


    // [utils]
    private static MoPubErrorCode toMoPubErrorCode(int applovinErrorCode) {
        // Only the four listed codes map to specific errors; every other code maps to UNSPECIFIED.
        switch (applovinErrorCode)
        {
            case 204:
                return MoPubErrorCode.NETWORK_NO_FILL;
            case -1:
                return MoPubErrorCode.NETWORK_INVALID_STATE;
            case -103:
                return MoPubErrorCode.NO_CONNECTION;
            case -102:
                return MoPubErrorCode.NETWORK_TIMEOUT;
            default:
                return MoPubErrorCode.UNSPECIFIED;
        }
    }


    private static AppLovinSdk retrieveSdk(String sdkKey, Context context) {
        // A non-empty key gets an instance for that key with default settings; an empty or null
        // key uses the context-only getInstance.
        return !TextUtils.isEmpty(sdkKey)
            ? AppLovinSdk.getInstance(sdkKey, new AppLovinSdkSettings(), context)
            : AppLovinSdk.getInstance(context);
    }


    private static Object[] createLogCommon(String adapterId, String zoneId) {
        // A null zone id becomes "?" so the key/value array stays complete before the zone is
        // read.
        return new Object[] {
            "l", "appLovin",
            "adapterId", adapterId,
            "zoneId", (zoneId != null) ? zoneId : "?"
        };
    }


    private AppLovinIncentivizedInterstitial createIncentivizedInterstitialForZoneId(String zoneId, AppLovinSdk sdk) {
        AppLovinIncentivizedInterstitial result = null;
        try {
            // The static create(String, AppLovinSdk) is looked up and invoked by reflection. Any
            // Throwable, including the method not existing, is logged and reported as
            // ADAPTER_CONFIGURATION_ERROR, and null is returned so the caller skips preload.
            Method method = AppLovinIncentivizedInterstitial.class.getMethod("create", String.class, AppLovinSdk.class);
            result = (AppLovinIncentivizedInterstitial)method.invoke(null, zoneId, sdk);
        }
        catch (Throwable e) {
            mLog.d("REWARDED_INTERSTITIAL.LOAD.ERROR", "m", "Unable to create ad instance", mLogCommon);
            MoPubRewardedVideoManager.onRewardedVideoLoadFailure(getClass(), getAdNetworkId(), MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
        }
        return result;
    }
    // [/utils]
}
