/*
 * An ImageView that asks the shared OfferHolder for offers each time it is attached to a window.
 * From each response it picks a button image that fits a width constraint and fetches it through
 * ImageCacheManager. Once the image has loaded, it shows the image, tracks one impression and
 * attaches a click listener for the current offer. The button size (SMALL or LARGE) is read from a
 * layout attribute through reflection on the SDK's R class and sets the width constraint. The
 * requested and impression-tracked flags are saved with the instance state, so a recreated view
 * passes the earlier request state to the holder and does not track a second impression.
 */
package com.draratix.android.sdk;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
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

import java.lang.reflect.Field;
import java.util.List;

/**
 * Listens for button offers and displays buttons received from
 * {@link com.draratix.android.sdk.utility.OfferHolder}.
 *
 * @see com.draratix.android.sdk.utility.OfferHolder
 */
public class DraraTixButton extends ImageView implements ImageCacheManager.OnImageLoadedListener, OfferHolder.OnOffersAvailableResponseReceivedListener {

    private static final String TAG = DraraTixButton.class.getSimpleName();

    /**
     * These are the bundle keys used by onSaveInstanceState; INSTANCE_STATE holds the parent
     * ImageView's own saved state nested inside the bundle.
     */
    private static final String INSTANCE_STATE = "INSTANCE_STATE";
    private static final String REQUESTED = "REQUESTED";
    private static final String IMPRESSION_TRACKED = "IMPRESSION_TRACKED";

    /**
     * This is created in onAttachedToWindow rather than in the constructor, so it stays null until
     * the view is attached outside edit mode.
     */
    private Handler _handler;

    /**
     * This is reset to null at the start of each offers response and read later inside the
     * runnable that onImageLoaded posts.
     */
    private ImageWrapper _buttonToUse;

    /**
     * This offer feeds the impression string and the click listener; it is set only through
     * setOffer.
     */
    private Offer _offer;

    /**
     * The int values match the buttonSize layout attribute read in the constructor: 0 means small
     * and 1 means large.
     */
    public enum ButtonSize {
        SMALL(0),
        LARGE(1);

        private final int value;

        ButtonSize(final int i) {
            this.value = i;
        }

        /**
         * This no-argument method returns the attribute int and is separate from the enum's static
         * valueOf(String).
         */
        public int valueOf() {
            return this.value;
        }
    }

    private List<DraraTixReward> _rewards = null;

    /**
     * This becomes true after the first requestOffers call, is passed to later requests and
     * survives saved instance state.
     */
    private boolean _requested = false;

    private boolean _impressionTracked = false;

    private OfferHolder _holder = null;

    /**
     * The size stays SMALL when the attribute is absent or the styleable lookup fails.
     */
    private ButtonSize _buttonSize = ButtonSize.SMALL;

    /**
     * Constructs a {@code DraraTixButton} with no attributes.
     *
     * @param context The context this button is running in.
     */
    public DraraTixButton(final Context context) {
        this(context, null);
    }

