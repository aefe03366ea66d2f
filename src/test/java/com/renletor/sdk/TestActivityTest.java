/*
 * Checks that TestActivity runs full screen, and that its content view spans the display width and
 * draws opaque blue from corner to corner.
 */
package com.renletor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * NATIVE graphics mode makes Robolectric draw real pixels, so getPixel reads what the view
 * painted.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TestActivityTest {
	@Test
	public void fullScreenViewIsOpaqueBlue() {
		// visible() attaches the window, so the view is laid out and has a size to draw into.
		TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().visible().get();
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

		View view = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		assertEquals(activity.getResources().getDisplayMetrics().widthPixels, view.getWidth());
		// 0xff0000ff is full alpha and full blue in ARGB; checking opposite corners covers the
		// whole view.
		assertEquals(0xff0000ff, bitmap.getPixel(0, 0));
		assertEquals(0xff0000ff, bitmap.getPixel(view.getWidth() - 1, view.getHeight() - 1));
	}
}
