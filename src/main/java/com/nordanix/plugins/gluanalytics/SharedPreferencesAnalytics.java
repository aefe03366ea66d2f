/*
 * Persists lifetime counters through the IAnalytics lifecycle. init records the install time once,
 * bumps the overall and per-version run counts, and starts the session clock. onPause adds the
 * seconds since the last onResume to the running total. trackRevenueInUsd adds cents to a running
 * lifetime value, and all other callbacks do nothing. Every write reads the old value with a zero
 * default and stores the new one through apply().
 */
package com.nordanix.plugins.gluanalytics;

import android.content.Context;
import android.content.SharedPreferences;

import com.nordanix.plugins.gluanalytics.util.Common;
import com.nordanix.plugins.gluanalytics.util.Conversion;
import com.nordanix.plugins.gluanalytics.util.YLogger;

import java.util.Map;

// Stores install timestamp, session time, run counts and lifetime value in shared preferences
public class SharedPreferencesAnalytics implements IAnalytics {
    private static final String PROP_INSTALL_TIMESTAMP = "install-timestamp";
    private static final String PROP_TOTAL_SESSION_DURATION = "total-session-duration";
    private static final String PROP_LIFETIME_VALUE_CENTS = "lifetime-value-cents";
    private static final String PROP_RUN_COUNT = "run-count";
    /**
     * The version code is appended to this prefix, e.g. version 42 gives "run-count-42", so each
     * app version keeps its own count.
     */
    private static final String PROP_RUN_COUNT_VERSION_X = "run-count-";

    private final YLogger mLog = YLogger.create(getClass());
    private final SharedPreferences mPreferences;
    private final long mVersionCode;

    /**
     * Wall-clock seconds at the last onResume; init sets it through onResume.
     */
    private long mStartTime;

    public SharedPreferencesAnalytics(Context context, SharedPreferences preferences) {
        mPreferences = preferences;
        mVersionCode = Common.packageVersionCode(context);
    }

    @Override
    public void init(IAnalyticsCallback callback) {
        trackInstall();
        incrementRunCounts(mVersionCode);
        // Calling onResume here starts the first session's clock at init, without waiting for a
        // separate resume callback.
        onResume();
    }

    @Override
    public void destroy() {
    }

    @Override
    public void onResume() {
        mStartTime = timestamp();
    }

    @Override
    public void onPause() {
        // Math.max keeps the total from shrinking if the clock moved backwards; e.g. a start of
        // 1000 and a pause at 1090 add 90 seconds, while a pause at 995 adds 0.
        incrementSessionDuration(Math.max(0, timestamp() - mStartTime));
    }

    @Override
    @Deprecated
    public void stopSession() {
    }

    @Override
    public void setUserIdentifier(String userId) {
    }

    @Override
    public void trackRevenueInUsd(double price, String transactionId, String productId, String sku, Map<String, ?> properties) {
        long usdAsCents = Conversion.usdToCents(price);

        // A missing key reads as 0, so the first purchase starts the total from zero.
        long lifetimeCents = mPreferences.getLong(PROP_LIFETIME_VALUE_CENTS, 0);
        mPreferences.edit().putLong(PROP_LIFETIME_VALUE_CENTS, lifetimeCents + usdAsCents).apply();
    }

    @Override
    public void logEvent(String name,
                         String s1,
                         String s2,
                         String s3,
                         Long v,
                         Long l,
                         Map<String, ?> map) {
    }

    @Override
    public void logCpuEvent(Map<String, ?> data) {
    }

    @Override
    public void internal_updatePSValue(String userId, boolean isDps, String field, String mapKey, String type, String val, String agg) {
    }

    @Override
    public void internal_setRevID(String blob, boolean fromServer) {
    }

    private static long timestamp() {
        // Integer division truncates to whole seconds, e.g. 12,345,678 ms gives 12,345.
        return System.currentTimeMillis() / 1000;
    }

    private void trackInstall() {
        long installTimestamp = mPreferences.getLong(PROP_INSTALL_TIMESTAMP, 0);
        // Zero means no install time is stored yet, so only the first init writes one and later
        // inits keep it.
        if (installTimestamp == 0) {
            installTimestamp = timestamp();
            mLog.i("LIFECYCLE.INSTALL.TIMESTAMP", "v", installTimestamp);
            mPreferences.edit().putLong(PROP_INSTALL_TIMESTAMP, installTimestamp).apply();
        }
    }

    private void incrementSessionDuration(long increment) {
        long totalDuration = mPreferences.getLong(PROP_TOTAL_SESSION_DURATION, 0);
        mPreferences.edit().putLong(PROP_TOTAL_SESSION_DURATION, totalDuration + increment).apply();
    }

    private void incrementRunCounts(long versionCode) {
        int runCount = mPreferences.getInt(PROP_RUN_COUNT, 0);
        int runCountForVersion = mPreferences.getInt(PROP_RUN_COUNT_VERSION_X + versionCode, 0);

        // Both counters go through one editor, so they are applied together.
        mPreferences.edit()
                .putInt(PROP_RUN_COUNT, runCount + 1)
                .putInt(PROP_RUN_COUNT_VERSION_X + versionCode, runCountForVersion + 1)
                .apply();
    }
}
