/*
 * Adapts AppLovin interstitials to MoPub's custom interstitial interface, with the adapter acting
 * as its own load, display, click and playback listener. loadInterstitial checks the kill switch
 * from the local extras, picks an SDK instance and, through reflection, asks the ad service for
 * the next ad in the zone from the server extras. adReceived stores the result in mAppLovinAd and
 * reports it loaded. showInterstitial builds a fresh dialog for that stored ad, and the callbacks
 * report shown, impression, dismissal and clicks through the saved listener. onInvalidate drops
 * the stored ad so the next load requests a new one.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.text.TextUtils;

import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkSettings;

import csdk.gluads.CustomSettings;
import csdk.gluads.DebugSettings;
import csdk.gluads.util.log.YLogger;

import java.lang.reflect.Method;
import java.util.Map;

public class AppLovinInterstitial extends CustomEventInterstitial implements AppLovinAdLoadListener,
        AppLovinAdDisplayListener, AppLovinAdClickListener, AppLovinAdVideoPlaybackListener {
    private final YLogger mLog = AdapterUtil.getLogger(getClass());

    private static final String ZONE_ID_KEY = "zone_id";

    /**
     * Set only on an enabled load; each callback checks it for null before use.
     */
    private CustomEventInterstitialListener mListener;

    private String mZoneId;

    private Context mContext;

    /**
     * Whether showInterstitial pops a debug toast; it is read on every load, even a disabled one.
     */
    private boolean mDebug;

    /**
     * Kept between loads: set by adReceived and cleared only by onInvalidate, not by showing.
     */
    private AppLovinAd mAppLovinAd;

    private AppLovinSdk mSDK;

    @Override
    public void loadInterstitial(final Context context, final CustomEventInterstitialListener customEventInterstitialListener,
                                 final Map<String, Object> localExtras, final Map<String, String> serverExtras) {
        boolean enabled = AdapterUtil.isEnabled(AdapterUtil.killSwitchForInterstitals(localExtras).appLovinEnabled);
        DebugSettings debugSettings = AdapterUtil.debugSettingsForInterstitals(localExtras);
        mDebug = debugSettings.isToastEnabled;
        if (enabled) {
            mListener = customEventInterstitialListener;
            mContext = context;

            mSDK = retrieveSdk(localExtras, context);
            // A null serverExtras map is treated like a missing zone id.
            mZoneId = serverExtras != null ? serverExtras.get(ZONE_ID_KEY) : null;

            if (TextUtils.isEmpty(mZoneId)) {
                mLog.e("INTERSTITIAL.LOAD.ERROR", "l", "appLovin", "m", "zone ID is null or empty", "v", serverExtras);
                if (mListener != null) {
                    mListener.onInterstitialFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
                }
            } else {
                // An ad kept from an earlier load is reported as loaded again without a new
                // request.
                if (mAppLovinAd != null) {
                    mLog.d("INTERSTITIAL.LOAD.OK", "l", "appLovin");
                    if (mListener != null) {
                        mListener.onInterstitialLoaded();
                    }
                } else {
                    // With automatic tracking off, the impression is reported explicitly in
                    // adDisplayed.
                    setAutomaticImpressionAndClickTracking(false);
                    mLog.d("INTERSTITIAL.LOAD", "l", "appLovin");
                    try {
                        // The method is looked up by name and signature on the ad service's
                        // runtime class, and this object is passed as its load listener. A missing
                        // method or any exception from the call lands in the catch and is reported
                        // as a configuration error.
                        Method loadNextAdForZoneIdMethod = mSDK.getAdService().getClass()
                                .getMethod("loadNextAdForZoneId", String.class, AppLovinAdLoadListener.class);
                        loadNextAdForZoneIdMethod.invoke(mSDK.getAdService(), mZoneId, this);
                    } catch (Throwable t) {
                        mLog.e("INTERSTITIAL.LOAD.ERROR", "l", "appLovin", "m", "zone ID is invalid", "v",
                                serverExtras);
                        if (mListener != null) {
                            mListener.onInterstitialFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
                        }
                    }
                }
            }
        } else {
            mLog.i("INTERSTITIAL.DISABLE.CONFIG", "l", "appLovin");
            if (customEventInterstitialListener != null) {
                customEventInterstitialListener.onInterstitialFailed(MoPubErrorCode.INTERNAL_ERROR);
            }
        }
    }

    @Override
    public void showInterstitial() {
        if (mAppLovinAd != null) {
            // A new dialog is made for each show. Its listeners are set before showAndRender so
            // that display, hide and click events reach this adapter.
            AppLovinInterstitialAdDialog interstitialAd = createInterstitial(mContext, mSDK);
            // A failed creation has already been reported to the listener.
            if (interstitialAd != null) {
                interstitialAd.setAdDisplayListener(this);
                interstitialAd.setAdClickListener(this);
                interstitialAd.setAdVideoPlaybackListener(this);

                mLog.d("INTERSTITIAL.SHOW.START", "l", "appLovin");
                AdapterUtil.showDebugMessage(mDebug, mContext, "AppLovin interstitial");

                interstitialAd.showAndRender(mAppLovinAd);
            }

        } else {
            // Showing before adReceived, or after onInvalidate, fails with NETWORK_INVALID_STATE.
            mLog.e("INTERSTITIAL.SHOW.ERROR", "l", "appLovin", "m", "Ad is not ready.");
            if (mListener != null) {
                mListener.onInterstitialFailed(MoPubErrorCode.NETWORK_INVALID_STATE);
            }
        }
    }

    @Override
    public void onInvalidate() {
        mLog.d("INTERSTITIAL.INVALIDATE", "l", "appLovin");
        mAppLovinAd = null;
    }

    @Override
    public void adReceived(final AppLovinAd appLovinAd) {
        mLog.d("INTERSTITIAL.LOAD.OK", "l", "appLovin");
        mAppLovinAd = appLovinAd;
        if (mListener != null) {
            mListener.onInterstitialLoaded();
        }
    }

    @Override
    public void failedToReceiveAd(final int errorCode) {
        mLog.e("INTERSTITIAL.LOAD.ERROR", "l", "appLovin", "v", errorCode);
        if (mListener != null) {
            MoPubErrorCode moPubErrorCode = toMoPubErrorCode(errorCode);
            mListener.onInterstitialFailed(moPubErrorCode);
        }
    }

    @Override
    public void adDisplayed(AppLovinAd ad) {
        mLog.d("INTERSTITIAL.SHOW.OK", "l", "appLovin");
        if (mListener != null) {
            mListener.onInterstitialShown();
            // Shown and impression fire together on display, because automatic impression tracking
            // was switched off before the load.
            mListener.onInterstitialImpression();
        }
    }

    @Override
    public void adHidden(AppLovinAd ad) {
        mLog.d("INTERSTITIAL.DISMISS", "l", "appLovin");
        if (mListener != null) {
            mListener.onInterstitialDismissed();
        }
    }

    @Override
    public void adClicked(AppLovinAd ad) {
        mLog.d("INTERSTITIAL.CLICK", "l", "appLovin");
        if (mListener != null) {
            // A click is reported only as leaving the application.
            mListener.onLeaveApplication();
        }
    }

    @Override
    public void videoPlaybackBegan(final AppLovinAd ad) {

    }

    @Override
    public void videoPlaybackEnded(AppLovinAd ad, double percentViewed, boolean fullyWatched) {

    }

    /**
     * Maps AppLovin error codes to MoPub codes: 204 gives NETWORK_NO_FILL, -1 gives
     * NETWORK_INVALID_STATE, -103 gives NO_CONNECTION and -102 gives NETWORK_TIMEOUT. Any other
     * value, such as -500, stays UNSPECIFIED.
     */
    private static MoPubErrorCode toMoPubErrorCode(final int errorCode) {
        MoPubErrorCode moPubErrorCode = MoPubErrorCode.UNSPECIFIED;

        if (errorCode == 204) {
            moPubErrorCode = MoPubErrorCode.NETWORK_NO_FILL;
        } else if (errorCode == -1) {
            moPubErrorCode = MoPubErrorCode.NETWORK_INVALID_STATE;
        } else if (errorCode == -103) {
            moPubErrorCode = MoPubErrorCode.NO_CONNECTION;
        } else if (errorCode == -102) {
            moPubErrorCode = MoPubErrorCode.NETWORK_TIMEOUT;
        }

        return moPubErrorCode;
    }

    private static AppLovinSdk retrieveSdk(final Map<String, Object> localExtras, final Context context) {
        CustomSettings customSettings = AdapterUtil.customSettingsForInterstitals(localExtras);
        String sdkKey = customSettings.appLovinSdkKey;

        AppLovinSdk sdk;
        // A non-empty key from the custom settings selects the SDK instance for that key with
        // default settings; otherwise the context-only instance is used.
        if (!TextUtils.isEmpty(sdkKey)) {
            AppLovinSdkSettings settings = new AppLovinSdkSettings();
            sdk = AppLovinSdk.getInstance(sdkKey, settings, context);
        } else {
            sdk = AppLovinSdk.getInstance(context);
        }

        return sdk;
    }

    private AppLovinInterstitialAdDialog createInterstitial(final Context context, final AppLovinSdk sdk) {
        AppLovinInterstitialAdDialog interstitialAd;
        try {
            // The static create(AppLovinSdk, Context) factory is found by reflection and invoked
            // with a null receiver because it is static. Any failure returns null after reporting
            // ADAPTER_CONFIGURATION_ERROR.
            Method createMethod = AppLovinInterstitialAd.class
                    .getMethod("create", AppLovinSdk.class, Context.class);
            interstitialAd = (AppLovinInterstitialAdDialog) createMethod.invoke(null, sdk, context);
        } catch (Throwable t) {
            interstitialAd = null;

            mLog.e("INTERSTITIAL.SHOW.ERROR", "l", "appLovin", "m", "Can't create AppLovin interstitial instance");
            if (mListener != null) {
                mListener.onInterstitialFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            }
        }

        return interstitialAd;
    }
}
