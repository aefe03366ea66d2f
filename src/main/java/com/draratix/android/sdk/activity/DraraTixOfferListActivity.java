/*
 * Shows a scrollable list of offers and opens an offer viewer when a row is tapped. The title,
 * colours and seven background, title, footer and cell images come from the offer list held by
 * OfferHolder. onCreate inflates the SDK layout whose ids it finds by reflection, and the first
 * onResume starts the image fetches. Each fetch counts down a shared latch through _imageLoaded
 * once it loads, fails or is absent. At zero, _imageLoaded swaps the progress bar for the scroll
 * view, builds one row per offer and records one impression; the viewer's result goes straight
 * back to this activity's caller.
 */
package com.draratix.android.sdk.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.StateSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.draratix.android.sdk.DraraTixHelper;
import com.draratix.android.sdk.DraraTixReward;
import com.draratix.android.sdk.api.data.Image;
import com.draratix.android.sdk.api.data.Offer;
import com.draratix.android.sdk.api.data.OfferList;
import com.draratix.android.sdk.api.data.OffersAvailableResponse;
import com.draratix.android.sdk.utility.ApiHelper;
import com.draratix.android.sdk.utility.DraraTixViewUtilities;
import com.draratix.android.sdk.utility.ImageCacheManager;
import com.draratix.android.sdk.utility.ImageCacheManager.OnImageLoadedListener;
import com.draratix.android.sdk.utility.OfferHolder;
import com.draratix.android.sdk.utility.SizeConstraint;

import java.util.List;
import java.util.concurrent.CountDownLatch;

public class DraraTixOfferListActivity extends Activity {
	/**
	 * Created with the activity, so it posts to the main thread's looper; image callbacks go
	 * through it before they touch views or the latch.
	 */
	private final Handler _handler = new Handler();

	/**
	 * Intent extra key for a serializable List<Offer>; when present, it replaces the offers from
	 * OfferHolder in the rows that are built.
	 */
	public static final String OFFER_LIST = "offer_list";

	/**
	 * Bundle key under which _impressionTracked survives recreation of the activity.
	 */
	private static final String IMPRESSION_TRACKED = "IMPRESSION_TRACKED";

	private static final String TAG = null;

	private View _rootView;
	/**
	 * Set on the first onResume so the fetches and rows are created once per instance; later
	 * resumes do nothing.
	 */
	private boolean _populated;
	/**
	 * Starts at 7, one count per image slot in onResume; only its count is read, and nothing ever
	 * waits on it.
	 */
	private CountDownLatch _imageLatch;
	private ProgressBar _progressView;
	/**
	 * Display density, used to turn dp values into pixels for margins and padding.
	 */
	private float _density;
	private View _titleBackground;
	private LinearLayout _infoContainer;
	private ScrollView _scrollView;
	private TextView _titleView;
	/**
	 * The footer and cell images are returned by the fetch calls in onResume and read only when
	 * rows are built, after the latch reaches zero; each stays null when the offer list names no
	 * such image.
	 */
	private Image _footerImage;
	private Image _cellBackgroundImage;
	private Image _cellAltBackgroundImage;
	private Image _cellSelectedBackgroundImage;
	/**
	 * Looked up from an id that onCreate's check does not require, so it can be null; the
	 * transition callback tests for that.
	 */
	private ImageView _titleTransitionImageView;
	private boolean _impressionTracked = false;

