/*
 * Receives an alarm broadcast and turns it into a shown notification. The intent is decoded into
 * an AlarmNotificationHandler and an identifier, the handler builds the Notification, and the same
 * handler then shows it under that identifier.
 */
package com.batch.android;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.batch.android.annotation.PublicApi;
import com.batch.android.notification.alarm.AlarmNotificationHandler;

/**
 * Receiver for the message notification alarm sent by the AlarmManager
 */
@PublicApi
public class AlarmNotificationBroadcastReceiver extends BroadcastReceiver
{
    /**
     * Broadcast triggered by the Alarm
     *
     * @param context
     * @param intent
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // A missing intent or context leaves nothing to decode or display, so the broadcast is
        // dropped.
        if (intent == null || context == null) {
            return;
        }

        AlarmNotificationHandler handler = AlarmNotificationHandler.fromIntent(intent);
        String identifier = AlarmNotificationHandler.identifierFromIntent(intent);
        // If no handler can be decoded from the intent, or the handler builds no notification, the
        // broadcast ends quietly with nothing shown.
        if (handler != null) {
            Notification notificationObject = handler.buildNotification(context);
            if (notificationObject != null) {
                handler.showNotification(context, identifier, notificationObject);
            }
        }
    }
}
