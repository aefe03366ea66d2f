/*
 * Shows a screen when no offers are available, styled from the no-offer part of the current offers
 * response. onCreate finds its layout and view ids by reflection on the SDK's R class, then
 * onResume fills in the title once and fetches a background image sized to the root view. The
 * image callbacks post back through a handler to set the background and count down a latch created
 * with a count of one. The title appears and the spinner hides only when that latch reaches zero,
 * whether the image loaded or failed. A static method lets callers fetch the background images
 * before the activity starts.
 */
package com.draratix.android.sdk.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.draratix.android.sdk.api.data.ImageWrapper;
import com.draratix.android.sdk.api.data.NoOffer;
import com.draratix.android.sdk.api.data.OffersAvailableResponse;
import com.draratix.android.sdk.utility.DraraTixViewUtilities;
import com.draratix.android.sdk.utility.ImageCacheManager;
import com.draratix.android.sdk.utility.OfferHolder;
import com.draratix.android.sdk.utility.SizeConstraint;

import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Activity shown when there are no offers.
 *
 */
public class DraraTixNoOffersActivity extends Activity {

	private static final String TAG = DraraTixNoOffersActivity.class.getSimpleName();

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted from the
	 * image callbacks run there and may touch views.
	 */
	private final Handler _handler = new Handler();
	/**
	 * Created in onResume with a count of one, so _imageLoaded must not run before that.
	 */
	private CountDownLatch _imageLatch;
	private View _rootView;
	private TextView _titleView;
	private ProgressBar _progressView;
	/**
	 * Keeps onResume from filling in the view on every resume; onCreate clears it, so each new
	 * instance does this once.
	 */
	private boolean _populated;


	/**
	 * Preload the images that are required by this view for the given offer.
	 * @param context The current context.
	 * @param offers The available offers.
	 */
	public static void preloadRequiredImages(Context context, OffersAvailableResponse offers) {
		final int screenWidth = DraraTixViewUtilities.getDisplayWidth(context);
		final int screenHeight = DraraTixViewUtilities.getDisplayHeight(context);

		// Display sizes are read before the null checks; a null response or a missing no-offer
		// section returns without fetching anything.
		if (offers == null) return;
		if (offers.getUiComponents() == null) return;
		if (offers.getUiComponents().getNoOffer() == null) return;

		NoOffer noOffer = offers.getUiComponents().getNoOffer();
		if (noOffer.getBackground_image() != null) {
			DraraTixViewUtilities.fetchAppropriateImageForSize(noOffer.getBackground_image(), SizeConstraint.forWidth(screenWidth), null);
			// Also fetches the variant for a width equal to the screen height, the width the
			// display has once rotated.
			DraraTixViewUtilities.fetchAppropriateImageForSize(noOffer.getBackground_image(), SizeConstraint.forWidth(screenHeight), null);
		}
	}

	/**
	 * Called whenever an image has loaded. Checks to see whether all images are done,
	 * and if so shows the UI.
	 */
	void _imageLoaded() {
		Log.v(TAG, "Image loaded");
		// Each call uses up one count, so with a count of one the first load, failure or missing
		// image shows the title.
		_imageLatch.countDown();

		// show the view
		if(_imageLatch.getCount() == 0) {
			_titleView.setVisibility(View.VISIBLE);
			_progressView.setVisibility(View.GONE);
		}
		else {
			Log.v(TAG, " - " + _imageLatch.getCount() + " left");
		}
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			// Resources are looked up at run time through R's nested classes; a missing field
			// makes getDeclaredField throw, which ends up in the catch below.
			Class<?>[] subClasses = Class.forName("com.draratix.android.sdk.R").getDeclaredClasses();
			int layout = -1, titleId=-1, progressId=-1;

			for(Class<?> clazz: subClasses) {

				if(clazz.getCanonicalName().equals("com.draratix.android.sdk.R.layout")) { // search for the layout
					layout = clazz.getDeclaredField("draratix___nooffers").getInt(null);
				}
				else if(clazz.getCanonicalName().equals("com.draratix.android.sdk.R.id")) { // search for the id
					titleId = clazz.getDeclaredField("draratix___title").getInt(null);
					progressId = clazz.getDeclaredField("draratix___progress").getInt(null);
				}
			}

			// Reached only when a nested layout or id class is absent, since a missing field
			// throws instead; the view fields then stay null.
			if(layout == -1 || titleId == -1 || progressId == -1) {
				DraraTixViewUtilities.showProblemToast(this, "Couldn't load ids. Is your project setup correct? The JAR can't be used alone.");
			}
			else {
				_rootView = LayoutInflater.from(this).inflate(layout, null);
				setContentView(_rootView);

				_titleView = (TextView) findViewById(titleId);
				_progressView = (ProgressBar) findViewById(progressId);
			}
		}
		catch (Exception e) {
			DraraTixViewUtilities.showProblemToast(this, "Couldn't load layout. Is your project setup correct? The JAR can't be used alone.");
			e.printStackTrace();
		}

		_populated = false;
	}


	@Override
	protected void onResume() {
		super.onResume();

		if (!_populated) {
			_populated = true;

			// The offers come from the shared OfferHolder singleton, so they must be stored there
			// before this activity resumes; without a no-offer section nothing is filled in.
			OffersAvailableResponse offers = OfferHolder.getInstance().getCurrentOffers();

			if(offers != null && offers.getUiComponents() != null && offers.getUiComponents().getNoOffer() != null) {
				NoOffer noOffer = offers.getUiComponents().getNoOffer();
				_titleView.setText(noOffer.getTitle());
				_titleView.setTextColor(DraraTixViewUtilities.getColor(1.0f, noOffer.getTitle_color()));
				_titleView.setTextSize(noOffer.getTitle_size());

				_imageLatch = new CountDownLatch(1);
				if(noOffer.getBackground_image() != null) {

					List<ImageWrapper> backgroundImage = noOffer.getBackground_image();

					// Picks the image variant for the root view's current width; both callbacks
					// post to _handler so view changes happen on the main thread whichever thread
					// calls them.
					DraraTixViewUtilities.fetchAppropriateImageForSize(backgroundImage, SizeConstraint.forWidth((_rootView.getWidth())), new ImageCacheManager.OnImageLoadedListener() {
						@Override
						public void onImageLoaded(final String pathUrl, Object tag) {
							_handler.post(new Runnable() {
								@SuppressWarnings("deprecation")
								@Override
								public void run() {
									// Builds the background from the cached bitmap stored under
									// the loaded path.
									BitmapDrawable background = new BitmapDrawable(getResources(), ImageCacheManager.getInstance(DraraTixNoOffersActivity.this).getBitmapFromCache(pathUrl));
									DraraTixViewUtilities.setBackground(_rootView, background);

									_imageLoaded();
								}});
						}

						@Override
						public void onLoadFailure(String pathUrl, Object tag) {

							// A failed load still counts down, so the title replaces the spinner
							// without a background.
							_handler.post(new Runnable() {
								@Override
								public void run() {
									_imageLoaded();
								}});
						}
					});
				}
				else {
					// There is no image to wait for, so the view is shown at once.
					_imageLoaded();
				}

			}
		}
	}
}
