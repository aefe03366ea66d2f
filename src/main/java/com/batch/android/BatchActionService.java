package com.batch.android;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.batch.android.annotation.PublicApi;
import com.batch.android.notification.alarm.AlarmNotificationHandler;

/**
 * Handles a notification action reached through BatchActionActivity: clears the notification the
 * action came from and hands the action with its extras to the app as a broadcast limited to the
 * app's own package, then stops.
 */
@PublicApi
public class BatchActionService extends Service
{
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String identifier = AlarmNotificationHandler.identifierFromIntent(intent);
            if (identifier != null)
            {
                NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                manager.cancel(identifier, AlarmNotificationHandler.NOTIFICATION_ID);
            }
            if (intent.getAction() != null)
            {
                Intent action = new Intent(intent.getAction());
                action.putExtras(intent);
                action.setPackage(getPackageName());
                sendBroadcast(action);
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
