/*
 * Checks that HSViewPager's swipe switch gates touch handling. A two-page pager, measured and laid
 * out at 200 by 200 pixels, accepts an ACTION_DOWN at its centre while swiping is on. After
 * setSwipeEnabled(false), both onTouchEvent and onInterceptTouchEvent return false for that same
 * event.
 */
package com.helpshift.view;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.PagerAdapter;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HSViewPagerTest {
	@Test
	public void swipingOffIgnoresTouches() {
		HSViewPager pager = new HSViewPager(RuntimeEnvironment.getApplication(), null);
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return 2;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				View page = new View(container.getContext());
				container.addView(page);
				return page;
			}
		});
		pager.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
		pager.layout(0, 0, 200, 200);
		// One event object serves all three calls, so only the swipe switch differs between the
		// first and the later results.
		MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0);
		assertTrue(pager.onTouchEvent(down));

		pager.setSwipeEnabled(false);
		assertFalse(pager.onTouchEvent(down));
		assertFalse(pager.onInterceptTouchEvent(down));
	}
}
