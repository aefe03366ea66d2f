/*
 * Takes an FCM message intent queued as JobIntentService work and either broadcasts it to the
 * app's own forwarder receiver, when an activity has focus, or posts a system notification. After
 * that it may send a received-tracking event. onHandleWork checks for extras, onHandleMessage asks
 * displayNotification, postNotification picks the path, and customizeNotification fills in text,
 * icon, default effects and stacking. Messages that share a collapse key stack up: their texts are
 * kept in one SharedPreferences file per key, shown as inbox lines, and posted under one
 * notification tag. Subclasses can override the protected hooks to change display, the forwarder
 * lookup or the formatting.
 */
package com.ea.eadp.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;

import com.ea.eadp.foundation.ApplicationLifecycle;

import java.io.File;
import java.util.List;
import java.util.Vector;

public class FCMMessageService extends JobIntentService {
	/**
	 * Every enqueueWork call from this class passes this job id, because JobIntentService needs
	 * one id for all work sent to the same service class.
	 */
	protected static final int JOB_ID = 5566;

	/**
	 * Boolean extra that marks the intent built for when a stacked notification is dismissed, as
	 * opposed to the content intent sent on a tap.
	 */
	public static final String EXTRA_IS_DELETE_INTENT = "IsDeleteIntent";
    /**
     * A collapse key equal to this value, compared ignoring case, turns off stacking and tagging,
     * just as a null key does.
     */
    private static final String DO_NOT_COLLAPSE = "do_not_collapse";
    /**
     * Prefix for the per-index text keys, for example push_text_list0 and push_text_list1.
     */
    private static final String KEY_PUSH_TEXT_LIST = "push_text_list";
    /**
     * Number of indexed text entries written in a stack's preferences file.
     */
    private static final String KEY_PUSH_COUNT = "push_count";

    /**
     * Fills the builder for a background post: the title from the app_name string, the alert as
     * both content text and big text, the small icon, auto-cancel and default effects, and then
     * stacking when a collapse key is set. postNotification calls it after the channel and content
     * intent are already set on the builder.
     */
    protected void customizeNotification(NotificationCompat.Builder builder, Bundle extras) {
        String alert = extras.getString(PushIntentExtraKeys.ALERT);
        Resources res = getApplicationContext().getResources();
        String packageName = getApplicationContext().getPackageName();
        String appName = getApplicationContext().getResources().getString(
                res.getIdentifier("app_name", "string", packageName));
        try {
            //try using the custom PN icon if present, else the application's icon
            int pnIcon = res.getIdentifier("pn_icon", "drawable", packageName);
            // getIdentifier returns 0 when there is no pn_icon drawable, so the application icon
            // is used instead.
            builder.setSmallIcon(pnIcon != 0 ? pnIcon : getApplicationInfo().icon);
        } catch (Exception e){
            Log.errorLog("PN NOT DISPLAYED: Unable to set application icon due to exception: " + e.toString());
        }

        // Include default sound and LED pulsing, and the vibrate only if android.permission.VIBRATE is present
        int defaults = Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND;
        if (getApplicationContext().checkCallingOrSelfPermission(
                "android.permission.VIBRATE") == PackageManager.PERMISSION_GRANTED) {
            defaults |= Notification.DEFAULT_VIBRATE;
        }

        builder.setContentTitle(appName)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(alert))
                .setContentText(alert)
                .setAutoCancel(true)
                .setDefaults(defaults);

