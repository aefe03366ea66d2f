/*
 * Opens a notification action from a short-lived activity. If the launch intent carries a
 * deeplink, it opens that URI and copies along any payload bundle; otherwise it forwards the whole
 * intent to BatchActionService. It then finishes at once, and Batch lifecycle calls wrap the work
 * in onStart, onStop and onDestroy.
 */
package com.batch.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.batch.android.annotation.PublicApi;
import com.batch.android.core.Logger;
import com.batch.android.notification.alarm.AlarmNotificationHandler;

/**
 * Internal activity used for notification actions (opens a deeplink or forwards to BatchActionService)
 *
 */
@PublicApi
public class BatchActionActivity extends Activity
{
    /* Deeplink param name */
    public static final String EXTRA_DEEPLINK_KEY = "deeplink";

    @Override
    protected void onStart()
    {
        super.onStart();

        // Batch.onStart runs before the intent is handled, and onStop and onDestroy make the
        // matching Batch calls when the activity closes.
        Batch.onStart(this);

        Intent launchIntent = getIntent();

        if (launchIntent != null)
        {
            String deeplink = launchIntent.getStringExtra(EXTRA_DEEPLINK_KEY);
            // A missing or empty deeplink selects the service path instead.
            if (!TextUtils.isEmpty(deeplink))
            {
                // Any exception from parsing or launching, such as no activity able to handle the
                // URI, is logged and swallowed, so the activity still finishes.
                try
                {
                    Intent deeplinkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(deeplink));
                    // FLAG_ACTIVITY_NEW_TASK starts the target in a task of its own.
                    deeplinkIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    Bundle payload = launchIntent.getBundleExtra(AlarmNotificationHandler.EXTRA_PAYLOAD);
                    if (null != payload)
                    {
                        deeplinkIntent.putExtra(AlarmNotificationHandler.EXTRA_PAYLOAD, payload);
                    }

                    startActivity(deeplinkIntent);
                }
                catch (Exception e)
                {
                    // Cannot open intent
                    Logger.error(false, "BatchActionActivity - Error while trying to open a deeplink", e);
                }
            }
            else
            {
                Intent serviceIntent = new Intent(this, BatchActionService.class);
                // The action and all extras are copied, so the service receives the same data as
                // this activity.
                serviceIntent.setAction(launchIntent.getAction());
                serviceIntent.putExtras(launchIntent);
                startService(serviceIntent);
            }
        }

        // finish runs on every path, including a null intent, so this activity never stays on
        // screen.
        finish();
    }

    @Override
    protected void onStop()
    {
        Batch.onStop(this);

        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        Batch.onDestroy(this);

        super.onDestroy();
    }
}
