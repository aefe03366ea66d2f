/*
 * Static file helpers: turning URLs into file names, and choosing cache and external-storage
 * locations depending on whether external storage is mounted.
 */
package com.draratix.android.sdk.utility;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;

class ExternalStorageHelper {

	/**
	 * Generate a filename from a URL
	 *
	 * @param url Source URL
	 * @return The filename
	 */
	public static String UrlToFilename(String url) {
		if (url == null) return null;

		String filename = url.replace('/', '_');
		filename = filename.replace(':', '_');
		filename = filename.replace('?', '_');

		return filename;
	}

	public static String getFilenameFromUrl(String url) {
		if (url == null) return null;

		int start = url.lastIndexOf('/');

		if (start == -1) return url;

		return url.substring(start + 1);
	}
	public static File getCacheDir(Context context) {
		if (isExternalStorageMounted())
			return getExternalCacheDir(context);
		else
			return getCacheDirByContext(context);
	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return state.equals(Environment.MEDIA_MOUNTED);
	}

	private static final Object sSync = new Object();

	private static File getCacheDirByContext(Context context) {
		synchronized (sSync) {
			return context.getCacheDir();
		}
	}

	private static File getExternalCacheDir(Context context) {
		synchronized (sSync) {
			// Before FROYO there is no external cache method, so the internal cache is used.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
				return context.getExternalCacheDir();
			}
			return context.getCacheDir();
		}
	}

	/**
	 * Returns null when storage is not mounted. The result of mkdirs is not checked, so the
	 * directory may still be missing.
	 */
	private static File openDirectory(String relativePath) {
		File sdcard = null;
		if (isExternalStorageMounted()) {
			sdcard = Environment.getExternalStorageDirectory();
			File directory = new File(sdcard, relativePath);

			if (!directory.exists())
				directory.mkdirs();

			return directory;
		}
		return sdcard;
	}
	public static File openFile(String relativePath, String filename) {
		File dir = openDirectory(relativePath);

		if (dir != null) {
			return new File(dir, filename);
		}

		return null;
	}

}
