package com.helpshift.util;

import android.content.Context;
import android.os.Handler;

/**
 * Sends a tick Message (what {@value #TICK}) to its handler every interval, on the handler's
 * looper, from start() until stop().
 */
public final class Poller {
	public static final int TICK = 1;

	private final Handler handler;
	private final boolean immediate;
	private int intervalSeconds;
	private boolean running = false;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			if (running) {
				handler.sendEmptyMessage(TICK);
				handler.postDelayed(this, intervalSeconds * 1000L);
			}
		}
	};

	/**
	 * @param immediate whether start() ticks at once, rather than after the first interval
	 */
	public Poller(Handler handler, int intervalSeconds, boolean immediate, Context context) {
		this.handler = handler;
		this.intervalSeconds = intervalSeconds;
		this.immediate = immediate;
	}

	public void start() {
		if (!running) {
			running = true;
			handler.postDelayed(tick, immediate ? 0 : intervalSeconds * 1000L);
		}
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(tick);
	}

	/**
	 * One tick now, besides the regular ones
	 */
	public void pollNow() {
		handler.sendEmptyMessage(TICK);
	}

	/**
	 * Takes effect from the next tick on
	 */
	public void setInterval(int intervalSeconds) {
		this.intervalSeconds = intervalSeconds;
	}
}
