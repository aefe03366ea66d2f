package org.example.sdkhost;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.function.BooleanSupplier;
import standin.StandInServer;

/** What the tests of the SDKs that work in the background share. */
public final class TestSupport {
	private TestSupport() {
	}

	/** Runs the main looper until done holds, for up to timeoutMillis; fails if it never does */
	public static void idleUntil(BooleanSupplier done, long timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		boolean met;
		while (!(met = done.getAsBoolean()) && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(met);
	}

	/** A PNG of one solid colour, as a stand-in server serves an image */
	public static byte[] png(int width, int height, int color) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** A stand-in server for a test class's static setup */
	public static StandInServer startServer() {
		try {
			return new StandInServer();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
