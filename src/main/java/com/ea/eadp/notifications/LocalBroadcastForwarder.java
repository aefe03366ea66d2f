package com.ea.eadp.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.ea.eadp.foundation.ApplicationLifecycle;

/**
 * Broadcast forwarder for local notifications
 */

public class LocalBroadcastForwarder extends BroadcastReceiver {
  public static final String DEEP_LINK_URL = "deepLinkUrl";
  static final String NOTIFICATION_TYPE_LOCAL = "local";
  static final String KEY_NOTIFICATION_ID = "pushId";
  static final String KEY_NOTIFICATION_PN_TYPE = "pnType";

  /**
   * Counts as foreground only when the lifecycle tracker has a current activity and that activity
   * holds window focus. An activity that is visible but behind a dialog or the notification shade
   * counts as background here.
   */
  public boolean isAppInForeground() {
    return ApplicationLifecycle.getInstance() != null
        && ApplicationLifecycle.getInstance().getCurrentActivity() != null
        && ApplicationLifecycle.getInstance().getCurrentActivity().hasWindowFocus();
  }

  @Override
  public final void onReceive(Context context, Intent intent) {
    Log.debugLog("NotificationService onReceive called...");
    Bundle extras = intent.getExtras();
    if (extras == null) {
      Log.errorLog("NotificationService Unable to get extras from Intent");
      return;
    }

    handleNewLocalNotification(context, extras);
  }

  /**
   * Builds the tap intent, then either passes the extras to showMessage (foreground) or posts the
   * bundled Notification (background). The service's onReceived runs last in both branches. When
   * the target class cannot be loaded, it returns early and onReceived is not called.
   */
  protected void handleNewLocalNotification(Context context, Bundle extras) {
    Log.debugLog("NotificationService handleNewLocalNotification called...");
    // A missing id falls back to "", so every notification without an id shares one notify key and
    // replaces the previous one.
    String notificationId = extras.getString(KEY_NOTIFICATION_ID, "");
    Intent localNotificationIntent;

    // If the key deepLinkUrl exist, it means the notification should launch directly to this url
    String url = extras.getString(DEEP_LINK_URL);
    // A deep link takes precedence over the app's launcher activity.
    if (url != null) {
      localNotificationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
      Log.debugLog("NotificationService [handleNewLocalNotification]: Local notification clicked with URL: " + url);
    } else {
      String targetActivity = getPushTargetActivity(context);
      Log.debugLog("NotificationService [handleNewLocalNotification]: Local notification received with target activity: " + targetActivity);
      try {
        localNotificationIntent = new Intent(context, Class.forName(targetActivity));
      } catch (ClassNotFoundException | NullPointerException e) {
        Log.debugLog(String.format("NotificationService [handleNewLocalNotification]: Could not launch target activity: %s, exception: %s", targetActivity, e.toString()));
        return;
      }
    }

    Log.debugLog("NotificationService notification received with extras:");
    for(String key : extras.keySet()) {
      // Values that are not strings print as the placeholder, not as their contents.
      Log.debugLog("\t- " + key + ": " + extras.getString(key, "[NOT_A_STRING]"));
    }

    // Extras are copied first so that "PushNotification" is always "true", even if the extras
    // carried that key.
    localNotificationIntent.putExtras(extras);
    localNotificationIntent.putExtra("PushNotification", "true");

    // Clear top DOES do the correct thing when we click on a notification whose activity is currently in the activity stack...
    // i.e. when you navigate to an activity (for example, using Intent.ACTION_VIEW with a activity url like "myapp://some_url"
    // defined in the manifest) and then click on the notification that will also cause that activity to launch, then clear top
    // will result in the desired behavior (call onNewIntent with the same instance of that activity)
    localNotificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

    // Create a PendingIntent to be triggered when the notification is selected.
    PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId.hashCode(), localNotificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

    // In the foreground branch the PendingIntent built above goes unused; only showMessage sees
    // the extras.
    if (isAppInForeground()) {
      Log.debugLog("NotificationService app was in foreground when receiving notification...");
      // If app is still around, show a message.
      showMessage(extras);
    } else {
      Log.debugLog("NotificationService app was in background when receiving notification...");
      // Extract the notification data and send it to the notification manager.
      Notification notification;
      // The typed getParcelable overload exists from API 33 (TIRAMISU); older releases need the
      // untyped one.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        notification = extras.getParcelable("notification", Notification.class);
      } else {
        notification = extras.getParcelable("notification");
      }
      // The Notification must travel in the extras under the key "notification". Tapping it fires
      // contentIntent.
      notification.contentIntent = contentIntent;
      NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      // Use the int representation value of the string key to create an "int" key.  This key needs to stay the same for the entire lifecycle of the app or the INT key
      // will be potentially be different every time, causing multiple notifications to display.
      notificationManager.notify(notificationId.hashCode(), notification);
    }

    NotificationServiceInterface nsi = NotificationService.getInstance();
    nsi.onReceived(extras);
  }

  /**
   * Resolves the class name of this package's launcher activity, or returns null when it cannot be
   * resolved.
   */
  protected String getPushTargetActivity(Context context) {
    Context appContext = context.getApplicationContext();
    PackageManager packageManager = appContext.getPackageManager();

    if (appContext != null) {
      if (packageManager != null) {
        Intent launchIntent =  packageManager.getLaunchIntentForPackage(appContext.getPackageName());
        if (launchIntent != null) {
          ComponentName intentComponentName = launchIntent.resolveActivity(appContext.getPackageManager());
          if (intentComponentName != null) {
            return intentComponentName.getClassName();
          }
        }
      }
      Log.errorLog("NotificationService PackageManager service is unavailable or is inaccessible.  Unable to get LocalTargetActivity.");
      return null;
    }

    Log.errorLog("NotificationService Application context is unavailable or is inaccessible.  Unable to get LocalTargetActivity.");
    return null;
  }

  /**
   * Empty by default; subclasses override this to present the message while the app is focused.
   */
  protected void showMessage(Bundle extras) {

  }
}
