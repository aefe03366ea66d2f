package com.ea.eadp.notifications;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import com.ea.eadp.foundation.ApplicationLifecycle;

/**
 * Class that forwards push notification broadcasts to the {@link NotificationService}
 */

public class PushBroadcastForwarder extends BroadcastReceiver {

  public boolean isAppInForeground() {
    return ApplicationLifecycle.getInstance() != null
        && ApplicationLifecycle.getInstance().getCurrentActivity() != null
        && ApplicationLifecycle.getInstance().getCurrentActivity().hasWindowFocus();
  }

  @Override
  public final void onReceive(Context context, Intent intent) {
    Bundle extras = intent.getExtras();
    if (extras == null) {
      Log.errorLog("Unable to get extras from Intent");
      return;
    }

    // The flags arrive as a decimal string. When it is missing or unparseable, the value defaults
    // to 3.
    final String ENS_EVENTS = "ensEvents";
    final int NO_FLAGS = 0;
    final int DEFAULT_ENS_EVENT_VAL = 3;
    final int ENS_TEST = 1;

    int ensProcessingFlags = DEFAULT_ENS_EVENT_VAL;
    String ensEventFlag = extras.getString(ENS_EVENTS);

    if (ensEventFlag != null) {
      try {
        ensProcessingFlags = Integer.parseInt(ensEventFlag);
      } catch (NumberFormatException e) {
        Log.debugLog("ensEvents flag found but not parseable as integer");
        ensProcessingFlags = DEFAULT_ENS_EVENT_VAL;
      }
    }

    // The opened event is sent for values >= 3, exactly 1, or below 0. For example, "5", "1" and
    // "-1" send it, while "0" and "2" do not. It also requires a pushId.
    boolean ensOpenNofiticationEventSet = (ensProcessingFlags >= DEFAULT_ENS_EVENT_VAL);
    boolean ensTestEventSet = (ensProcessingFlags == ENS_TEST);

    // Send the open notification tracking event
    if (extras.containsKey(LocalBroadcastForwarder.KEY_NOTIFICATION_ID) &&
        (ensOpenNofiticationEventSet || ensTestEventSet || (ensProcessingFlags < NO_FLAGS))) {
      NotificationServiceInterface nsi = NotificationService.getInstance();
      nsi.sendTrackingEvent(extras.getString(LocalBroadcastForwarder.KEY_NOTIFICATION_ID),
              extras.getString(LocalBroadcastForwarder.KEY_NOTIFICATION_PN_TYPE), "NOTIFICATION_OPENED");
    }

    // The launch runs whether or not a tracking event was sent.
    handleNewPushNotification(context, extras);
  }

  /**
   * Unlike the local forwarder, this sends the PendingIntent right away, launching the activity
   * directly. It adds no "PushNotification" extra.
   */
  protected void handleNewPushNotification(Context context, Bundle extras) {
    Intent pushNotificationIntent;

    // Check if a deep link has been passed
    String url = extras.getString(LocalBroadcastForwarder.DEEP_LINK_URL);
    if (url != null) {
      pushNotificationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
      Log.debugLog("Push notification clicked with URL: " + url);
    } else {
      // On failure this returns "". Class.forName("") then throws ClassNotFoundException, so
      // nothing is launched.
      String targetActivity = getPushTargetActivity(context);
      Log.debugLog("Push notification clicked with target activity: " + targetActivity);
      try {
        pushNotificationIntent = new Intent(context, Class.forName(targetActivity));
      } catch (ClassNotFoundException e) {
        Log.debugLog("Could not launch target activity: %s, exception: %s", targetActivity, e.toString());
        return;
      }
    }
    pushNotificationIntent.putExtras(extras);

    // Clear top DOES do the correct thing when we click on a notification whose activity is currently in the activity stack...
    // i.e. if you navigate to an activity (for example, using Intent.ACTION_VIEW with a activity url like "myapp://some_url"
    // defined in the manifest) and then click on the notification that will also cause that activity to launch, then clear top will result
    // in the desired behavior (call onNewIntent with the same instance of that activity)
    pushNotificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

    // The intent is one-shot and immutable, and request code 0 is shared by every push.
    PendingIntent contentIntent = PendingIntent.getActivity(context, 0, pushNotificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
    if (contentIntent == null) {
      Log.errorLog("Unable to create PendingIntent");
    }
    try {
      contentIntent.send();
    } catch (PendingIntent.CanceledException e) {
      Log.errorLog("Could not launch PendingIntent for PN %s", e.toString());
    }
  }

  /**
   * Returns "" rather than null when the launcher activity cannot be resolved.
   */
  protected String getPushTargetActivity(Context context) {
    Context appContext = context.getApplicationContext();
    PackageManager packageManager = appContext.getPackageManager();
    if(packageManager != null) {
      Intent launchIntent =  packageManager.getLaunchIntentForPackage(appContext.getPackageName());
      if (launchIntent != null) {
        ComponentName intentComponentName = launchIntent.resolveActivity(appContext.getPackageManager());
        if (intentComponentName != null){
          return intentComponentName.getClassName();
        }
      }
    }

    Log.errorLog("PackageManager service is unable or is inaccessible.  Unable to get PushTargetActivity.");
    return "";
  }
}
