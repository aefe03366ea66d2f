/*
 * Static helpers that write messages to the Android log under one tag, verbose level for debug
 * output and error level for failures, using String.format only when arguments are given.
 */
package com.ea.eadp.notifications;

public class Log {
    /**
     * When false, debugLog writes nothing; errorLog ignores it.
     */
    private static final boolean kEnableLifecycleDebugLog = true;

    public static void debugLog(String format, Object... params) {
        if (kEnableLifecycleDebugLog) {
            final String TAG = "EadpSdk";

            // Without arguments the text is logged as is, so a literal percent sign in a
            // concatenated message is never parsed as a format specifier.
            if (params.length > 0) {
                android.util.Log.v(TAG, String.format(format, params));
            } else {
                android.util.Log.v(TAG, format);
            }
        }
    }

    public static void errorLog(String format, Object... params) {
        final String TAG = "EadpSdk";

        if (params.length > 0) {
            android.util.Log.e(TAG, String.format(format, params));
        } else {
            android.util.Log.e(TAG, format);
        }
    }
}
