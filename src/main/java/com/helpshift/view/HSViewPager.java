package com.helpshift.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/*
 * View pager that can be made to ignore swipe gestures. While swiping is
 * disabled, touch events are not handled or intercepted by the pager.
 */
public final class HSViewPager extends ViewPager {

    /**
     * Starts true, so the pager behaves like a plain ViewPager until swiping is turned off.
     */
    private boolean swipeEnabled = true;

    public HSViewPager(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }
    
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // While swiping is disabled, returning false leaves the touch unconsumed.
        return this.swipeEnabled ? super.onTouchEvent(event) : false;
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent event) {
        // Not intercepting lets child views keep receiving their touches while swiping is
        // disabled.
        return this.swipeEnabled ? super.onInterceptTouchEvent(event) : false;
    }

    public void setSwipeEnabled(final boolean swipeEnabled) {
        this.swipeEnabled = swipeEnabled;
    }
}
