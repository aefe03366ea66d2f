package com.batch.android;

import android.app.Activity;
import android.util.Log;

import com.batch.android.annotation.PublicApi;

/**
 * The SDK's session hooks: each activity calls onStart and onStop in pairs, then onDestroy. The
 * session runs while at least one activity is started.
 */
@PublicApi
public final class Batch
{
    private static int startedActivities = 0;

    private Batch()
    {
    }

    public static synchronized void onStart(Activity activity)
    {
        if (startedActivities++ == 0)
        {
            Log.i("Batch", "Session started by " + activity.getClass().getName());
        }
    }

    public static synchronized void onStop(Activity activity)
    {
        if (startedActivities > 0 && --startedActivities == 0)
        {
            Log.i("Batch", "Session stopped by " + activity.getClass().getName());
        }
    }

    public static synchronized void onDestroy(Activity activity)
    {
        Log.d("Batch", "Destroyed " + activity.getClass().getName());
    }
}
