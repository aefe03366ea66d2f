package com.draratix.android.sdk.utility;

/**
 * The room an image must fit in, in pixels; Integer.MAX_VALUE leaves a dimension unconstrained.
 */
public class SizeConstraint {
	public int width;
	public int height;

	public SizeConstraint(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public static SizeConstraint forWidth(int width) {
		return new SizeConstraint(width, Integer.MAX_VALUE);
	}
}
