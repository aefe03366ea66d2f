/*
 * Stores four screen insets in static fields and returns them reordered in one shared array.
 */
package org.cocos2dx.lib;

public class DeviceInsets {
    /**
     * Every getSafeInsets call reuses this array, so an earlier result a caller holds is
     * overwritten.
     */
    private final static int[] safeInsets = new int[4];
    private static int topInset, bottomInset, leftInset, rightInset;

    private DeviceInsets() {
    }

    /**
     * Until this is called, all insets read as zero.
     */
    public static void setInsets(int top, int bottom, int left, int right) {
        topInset = top;
        bottomInset = bottom;
        leftInset = left;
        rightInset = right;
    }

    public static int[] getSafeInsets() {
        // order: bottom, left, right, top
        safeInsets[0] = bottomInset;
        safeInsets[1] = leftInset;
        safeInsets[2] = rightInset;
        safeInsets[3] =  topInset;
        return safeInsets;
    }
}
