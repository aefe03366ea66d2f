package com.helpshift;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Talks to the support backend, whose address is the system property {@value #BACKEND_URL_PROPERTY}
 * (nothing is sent while it is unset). All calls run in order on one worker thread.
 *
 * fetchUpdates POSTs "updates" with the queued analytics events; the reply's "poll_interval" and
 * "stop_polling" go to the config handler, and a "review" prompt is posted to the popup handler,
 * which opens HSReview. What does not get through is kept on the device and re-sent by
 * retryPendingMessages and retryPendingRequests.
 */
public final class Dispatcher {
	public static final String BACKEND_URL_PROPERTY = "helpshift.backendUrl";
	public static final String PREFS_NAME = "HSPending";
	/** The pending support messages, a JSON array of their bodies (sent to "messages") */
	public static final String KEY_MESSAGES = "messages";
	/** The pending requests, a JSON array of {"path", "body"} */
	public static final String KEY_REQUESTS = "requests";
	public static final String CONFIG_INTERVAL = "poll_interval";
	public static final String CONFIG_STOP = "stop_polling";
	private static final String TAG = "HelpShiftDebug";

	private static final ExecutorService worker = Executors.newSingleThreadExecutor();

	private final Context context;

	public Dispatcher(Context context) {
		this.context = context.getApplicationContext();
	}

	public void fetchUpdates(final Handler configHandler, final Handler popupHandler) {
		final List<JSONObject> events = AnalyticsLogger.drain();
		worker.execute(new Runnable() {
			@Override
			public void run() {
				JSONObject body = new JSONObject();
				try {
					body.put("events", new JSONArray(events));
				} catch (JSONException e) {
					return;
				}
				String reply = post("updates", body.toString());
				if (reply == null) {
					if (!events.isEmpty()) {
						keep(KEY_REQUESTS, request("updates", body.toString()));
					}
					return;
				}
				try {
					JSONObject updates = new JSONObject(reply);
					Bundle config = new Bundle();
					if (updates.has(CONFIG_INTERVAL)) {
						config.putInt(CONFIG_INTERVAL, updates.getInt(CONFIG_INTERVAL));
					}
					config.putBoolean(CONFIG_STOP, updates.optBoolean(CONFIG_STOP));
					Message message = configHandler.obtainMessage();
					message.setData(config);
					message.sendToTarget();
					if (updates.optBoolean("review")) {
						popupHandler.post(new Runnable() {
							@Override
							public void run() {
								Intent review = new Intent(context, HSReview.class);
								review.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								context.startActivity(review);
							}
						});
					}
				} catch (JSONException e) {
					Log.e(TAG, "Bad updates reply: " + reply, e);
				}
			}
		});
	}

	public void retryPendingMessages() {
		worker.execute(new Runnable() {
			@Override
			public void run() {
				JSONArray kept = pending(KEY_MESSAGES);
				JSONArray left = new JSONArray();
				for (int i = 0; i < kept.length(); i++) {
					if (post("messages", kept.optString(i)) == null) {
						left.put(kept.opt(i));
					}
				}
				store(KEY_MESSAGES, left);
			}
		});
	}

	public void retryPendingRequests() {
		worker.execute(new Runnable() {
			@Override
			public void run() {
				JSONArray kept = pending(KEY_REQUESTS);
				JSONArray left = new JSONArray();
				for (int i = 0; i < kept.length(); i++) {
					JSONObject request = kept.optJSONObject(i);
					if (request == null || post(request.optString("path"), request.optString("body")) == null) {
						left.put(request);
					}
				}
				store(KEY_REQUESTS, left);
			}
		});
	}

	private static JSONObject request(String path, String body) {
		try {
			return new JSONObject().put("path", path).put("body", body);
		} catch (JSONException e) {
			return null;
		}
	}

	private SharedPreferences prefs() {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	private JSONArray pending(String key) {
		try {
			return new JSONArray(prefs().getString(key, "[]"));
		} catch (JSONException e) {
			return new JSONArray();
		}
	}

	private void store(String key, JSONArray list) {
		prefs().edit().putString(key, list.toString()).commit();
	}

	private void keep(String key, Object entry) {
		JSONArray list = pending(key);
		list.put(entry);
		store(key, list);
	}

	/**
	 * @return the reply's body, or null when the request did not get through
	 */
	private static String post(String path, String body) {
		String base = System.getProperty(BACKEND_URL_PROPERTY);
		if (base == null) {
			Log.d(TAG, "No backend address set: " + path + " not sent");
			return null;
		}
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
			int status = connection.getResponseCode();
			if (status / 100 != 2) {
				return null;
			}
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			try (InputStream in = connection.getInputStream()) {
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) > 0; ) {
					reply.write(buffer, 0, n);
				}
			}
			return reply.toString("UTF-8");
		} catch (Exception e) {
			Log.d(TAG, path + " failed: " + e);
			return null;
		}
	}
}
