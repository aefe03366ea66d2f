/*
 * Shows a full-screen splash image for an offer, then finishes with a result code that reports the
 * user's choice. The offer from the launching intent is stored first, and the layout is inflated
 * from resource ids found by reflection. After the first layout, the measure view's size is
 * recorded and offers are requested from the shared OfferHolder. The holder's callback picks a
 * splash screen that fits that size and loads its images through ImageCacheManager. The image
 * callbacks post their view updates to a Handler, and the impression and request flags survive
 * recreation through the saved state bundle.
 */
package com.draratix.android.sdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.draratix.android.sdk.DraraTixHelper;
import com.draratix.android.sdk.api.data.Image;
import com.draratix.android.sdk.api.data.Offer;
import com.draratix.android.sdk.api.data.OffersAvailableResponse;
import com.draratix.android.sdk.api.data.SplashScreen;
import com.draratix.android.sdk.utility.ApiHelper;
import com.draratix.android.sdk.utility.DraraTixViewUtilities;
import com.draratix.android.sdk.utility.ImageCacheManager;
import com.draratix.android.sdk.utility.OfferHolder;
import com.draratix.android.sdk.utility.SizeConstraint;

import java.util.ArrayList;

/**
 * Activity to handle showing the splash screen.
 */
public class DraraTixSplashActivity extends Activity implements ViewTreeObserver.OnGlobalLayoutListener, OfferHolder.OnOffersAvailableResponseReceivedListener {

    private static final String TAG = DraraTixSplashActivity.class.getSimpleName();
    private static final String LOAD_LAYOUT_ERROR = "Couldn't load layout. Is your project setup correct? The JAR can't be used alone.";
    private static final String IMPRESSION_TRACKED = "IMPRESSION_TRACKED";
    private static final String REQUESTED = "REQUESTED";

    /** {@link Offer} to display on this {@link Activity}. */
    private Offer _offer = null;
    /**
     * Each view field below stays null if the resource ids are not found, and in that case no
     * layout listener is registered, so none of the later callbacks are set up.
     */
    private ImageView _splashView;
    private ImageView _closeButton;
    private TextView _optOutText;
    private View _rootView;
    /**
     * Set from the measure view in onGlobalLayout, before offers are requested, so
     * onOffersAvailable can build its SizeConstraint from real pixel sizes.
     */
    private int _availableHeight;
    private int _availableWidth;
    private View _measureView;
    private ProgressBar _progressView;
    /**
     * Besides the chosen screen, a non-null value tells onResume that a response has already been
     * handled and no new request is needed.
     */
    private SplashScreen _splashscreenToUse;
    private OfferHolder _holder;
    /**
     * Built during activity construction on the main thread, so it is bound to the main looper and
     * the runnables it posts update views on the UI thread.
     */
    private final Handler _handler = new Handler();
    private boolean _impressionTracked = false;
    private boolean _requestedOffers = false;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An opted-out user ends the splash with USER_OPTED_OUT, as the opt-out link does below.
        if (DraraTixHelper.getInstance().isUserOptedOut()) {
            // user opted out
            setResult(DraraTixHelper.USER_OPTED_OUT);
            finish();
            return;
        }
        // The extra may be absent, which leaves _offer null until a single-offer response replaces
        // it in onOffersAvailable.
        setOffer((Offer) getIntent().getSerializableExtra(DraraTixOfferViewerActivity.OFFER_KEY));

        // Restoring both flags after recreation keeps the splash impression from being tracked
        // twice and lets requestOffers know a request was already sent.
        if (savedInstanceState != null) {
            _impressionTracked = savedInstanceState.getBoolean(IMPRESSION_TRACKED, false);
            _requestedOffers = savedInstanceState.getBoolean(REQUESTED, false);
        }

