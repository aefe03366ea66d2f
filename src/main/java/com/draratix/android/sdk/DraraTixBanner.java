package com.draratix.android.sdk;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.draratix.android.sdk.api.data.Image;
import com.draratix.android.sdk.api.data.ImageWrapper;
import com.draratix.android.sdk.api.data.Offer;
import com.draratix.android.sdk.api.data.OffersAvailableResponse;
import com.draratix.android.sdk.utility.ApiHelper;
import com.draratix.android.sdk.utility.DraraTixViewUtilities;
import com.draratix.android.sdk.utility.ImageCacheManager;
import com.draratix.android.sdk.utility.OfferHolder;
import com.draratix.android.sdk.utility.SizeConstraint;

import java.util.List;

/**
 * Listens for banner offers and displays banners received from
 * {@link com.draratix.android.sdk.utility.OfferHolder}.
 *
 * @see com.draratix.android.sdk.utility.OfferHolder
 */
public class DraraTixBanner extends ImageView implements ImageCacheManager.OnImageLoadedListener, OfferHolder.OnOffersAvailableResponseReceivedListener {

    private static final String TAG = DraraTixBanner.class.getSimpleName();

    /**
     * Bundle keys shared by save and restore; both must use the same strings.
     */
    private static final String INSTANCE_STATE = "INSTANCE_STATE";
    private static final String REQUESTED = "REQUESTED";
    private static final String IMPRESSION_TRACKED = "IMPRESSION_TRACKED";

    /**
     * Created in the constructor, so posted work runs on the thread that built the view; image
     * callbacks go through it before touching the view.
     */
    private final Handler _handler;

    private Image _bannerToUse;

    private Offer _offer;

    private OfferHolder _holder;

    private List<DraraTixReward> _rewards = null;

    private boolean _impressionTracked = false;

    /**
     * -1 until the first measure pass with a positive width; after that it holds that width.
     */
    private int _availableWidth = -1;

    private boolean _loaded = false;

    private boolean _requestedOffers = false;

    /**
     * Constructs a {@code DraraTixBanner} with no attributes.
     *
     * @param context The context this banner is running in.
     */
    public DraraTixBanner(final Context context) {
        this(context, null);
    }

