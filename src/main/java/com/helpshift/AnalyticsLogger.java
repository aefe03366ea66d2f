package com.helpshift;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Queues analytics events; the Dispatcher sends them with its next request.
 */
public final class AnalyticsLogger {
	private static final List<JSONObject> queue = new ArrayList<JSONObject>();

	public static void logEvent(String type) {
		try {
			JSONObject event = new JSONObject().put("type", type).put("ts", System.currentTimeMillis());
			synchronized (queue) {
				queue.add(event);
			}
		} catch (JSONException e) {
			// put with a string key and plain values does not fail
		}
	}

	/**
	 * Hands the queued events to the caller and empties the queue.
	 */
	static List<JSONObject> drain() {
		synchronized (queue) {
			List<JSONObject> events = new ArrayList<JSONObject>(queue);
			queue.clear();
			return events;
		}
	}
}