	/**
	 * Fills the info container with one row per offer. Tapping an
	 * offer launches its viewer.
	 * @param offers List containing the offers
	 */
	private void _populateOfferContainer(List<Offer> offers) {
		// Each row is added at full width and wrapped height.
		LinearLayout.LayoutParams fillWidth = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		// One params object is shared by every title view in the loop, each pass setting the same
		// 5 dp bottom margin and left gravity on it.
		LinearLayout.LayoutParams wrapContent = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		/* launch DraraTixOfferViewerActivity for the tapped offer, only once */
		OnClickListener offerClickListener = new OnClickListener() {
			// Shared by every row, so only the first tap on any row starts the viewer; later taps
			// do nothing, and the viewer's result then closes this list.
			Boolean dispatched = false;

			@Override
			public void onClick(View v) {
				if (!dispatched) {
					dispatched = true;

					// Each row container carries its Offer as its tag, set below.
					Offer offer = (Offer) v.getTag();
					Intent intent = new Intent (v.getContext(), DraraTixOfferViewerActivity.class);
					intent.putExtra(DraraTixOfferViewerActivity.OFFER_KEY, offer);
					// Request code 1 is never checked; onActivityResult forwards any result and
					// closes the list.
					startActivityForResult(intent, 1);
				}
			}
		};

		// Flips after each row, so rows 1, 3 and 5 use the cell background and rows 2 and 4 use
		// the alternate one.
		boolean offerBackgroundAlternate = false;
		for (Offer offer : offers) {
			LinearLayout cell = new LinearLayout(this);
			cell.setOrientation(LinearLayout.VERTICAL);

			TextView textView = new TextView(this);
			// The title follows its parent's pressed state: white while pressed, black otherwise.
			textView.setDuplicateParentStateEnabled(true);
			textView.setText(offer.getTitle());
			textView.setTextSize(16.0f);
			textView.setTextColor(new ColorStateList(
					new int[][]{{android.R.attr.state_pressed}, StateSet.WILD_CARD},
					new int[]{Color.WHITE,Color.BLACK}));
			textView.setShadowLayer(1.0f, 1.0f, 1.0f, Color.GRAY);
			// 5 dp in pixels; with a density of 2.0 that is 10 px.
			wrapContent.bottomMargin = (int) (5.0f * _density);
			wrapContent.gravity = Gravity.LEFT;
			cell.addView(textView, wrapContent);

			textView = new TextView(this);
			textView.setText(offer.getRewardTitle());
			textView.setTextSize(14.0f);
			textView.setTextColor(Color.WHITE);
			textView.setShadowLayer(1.0f, 1.0f, 1.0f, Color.GRAY);
			// A copy, so the title keeps its bottom margin.
			LinearLayout.LayoutParams rewardParams = new LinearLayout.LayoutParams(wrapContent);
			rewardParams.bottomMargin = 0;
			cell.addView(textView, rewardParams);

			RelativeLayout cellContainer = new RelativeLayout(this);
			cellContainer.setClickable(true);
			// The tag is how the shared click listener finds which offer was tapped.
			cellContainer.setTag(offer);
			cellContainer.setOnClickListener(offerClickListener);

			final ImageView iconImageView = new ImageView(this);
			// Ids 11 and 12 only need to differ within this row, so that the RIGHT_OF and LEFT_OF
			// rules below can refer to the two images.
			iconImageView.setId(11);

			final ImageView rewardImageView = new ImageView(this);
			rewardImageView.setId(12);

			// Icon and reward art are picked for a 75 by 75 box.
			final SizeConstraint sc = new SizeConstraint(75, 75);

			// The icon is set later on the main thread; if loading fails, the icon view stays
			// blank.
			DraraTixViewUtilities.fetchAppropriateImageForSize(offer
					.getIcons(), sc,
					new ImageCacheManager.OnImageLoadedListener() {
						@Override
						public void onImageLoaded(String url,
								final Object object) {
							_handler.post(new Runnable() {
								@Override
								public void run() {
									Image image = (Image) object;
									DraraTixViewUtilities.setBackground(iconImageView,
											DraraTixViewUtilities.createSpriteSheetDrawable(image,
													-1));
								}
							});
						}

						@Override
						public void onLoadFailure(String url, Object object) {
						}
					});
			// A reward in OfferHolder's current rewards with the same id supplies a local
			// drawable; otherwise the reward art is fetched from the offer's own images.
			DraraTixReward reward = null;
			List<DraraTixReward> currentRewards = OfferHolder.getInstance().getCurrentRewards();
			if (currentRewards != null) {
				for (DraraTixReward rw : currentRewards) {
					// The offer's reward id is a string parsed as an int, so a non-numeric value
					// throws NumberFormatException here.
					if (Integer.parseInt(offer.getRewardId()) == rw.getRewardId()) {
						reward = rw;
						break;
					}
				}
			}

			// Only a positive id uses the local drawable; a match with id 0 or below still falls
			// through to the fetch.
			if (reward != null && reward.getRewardId() > 0) {
				rewardImageView.setBackgroundResource(reward.getDrawable());
			} else {
				DraraTixViewUtilities.fetchAppropriateImageForSize(
						offer.getRewardImages(), sc,
						new ImageCacheManager.OnImageLoadedListener() {
							@Override
							public void onImageLoaded(String url,
									final Object object) {
								_handler.post(new Runnable() {
									@Override
									public void run() {
										Image image = (Image) object;
										rewardImageView.setBackgroundDrawable(DraraTixViewUtilities.
												createSpriteSheetDrawable(image,-1));
									}
								});
							}

							@Override
							public void onLoadFailure(String url, Object object) {
							}
						});
			}

			RelativeLayout.LayoutParams iconRl = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			iconRl.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			iconRl.addRule(RelativeLayout.CENTER_VERTICAL);

			RelativeLayout.LayoutParams rewardImageRl = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			rewardImageRl.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			rewardImageRl.addRule(RelativeLayout.CENTER_VERTICAL);

			RelativeLayout.LayoutParams textViewRl = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// The text column sits between the icon on the left and the reward image on the right,
			// centred vertically.
			textViewRl.addRule(RelativeLayout.RIGHT_OF, iconImageView.getId());
			textViewRl.addRule(RelativeLayout.LEFT_OF, rewardImageView.getId());
			textViewRl.addRule(RelativeLayout.CENTER_VERTICAL);

			cellContainer.addView(iconImageView, iconRl);
			cellContainer.addView(rewardImageView, rewardImageRl);
			cellContainer.addView(cell, textViewRl);

			// 10 dp around the row and on the sides of the text; at density 1.5 that is 15 px.
			int padding = (int) (10.0f * _density);
			cellContainer.setPadding(padding, padding, padding, padding);
			cell.setPadding(padding, 0, padding, 0);

			// These three images are assigned in onResume only when the offer list provides them;
			// a missing one leaves its state out of the cell's background.
			if (_cellAltBackgroundImage != null) _cellAltBackgroundImage.setTiled(true);
			// The same three Image objects back the background of every row.
			if (_cellBackgroundImage != null) _cellBackgroundImage.setTiled(true);
			if (_cellSelectedBackgroundImage != null) _cellSelectedBackgroundImage.setTiled(true);

			// The row background is built from the plain or alternate pattern, chosen by row
			// parity, together with the selected pattern.
			DraraTixViewUtilities.setBackground(cellContainer,
					DraraTixViewUtilities.createStatelistDrawable(
							offerBackgroundAlternate ? _cellAltBackgroundImage : _cellBackgroundImage,
							_cellSelectedBackgroundImage));
			offerBackgroundAlternate = !offerBackgroundAlternate;
			_infoContainer.addView(cellContainer, fillWidth);
		}
		// The footer goes below the last row even without a footer image, as an empty ImageView;
		// with an empty offer list it is the only view added.
		ImageView footerView = new ImageView(this);
		if (_footerImage != null) footerView.setImageDrawable(DraraTixViewUtilities.createSpriteSheetDrawable(
				_footerImage, -1));
		LinearLayout.LayoutParams wrapContentCentered = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		wrapContentCentered.gravity = Gravity.CENTER_HORIZONTAL;
		_infoContainer.addView(footerView, wrapContentCentered);
	}

