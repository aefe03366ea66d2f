/*
 * Stand-in for Google Play's Instant Apps library (not served): asks the package manager whether
 * the app runs as an instant app, and opens the install intent in place of the prompt.
 */
package com.google.android.instantapps;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public final class InstantApps {
	private InstantApps() {
	}

	public static boolean isInstantApp(Context context) {
		return context.getPackageManager().isInstantApp();
	}

	/**
	 * Opens the install intent, as the prompt's "install" answer would.
	 */
	public static boolean showInstallPrompt(Activity activity, Intent postInstallIntent, int requestCode, String referrer) {
		activity.startActivity(postInstallIntent);
		return true;
	}
}