        String collapseKey = extras.getString(PushIntentExtraKeys.COLLAPSE_KEY);
        if (collapseKey != null && !collapseKey.equalsIgnoreCase(DO_NOT_COLLAPSE)) {
            // Path-separator and file-separator characters are replaced before the key becomes
            // part of a preferences file name. The same cleaned key is put on the delete intent.
            String collapseKeyModified = collapseKey.replace(File.pathSeparator, "-");
            collapseKeyModified = collapseKeyModified.replace(File.separator, "_");
            SharedPreferences tngPrefs = getApplicationContext().getSharedPreferences("PushTNGStacking_" + collapseKeyModified, Context.MODE_PRIVATE);
            // Reads the earlier stack for this key; a key with no file yet gives a count of 0.
            int pushCount = tngPrefs.getInt(KEY_PUSH_COUNT, 0);
            Vector<String> pushTextList = new Vector<String>();
            // Missing entries are skipped, so later entries move down when the list is written
            // back below.
            for(int i = 0; i < pushCount; i++) {
                String pushText = tngPrefs.getString(KEY_PUSH_TEXT_LIST + i, null);
                if(pushText != null) {
                    pushTextList.add(pushText);
                }
            }
            // Example: two earlier pushes A and B give pushCount 2. Adding C makes it 3, so the
            // inbox style lists A, B and C under the app name followed by (3). A first push goes
            // from 0 to 1 and keeps the big-text style set above.
            pushCount++;
            pushTextList.add(extras.getString(PushIntentExtraKeys.ALERT));
            if (pushCount > 1)
            {
                NotificationCompat.InboxStyle style = new
                        NotificationCompat.InboxStyle();

                for(String text: pushTextList) {
                    style.addLine(text);
                }
                String contentTitle = appName + "(" + pushCount + ")";
                style.setBigContentTitle(contentTitle);
                builder.setContentTitle(contentTitle);
                builder.setStyle(style);
            }

            // Set an intent to clear recorded stacking push notifications when the user dismisses them.
            ComponentName broadcastForwarderComponent = getBroadcastForwarderComponent();

            if (broadcastForwarderComponent != null) {
                Intent deleteIntent = new Intent();
                deleteIntent.setComponent(broadcastForwarderComponent);
                deleteIntent.putExtra(FCMMessageService.EXTRA_IS_DELETE_INTENT, true);
                deleteIntent.putExtra(PushIntentExtraKeys.COLLAPSE_KEY, collapseKeyModified);

                // One request code per collapse key; CANCEL_CURRENT replaces that key's earlier
                // delete PendingIntent so the newest extras are used.
                int flags = PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE;
                PendingIntent deletePendingIntent = PendingIntent.getBroadcast(
                        getApplicationContext(),
                        collapseKeyModified.hashCode(),
                        deleteIntent,
                        flags);
                builder.setDeleteIntent(deletePendingIntent);
            }
            else{
                Log.debugLog("Broadcast listener for action 'com.ea.eadp.notifications.FORWARD_AS_ORDERED_BROADCAST' was not found. Skipping setting DeleteIntent in Notification.");
            }

            //record the stacking push
            SharedPreferences.Editor tngPrefsEditor = tngPrefs.edit();
            // Rewrites every entry from index 0, so gaps left by skipped entries close up, then
            // stores the new count. commit writes synchronously before the notification is posted.
            for(int j = 0; j < pushTextList.size(); j++) {
                tngPrefsEditor.putString(KEY_PUSH_TEXT_LIST + j, pushTextList.elementAt(j));
            }
            tngPrefsEditor.putInt(KEY_PUSH_COUNT, pushCount);
            tngPrefsEditor.commit();
        }
    }

	/**
	 * Loads the service class by name and enqueues the work with JOB_ID. If the class cannot be
	 * loaded, the stack trace is printed and the message is dropped.
	 */
	public static void enqueueWork(
			final Context context,
			final String targetComponentClsName,
			final Intent work) {
		try {
			enqueueWork(
					context,
					Class.forName(targetComponentClsName),
					JOB_ID,
					work);
		} catch (final ClassNotFoundException exception) {
			exception.printStackTrace();
		}
	}

	@Override
	protected void onHandleWork(Intent intent) {
		// An intent with no extras is logged and dropped before any display or tracking.
		if (intent.getExtras() == null) {
			Log.errorLog("Skipping Push Notification: Incomplete Intent.  " +
					"Missing expected extras bundle.");
			return;
		}
		onHandleMessage(intent);
	}

    /**
     * Shows the message if displayNotification allows it, then reads the ensEvents extra to decide
     * on the received event. Tracking runs even when display is suppressed. Extras are checked
     * again here, so a direct call with an intent that has none also returns early.
     */
    protected void onHandleMessage(Intent intent) {

		Bundle extras = intent.getExtras();
        if (extras == null) {
            Log.errorLog("Skipping Push Notification: Incomplete Intent.  " +
                    "Missing expected extras bundle.");
            return;
        }

        Log.debugLog("Message received: " + extras.toString());
        boolean displayNotification = displayNotification(extras);
        if (displayNotification) {
            postNotification(getApplicationContext(), extras);
        }

        // A missing or non-numeric ensEvents value leaves ALL_ENABLED in place.
        int ensFlag = EnsEventFlags.ALL_ENABLED; // Default is sending both events
        String ensFlagStr = extras.getString(PushIntentExtraKeys.ENS_EVENTS);
        if (ensFlagStr != null) {
            try {
                ensFlag = Integer.parseInt(ensFlagStr);
            } catch (NumberFormatException e) {
                Log.debugLog( "ensEvents flag found but not parseable as integer");
            }
        }

        // The range test sends the event for 2 and 3 and for negative values, and skips it for 0
        // and 1. A pushId extra is required as well.
        if (extras.containsKey(PushIntentExtraKeys.PUSH_ID) &&
                (ensFlag >= EnsEventFlags.RECEIVED_ENABLED || ensFlag < EnsEventFlags.ALL_DISABLED)) {
            // Send the received event unless the ensEvents flag disables it.
            NotificationService.getInstance().sendTrackingEvent(extras.getString(PushIntentExtraKeys.PUSH_ID), extras.getString(PushIntentExtraKeys.PN_TYPE), "NOTIFICATION_RECEIVED");
        }

    }

    /**
     * True only when ApplicationLifecycle has a current activity and that activity has window
     * focus; every other case counts as background.
     */
    boolean isAppInForeground() {
        if(ApplicationLifecycle.getInstance() != null && ApplicationLifecycle.getInstance().getCurrentActivity() != null) {
            return ApplicationLifecycle.getInstance().getCurrentActivity().hasWindowFocus();
        }
        return false;
    }

    /**
     * In the foreground, the extras go straight to the forwarder receiver as a broadcast and no
     * notification is posted. In the background, the extras are persisted, a channel is made sure
     * to exist, and a notification is built whose tap sends that same broadcast.
     */
    private void postNotification(Context context, Bundle extras) {
        Intent broadcastIntent = new Intent();
        // Lets the broadcast reach receivers even if the package is stopped, while setPackage
        // keeps it inside this app.
        broadcastIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        broadcastIntent.putExtras(extras);
        broadcastIntent.setPackage(context.getPackageName());
        ComponentName broadcastForwarderComponent = getBroadcastForwarderComponent();
        if (isAppInForeground()) {    // If in foreground, handle the notification locally
            if (broadcastForwarderComponent != null) {
                broadcastIntent.setComponent(broadcastForwarderComponent);
                sendBroadcast(broadcastIntent);
            } else {
                Log.debugLog("Broadcast listener for action 'com.ea.eadp.notifications.FORWARD_AS_ORDERED_BROADCAST' was not found. Not sending broadcast");
            }
        } else { // If in background, handle the notification externally
            String pushId = extras.getString("pushId");
            // Serves as both the PendingIntent request code and, when there is no collapse key,
            // the notification id. All messages without a pushId share 0, so they replace each
            // other's notification and content intent.
            int pushHashCode = 0;
            if(pushId != null)
                pushHashCode = pushId.hashCode();
            NotificationService.getInstance().persistPushNotification(getApplicationContext(), extras, "");

			String notificationChannelId = PushChannel.NOTIFICATION_CHANNEL_DEFAULT_ID;
			//Get channel id from manifest if available
			PackageManager packageManager = context.getPackageManager();
			ApplicationInfo applicationInfo;
			try {
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
					applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA));
				else
					applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
				// The meta-data value is a string resource id, read with getInt and resolved to
				// the channel id; without it, eadp_default stays. FCMRegistration reads the same
				// key, so both use one channel.
				if(applicationInfo.metaData != null && applicationInfo.metaData.containsKey(PushChannel.NOTIFICATION_CHANNEL_DEFAULT_ID_KEY)) {
					notificationChannelId = context.getResources().getString(
							applicationInfo.metaData.getInt(PushChannel.NOTIFICATION_CHANNEL_DEFAULT_ID_KEY));
				}
			} catch (PackageManager.NameNotFoundException e) {
				//This never should throw
			}

			NotificationManager channelManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// The SDK check runs first, so getNotificationChannel is only called on API 26 and up.
			// A channel that already exists is left unchanged.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && channelManager.getNotificationChannel(notificationChannelId) == null)
				channelManager.createNotificationChannel(new NotificationChannel(notificationChannelId, PushChannel.NOTIFICATION_CHANNEL_DEFAULT_NAME, NotificationManager.IMPORTANCE_DEFAULT));
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context, notificationChannelId);

            if (broadcastForwarderComponent != null) {
                //collapse notifications if collapse key exists
                String collapseKey = extras.getString(PushIntentExtraKeys.COLLAPSE_KEY);
                if (collapseKey != null && !collapseKey.equalsIgnoreCase(DO_NOT_COLLAPSE)) {
                    broadcastIntent.putExtra(PushIntentExtraKeys.COLLAPSE_KEY, collapseKey);
                }
                broadcastIntent.setComponent(broadcastForwarderComponent);

                // UPDATE_CURRENT keeps the PendingIntent for this request code but replaces its
                // extras with this message's, so a tap sends the newest extras for that pushId.
                int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
                PendingIntent broadcastPendingIntent = PendingIntent.getBroadcast(context,
                        pushHashCode,
                        broadcastIntent,
                        flags);
                builder.setContentIntent(broadcastPendingIntent);
            } else {
                Log.debugLog("Broadcast listener for action 'com.ea.eadp.notifications.FORWARD_AS_ORDERED_BROADCAST' was not found. Not setting ContentIntent");
            }

            // Runs after the content intent is attached, on a builder already bound to the
            // resolved channel.
            customizeNotification(builder, extras);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                String collapseKey = extras.getString(PushIntentExtraKeys.COLLAPSE_KEY);
                // A collapse key as the tag with the fixed id 0 makes each post replace the last
                // notification for that key, which is why the stack text is rebuilt every time.
                // Otherwise the pushId hash is the id.
                if(collapseKey != null && !collapseKey.equalsIgnoreCase(DO_NOT_COLLAPSE)) {
                    //put optional name parameter as collapse key with 0 id so they will all overwrite/collapse into one
                    notificationManager.notify(collapseKey, 0, builder.build());
                } else {
                    notificationManager.notify(pushHashCode, builder.build());
                }
            } else {
                Log.errorLog("Notification Manager is not available or is inaccessible.  Skipping Notification formatting.");
            }
        }
    }

    /**
     * Finds the first receiver in this package that handles the forward action, or null when none
     * is declared. It is called on each post, and the result decides whether broadcasts, content
     * intents and delete intents are attached.
     */
    protected ComponentName getBroadcastForwarderComponent() {
        PackageManager packageManager = getApplicationContext().getPackageManager();
        Intent intent = new Intent("com.ea.eadp.notifications.FORWARD_AS_ORDERED_BROADCAST");
        intent.setPackage(getApplicationContext().getPackageName());
        List<ResolveInfo> ResolveInfo;
        // API 33 adds the ResolveInfoFlags overload; older releases take a plain int.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            ResolveInfo = packageManager.queryBroadcastReceivers(intent, PackageManager.ResolveInfoFlags.of(0));
        else
            ResolveInfo = packageManager.queryBroadcastReceivers(intent, 0);
        if (!ResolveInfo.isEmpty()) {
            ActivityInfo info = ResolveInfo.get(0).activityInfo;
            return new ComponentName(info.packageName, info.name);
        }
        return null;
    }

    /**
     * Hook that lets a subclass suppress display for each message; tracking in onHandleMessage
     * still runs.
     */
    protected boolean displayNotification(Bundle extras) {
        return true;
    }

    /**
     * onHandleMessage compares these values by range, not as bits, even though ALL_ENABLED equals
     * CLICK_ENABLED plus RECEIVED_ENABLED.
     */
    public interface EnsEventFlags {
        int ALL_DISABLED = 0;
        int CLICK_ENABLED = 1;
        int RECEIVED_ENABLED = 2;
        int ALL_ENABLED = 3;
    }

    /**
     * Keys read from the message's extras bundle; collapse_key is also set on intents sent to the
     * forwarder.
     */
    public interface PushIntentExtraKeys {
        String ALERT = "alert";
        String PUSH_ID = "pushId";
        String PN_TYPE = "pnType";
        String ENS_EVENTS = "ensEvents";
        String COLLAPSE_KEY = "collapse_key";
        String DEEP_LINK_URL = "deepLinkUrl";
    }

    /**
     * The entries ending in _KEY are manifest meta-data names whose values are string resource
     * ids. The other entries are the fallbacks used when that meta-data is absent.
     */
    public interface PushChannel {
        String NOTIFICATION_CHANNEL_DEFAULT_ID = "eadp_default";
        String NOTIFICATION_CHANNEL_DEFAULT_ID_KEY = "com.ea.eadp.notifications.channel.id";
        String NOTIFICATION_CHANNEL_DEFAULT_NAME = "EADP SDK Default Channel";
        String NOTIFICATION_CHANNEL_DEFAULT_NAME_KEY = "com.ea.eadp.notifications.channel.name";
        String NOTIFICATION_CHANNEL_DEFAULT_DESCRIPTION = "The default channel for push notification created by the EADP SDK";
        String NOTIFICATION_CHANNEL_DEFAULT_DESCRIPTION_KEY = "com.ea.eadp.notifications.channel.description";

        //Default target Activity of the push notification
        String NOTIFICATION_CHANNEL_DEFAULT_ACTIVITY_NAME_KEY = "com.ea.eadp.notifications.activity.name";

        //Manifest key for the notification channel id used by local notifications
        String NOTIFICATION_CHANNEL_LOCAL_NOTIFICATION_ID_KEY = "com.ea.eadp.notifications.NimbleLocalNotifications.channel.id";

    }
}
