/*
 * Connects Vungle interstitial ads to the MoPub custom-event interstitial interface.
 * loadInterstitial checks the kill switch and reads the placement id from the "pid" server extra.
 * It then reports a load at once if Vungle can already play that placement, or asks Vungle to load
 * it with a listener that reports back. showInterstitial relies on the placement id and listener
 * stored by a prior load: it rechecks availability and plays with auto-rotate on. The two inner
 * listeners share those fields and turn Vungle callbacks into listener calls.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.vungle.warren.AdConfig;
import com.vungle.warren.LoadAdCallback;
import com.vungle.warren.PlayAdCallback;
import com.vungle.warren.Vungle;

import csdk.gluads.util.log.YLogger;

import java.util.Map;

public class VungleInterstitial extends CustomEventInterstitial {

    private final YLogger mLog;
    /**
     * Toast flag taken from the local extras on each load; read only when an ad starts, to decide
     * whether to show a debug message.
     */
    private boolean mIsDebug;

    /**
     * Application context rather than the caller's context, used only for that debug message.
     */
    private Context mApplicationContext;
    private CustomEventInterstitialListener mCustomEventInterstitialListener;
    private String mPlacementId;

    public VungleInterstitial() {
        mLog = AdapterUtil.getLogger(this.getClass());
    }

    @Override
    protected void loadInterstitial(Context context, CustomEventInterstitialListener customEventInterstitialListener, @NonNull Map<String, Object> localExtras, @NonNull Map<String, String> serverExtras) {
        // A disabled network fails with INTERNAL_ERROR before any field is stored.
        if (!AdapterUtil.isEnabled(AdapterUtil.killSwitchForInterstitals(localExtras).vungleEnabled)) {
            mLog.i("INTERSTITIAL.DISABLE.CONFIG", "l", "vungle");
            customEventInterstitialListener.onInterstitialFailed(MoPubErrorCode.INTERNAL_ERROR);
            return;
        }

        mIsDebug = AdapterUtil.debugSettingsForInterstitals(localExtras).isToastEnabled;
        mApplicationContext = context.getApplicationContext();
        mCustomEventInterstitialListener = customEventInterstitialListener;
        // A missing or empty "pid" fails with a configuration error, and no Vungle call is made.
        mPlacementId = serverExtras.get("pid");
        if (TextUtils.isEmpty(mPlacementId)) {
            mLog.e("INTERSTITIAL.LOAD.ERROR", "l", "vungle", "m", "pid is null or empty");
            mCustomEventInterstitialListener.onInterstitialFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            return;
        }

        mLog.d("INTERSTITIAL.LOAD", "l", "vungle");
        // When the SDK is initialized and the placement is already playable, loading finishes at
        // once without calling Vungle.loadAd.
        if (isAdAvailable(mPlacementId)) {
            mLog.d("INTERSTITIAL.LOAD.OK", "l", "vungle");
            mCustomEventInterstitialListener.onInterstitialLoaded();
        } else {
            Vungle.loadAd(mPlacementId, new VungleInterstitialLoadListener());
        }
    }

    @Override
    protected void showInterstitial() {
        mLog.d("INTERSTITIAL.SHOW", "l", "vungle");
        // Availability is rechecked at show time. A miss is reported as NETWORK_INVALID_STATE
        // through the same failed callback that loading uses.
        if (!isAdAvailable(mPlacementId)) {
            mLog.e("INTERSTITIAL.SHOW.ERROR", "l", "vungle", "m", "not-ready");
            mCustomEventInterstitialListener.onInterstitialFailed(MoPubErrorCode.NETWORK_INVALID_STATE);
            return;
        }

        AdConfig config = new AdConfig();
        config.setAutoRotate(true);

        Vungle.playAd(mPlacementId, config, new VungleInterstitialShowListener());
    }

    @Override
    protected void onInvalidate() {
        mLog.d("INTERSTITIAL.INVALIDATE", "l", "vungle");
    }

    private boolean isAdAvailable(final String placementId) {
        // The && short-circuit means canPlayAd is only asked once the SDK reports it is
        // initialized.
        return Vungle.isInitialized() && Vungle.canPlayAd(placementId);
    }

    private class VungleInterstitialLoadListener implements LoadAdCallback {

        @Override
        public void onAdLoad(String placementId) {
            mLog.d("INTERSTITIAL.LOAD.OK", "l", "vungle");
            mCustomEventInterstitialListener.onInterstitialLoaded();
        }

        @Override
        public void onError(String placementId, Throwable throwable) {
            mLog.e("INTERSTITIAL.ERROR", "l", "vungle", "m", throwable.getMessage());
            // Every load error is reported as NETWORK_NO_FILL, whatever the cause in the
            // throwable.
            mCustomEventInterstitialListener.onInterstitialFailed(MoPubErrorCode.NETWORK_NO_FILL);
        }
    }

    private class VungleInterstitialShowListener implements PlayAdCallback {

        @Override
        public void onAdStart(String placementId) {
            mLog.d("INTERSTITIAL.SHOW.OK", "l", "vungle");
            AdapterUtil.showDebugMessage(mIsDebug, mApplicationContext, "Vungle interstitial");
            mCustomEventInterstitialListener.onInterstitialShown();
        }

        @Override
        public void onAdEnd(String placementId, boolean completed, boolean clicked) {
            // A click is only known when the ad ends, so the listener sees clicked just before
            // dismissed.
            if (clicked) {
                mLog.d("INTERSTITIAL.SHOW.CLICK", "l", "vungle");
                mCustomEventInterstitialListener.onInterstitialClicked();
            }
            mLog.d("INTERSTITIAL.SHOW.DISMISS", "l", "vungle");
            mCustomEventInterstitialListener.onInterstitialDismissed();
        }

        @Override
        public void onError(String placementId, Throwable throwable) {
            mLog.e("INTERSTITIAL.ERROR", "l", "vungle", "error message", throwable.getMessage());
            // A playback error after playAd is reported as VIDEO_PLAYBACK_ERROR.
            mCustomEventInterstitialListener.onInterstitialFailed(MoPubErrorCode.VIDEO_PLAYBACK_ERROR);
        }
    }
}
