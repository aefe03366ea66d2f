/*
 * Wraps an Android bitmap loaded from a resource path or raw bytes, and draws it at a chosen
 * position on a Canvas, optionally rescaled. Loading or resizing sets the width, height and source
 * rectangle. Positioning builds the destination rectangle from the current size, so a position set
 * before a resize keeps the old size.
 */
package com.renletor.sdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class AOBImage {
	
	boolean isLoaded;
	/**
	 * When true, resize scales from the kept unscaled bitmap each time instead of replacing it
	 * with the scaled copy.
	 */
	boolean keepOriginal;
	/**
	 * Set by load when data is missing or decoding throws, after which resize does nothing.
	 */
	boolean error;
	int width, height;
	Rect srcBounds = new Rect();
	Rect destBounds = new Rect();
	Bitmap bitmap, originalBitmap;
	Paint paint = new Paint();
	
	AOBImage(int _width, int _height) {
		originalBitmap = Bitmap.createBitmap(_width, _height, Bitmap.Config.ARGB_8888);
		bitmap = originalBitmap;
		width = _width;
		height = _height;
		srcBounds.right = width;
		srcBounds.bottom = height;
	}
	
	AOBImage(String resourcePath) {
		load(resourcePath);
	}
	
	AOBImage(byte[] bytes) {
		load("[Internal bitmap]", bytes);
	}
	
	AOBImage(byte[] bytes, int _width, int _height) {
		load("[Internal bitmap]", bytes);
		resize(_width, _height);
	}
	
	AOBImage(String resourcePath, int _width, int _height) {
		this(resourcePath);
		resize(_width, _height);
	}
	
	boolean load(String resourcePath) {
		return load(resourcePath, AOB.loadBytes(resourcePath));
	}
	
	/**
	 * Returns false for null or empty data or a decode exception; on success the size and source
	 * rectangle take the decoded dimensions.
	 */
	boolean load(String resourcePath, byte[] data) {
		try {
			error = false;
			if (data == null || data.length == 0) {
				error = true;
				AOB.logError("Failed to load image " + resourcePath + " - image data missing.");
				AOB.isPossiblyMissingData = true;
				return false;
			} else {
				originalBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
				bitmap = originalBitmap;
				width = bitmap.getWidth();
				height = bitmap.getHeight();
				srcBounds.right = width;
				srcBounds.bottom = height;
				isLoaded = true;
				return true;
			}
		} catch (Exception e) {
			error = true;
			AOB.logError("Failed to load image " + resourcePath);
			AOB.logError(e.toString());
			return false;
		}
	}
	
	AOBImage centerWithin(int area_width, int area_height) {
		// Integer division truncates, so a 50-wide image in a 101-wide area lands at x 25.
		setPosition((area_width - width) / 2, (area_height - height) / 2);
		return this;
	}
	
	void draw(Canvas canvas, int x, int y) {
		setPosition(x, y);
		draw(canvas);
	}
	
	void draw(Canvas canvas) {
		if (bitmap == null) {
			return;
		} else if (bitmap.isRecycled()) {
			return;
		}
		// The source rectangle covers the whole bitmap and the destination matches its size, so it
		// draws unscaled.
		canvas.drawBitmap(bitmap, srcBounds, destBounds, paint);
	}
	
	void recycle() {
		if (bitmap != originalBitmap) {
			bitmap.recycle();
		}
		// A failed load leaves no bitmap to recycle.
		if (originalBitmap != null) {
			originalBitmap.recycle();
		}
	}
	
	AOBImage resize(int destWidth, int destHeight) {
		if (error) {
			return this;
		}
		if (bitmap.isRecycled()) {
			return this;
		}
		if (destWidth == width && destHeight == height) {
			return this;
		}
		if (destWidth <= 0 || destHeight <= 0) {
			AOB.logError("Invalid bitmap resize arguments " + destWidth + "x" + destHeight);
			return this;
		}
		// The previous scaled copy is freed only when it is not the original, which remains the
		// source for the new scale.
		if (bitmap != originalBitmap) {
			bitmap.recycle();
		}
		bitmap = Bitmap.createScaledBitmap(originalBitmap, destWidth, destHeight, true);
		if (!keepOriginal) {
			originalBitmap.recycle();
			originalBitmap = bitmap;
		}
		width = destWidth;
		height = destHeight;
		srcBounds.right = width;
		srcBounds.bottom = height;
		return this;
	}
	
	AOBImage resizeToFit(int destWidth, int destHeight) {
		// The smaller ratio keeps both sides within bounds, so a 200x100 image fit to 50x50 gets
		// scale 0.25 and becomes 50x25.
		double scale = Math.min((double) destWidth / (double) width, (double) destHeight / (double) height);
		return resize((int) ((double) width * scale), (int) ((double) height * scale));
	}
	
	void setPosition(int x, int y) {
		destBounds.left = x;
		destBounds.top = y;
		destBounds.right = x + width;
		destBounds.bottom = y + height;
	}
	
	int x() {
		return destBounds.left;
	}
	
	int y() {
		return destBounds.top;
	}
	
}
