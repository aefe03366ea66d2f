/*
 * Tracks pending app-install offers ("holders"), one per app id, keeping them in memory and in a
 * serialized file so they survive restarts. A start command with a holder either rewards it at
 * once or records it and opens the store listing for the app. Later, package-install broadcasts
 * and every start refresh one notification that points at the first holder whose package is
 * installed. Tapping that notification restarts the service with `TRIGGER_REWARD`, which drops the
 * holder, saves the list and opens the offer viewer with the holder and offer.
 * `getPendingRewardIntent` does the same lookup and removal from disk without the service running.
 */
package com.draratix.android.sdk.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.draratix.android.sdk.DraraTixHelper;
import com.draratix.android.sdk.activity.DraraTixOfferViewerActivity;
import com.draratix.android.sdk.utility.ApplicationInstallHolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class ApplicationInstallService extends Service {

    private static final String TAG = "ApplicationInstallService";

    public static final String HOLDER_KEY = "APPLICATION_INSTALL_HOLDER";
    public static final String REMOVE_HOLDER_KEY = "REMOVE_HOLDER_KEY";
    public static final String TRIGGER_REWARD = "TRIGGER_REWARD";

    private static final int ICON = android.R.drawable.btn_star;
    private static final int APPLICATION_INSTALLED_ALERT_ID = 1;

    /**
     * Loaded from disk in `onCreate`, then written back after every change and in `onDestroy`.
     * Adds first remove any entry with the same app id, so each id appears at most once.
     */
    private ArrayList<ApplicationInstallHolder> holders = new ArrayList<>();
    private Handler handler = null;

    /**
     * The file sits in the parent of the app's files directory, not inside it.
     */
    private static String applicationInstallsDataFilePath(Context context) {
        return context.getFilesDir().getParentFile().getAbsolutePath()
                +  File.separator + "application_installs.data";
    }

    private static ApplicationInstallHolder firstInstalledHolderIn(ArrayList<ApplicationInstallHolder> holders) {

        // Iterate over a copy of the list.

        for (ApplicationInstallHolder holder : new ArrayList<>(holders)) {
            if (DraraTixHelper.getInstance().isPackageInstalled(holder.appId)) {
                return holder;
            }
        }

        return null;
    }

    /**
     * `CLEAR_TOP` brings an existing viewer to the front instead of stacking another. Callers
     * outside an activity must add `NEW_TASK`, as `triggerReward` does.
     */
    private static Intent getIntentForReward(ApplicationInstallHolder holder, Context context) {
        Intent intent = new Intent(context, DraraTixOfferViewerActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(HOLDER_KEY, holder);
        intent.putExtra(DraraTixOfferViewerActivity.OFFER_KEY, holder.offer);

        return intent;
    }

    /**
     * This consumes the reward. All holders for that app id are removed and the file is rewritten
     * before the intent is returned, so a second call does not return the same holder. It returns
     * null when nothing is installed or the file is missing.
     */
    public static Intent getPendingRewardIntent(Context context) {
        ArrayList<ApplicationInstallHolder> installHolders = loadHoldersFromDisk(context);
        ApplicationInstallHolder holder = firstInstalledHolderIn(installHolders);

        Intent intent = null;

        if (holder != null) {
            removeAnyHoldersForAppId(installHolders, holder.appId);
            writeHoldersToFile(installHolders, context);
            intent = getIntentForReward(holder, context);
        }

        return intent;
    }

    /**
     * Any failure, such as no file yet, an unreadable stream or an unknown class, yields an empty
     * list. The cast is unchecked, so the stored object is assumed to be a holder list.
     */
    private static ArrayList<ApplicationInstallHolder> loadHoldersFromDisk(Context context) {

        ArrayList<ApplicationInstallHolder> installHolders = new ArrayList<>();

        try (FileInputStream fis = new FileInputStream(applicationInstallsDataFilePath(context));
             ObjectInputStream is = new ObjectInputStream(fis)) {
            installHolders = (ArrayList<ApplicationInstallHolder>)is.readObject();
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        return installHolders;
    }

    /**
     * Request code 0 with `FLAG_CANCEL_CURRENT` replaces any earlier pending intent, so the
     * notification always carries the current holder in its extras.
     */
    private PendingIntent pendingIntentForInstalledHolder(ApplicationInstallHolder holder) {

        Intent intent = new Intent(ApplicationInstallService.this, ApplicationInstallService.class);
        intent.putExtra(HOLDER_KEY, holder);
        intent.putExtra(TRIGGER_REWARD, true);

        return PendingIntent.getService(ApplicationInstallService.this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Iterates a copy so that removing from the original list does not throw
     * `ConcurrentModificationException`. Every matching entry is removed, not just the first.
     */
    private static void removeAnyHoldersForAppId(ArrayList<ApplicationInstallHolder> holders, String appId) {
        for (ApplicationInstallHolder holder : new ArrayList<>(holders)) {
            if (holder.appId.equals(appId)) {
                holders.remove(holder);
            }
        }
    }

    /**
     * The holder is removed and saved before the notification refresh, so the notification moves
     * to the next installed holder or is cancelled. `NEW_TASK` is needed to start an activity from
     * a service context.
     */
    private void triggerReward(ApplicationInstallHolder holder) {
        removeAnyHoldersForAppId(holders, holder.appId);
        writeHoldersToFile(holders, this);
        updateNotification();

        Intent intent = getIntentForReward(holder, this);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        startActivity(intent);
    }

    /**
     * One fixed notification id means each call replaces the previous notification.
     * `setOnlyAlertOnce` keeps repeated refreshes silent.
     */
    private void updateNotification() {
        Log.v(TAG, "Update Notification");

        NotificationManager notsvc = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        ApplicationInstallHolder holder = firstInstalledHolderIn(holders);

        if (holder != null) {

            // From API 26 a channel is required. It is created once, using the tag as its id.
            if (android.os.Build.VERSION.SDK_INT >= 26 && notsvc.getNotificationChannel(TAG) == null) {
                notsvc.createNotificationChannel(new android.app.NotificationChannel(TAG, "Rewards", NotificationManager.IMPORTANCE_DEFAULT));
            }
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, TAG)
                    .setContentTitle(holder.offer.getNotificationTitle())
                    .setContentText(holder.offer.getNotificationBody())
                    .setOnlyAlertOnce(true).setAutoCancel(true)
                    .setSmallIcon(ICON);
            PendingIntent pi = pendingIntentForInstalledHolder(holder);
            builder.setContentIntent(pi);
            notsvc.notify(APPLICATION_INSTALLED_ALERT_ID, builder.build());
        }
        else {
            notsvc.cancel(APPLICATION_INSTALLED_ALERT_ID);
        }
    }

    /**
     * The whole file is overwritten with the current list. Errors are only printed, so the file
     * can fall behind memory.
     */
    private static void writeHoldersToFile(ArrayList<ApplicationInstallHolder> holders, Context context) {

        try (FileOutputStream fos = new FileOutputStream(applicationInstallsDataFilePath(context));
             ObjectOutputStream os = new ObjectOutputStream(fos)) {
            os.writeObject(holders);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Returning null makes the service start-only; it cannot be bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        Log.v(TAG, "ON CREATE");

        // Holders are loaded before the receiver is registered, so the first broadcast already
        // sees the saved list.
        holders = loadHoldersFromDisk(this);

        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        // Package-added broadcasts carry a "package:" data URI, so the filter matches them only
        // with this scheme added.
        filter.addDataScheme("package");

        registerReceiver(packageAddedReceiver, filter);

        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Saves before unregistering, so holders changed since the last write are not lost.
        Log.v(TAG, "ON DESTROY. Holders: " + holders.size());

        writeHoldersToFile(holders, this);
        unregisterReceiver(packageAddedReceiver);
        super.onDestroy();
    }

    private final BroadcastReceiver packageAddedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Log.v(TAG, "Message Received " + intent);

            // Any newly installed package triggers a refresh. The notification logic then checks
            // which holders are actually installed.
            if (holders.size() > 0) {
                Log.v(TAG, "Run!" + this.hashCode());
                updateNotification();
            }
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.v(TAG, "ON START COMMAND");

        ApplicationInstallHolder holder = null;

        // Checks are tried in order: already installed, then explicit trigger, then removal.
        // Clearing `holder` skips the record-and-open-store step below.
        if (intent != null && intent.getExtras() != null) {
            Log.v(TAG, "Got Extras");

            holder = (ApplicationInstallHolder) intent.getExtras().get(HOLDER_KEY);
            boolean triggerReward = intent.getBooleanExtra(TRIGGER_REWARD, false);
            boolean removeHolder = intent.getBooleanExtra(REMOVE_HOLDER_KEY, false);

            if (DraraTixHelper.getInstance().isPackageInstalled(holder.appId)) {
                triggerReward(holder);
                holder = null;
            }
            else if (triggerReward) {
                triggerReward(holder);
                holder = null;
            }
            else if (removeHolder) {
                removeAnyHoldersForAppId(holders, holder.appId);
                writeHoldersToFile(holders, this);
                holder = null;
            }
        }

        // Re-adding after removal replaces an older entry for the same app id and moves it to the
        // end of the list.
        if (holder != null) {

            removeAnyHoldersForAppId(holders, holder.appId);
            holders.add(holder);
            writeHoldersToFile(holders, this);

            // Tries the store app's `market:` URI first. If no activity handles it, the web
            // listing opens instead. `CLEAR_TASK` needs `NEW_TASK`, which is also required from a
            // service.
            try {
                Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + holder.appId));
                myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(myIntent);
            }
            catch (ActivityNotFoundException exception) {
                Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + holder.appId));
                myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(myIntent);
            }

        }

        // Also runs when the system restarts the sticky service with a null intent, which only
        // refreshes the notification.
        updateNotification();

        if (this.handler == null) {
            this.handler = new Handler();
        }

        // `START_STICKY` asks the system to recreate the service after it is killed, calling this
        // method again with a null intent.
        return START_STICKY;
    }

    /**
     * When the app's task is swiped away, the notification is cancelled and the service stops.
     * `onDestroy` then saves the holders.
     */
    @Override
    public void onTaskRemoved(final Intent rootIntent) {

        NotificationManager notsvc = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        notsvc.cancel(APPLICATION_INSTALLED_ALERT_ID);

        stopSelf();
    }

}
