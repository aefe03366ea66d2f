/*
 * Helpers shared by the adapters. Rewarded-video settings come from the manager's global mediation
 * settings, and interstitial settings come from keys in the local extras map; each getter falls
 * back to the matching DEFAULT when nothing is stored. isEnabled turns a kill-switch Future into a
 * yes/no gate, getLogger names loggers per class, and showDebugMessage posts an optional toast on
 * the UI thread.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.support.annotation.NonNull;
import android.widget.Toast;

import csdk.gluads.CustomSettings;
import csdk.gluads.DebugSettings;
import csdk.gluads.KillSwitch;
import csdk.gluads.mopub.MoPubRewardedInterstitialManager;
import csdk.gluads.util.Common;
import csdk.gluads.util.log.YLogger;
import csdk.gluads.util.log.YLoggerFactory;

import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class AdapterUtil {
    @NonNull
    public static KillSwitch killSwitchForRewardedVideos() {
        MoPubRewardedInterstitialManager.VideoAdsMediationSettings settings = MoPubRewardedVideoManager
                .getGlobalMediationSettings(MoPubRewardedInterstitialManager.VideoAdsMediationSettings.class);
        // A null result means no settings of that class were registered; the DEFAULT keeps the
        // return non-null, as the annotation promises.
        return settings != null ? settings.killSwitch : KillSwitch.DEFAULT;
    }

    @NonNull
    public static DebugSettings debugSettingsForRewardedVideos() {
        MoPubRewardedInterstitialManager.VideoAdsMediationSettings settings = MoPubRewardedVideoManager
                .getGlobalMediationSettings(MoPubRewardedInterstitialManager.VideoAdsMediationSettings.class);
        return settings != null ? settings.debugSettings : DebugSettings.DEFAULT;
    }

    @NonNull
    public static CustomSettings customSettingsForRewardedVideos() {
        MoPubRewardedInterstitialManager.VideoAdsMediationSettings settings = MoPubRewardedVideoManager
                .getGlobalMediationSettings(MoPubRewardedInterstitialManager.VideoAdsMediationSettings.class);
        return settings != null ? settings.customSettings : CustomSettings.DEFAULT;
    }

    @NonNull
    public static KillSwitch killSwitchForInterstitals(Map<String, Object> allLocalExtras) {
        // The cast expects that anything stored under "kill-switch" is a KillSwitch; the other two
        // interstitial getters follow the same pattern with their own keys.
        return (KillSwitch) Common.get(allLocalExtras, "kill-switch", KillSwitch.DEFAULT);
    }

    @NonNull
    public static DebugSettings debugSettingsForInterstitals(Map<String, Object> allLocalExtras) {
        return (DebugSettings) Common.get(allLocalExtras, "debug-settings", DebugSettings.DEFAULT);
    }

    @NonNull
    public static CustomSettings customSettingsForInterstitals(Map<String, Object> allLocalExtras) {
        return (CustomSettings) Common.get(allLocalExtras, "custom-settings", CustomSettings.DEFAULT);
    }

    public static boolean isEnabled(Future<?> sdkInit) {
        if (sdkInit == null) {
            return false;
        }
        // An initialisation that has not finished counts as disabled; the method never waits for
        // it.
        if (!sdkInit.isDone()) {
            return false;
        }
        try {
            // With isDone already true, this get returns without blocking and only shows how the
            // task ended: a task that threw (ExecutionException) or was cancelled gives false.
            sdkInit.get(0, TimeUnit.MILLISECONDS);
            return true;
        } catch (CancellationException | ExecutionException | InterruptedException | TimeoutException e) {
            return false;
        }
    }

    public static YLogger getLogger(Class<?> clazz) {
        // For example, AppLovinInterstitial gets the logger named
        // "csdk.gluads.-AppLovinInterstitial".
        return YLoggerFactory.getLogger("csdk.gluads.-" + clazz.getSimpleName());
    }

    public static void showDebugMessage(boolean enabled, Context context, final String message) {
        if (enabled) {
            // The application context is taken before posting, so the Runnable holds it rather
            // than the caller's context. The toast is built and shown inside the Runnable, on the
            // UI thread.
            final Context applicationContext = context.getApplicationContext();
            Common.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    Toast toast = Toast.makeText(applicationContext, message, Toast.LENGTH_LONG);
                    toast.show();
                }
            });
        }
    }
}