    /**
     * Constructs a {@code DraraTixBanner}, inflating it with the specified attributes.
     *
     * @param context The context this banner is running in.
     * @param attrs The attributes to inflate this banner with.
     */
    public DraraTixBanner(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Constructs a {@code DraraTixBanner}, inflating it with the specified attributes and style.
     *
     * @param context The context this banner is running in.
     * @param attrs The attributes to inflate this banner with.
     * @param defStyle The style to apply to this banner.
     */
    public DraraTixBanner(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        setScaleType(ScaleType.FIT_START);
        setContentDescription("DraraTix Mobile - Offer Banner");

        this._handler = new Handler();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (null != this._holder) {
            this._holder.unregisterForOffers(this);
        }
    }

    @Override
    public void onError(final int errorId) {
        Log.v(TAG, "Got Error: " + errorId);
    }

    @Override
    public void onImageLoaded(final String versionId, final Object extra) {
        this._handler.post(new Runnable() {
            @Override
            public void run() {
                // Marking loaded here keeps later measure passes from requesting offers again.
                _loaded = true;
                final Image image = _bannerToUse;

                // An impression is sent at most once per view; the flag is saved with the view
                // state, so a restored view does not send it again.
                if (!_impressionTracked) {
                    _impressionTracked = true;
                    ApiHelper.getInstance(getContext()).trackImpression("banner", OfferHolder.getInstance().getOfferImpressionString(_offer),
                            image.getUrl(), image.getWidth(), image.getHeight(), image.getX(), image.getY());
                }

                setImageDrawable(DraraTixViewUtilities.createColorOverlayStatelistDrawable(image)); //convert the banner image into a colorfilter

                // Resize the view to the image's own size, e.g. a 320x50 image makes the view 320
                // by 50 pixels.
                final ViewGroup.LayoutParams params = getLayoutParams();
                params.width = image.getWidth();
                params.height = image.getHeight();
                setLayoutParams(params);
                setScaleType(ScaleType.CENTER_INSIDE);
                setVisibility(View.VISIBLE);
                setOnClickListener(new DraraTixViewUtilities.DraraTixOnClickListener(_offer));
            }
        });
    }

    @Override
    public void onLoadFailure(final String imageUrl, final Object extra) {
        setVisibility(View.GONE);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {

        if (!_loaded) {
            // Runs only on the first pass whose width is above 0, since _availableWidth then stops
            // being negative; that width later picks the banner size.
            if (this._availableWidth < 0 && View.MeasureSpec.getSize(widthMeasureSpec) > 0) { //first time we get a width > 0, request the offers
                if (!isInEditMode()) {
                    // Hidden until an image arrives; left visible in the layout editor so the view
                    // can be placed there.
                    setVisibility(View.GONE);
                }
                this._availableWidth = View.MeasureSpec.getSize(widthMeasureSpec); //if we have a valid width, set it

                // An offer given through setOffer before this point means no request is made.
                if (!isInEditMode() && null == this._offer) { //we best have a valid width at this point

                    // Only perform this configuration if we haven't already
                    this._holder = OfferHolder.getInstance(); //get the offer holder to try for an offer now we're on the screen
                    // The second argument tells the holder whether this view had asked before,
                    // including a value restored from saved state.
                    this._holder.requestOffers(this, this._requestedOffers, _rewards);
                    this._requestedOffers = true;
                }

            }
            Log.v(TAG, "Width available = [" + this._availableWidth + "]");
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onNoOffersAvailable(final OffersAvailableResponse response) {
        Log.v(TAG, "No Offers Available");
    }

    @Override
    public void onOffersAvailable(final OffersAvailableResponse response) {
        Log.v(TAG, "Got offers available response");
        // Use the offer's own banners when exactly one offer came back and it has at least one;
        // otherwise the response-level banners; otherwise null.
        final List<ImageWrapper> images =
                response.getOffersAvailable() != null && response.getOffersAvailable().size() == 1 &&
                        response.getOffersAvailable().get(0).getBanners().size() >= 1 ? response.getOffersAvailable().get(0).getBanners()
                                : response.getUiComponents() != null ? response.getUiComponents().getBanners()
                                        : null;
        // The offer's own banner stands for that offer, in its impression and its click.
        if (images != null && response.getOffersAvailable() != null && response.getOffersAvailable().size() == 1
                && images == response.getOffersAvailable().get(0).getBanners()) {
            setOffer(response.getOffersAvailable().get(0));
        }

        this._bannerToUse = DraraTixViewUtilities.fetchAppropriateImageForSize(images, SizeConstraint.forWidth(this._availableWidth), this);

        // No image fitting the available width keeps the banner hidden.
        if (null != this._bannerToUse) {
            ImageCacheManager.getInstance(getContext()).fetchAndNotify(this._bannerToUse.getUrl(), this, null);
        }
        else {
            setVisibility(View.GONE);
        }
    }

    @Override
    protected void onRestoreInstanceState(final Parcelable state) {
        // Only a Bundle produced by onSaveInstanceState carries the flags; any other state goes
        // straight to the superclass.
        if (state instanceof Bundle) {
            final Bundle bundle = (Bundle) state;
            this._impressionTracked = bundle.getBoolean(IMPRESSION_TRACKED);
            this._requestedOffers = bundle.getBoolean(REQUESTED);
            super.onRestoreInstanceState(bundle.getParcelable(INSTANCE_STATE));
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Bundle bundle = new Bundle();
        bundle.putParcelable(INSTANCE_STATE, super.onSaveInstanceState());
        bundle.putBoolean(IMPRESSION_TRACKED, this._impressionTracked);
        bundle.putBoolean(REQUESTED, this._requestedOffers);
        return bundle;
    }

    /* package */ void setOffer(final Offer offer) {
        this._offer = offer;
    }

    /**
     * The list of DraraTixReward objects has to be set outside of the xml
     * layout file.
     *
     * @param rewards A list of the DraraTixRewards for the offers available.
     */
    public void setRewards(final List<DraraTixReward> rewards) {
        // Rewards are passed on only with the first offer request, so set them before the view is
        // first measured.
        this._rewards = rewards;
    }
}
