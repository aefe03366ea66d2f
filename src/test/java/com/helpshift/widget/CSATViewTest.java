/*
 * Tests CSATView's rating flow. Moving the rating bar opens a CSATDialog preset to the chosen
 * stars, with one message for a high rating and another for a low one. Submitting passes the stars
 * and feedback to the listener, shows a thanks toast and hides the view; dismissing resets the
 * stars and leaves it visible. The listener copies onSubmit's arguments into submitted, which
 * stays null when nothing is submitted.
 */
package com.helpshift.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import com.helpshift.ResourceIds;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CSATViewTest {
	private CSATView view;
	private final Object[] submitted = new Object[2];

	@Before
	public void inflate() {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		view = new CSATView(host);
		// The view is built in code rather than inflated from XML, so onFinishInflate is called by
		// hand before it is shown.
		view.onFinishInflate();
		host.setContentView(view);
		view.setListener(new CSATView.CSATListener() {
			@Override
			public void onCancel() {
			}

			@Override
			public void onSubmit(int rating, String feedback) {
				submitted[0] = rating;
				submitted[1] = feedback;
			}
		});
	}

	private CSATDialog rate(float stars) {
		RatingBar bar = view.getRatingBar();
		bar.setRating(stars);
		// Calls the change handler directly with fromUser true, then idles the main looper so the
		// dialog it opens becomes the latest one.
		view.onRatingChanged(bar, stars, true);
		shadowOf(Looper.getMainLooper()).idle();
		return (CSATDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void highRatingSubmitGivesListenerStarsAndComment() {
		CSATDialog dialog = rate(4f);
		// The float rating given to the bar reaches the listener as the whole number 4.
		assertEquals(4f, ((RatingBar) dialog.findViewById(ResourceIds.id.csat_rating_bar)).getRating(), 0f);
		assertEquals(view.getContext().getString(ResourceIds.string.csat_message_high_rating),
				((TextView) dialog.findViewById(ResourceIds.id.csat_message)).getText().toString());

		((EditText) dialog.findViewById(ResourceIds.id.csat_feedback)).setText("Quick answer");
		dialog.findViewById(ResourceIds.id.csat_submit_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4, submitted[0]);
		assertEquals("Quick answer", submitted[1]);
		assertEquals("Thanks for your feedback!", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, view.getVisibility());
	}

	@Test
	public void lowRatingShowsLowMessageAndDismissResetsStars() {
		CSATDialog dialog = rate(2f);
		assertEquals(view.getContext().getString(ResourceIds.string.csat_message_low_rating),
				((TextView) dialog.findViewById(ResourceIds.id.csat_message)).getText().toString());
		dialog.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0f, view.getRatingBar().getRating(), 0f);
		assertEquals(View.VISIBLE, view.getVisibility());
		// submitted stays null because onSubmit was never called.
		assertTrue(submitted[0] == null);
	}
}
