package com.batch.android.core;

import android.util.Log;

/**
 * The SDK's log, through android.util.Log.
 */
public final class Logger
{
    public static final String TAG = "Batch";

    private Logger()
    {
    }

    /**
     * @param internal true for a message about the SDK's own workings rather than the app's use of it
     */
    public static void error(boolean internal, String message, Throwable t)
    {
        Log.e(TAG, internal ? "[internal] " + message : message, t);
    }
}
