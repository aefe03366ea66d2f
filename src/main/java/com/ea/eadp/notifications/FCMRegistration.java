/*
 * Registers the app for Firebase push on a background thread and reports the result through the
 * native onRegisteredCallback. RegisterPN checks Google Play services and initializes FirebaseApp.
 * On Android 8.0 and up it creates the default notification channel from manifest meta-data, then
 * asks for the instance id, and only on success is the handle given to
 * NotificationService.addService. Errors reach the callback as a message with a null key, and
 * success passes a null error and the token. The channel id key matches the one FCMMessageService
 * reads when posting.
 */
package com.ea.eadp.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;

import com.ea.eadp.foundation.ApplicationLifecycle;
import com.ea.eadp.notifications.FCMMessageService.PushChannel;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

public class FCMRegistration {
    /**
     * The long is not read here; it is passed unchanged to onRegisteredCallback and addService.
     * The method returns at once: all work runs on the new thread, and the Firebase result arrives
     * later through a task listener.
     */
    public static void RegisterPN(final long ptrHolder) {

        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    // Needs a current activity from ApplicationLifecycle. If there is none, the
                    // resulting exception is caught below and reported as an initialization error.
                    int googleGMSApiStatus = GoogleApiAvailability.getInstance()
                            .isGooglePlayServicesAvailable(ApplicationLifecycle.getInstance().getCurrentActivity().getApplicationContext());

                    if(googleGMSApiStatus != ConnectionResult.SUCCESS){
                        onRegisteredCallback(ptrHolder, "PushNotification failed to initialize FireBaseApp. Google API is unavailable.", null);
                    } else{
                        // A null FirebaseApp is reported as missing configuration, and
                        // registration stops there.
                        if(FirebaseApp.initializeApp(ApplicationLifecycle.getInstance().getCurrentActivity().getApplicationContext()) == null)
                            onRegisteredCallback(ptrHolder, "PushNotification failed to initialize FireBaseApp. Probably configuration is missing.", null);
                        else {
                            // Channels exist only from API 26; older releases go straight to the
                            // token request.
                            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
                                final Context applicationContext = ApplicationLifecycle.getInstance().getCurrentActivity().getApplicationContext();

                                NotificationManager notificationManager = (NotificationManager) applicationContext.getSystemService(Context.NOTIFICATION_SERVICE);
                                String id = PushChannel.NOTIFICATION_CHANNEL_DEFAULT_ID;
                                String notificationDefaultChannelName = PushChannel.NOTIFICATION_CHANNEL_DEFAULT_NAME;
                                String description = PushChannel.NOTIFICATION_CHANNEL_DEFAULT_DESCRIPTION;

                                //Get channel info from AndroidManifest
                                PackageManager packageManager = applicationContext.getPackageManager();
                                ApplicationInfo applicationInfo;
                                try {
                                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                                        applicationInfo = packageManager.getApplicationInfo(applicationContext.getPackageName(), PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA));
                                    else
                                        applicationInfo = packageManager.getApplicationInfo(applicationContext.getPackageName(),  PackageManager.GET_META_DATA);

                                    // Each entry must be a string resource reference. The id key
                                    // is the one FCMMessageService reads, so posts target this
                                    // channel. Without any meta-data the defaults stay.
                                    if(applicationInfo.metaData != null && applicationInfo.metaData.containsKey(PushChannel.NOTIFICATION_CHANNEL_DEFAULT_ID_KEY)) {
                                        id = applicationContext.getResources().getString(applicationInfo.metaData.getInt(PushChannel.NOTIFICATION_CHANNEL_DEFAULT_ID_KEY));
                                    }
                                    if(applicationInfo.metaData != null && applicationInfo.metaData.containsKey(PushChannel.NOTIFICATION_CHANNEL_DEFAULT_NAME_KEY)) {
                                        notificationDefaultChannelName = applicationContext.getResources().getString(applicationInfo.metaData.getInt(PushChannel.NOTIFICATION_CHANNEL_DEFAULT_NAME_KEY));
                                    }
                                    if(applicationInfo.metaData != null && applicationInfo.metaData.containsKey(PushChannel.NOTIFICATION_CHANNEL_DEFAULT_DESCRIPTION_KEY)) {
                                        description = applicationContext.getResources().getString(applicationInfo.metaData.getInt(PushChannel.NOTIFICATION_CHANNEL_DEFAULT_DESCRIPTION_KEY));
                                    }

                                } catch (PackageManager.NameNotFoundException e) {
                                    //This never should throw
                                }

                                // Creating a channel whose id already exists does not add a second
                                // one. FCMMessageService also creates the channel when it is
                                // missing at post time.
                                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                                NotificationChannel notificationChannel = new NotificationChannel(id, notificationDefaultChannelName, importance);
                                notificationChannel.setDescription(description);
                                notificationManager.createNotificationChannel(notificationChannel);
                            }

                            // The listener runs after getInstanceId completes, not inside this try
                            // block, so its callbacks come from the task rather than from this
                            // thread.
                            FirebaseInstanceId.getInstance().getInstanceId()
                                    .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                                        @Override
                                        public void onComplete(@NonNull Task<InstanceIdResult> task) {
                                            if (!task.isSuccessful())
                                                onRegisteredCallback(ptrHolder, "Failed to get Firebase instance id: " + task.getException().getLocalizedMessage(), null);
                                            else {
                                                NotificationService notificationService = NotificationService.getInstance();
                                                // The handle is registered with NotificationService
                                                // before the token is reported, so it is in place
                                                // when native code receives the key.
                                                notificationService.addService(ptrHolder);
                                                onRegisteredCallback(ptrHolder, null, task.getResult().getToken());
                                            }
                                        }
                                    });
                        }
                    }

                } catch (Exception e) {
                    // Any exception from the steps above, including a missing current activity,
                    // ends up here with its message.
                    onRegisteredCallback(ptrHolder, "PushNotification failed to initialize FireBaseApp: " + e.getLocalizedMessage(), null);
                }

            }
        });

        thread.start();

    }

    /**
     * Native callback: error is null on success and pushKey is null on failure.
     */
    private static native void onRegisteredCallback(long notificationServiceInstance, String error, String pushKey);
}
