package com.ea.eadp.notifications;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The hub between the push plumbing and the game's native services: it keeps what the host reads
 * in the app's preferences (the token, the pushes delivered in the foreground or kept from the
 * background, the local notifications received) and sends the tracking events to the address in
 * the system property {@value #TRACKING_URL_PROPERTY} (none sent while it is unset).
 */
public class NotificationService implements NotificationServiceInterface {
    public static final String TRACKING_URL_PROPERTY = "eadp.notifications.trackingUrl";
    public static final String PREFS_NAME = "EadpNotificationService";
    public static final String KEY_TOKEN = "token";
    public static final String KEY_PUSHES = "pushes";
    public static final String KEY_LOCAL_NOTIFICATIONS = "localNotifications";

    private static final NotificationService sInstance = new NotificationService();

    private final ExecutorService mTracker = Executors.newSingleThreadExecutor();
    private Context mContext;

    public static NotificationService getInstance() {
        return sInstance;
    }

    /**
     * Called by the app's start, so that what arrives is kept in the app's preferences
     */
    public synchronized void init(Context context) {
        mContext = context.getApplicationContext();
    }

    public void onNewToken(String token) {
        SharedPreferences prefs = prefs(mContext);
        if (prefs != null) {
            prefs.edit().putString(KEY_TOKEN, token).commit();
        }
    }

    /**
     * A push that arrived while the app was in the foreground
     */
    public void deliverPushNotification(Bundle extras) {
        append(mContext, KEY_PUSHES, extras, "foreground");
    }

    /**
     * A push shown as a notification while the app was in the background
     */
    public void persistPushNotification(Context context, Bundle extras, String state) {
        append(context, KEY_PUSHES, extras, state.isEmpty() ? "background" : state);
    }

    @Override
    public void onReceived(Bundle extras) {
        append(mContext, KEY_LOCAL_NOTIFICATIONS, extras, LocalBroadcastForwarder.NOTIFICATION_TYPE_LOCAL);
    }

    @Override
    public void sendTrackingEvent(String pushId, String pnType, String eventName) {
        final String trackingUrl = System.getProperty(TRACKING_URL_PROPERTY);
        if (trackingUrl == null) {
            Log.debugLog("No tracking address set: %s for %s not sent", eventName, pushId);
            return;
        }
        final JSONObject event = new JSONObject();
        try {
            event.put("pushId", pushId).put("pnType", pnType).put("event", eventName);
        } catch (JSONException e) {
            return;
        }
        mTracker.execute(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(trackingUrl).openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(event.toString().getBytes(StandardCharsets.UTF_8));
                }
                Log.debugLog("Tracking %s: HTTP %d", eventName, connection.getResponseCode());
                connection.disconnect();
            } catch (Exception e) {
                Log.errorLog("Tracking %s failed: %s", eventName, e.toString());
            }
        });
    }

    private static SharedPreferences prefs(Context context) {
        return context == null ? null : context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private synchronized void append(Context context, String key, Bundle extras, String state) {
        SharedPreferences prefs = prefs(context);
        if (prefs == null) {
            Log.errorLog("NotificationService not initialised: %s not kept", key);
            return;
        }
        try {
            JSONArray list = new JSONArray(prefs.getString(key, "[]"));
            JSONObject entry = new JSONObject();
            for (String name : extras.keySet()) {
                Object value = extras.get(name);
                if (value instanceof String || value instanceof Number || value instanceof Boolean) {
                    entry.put(name, value);
                }
            }
            entry.put("state", state);
            list.put(entry);
            prefs.edit().putString(key, list.toString()).commit();
        } catch (JSONException e) {
            Log.errorLog("Unable to keep %s: %s", key, e.toString());
        }
    }
}
