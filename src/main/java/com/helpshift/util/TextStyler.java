package com.helpshift.util;

import android.widget.TextView;

/**
 * Styles secondary labels.
 */
public final class TextStyler {
	private TextStyler() {
	}

	/**
	 * Shows the text at the given opacity (0 to 1) of its colour.
	 */
	public static void style(TextView view, float opacity) {
		int color = view.getCurrentTextColor();
		int alpha = Math.round(((color >>> 24) & 0xff) * opacity);
		view.setTextColor((alpha << 24) | (color & 0x00ffffff));
	}
}