	/**
	 * Requests each image set the offer list names at the display width and again at the display
	 * height, so art for both orientations is asked for before the list opens. No listener is
	 * passed, so nothing is drawn or counted when these fetches end. A null response, null UI
	 * components or null offer list makes it do nothing.
	 */
	public static void preloadRequiredImages(Context context, OffersAvailableResponse response) {
		int displayWidth = DraraTixViewUtilities.getDisplayWidth(context);
		int displayHeight = DraraTixViewUtilities.getDisplayHeight(context);

		if (response != null && response.getUiComponents() != null
				&& response.getUiComponents().getOfferList() != null) {
			OfferList offerList = response.getUiComponents().getOfferList();
			if (offerList.getBackground_image() != null) {
				DraraTixViewUtilities.fetchAppropriateImageForSize(offerList.getBackground_image(),
						SizeConstraint.forWidth(displayWidth), null);
				DraraTixViewUtilities.fetchAppropriateImageForSize(offerList.getBackground_image(),
						SizeConstraint.forWidth(displayHeight), null);
			}
			if (offerList.getTitle_background_image() != null) {
				DraraTixViewUtilities.fetchAppropriateImageForSize(offerList.
								getTitle_background_image(),
						SizeConstraint.forWidth(displayWidth), null);
				DraraTixViewUtilities.fetchAppropriateImageForSize(offerList.
								getTitle_background_image(),
						SizeConstraint.forWidth(displayHeight), null);
			}
			if (offerList.getFooter_image() != null) {
				DraraTixViewUtilities.fetchAppropriateImageForSize(offerList.getFooter_image(),
						SizeConstraint.forWidth(displayWidth), null);
				DraraTixViewUtilities.fetchAppropriateImageForSize(offerList.getFooter_image(),
						SizeConstraint.forWidth(displayHeight), null);
			}
			if (offerList.getCell_background_pattern_image() != null) {
				DraraTixViewUtilities.fetchAppropriateImageForSize(offerList.
								getCell_background_pattern_image(),
						SizeConstraint.forWidth(displayWidth), null);
				DraraTixViewUtilities.fetchAppropriateImageForSize(offerList.
								getCell_background_pattern_image(),
						SizeConstraint.forWidth(displayHeight), null);
			}
			if (offerList.getCell_alt_background_pattern_image() != null) {
				DraraTixViewUtilities.fetchAppropriateImageForSize(offerList.
								getCell_alt_background_pattern_image(),
						SizeConstraint.forWidth(displayWidth), null);
				DraraTixViewUtilities.fetchAppropriateImageForSize(offerList.
								getCell_alt_background_pattern_image(),
						SizeConstraint.forWidth(displayHeight), null);
			}
			if (offerList.getCell_selected_background_pattern_image() != null) {
				DraraTixViewUtilities.fetchAppropriateImageForSize(offerList.
								getCell_selected_background_pattern_image(),
						SizeConstraint.forWidth(displayWidth), null);
				DraraTixViewUtilities.fetchAppropriateImageForSize(offerList.
								getCell_selected_background_pattern_image(),
						SizeConstraint.forWidth(displayHeight), null);
			}
		}
	}

