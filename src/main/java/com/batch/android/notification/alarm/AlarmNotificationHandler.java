package com.batch.android.notification.alarm;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.batch.android.AlarmNotificationBroadcastReceiver;
import com.batch.android.BatchActionActivity;

/**
 * A notification shown when an alarm fires. It defines the alarm intent's extras: schedule()
 * makes that intent and sets the alarm; AlarmNotificationBroadcastReceiver rebuilds the handler
 * from it and shows the notification. A tap opens BatchActionActivity with the deeplink and the
 * payload.
 */
public class AlarmNotificationHandler
{
    public static final String ACTION_ALARM = "com.batch.android.notification.ALARM";
    /** The action of a tap without a deeplink, handed to the app by BatchActionService */
    public static final String ACTION_OPEN = "com.batch.android.notification.OPEN";
    public static final String EXTRA_IDENTIFIER = "com.batch.android.notification.identifier";
    public static final String EXTRA_TITLE = "com.batch.android.notification.title";
    public static final String EXTRA_BODY = "com.batch.android.notification.body";
    public static final String EXTRA_PAYLOAD = "batchPushPayload";
    public static final String CHANNEL_ID = "batch_default";
    /** Notifications are told apart by their identifier, posted as the tag under this id */
    public static final int NOTIFICATION_ID = 0xBA7C;

    private final String title;
    private final String body;
    private final String deeplink;
    private final Bundle payload;
    private final String identifier;

    private AlarmNotificationHandler(String identifier, String title, String body, String deeplink, Bundle payload)
    {
        this.identifier = identifier;
        this.title = title;
        this.body = body;
        this.deeplink = deeplink;
        this.payload = payload;
    }

    /**
     * Sets an alarm that shows the notification at triggerAtMillis (wall clock); a later call
     * with the same identifier replaces it.
     */
    public static void schedule(Context context, long triggerAtMillis, String identifier, String title, String body, String deeplink, Bundle payload)
    {
        Intent intent = new AlarmNotificationHandler(identifier, title, body, deeplink, payload)
                .putExtras(new Intent(context, AlarmNotificationBroadcastReceiver.class));
        intent.setAction(ACTION_ALARM);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_BODY, body);
        PendingIntent operation = PendingIntent.getBroadcast(context, identifier.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, operation);
    }

    /**
     * @return the handler, or null when the intent is not an alarm intent of this class
     */
    public static AlarmNotificationHandler fromIntent(Intent intent)
    {
        String identifier = identifierFromIntent(intent);
        if (!ACTION_ALARM.equals(intent.getAction()) || TextUtils.isEmpty(identifier))
        {
            return null;
        }
        return new AlarmNotificationHandler(identifier, intent.getStringExtra(EXTRA_TITLE), intent.getStringExtra(EXTRA_BODY),
                intent.getStringExtra(BatchActionActivity.EXTRA_DEEPLINK_KEY), intent.getBundleExtra(EXTRA_PAYLOAD));
    }

    public static String identifierFromIntent(Intent intent)
    {
        return intent.getStringExtra(EXTRA_IDENTIFIER);
    }

    /**
     * @return the notification, or null when it has neither title nor body
     */
    public Notification buildNotification(Context context)
    {
        if (TextUtils.isEmpty(title) && TextUtils.isEmpty(body))
        {
            return null;
        }
        Intent tap = putExtras(new Intent(context, BatchActionActivity.class));
        tap.setAction(ACTION_OPEN);
        PendingIntent contentIntent = PendingIntent.getActivity(context, identifier.hashCode(), tap,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        int icon = context.getApplicationInfo().icon;
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(context, CHANNEL_ID)
                : new Notification.Builder(context);
        return builder.setSmallIcon(icon != 0 ? icon : android.R.drawable.ic_dialog_info)
                .setContentTitle(title)
                .setContentText(body)
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .build();
    }

    /**
     * Puts the identifier, deeplink and payload on intent, as the alarm and the tap both carry them
     */
    private Intent putExtras(Intent intent)
    {
        intent.putExtra(EXTRA_IDENTIFIER, identifier);
        intent.putExtra(BatchActionActivity.EXTRA_DEEPLINK_KEY, deeplink);
        if (payload != null)
        {
            intent.putExtra(EXTRA_PAYLOAD, payload);
        }
        return intent;
    }

    public void showNotification(Context context, String identifier, Notification notification)
    {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26 && manager.getNotificationChannel(CHANNEL_ID) == null)
        {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Notifications", NotificationManager.IMPORTANCE_DEFAULT));
        }
        manager.notify(identifier, NOTIFICATION_ID, notification);
    }
}
