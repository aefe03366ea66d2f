/*
 * Handles incoming push messages. Stored preferences for a collapse key are wiped, delete intents
 * are dropped, and other messages are sent to NotificationService while the app is in the
 * foreground or to the base class's handling when it is not. It also works out which activity a
 * notification should open: first from a manifest meta-data string resource, then from the
 * package's launch activity.
 */
package com.ea.eadp.notifications;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import java.io.File;

public class FCMMessageBroadcastForwarder extends PushBroadcastForwarder
{
    // Handles a push notification forwarded by PushBroadcastForwarder.
    @Override
    protected void handleNewPushNotification(Context context, Bundle extras)
    {
        String collapseKey = extras.getString("collapse_key");
        if (collapseKey != null)
        {
            // compute the shared preference key to store the stacking count for this stacking key
            // first we sanitize the stacking key
            String sanitizedCollapseKey = collapseKey.replace(File.pathSeparator, "-")
                    .replace(File.separator,"_");

            // Separators are swapped first because this key becomes a preferences file name. For
            // example, "a/b:c" becomes "a_b-c".
            String currentStackingCountKey = "PushTNGStacking_" + sanitizedCollapseKey;

            SharedPreferences notificationPrefs =
                    context.getApplicationContext()
                    .getSharedPreferences(currentStackingCountKey, Context.MODE_PRIVATE);
            // commit writes synchronously, so the wipe is finished before the message is handled
            // further.
            notificationPrefs.edit().clear().commit();
        }

        // Delete intents stop here, after the collapse key preferences have already been cleared.
        if (extras.getBoolean("IsDeleteIntent"))
        {
            // notification has been deleted; nothing to do.
            return;
        }

        // In the foreground the message goes straight to NotificationService and the showMessage
        // hook runs afterwards. Otherwise the base class decides how to handle it.
        if (isAppInForeground())
        {
            NotificationService service = NotificationService.getInstance();
            service.deliverPushNotification(extras);

            showMessage(extras);
        }
        else
        {
            super.handleNewPushNotification(context, extras);
        }
    }

    protected void showMessage(Bundle extras)
    {
        // optional hook for derived classes
    }

    @Override
    protected String getPushTargetActivity(Context context)
    {
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo ai;
            // From API level 33, the flags-object overload of getApplicationInfo is used. Older
            // levels take the int flags.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            {
                ai = pm.getApplicationInfo(context.getPackageName(),
                        PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA));
            }
            else
            {
                ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            }
            // The meta-data value is a string resource ID, and the resource's text is the activity
            // name.
            if(ai.metaData != null && ai.metaData.containsKey("com.ea.eadp.notifications.activity.name"))
            {
                int activityStringId = ai.metaData.getInt("com.ea.eadp.notifications.activity.name");
                return context.getResources().getString(activityStringId);
            }
            else
            {
                // Fallback: the class name of the package's launch activity.
                Log.debugLog("Could not locate target activity. PN delivered to launch activity");
                String pushActivityName = "";

                Context activityContext = context.getApplicationContext();
                PackageManager packageManager = activityContext.getPackageManager();

                if (packageManager != null)
                {
                    Intent launchIntent = packageManager.getLaunchIntentForPackage(activityContext.getPackageName());
                    if (launchIntent != null)
                    {
                        ComponentName componentName = launchIntent.resolveActivity(packageManager);
                        if (componentName != null)
                        {
                            pushActivityName =  componentName.getClassName();
                            return pushActivityName;
                        }
                    }
                }
                Log.errorLog("Null Pointer found in pushActivityName generation, unable to get class name for push activity");

                return "";
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        // Reached when the package lookup fails. An empty string is returned, the same as when no
        // launch activity can be resolved.
        return "";
    }
}