	/**
	 * Runs on the main thread, called directly from onResume or from a posted callback, once per
	 * image slot. With seven slots, the first six calls only log the remaining count, and the
	 * seventh shows the list.
	 */
	void _imageLoaded() {
		Log.v(TAG, "Image loaded");
		_imageLatch.countDown();

		if (_imageLatch.getCount() == 0) {
			_scrollView.setVisibility(View.VISIBLE);
			_progressView.setVisibility(View.GONE);

			OffersAvailableResponse response = OfferHolder.getInstance().getCurrentOffers();
			// Offers from OfferHolder are the default; the OFFER_LIST extra, when present,
			// replaces them.
			List<Offer> offers = response.getOffersAvailable();
			if (getIntent().hasExtra(OFFER_LIST)) {
				@SuppressWarnings("unchecked")
				List<Offer> tmp = (List<Offer>) getIntent().getSerializableExtra(OFFER_LIST);
				offers = tmp;
			}
			_populateOfferContainer(offers);

			// The flag is saved in onSaveInstanceState, which keeps a recreated activity from
			// tracking the impression a second time.
			if (!_impressionTracked) {
				_impressionTracked = true;

				ApiHelper.getInstance(this).trackImpression("offerSelector",
						null, null, 0, 0, 0, 0);
			}
		} else {
			Log.v(TAG, " - " + _imageLatch.getCount() + " left");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Whatever the viewer returns, data included, becomes this activity's result, and the list
		// closes so the caller receives it.
		setResult(resultCode, data);
		finish();
	}

	@Override
	public void onBackPressed() {
		// OFFER_CANCELLED tells the caller that the list was left with back, not through an offer.
		setResult(DraraTixHelper.OFFER_CANCELLED, null);
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		_density = getResources().getDisplayMetrics().density;
		// Only the impression flag is restored; onResume rebuilds the list itself.
		if (savedInstanceState != null) {
			_impressionTracked = savedInstanceState.getBoolean(IMPRESSION_TRACKED, false);
		}

		/* look up the layout and view ids of the SDK's R class by reflection and inflate the layout */
		try {
			int layoutResId = -1;
			int titleBgResId = -1;
			int titleResId = -1;
			int infoContainerResId = -1;
			int progressResId = -1;
			int scrollerResId = -1;
			int titleTransitionImgResId = -1;

			// Layout and view ids are read at run time from R's nested classes rather than
			// referenced directly.
			Class<?>[] idClassList = Class
					.forName("com.draratix.android.sdk.R").getDeclaredClasses();
			for (Class<?> cls : idClassList) {
				// Nested class names are compared in canonical, dotted form, for example
				// com.draratix.android.sdk.R.id.
				if (cls.getCanonicalName().equals("com.draratix.android.sdk.R.layout")) {
					// A field absent from R throws NoSuchFieldException, which the catch below
					// turns into the layout toast.
					layoutResId = cls.getDeclaredField("draratix___offerlist")
							.getInt(null);
				} else if (cls.getCanonicalName().equals("com.draratix.android.sdk.R.id")) {
					titleBgResId = cls.getDeclaredField("draratix___title_background")
							.getInt(null);
					titleResId = cls.getDeclaredField("draratix___title").getInt(null);
					infoContainerResId = cls.getDeclaredField("draratix___info_container")
							.getInt(null);
					progressResId = cls.getDeclaredField("draratix___progress").getInt(null);
					scrollerResId = cls.getDeclaredField("draratix___scroller").getInt(null);
					titleTransitionImgResId = cls.getDeclaredField("draratix___title_transition")
							.getInt(null);
				}
			}

			// The title transition id is left out of this check; the layout and every other id
			// must have been found.
			if (layoutResId != -1 && titleBgResId != -1 && titleResId != -1
					&& infoContainerResId != -1 && progressResId != -1
					&& scrollerResId != -1) {
				// Inflated with no parent and then set as the content view, so the findViewById
				// calls below search this tree.
				_rootView = LayoutInflater.from(this).inflate(layoutResId, null);
				setContentView(_rootView);

				_titleView = (TextView) findViewById(titleResId);
				_titleBackground = findViewById(titleBgResId);
				_infoContainer = (LinearLayout) findViewById(infoContainerResId);
				_progressView = (ProgressBar) findViewById(progressResId);
				_scrollView = (ScrollView) findViewById(scrollerResId);
				_titleTransitionImageView = (ImageView) findViewById(titleTransitionImgResId);
			} else {
				// If a nested class is missing, its ids stay -1, the layout is not inflated and
				// the view fields stay null.
				DraraTixViewUtilities.showProblemToast(this,
						"Couldn't load ids. Is your project setup correct?" +
								" The JAR can't be used alone.");
			}

		} catch (Exception e) {
			DraraTixViewUtilities.showProblemToast(this,
					"Couldn't load layout. Is your project setup correct?" +
							" The JAR can't be used alone.");
			e.printStackTrace();
		}

		// A new instance starts unpopulated, so the next onResume builds the screen.
		_populated = false;

	}

	@Override
	protected void onResume() {
		super.onResume();
		/* populate the activity only on the first resume */
		if (!_populated) {
			_populated = true;

			OffersAvailableResponse response = OfferHolder.getInstance().getCurrentOffers();
			// Without offer-list styling it returns with _populated already true, so no later
			// resume retries and no rows are built.
			if (response == null || response.getUiComponents() == null
					|| response.getUiComponents().getOfferList() == null) {
				return;
			}

			final OfferList list = response.getUiComponents().getOfferList();

			_titleView.setText(list.getTitle());
			// The title colour is drawn fully opaque.
			_titleView.setTextColor(DraraTixViewUtilities.getColor(1.0f, list.getTitle_color()));
			_titleView.setTextSize(list.getTitle_size());

			/* one count per image below; the offers are shown once all of them are done */
			_imageLatch = new CountDownLatch(7);

			// Every fetch in onResume is sized for the current display width.
			int displayWidth = DraraTixViewUtilities.getDisplayWidth(DraraTixOfferListActivity.this);

			// Background slot: a loaded image goes on _infoContainer, and a failure puts the
			// list's colour and alpha on _infoContainer; with no image named, that colour goes on
			// _rootView instead.
			if (list.getBackground_image() != null) {
				DraraTixViewUtilities.fetchAppropriateImageForSize(list.getBackground_image(), SizeConstraint.forWidth(displayWidth), new OnImageLoadedListener() {
					public void onImageLoaded(String url, final Object object) {
						_handler.post(new Runnable() {
							@Override
							public void run() {
								Image image = (Image) object;
								DraraTixViewUtilities.setBackground(_infoContainer,
										DraraTixViewUtilities.createSpriteSheetDrawable(image,
												-1));

								_imageLoaded();
							}
						});
					}
					public void onLoadFailure(String url, Object object) {
						_handler.post(new Runnable() {
							@Override
							public void run() {
								_infoContainer.setBackgroundColor(DraraTixViewUtilities
										.getColor(list.getBackground_alpha(),
												list.getBackground_color()));

								_imageLoaded();
							}
						});
					}
				});
			} else {
				_rootView.setBackgroundColor(DraraTixViewUtilities
						.getColor(list.getBackground_alpha(), list.getBackground_color()));

				_imageLoaded();
			}

			// Title background slot: a failure leaves the title background unchanged but still
			// counts down.
			if (list.getTitle_background_image() != null) {
				DraraTixViewUtilities.fetchAppropriateImageForSize(list.getTitle_background_image(), SizeConstraint.forWidth(displayWidth), new OnImageLoadedListener() {
					public void onImageLoaded(String url, final Object object) {
						_handler.post(new Runnable() {
							@Override
							public void run() {
								Image image = (Image) object;
								DraraTixViewUtilities.setBackground(_titleBackground,
										DraraTixViewUtilities.createSpriteSheetDrawable(image,
												-1));

								_imageLoaded();
							}
						});

					}
					public void onLoadFailure(String url, Object object) {
						_handler.post(new Runnable() {
							@Override
							public void run() {
								_imageLoaded();
							}
						});
					}
				});
			} else {
				_imageLoaded();
			}

			// Transition slot: the view may be null when its id was not found; then only the
			// drawing is skipped, and the latch still counts.
			if (list.getTitle_transition_image() != null) {
				DraraTixViewUtilities.fetchAppropriateImageForSize(list.getTitle_transition_image(), SizeConstraint.forWidth(displayWidth), new OnImageLoadedListener() {
					public void onImageLoaded(String url, final Object object) {
						_handler.post(new Runnable() {
							@Override
							public void run() {
								Image image = (Image) object;
								if (_titleTransitionImageView != null) {
									DraraTixViewUtilities.setBackground(_titleTransitionImageView,
											DraraTixViewUtilities.createSpriteSheetDrawable(image,
													-1));
								}

								_imageLoaded();
							}
						});
					}
					public void onLoadFailure(final String url, Object object) {
						_handler.post(new Runnable() {
							@Override
							public void run() {
								Log.v(TAG, "Image [" + url + "] failed to load");
								_imageLoaded();
							}
						});
					}
				});
			} else {
				_imageLoaded();
			}

			// One listener serves the last four slots and only counts down, because the Image
			// returned by each fetch call is what gets kept.
			OnImageLoadedListener listener = new OnImageLoadedListener() {
				public void onImageLoaded(String url, Object object) {
					_handler.post(new Runnable() {
						@Override
						public void run() {
							_imageLoaded();
						}
					});
				}

				public void onLoadFailure(String url, Object object) {
					_handler.post(new Runnable() {
						@Override
						public void run() {
							_imageLoaded();
						}
					});
				}
			};
			SizeConstraint sc = SizeConstraint.forWidth(displayWidth);

			if (list.getFooter_image() != null) {
				// The returned Image is stored at once and used when the rows are built; the
				// listener only signals that loading finished.
				_footerImage = DraraTixViewUtilities.fetchAppropriateImageForSize(list
						.getFooter_image(), sc, listener);
			} else {
				_imageLoaded();
			}

			if (list.getCell_background_pattern_image() != null) {
				_cellBackgroundImage = DraraTixViewUtilities.fetchAppropriateImageForSize(list
						.getCell_background_pattern_image(), sc, listener);
			} else {
				_imageLoaded();
			}

			if (list.getCell_alt_background_pattern_image() != null) {
				_cellAltBackgroundImage = DraraTixViewUtilities.fetchAppropriateImageForSize(list
						.getCell_alt_background_pattern_image(), sc, listener);
			} else {
				_imageLoaded();
			}

			if (list.getCell_selected_background_pattern_image() != null) {
				_cellSelectedBackgroundImage = DraraTixViewUtilities.fetchAppropriateImageForSize(
						list.getCell_selected_background_pattern_image(), sc, listener);
			} else {
				_imageLoaded();
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the impression flag is saved; _populated is not, so a recreated activity builds the
		// list again.
		outState.putBoolean(IMPRESSION_TRACKED, _impressionTracked);
	}
}
