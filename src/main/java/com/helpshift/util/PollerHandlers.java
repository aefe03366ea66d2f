package com.helpshift.util;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.helpshift.Dispatcher;

/**
 * Handlers for the backend's replies that concern polling.
 */
public final class PollerHandlers {
	private PollerHandlers() {
	}

	/**
	 * The handler for config replies: "stop_polling" stops the poller, "poll_interval" (seconds)
	 * changes its interval.
	 */
	public static Handler create(Context context, final Poller poller) {
		return new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (poller == null) {
					return;
				}
				Bundle config = msg.getData();
				if (config.getBoolean(Dispatcher.CONFIG_STOP)) {
					poller.stop();
				} else if (config.getInt(Dispatcher.CONFIG_INTERVAL) > 0) {
					poller.setInterval(config.getInt(Dispatcher.CONFIG_INTERVAL));
				}
			}
		};
	}
}