    /**
     * Constructs a {@code DraraTixButton}, inflating it with the specified attributes.
     *
     * @param context The context this button is running in.
     * @param attrs The attributes to inflate this button with.
     */
    public DraraTixButton(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Constructs a {@code DraraTixButton}, inflating it with the specified attributes and style.
     *
     * @param context The context this button is running in.
     * @param attrs The attributes to inflate this button with.
     * @param defStyle The style to apply to this button.
     */
    public DraraTixButton(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        if (!isInEditMode()) {
            try {
                // The styleable array and the attribute index are found by reflection on the
                // generated R class; if they are not found, a toast is shown and the size stays
                // SMALL.
                final Class<?> clazz = Class.forName("com.draratix.android.sdk.R");
                final Class<?>[] klasses = clazz.getDeclaredClasses();

                int[] declaredStyleable = null;
                int buttonSizeStyle = -1;

                for (final Class<?> klass : klasses) {
                    // Only the nested styleable class is used, and the loop stops at the first
                    // match.
                    if (klass.getCanonicalName().equals("com.draratix.android.sdk.R.styleable")) {
                        final Field styleable = klass.getDeclaredField("DraraTixButton");
                        declaredStyleable = (int[])styleable.get(null);

                        final Field buttonSize = klass.getDeclaredField("DraraTixButton_buttonSize");
                        buttonSizeStyle = buttonSize.getInt(null);
                        break;
                    }
                }

                if (null != declaredStyleable && buttonSizeStyle != -1) {
                    final TypedArray values = context.obtainStyledAttributes(attrs, declaredStyleable);
                    // A missing attribute yields 0, which is SMALL.
                    final int size = values.getInt(buttonSizeStyle, 0);
                    values.recycle();
                    // Any value other than 1 maps to SMALL, so a value of 2 also gives SMALL.
                    this._buttonSize = ButtonSize.SMALL;
                    if (size == ButtonSize.LARGE.valueOf()) {
                        this._buttonSize = ButtonSize.LARGE;
                    }
                }
                else {
                    DraraTixViewUtilities.showProblemToast(context,
                            "Couldn't load styleable. Is your project setup correct? The JAR can't be used alone.");
                }
            }
            catch (Exception e) {
                DraraTixViewUtilities.showProblemToast(context,
                        "Couldn't load styleable. Is your project setup correct? The JAR can't be used alone.");
                e.printStackTrace();
            }
        }

        setContentDescription("DraraTix Mobile - Offer Button");
        // The button stays hidden until onImageLoaded makes it visible.
        setVisibility(View.GONE);
    }

    /**
     * SMALL limits the width to 50, or to 100 when the device density is "high"; LARGE uses
     * Integer.MAX_VALUE, so width does not narrow the choice.
     */
    private SizeConstraint getSizeConstraint() {
        SizeConstraint constraint = null;
        if (this._buttonSize == ButtonSize.SMALL) {
            int ratio = 1;
            if ("high".equals(DraraTixViewUtilities.getDeviceDensity())) {
                ratio = 2;
            }
            constraint = SizeConstraint.forWidth(50 * ratio);
        }
        else {
            constraint = SizeConstraint.forWidth(Integer.MAX_VALUE);
        }
        return constraint;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!isInEditMode()) {
            Log.v(TAG, "Button size " + this._buttonSize.name());
            // A no-argument Handler binds to the looper of the calling thread, so the runnable
            // posted by onImageLoaded runs on the thread that attached the view.
            this._handler = new Handler();
            this._holder = OfferHolder.getInstance();
            // Every attach requests offers again; the flag passed is false only on the first
            // request from a view that has no restored state.
            this._holder.requestOffers(this, this._requested, this._rewards);
            this._requested = true;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (null != this._holder) {
            // The holder is null when the view was never attached outside edit mode, so nothing is
            // unregistered.
            this._holder.unregisterForOffers(this);
        }
    }

    @Override
    public void onError(final int errorId) {
        Log.v(TAG, "Got Error: " + errorId);
    }

    @Override
    public void onImageLoaded(final String versionId, final Object extra) {
        // All view changes happen inside the posted runnable, on the handler's thread.
        this._handler.post(new Runnable() {
            @Override
            public void run() {
                // A newer response may have cleared the choice, or picked no image, since this
                // fetch started; then there is nothing to show.
                if (_buttonToUse == null || _buttonToUse.getImage() == null) {
                    return;
                }
                final Image image = _buttonToUse.getImage();

                // This flag limits tracking to one impression per view, and restored state carries
                // it across recreation.
                if (!_impressionTracked) {
                    _impressionTracked = true;
                    ApiHelper.getInstance(getContext()).trackImpression("button", OfferHolder.getInstance().getOfferImpressionString(_offer),
                            image.getUrl(), image.getWidth(), image.getHeight(), image.getX(), image.getY());
                }
                setVisibility(View.VISIBLE);
                setImageDrawable(DraraTixViewUtilities.createColorOverlayStatelistDrawable(image)); //convert the button image into a colorfilter
                setOnClickListener(new DraraTixViewUtilities.DraraTixOnClickListener(_offer));
            }
        });
    }

    @Override
    public void onLoadFailure(final String imageUrl, final Object extra) {
        //nothing to do here
    }

    @Override
    public void onNoOffersAvailable(final OffersAvailableResponse response) {
        Log.v(TAG, "No Offers Available");
    }

    @Override
    public void onOffersAvailable(final OffersAvailableResponse response) {
        Log.v(TAG, "Got offers available response");
        // Clearing the choice first means that a pending onImageLoaded from an earlier fetch finds
        // null if this response yields no image.
        this._buttonToUse = null;

        List<ImageWrapper> imageList = null;

        // Only a response with exactly one offer uses that offer's buttons; zero or several offers
        // fall through to the response-level buttons.
        if (response.getOffersAvailable() != null && response.getOffersAvailable().size() == 1) {
            Log.v(TAG, "Received an offer");
            imageList = response.getOffersAvailable().get(0).getButtons();
        }

        // Fall back to the response-level buttons if the offer has none
        if (imageList == null || imageList.size() == 0) {
            Log.v(TAG, "empty buttons");
            if (response.getUiComponents() != null && response.getUiComponents().getButtons() != null) {
                imageList = response.getUiComponents().getButtons();
            }
        }

        if (null != imageList) {
            // The chosen image may be null; the wrapper is still created, and onImageLoaded checks
            // for a null image.
            final Image image = DraraTixViewUtilities.fetchAppropriateImageForSize(imageList, getSizeConstraint(), this);
            this._buttonToUse = new ImageWrapper();
            this._buttonToUse.setImage(image);

            if (null != this._buttonToUse.getImage()) {
                ImageCacheManager.getInstance(getContext()).fetchAndNotify(this._buttonToUse.getImage().getUrl(), this, null);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Parcelable state) {
        // Only a Bundle produced by onSaveInstanceState is unpacked; any other state goes
        // unchanged to the parent class.
        if (state instanceof Bundle) {
            final Bundle bundle = (Bundle) state;
            this._impressionTracked = bundle.getBoolean(IMPRESSION_TRACKED);
            this._requested = bundle.getBoolean(REQUESTED);
            super.onRestoreInstanceState(bundle.getParcelable(INSTANCE_STATE));
        }
        else {
            super.onRestoreInstanceState(state);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Bundle bundle = new Bundle();
        bundle.putParcelable(INSTANCE_STATE, super.onSaveInstanceState());
        bundle.putBoolean(REQUESTED, this._requested);
        bundle.putBoolean(IMPRESSION_TRACKED, this._impressionTracked);
        return bundle;
    }

    /* package */ void setButtonSize(final ButtonSize size) {
        // The new size takes effect on the next offers response through getSizeConstraint; an
        // image that is already shown is not chosen again.
        this._buttonSize = size;
    }

    /* package */ void setOffer(final Offer offer) {
        // This offer is read when the image loads, for both the impression and the click listener.
        this._offer = offer;
    }

    /**
     * The list of DraraTixReward objects has to be set outside of the xml
     * layout file.
     *
     * @param rewards A list of the DraraTixRewards for the offers available.
     */
    public void setRewards(final List<DraraTixReward> rewards) {
        // The rewards are passed to requestOffers on attach, so they must be set before the view
        // is attached to affect that request.
        this._rewards = rewards;
    }
}