        try {
            // Resource ids are looked up by reflection since the SDK's R class is generated in the host project.
            Class< ? >[] declaredClasses = Class.forName("com.draratix.android.sdk.R").getDeclaredClasses();
            final int numClasses = declaredClasses.length;
            // -1 marks an id that was not found; any id still at -1 after the scan means the
            // expected nested R class was missing.
            int resId = -1;
            int splashImageResId = resId;
            int layoutResId = resId;
            int closeButtonResId = resId;
            int optOutResId = resId;
            int progressResId = resId;
            int measureViewResId = resId;

            for (int i = 0; i < numClasses; i++) {
                final Class< ? > curClass = declaredClasses[i];
                // The canonical name of a nested class uses a dot, so R.layout is matched as
                // "com.draratix.android.sdk.R.layout", not "R$layout".
                if (curClass.getCanonicalName().equals("com.draratix.android.sdk.R.layout")) {
                    // getDeclaredField throws if a named resource is missing, and the catch below
                    // then shows LOAD_LAYOUT_ERROR instead of the ids toast.
                    layoutResId = curClass.getDeclaredField("draratix___splashscreen").getInt(null);
                } else if (curClass.getCanonicalName().equals("com.draratix.android.sdk.R.id")) {
                    splashImageResId = curClass.getDeclaredField("draratix___splash_image").getInt(null);
                    closeButtonResId = curClass.getDeclaredField("draratix___close_button").getInt(null);
                    optOutResId = curClass.getDeclaredField("draratix___opt_out").getInt(null);
                    progressResId = curClass.getDeclaredField("draratix___progress").getInt(null);
                    measureViewResId = curClass.getDeclaredField("draratix___measure_view").getInt(null);
                }
            }
            if (layoutResId == resId || splashImageResId == resId || closeButtonResId == resId || optOutResId == resId || progressResId == resId
                    || measureViewResId == resId) {
                DraraTixViewUtilities.showProblemToast(this, "Couldn't load ids. Is your project setup correct? The JAR can't be used alone.");
            } else {
                _rootView = LayoutInflater.from(this).inflate(layoutResId, null);
                setContentView(_rootView);
                _splashView = (ImageView) findViewById(splashImageResId);
                _closeButton = (ImageView) findViewById(closeButtonResId);
                _closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cancelOffer();
                        finish();
                    }
                });

                _optOutText = (TextView) findViewById(optOutResId);
                _optOutText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ApiHelper.getInstance(DraraTixSplashActivity.this).trackImpression("splashOptedOut",
                                OfferHolder.getInstance().getOfferImpressionString(_offer), _splashscreenToUse.getImage().getUrl(),
                                _splashscreenToUse.getImage().getWidth(), _splashscreenToUse.getImage().getHeight(), 0, 0);
                        DraraTixHelper.getInstance().setUserOptedOut(true);
                        // user opted out
                        setResult(DraraTixHelper.USER_OPTED_OUT);
                        finish();
                    }
                });
                _progressView = (ProgressBar) findViewById(progressResId);
                _measureView = findViewById(measureViewResId);
                // Offers are requested only from this listener, after layout, because the measure
                // view has no size before its first layout pass.
                _measureView.getViewTreeObserver().addOnGlobalLayoutListener(this);
            }
        } catch (Exception e) {
            DraraTixViewUtilities.showProblemToast(this, LOAD_LAYOUT_ERROR);
            Log.e(TAG, LOAD_LAYOUT_ERROR, e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result code 5 passes the current offer to handleTransition and leaves this activity
        // open.
        if (resultCode == 5) {
            DraraTixViewUtilities.handleTransition(this, _offer);
        } else {
            // Pass any other result on as the result of this activity.
            setResult(resultCode, data);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back and the close button both go through cancelOffer, so either one reports
        // OFFER_CANCELLED.
        cancelOffer();
        super.onBackPressed();
    }

    /**
     * Cancel this {@link #_offer} and track it if applicable.
     */
    private void cancelOffer() {
        // user cancelled the splash screen
        setResult(DraraTixHelper.OFFER_CANCELLED);
        // The result is set even when no splash screen has been chosen; the tracking call needs
        // the chosen screen's image, so it is skipped in that case. Unlike the opt-out path, it
        // sends the image's x and y.
        if (hasSplashScreenToUse()) {
            ApiHelper.getInstance(DraraTixSplashActivity.this).trackImpression("splashCancelled", OfferHolder.getInstance().getOfferImpressionString(_offer),
                    _splashscreenToUse.getImage().getUrl(), _splashscreenToUse.getImage().getWidth(), _splashscreenToUse.getImage().getHeight(), _splashscreenToUse.getImage().getX(), _splashscreenToUse.getImage().getY());
        }
    }

    /**
     * Whether a {@link #_splashscreenToUse} has been chosen for this {@link DraraTixSplashActivity}.
     * @return True if {@link #_splashscreenToUse} has been set.
     */
    private boolean hasSplashScreenToUse() {
        return _splashscreenToUse != null;
    }

    @Override
    public void onGlobalLayout() {
        // removeGlobalOnLayoutListener is the only name on platforms before Jelly Bean; removing
        // the listener stops the measuring and the request from repeating on later layout passes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            _splashView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        } else {
            _splashView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }

        _availableWidth = _measureView.getWidth();
        _availableHeight = _measureView.getHeight();

        _holder = OfferHolder.getInstance();
        // The rewards extra is sent only with this first request; the request made again in
        // onResume does not pass it.
        ArrayList rewards = getIntent().getParcelableArrayListExtra("draratix_rewards");
        _holder.requestOffers(this, _requestedOffers, rewards);
        // Set only after the call, so the holder sees false on the first request and true on every
        // later one.
        _requestedOffers = true;
    }

    @Override
    public void onError(int errorCode) {
        Log.v(TAG, "Got Error: " + errorCode);
        // onError and onNoOffersAvailable both finish without setting a result of their own.
        finish();
    }

    @Override
    public void onNoOffersAvailable(OffersAvailableResponse offersResponse) {
        Log.v(TAG, "No Offers Available");
        finish();
    }

    @Override
    public void onOffersAvailable(OffersAvailableResponse offersResponse) {
        Log.v(TAG, "Got offers available response");

        final SplashScreen splashToUse;
        /*
         * If the Splash Screen is the offer (and not a pre roll), use its splash screens
         */
        if (offersResponse.getOffersAvailable() != null && offersResponse.getOffersAvailable().size() == 1
                && offersResponse.getOffersAvailable().get(0).getSplashScreens().size() > 0) {
            Offer offer = offersResponse.getOffersAvailable().get(0);
            setOffer(offer);
            splashToUse = DraraTixViewUtilities.fetchAppropriateSplashScreenForSize(offer.getSplashScreens(), new SizeConstraint(_availableWidth, _availableHeight));
        }
        /*
         * If the Pre Roll/App Open said there was a splash screen to show, attempt to show it.
         * If not, see if the server has given us a default splash to show.
         */
        else {
            if (offersResponse.getUiComponents() != null) {
                splashToUse = DraraTixViewUtilities.fetchAppropriateSplashScreenForSize(offersResponse.getUiComponents().getSplashScreens(), new SizeConstraint(_availableWidth, _availableHeight));
            } else {
                // With no UI components, a null list is passed, and the size-based choice alone
                // decides whether any splash is returned.
                splashToUse = DraraTixViewUtilities.fetchAppropriateSplashScreenForSize(null, new SizeConstraint(_availableWidth, _availableHeight));
            }
        }
        _splashscreenToUse = splashToUse;

        if (splashToUse != null) {
            // The dismiss image and the splash image load on their own. When either load fails,
            // its listener does nothing, so the progress view stays visible until the splash image
            // arrives.
            ImageCacheManager.getInstance(this).fetchAndNotify(splashToUse.getDismissImage().getUrl(), new ImageCacheManager.OnImageLoadedListener() {
                @Override
                public void onLoadFailure(String url, Object reference) {
                }

                @Override
                public void onImageLoaded(String url, Object reference) {
                    _handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Image img = _splashscreenToUse.getDismissImage();
                            _closeButton.setImageDrawable(DraraTixViewUtilities.createColorOverlayStatelistDrawable(img));
                        }
                    });
                }
            }, null);

            ImageCacheManager.getInstance(this).fetchAndNotify(splashToUse.getImage().getUrl(), new ImageCacheManager.OnImageLoadedListener() {

                @Override
                public void onLoadFailure(String url, Object reference) {
                }

                @Override
                public void onImageLoaded(String url, Object reference) {
                    _handler.post(new Runnable() {
                        @Override
                        public void run() {
                            final Image img = _splashscreenToUse.getImage();
                            _splashView.setImageDrawable(DraraTixViewUtilities.createColorOverlayStatelistDrawable(img));
                            _splashView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                                @Override
                                public boolean onPreDraw() {
                                    // The listener removes itself so the height cap is applied
                                    // once. Returning true lets the current frame draw.
                                    _splashView.getViewTreeObserver().removeOnPreDrawListener(this);
                                    // Leave 45dp of the measured height free.
                                    _splashView.setMaxHeight((int) (_measureView.getHeight() - 45.0F * getResources().getDisplayMetrics().density));
                                    _splashView.requestLayout();
                                    return true;
                                }
                            });
                            // We want the impression to be tracked only once.
                            if (!_impressionTracked) {
                                _impressionTracked = true;
                                ApiHelper.getInstance(DraraTixSplashActivity.this).trackImpression("splash",
                                        OfferHolder.getInstance().getOfferImpressionString(_offer), img.getUrl(), img.getWidth(), img.getHeight(), 0, 0);
                            }
                            _splashView.setVisibility(View.VISIBLE);
                            _optOutText.setVisibility(View.VISIBLE);
                            _closeButton.invalidate();
                            _closeButton.requestLayout();
                            _closeButton.setVisibility(View.VISIBLE);
                            _progressView.setVisibility(View.GONE);
                            // Clicks are attached only once the image is shown, so the splash
                            // cannot be tapped while the progress view is up.
                            _splashView.setOnClickListener(new DraraTixViewUtilities.DraraTixOnClickListener(_offer));
                        }
                    });
                }
            }, null);

            // The background and the opt-out text are styled right away, without waiting for
            // either image to load.
            _rootView.setBackgroundColor(DraraTixViewUtilities.getColor(splashToUse.getBackgroundAlpha(), splashToUse.getBackgroundColor()));

            _optOutText.setText(splashToUse.getOptOutText());
            // The opt-out text colour always gets an alpha of 1.0, while the background uses the
            // splash screen's own alpha.
            _optOutText.setTextColor(DraraTixViewUtilities.getColor(1.0F, splashToUse.getOptOutColor()));
        } else {
            DraraTixViewUtilities.showProblemToast(DraraTixSplashActivity.this, "No offers to show");
            // no ads to show
            setResult(DraraTixHelper.NO_OFFER_AVAILABLE);
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // _holder stays null until onGlobalLayout runs, so a pause before the first layout has
        // nothing to unregister.
        if (_holder != null) {
            // Unregistering stops holder callbacks from reaching this activity while it is paused;
            // onResume registers again through requestOffers.
            _holder.unregisterForOffers(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Offers asked for before a pause and not yet answered are asked for again; the holder
        // hands on a response that it already has.
        if (_holder != null && _splashscreenToUse == null) {
            _holder.requestOffers(this, _requestedOffers);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the two flags are saved. The chosen splash screen and the offer from a response are
        // not, so a recreated activity requests and chooses again.
        outState.putBoolean(IMPRESSION_TRACKED, _impressionTracked);
        outState.putBoolean(REQUESTED, _requestedOffers);
    }

    /**
     * Sets the {@link Offer} to display on this {@link Activity}.
     * @param offer The offer to use.
     */
    void setOffer(final Offer offer) {
        // Called from onCreate with the intent's offer and again from onOffersAvailable, where a
        // single-offer response replaces it; the close, opt-out and impression tracking calls all
        // read this field.
        _offer = offer;
    }
}
