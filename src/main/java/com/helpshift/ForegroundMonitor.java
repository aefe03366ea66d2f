package com.helpshift;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Knows whether the app is in the foreground: an activity of the app is started. The app's start
 * registers it with the Application.
 */
public final class ForegroundMonitor implements Application.ActivityLifecycleCallbacks {
	private static ForegroundMonitor instance = new ForegroundMonitor();

	private int startedActivities = 0;

	public static ForegroundMonitor getInstance() {
		return instance;
	}

	/**
	 * Registers a fresh monitor for activity lifecycle callbacks of this Application.
	 */
	public static synchronized void register(Application application) {
		instance = new ForegroundMonitor();
		application.registerActivityLifecycleCallbacks(instance);
	}

	public static boolean isAppInForeground() {
		return instance.startedActivities > 0;
	}

	@Override
	public void onActivityStarted(Activity activity) {
		startedActivities++;
	}

	@Override
	public void onActivityStopped(Activity activity) {
		if (startedActivities > 0) {
			startedActivities--;
		}
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityResumed(Activity activity) {
	}

	@Override
	public void onActivityPaused(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}
}
