/*
 * Helpers that measure the screen, build drawables from cached images, choose images by size and
 * density, and route to the SDK's offer activities. The drawable builders look up an Image's
 * bitmap in the ImageCacheManager singleton by URL and wrap it in sprite-sheet drawables. Several
 * of them then place those drawables in a StateListDrawable, with a gray tint when pressed and a
 * white one otherwise. Image selection compares each candidate to a SizeConstraint and prefers
 * images whose density equals the static density string, so calculateDensity must run before
 * selection. handleTransition chooses the next activity from a given offer or from OfferHolder's
 * current offers, and preloadRequiredImages branches in a similar way to load the images that
 * screen needs.
 */
package com.draratix.android.sdk.utility;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.StateSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.draratix.android.sdk.DraraTixHelper;
import com.draratix.android.sdk.activity.DraraTixNoOffersActivity;
import com.draratix.android.sdk.activity.DraraTixOfferListActivity;
import com.draratix.android.sdk.activity.DraraTixOfferViewerActivity;
import com.draratix.android.sdk.activity.DraraTixRequiredInformationActivity;
import com.draratix.android.sdk.api.data.Image;
import com.draratix.android.sdk.api.data.ImageWrapper;
import com.draratix.android.sdk.api.data.Offer;
import com.draratix.android.sdk.api.data.OffersAvailableResponse;
import com.draratix.android.sdk.api.data.SplashScreen;
import com.draratix.android.sdk.graphics.DraraTixSpriteSheetDrawable;
import com.draratix.android.sdk.graphics.DraraTixStretchableSpriteSheetDrawable;

import java.util.ArrayList;
import java.util.List;

public class DraraTixViewUtilities
{
    private final static String TAG = DraraTixViewUtilities.class.getSimpleName();

    public static final int UNSPECIFIED = -1;

    public static final String OFFER_LIST = "com.draratix.android.sdk.OFFER_LIST";

    public static final String NO_OFFERS = "com.draratix.android.sdk.NO_OFFERS";

    public static final String REQUIRED_INFORMATION = "com.draratix.android.sdk.REQUIRED_INFORMATION";

    /**
     * Holds "high" or "low" once calculateDensity has run; it stays null until then, and every
     * caller shares it because it is static.
     */
    private static String _density;

    private static int _scaleType = 0;

    /**
     * Returns the default display's width in pixels, using the deprecated Display.getWidth below
     * API 13, where Display.getSize is not available.
     */
    public static int getDisplayWidth(Context context)
    {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int width;
        if (Build.VERSION.SDK_INT < 13)
        {
            width = display.getWidth();
        }
        else
        {
            Point size = new Point();
            display.getSize(size);
            width = size.x;
        }

        return width;
    }

    /**
     * Same as getDisplayWidth, but returns the default display's height in pixels.
     */
    public static int getDisplayHeight(Context context)
    {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int height;
        if (Build.VERSION.SDK_INT < 13)
        {
            height = display.getHeight();
        }
        else
        {
            Point size = new Point();
            display.getSize(size);
            height = size.y;
        }

        return height;
    }

    public static void showProblemToast(Context context, String message)
    {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Reduces the display density to two buckets: any scale factor above 1 counts as "high", so a
     * screen at 1.5 is "high" and one at 1.0 is "low". Image selection compares each image's
     * density string against this value.
     */
    public static void calculateDensity(Context context)
    {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        if (dm.density > 1)
        {
            _density = "high";
        }
        else
        {
            _density = "low";
        }
    }

    /**
     * Sets the background, using setBackgroundDrawable below API level 16.
     * @param view View to set the background on
     * @param drawable The drawable you want to set as background
     */
    @SuppressWarnings("deprecation")
    public static void setBackground(View view, Drawable drawable)
    {
        if (Build.VERSION.SDK_INT < 16)
        {
            view.setBackgroundDrawable(drawable);
        }
        else
        {
            view.setBackground(drawable);
        }
    }

    /**
     * Class used to match a resource with an image.
     */
    public static class ImageMatcher<T>
    {
        public interface ResourceMatcher<T>
        {
            boolean resourceMatchesNeed(T match);
        }

        public interface ImageAccessor<T>
        {
            Image getImageFromObject(T object);
        }

        private final ResourceMatcher<T> _resourceMatcher;
        private final ImageAccessor<T> _imageAccessor;

        public ImageMatcher(ResourceMatcher<T> matcher, ImageAccessor<T> accessor)
        {
            _resourceMatcher = matcher;
            _imageAccessor = accessor;
        }
    }

    /**
     * Returns null when the bitmap is not yet in the cache. With a positive scale it builds a
     * sprite from a region of the sheet: each end coordinate is the start offset plus the image
     * size times the scale, so an offset of 10, a height of 40 and a scale of 2 give an end of 10
     * + 80 = 90. Otherwise it uses the whole bitmap.
     */
    public static Drawable createSpriteSheetDrawable(Image image, int color)
    {
        Drawable drawable = null;
        boolean tiled = image.isTiled();
        Bitmap bitmap = ImageCacheManager.getInstance().getBitmapFromCache(image.getUrl());
        if (bitmap != null)
        {
            int absoluteX = -1;
            int absoluteY = -1;
            int spriteHeight = -1;
            int spriteWidth = -1;
            if (image.getScale() > 0)
            {
                absoluteX = image.getY();
                absoluteY = image.getX();
                spriteHeight = absoluteX + (int) (image.getHeight() * image.getScale());
                spriteWidth = absoluteY + (int) (image.getWidth() * image.getScale());
                drawable = new DraraTixSpriteSheetDrawable(bitmap, absoluteX, absoluteY, spriteHeight, spriteWidth, color, tiled);
            }
            else
            {
                drawable = new DraraTixSpriteSheetDrawable(bitmap, 0, 0, bitmap.getHeight(), bitmap.getWidth(), color, tiled);
            }
        }
        return drawable;
    }

    /**
     * Always takes its region from the sheet's top-left corner and uses the scaled size, so a 50
     * by 20 image at scale 2 covers 100 by 40. Returns null when the bitmap is not cached.
     */
    private static Drawable createStretchableSpriteSheetDrawable(Image image, int color)
    {
        Drawable drawable = null;
        Bitmap bitmap = ImageCacheManager.getInstance().getBitmapFromCache(image.getUrl());
        if (bitmap != null)
        {
            drawable = new DraraTixStretchableSpriteSheetDrawable(bitmap, 0, 0, (int) (image.getHeight() * image.getScale()),
                    (int) (image.getWidth() * image.getScale()), color);
        }
        return drawable;
    }

    /**
     * When the bitmap is not cached, it returns an empty StateListDrawable rather than null. The
     * pressed entry is added before the wildcard because the first entry that matches is the one
     * used.
     */
    public static Drawable createColorOverlayStatelistDrawable(Image image)
    {
        StateListDrawable drawable = new StateListDrawable();
        if (ImageCacheManager.getInstance().getBitmapFromCache(image.getUrl()) != null)
        {
            drawable.addState(new int[]{ android.R.attr.state_pressed }, createSpriteSheetDrawable(image, Color.GRAY));
            drawable.addState(StateSet.WILD_CARD, createSpriteSheetDrawable(image, Color.WHITE));
        }
        return drawable;
    }

    /**
     * Builds the same gray-pressed and white-default pair as createColorOverlayStatelistDrawable,
     * but from stretchable sprite drawables. It returns an empty StateListDrawable when the bitmap
     * is not cached.
     */
    public static Drawable createColorOverlayStatelistDrawableForSize(Image image, int width, int height)
    {
        StateListDrawable drawable = new StateListDrawable();
        if (ImageCacheManager.getInstance().getBitmapFromCache(image.getUrl()) != null)
        {
            drawable.addState(new int[]{ android.R.attr.state_pressed }, createStretchableSpriteSheetDrawable(image, Color.GRAY));
            drawable.addState(StateSet.WILD_CARD, createStretchableSpriteSheetDrawable(image, Color.WHITE));
        }
        return drawable;
    }

    public static Drawable createStatelistDrawable(Image image, Image clickdownImage)
    {
        // Reporting a minimum size of 0 means a view using this drawable as its background is not
        // forced to grow to the bitmap's size.
        StateListDrawable drawable = new StateListDrawable()
        {
            @Override
            public int getMinimumWidth()
            {
                return 0;
            }

            @Override
            public int getMinimumHeight()
            {
                return 0;
            }
        };

        // Each state is added only if its image is given and its bitmap is cached. The wildcard
        // goes last so that a pressed state, when present, is matched first.
        if (clickdownImage != null && ImageCacheManager.getInstance().getBitmapFromCache(clickdownImage.getUrl()) != null)
        {
            drawable.addState(new int[]{ android.R.attr.state_pressed }, createSpriteSheetDrawable(clickdownImage, Color.WHITE));
        }

        if (image != null && ImageCacheManager.getInstance().getBitmapFromCache(image.getUrl()) != null)
        {
            drawable.addState(StateSet.WILD_CARD, createSpriteSheetDrawable(image, Color.WHITE));
        }

        return drawable;
    }

    /**
     *
     * Gets the color with a specified alpha and RGB (as a Hex String).
     * Example:
     * int color = getColor(0.8f, "0000ff");
     *
     * Color should be pure RGB. (STRIP THE #)
     * @param alpha A value between 0f and 1f determining transparency.
     * @param rgb RGB value between "000000" and "FFFFFF" as a Hex String.
     * @return An int ARGB color.
     */
    public static int getColor(float alpha, String rgb)
    {
        // Converts the alpha fraction to 0 to 255 and then to hex. Alpha 0.8 gives 204, which
        // becomes "cc", so getColor(0.8f, "0000ff") parses "#cc0000ff". Alpha 0.02 gives 5, which
        // becomes "5" and is padded to "05" below.
        String alphaHex = Integer.toHexString((int) (alpha * 255));
        // The alpha part must be two hex digits
        if (alphaHex.length() < 2)
        {
            alphaHex = "0" + alphaHex;
        }
        return Color.parseColor("#" + alphaHex + rgb);
    }

    /**
     * Preloads images for whichever screen the response will lead to. Required information comes
     * first, then more than one offer means the list screen, and no offers means the no-offers
     * screen. A single offer needs nothing here, and a null response does nothing.
     */
    static void preloadRequiredImages(OffersAvailableResponse response)
    {
        Context context = DraraTixHelper.getInstance().getContext();
        if (response != null)
        {
            if (response.getRequiredInformation() != null && response.getRequiredInformation().size() > 0)
            {
                DraraTixRequiredInformationActivity.preloadRequiredImages(context, response);
            }
            else if (response.getOffersAvailable() != null && response.getOffersAvailable().size() == 1)
            {
                // No Images to load
            }
            else if (response.getOffersAvailable() != null && response.getOffersAvailable().size() > 1)
            {
                DraraTixOfferListActivity.preloadRequiredImages(context, response);
            }
            else
            {
                DraraTixNoOffersActivity.preloadRequiredImages(context, response);
            }
        }
    }

    /**
     * sizeConstraint must not be null because it is logged right away. On an Integer.MAX_VALUE
     * side, that side is ignored. Images larger than a fully bounded constraint are given a
     * difference of -1, which means they are never chosen. The result is handed to fetchAndNotify
     * with the listener, and when nothing is chosen the listener gets onLoadFailure(null, null).
     */
    public static Image fetchAppropriateImageForSize(List<ImageWrapper> images, SizeConstraint sizeConstraint,
            ImageCacheManager.OnImageLoadedListener onImageLoadedListener)
    {
        Image selectedImage = null;
        // A null list is no images.
        if (images == null)
        {
            images = new ArrayList<ImageWrapper>();
        }
        
        Log.v(TAG, "Selecting Image For Size: " + sizeConstraint.width + "," + sizeConstraint.height);

        Log.v(TAG, "Images: " + images);

        // Without a cache manager it returns null and does not notify the listener.
        if (ImageCacheManager.getInstance() == null)
        {
            selectedImage = null;
        }
        else
        {
            // A single image is returned as it is, whatever its size or density.
            if (images.size() == 1)
            {
                Log.v(TAG, "Only one image, use that");
                selectedImage = images.get(0).getImage();
            }
            else
            {
                // There are three separate running bests: one for images matching the device
                // density, one for low-density images on a high-density device, and one for
                // everything else. Because the comparisons use <=, a later image wins a tie.
                double bestDifference = Double.MAX_VALUE;
                double backupDifference = Double.MAX_VALUE;
                double backupScaleDifference = Double.MAX_VALUE;
                Image selectImage = null;
                Image backupImage = null;
                Image backupScaleImage = null;

                for (ImageWrapper wrapper : images)
                {
                    Image image = wrapper.getImage();
                    double difference;

                    if (sizeConstraint.width == Integer.MAX_VALUE && sizeConstraint.height != Integer.MAX_VALUE)
                    {
                        Log.v(TAG, "Ignoring Width, Height: " + image.getHeight() + " size: " + sizeConstraint.height);
                        difference = sizeConstraint.height - image.getHeight();
                    }
                    else if (sizeConstraint.height == Integer.MAX_VALUE && sizeConstraint.width != Integer.MAX_VALUE)
                    {
                        Log.v(TAG, "Ignoring height. Width: " + image.getWidth() + " size: " + sizeConstraint.width);
                        difference = sizeConstraint.width - image.getWidth();
                    }
                    else if (sizeConstraint.height == Integer.MAX_VALUE && sizeConstraint.width == Integer.MAX_VALUE)
                    {
                        Log.v(TAG,
                                "Using widht and height. " + image.getWidth() + "," + image.getHeight() + " size: " + sizeConstraint.width
                                        + "," + sizeConstraint.height);
                        // With both sides unbounded, each term is Integer.MAX_VALUE minus the
                        // image side. The sum is computed in double so it cannot overflow int.
                        difference = (double) sizeConstraint.height - image.getHeight() + ((double) sizeConstraint.width - image.getWidth());
                    }
                    else
                    {
                        Log.v(TAG,
                                "Using widht and height. " + image.getWidth() + "," + image.getHeight() + " size: " + sizeConstraint.width
                                        + "," + sizeConstraint.height);
                        double dheight = (double) sizeConstraint.height - image.getHeight();
                        double dwidth = (double) sizeConstraint.width - image.getWidth();
                        // Measures how far the image's height is from the height that the
                        // constraint's aspect ratio predicts for the image's width. For a
                        // constraint of 320 by 480 and an image of 300 by 450, 480/320 times 300
                        // is 450, so daspect is 0 and the difference is 30 + 20 + 0 = 50.
                        double daspect = Math.abs(((double) sizeConstraint.height / sizeConstraint.width) * image.getWidth()
                                - image.getHeight());
                        // Images larger than the constraint are rejected; aspect mismatch adds to the difference.
                        if (dheight < 0 || dwidth < 0)
                        {
                            difference = -1;
                        }
                        else
                        {
                            difference = dheight + dwidth + daspect;
                        }
                    }
                    Log.v(TAG, "Difference: " + difference);

                    Log.v(TAG, "Scale: " + image.getScale());
                    Log.v(TAG, "Image Density: " + image.getDensity());
                    Log.v(TAG, "Device Density: " + getDeviceDensity());

                    // If calculateDensity has not run, the device density is null and neither of
                    // these first two branches matches, so every image lands in the third group.
                    if (image.getDensity().equals(DraraTixViewUtilities.getDeviceDensity()))
                    {
                        if (difference <= bestDifference && difference >= 0)
                        {
                            Log.v(TAG, "Difference is better than current difference.");
                            Log.v(TAG, "Selecting");
                            selectImage = image;
                            bestDifference = difference;
                        }
                    }
                    else if (image.getDensity().equals("low") && "high".equals(DraraTixViewUtilities.getDeviceDensity()))
                    {
                        if (difference <= backupDifference && difference >= 0)
                        {
                            Log.v(TAG, "Backup");
                            backupImage = image;
                            backupDifference = difference;
                        }
                    }
                    else
                    {
                        if (difference <= backupScaleDifference && difference >= 0)
                        {
                            Log.v(TAG, "High Scale Backup");
                            backupScaleDifference = difference;
                            backupScaleImage = image;
                        }
                    }
                }
                Log.v(TAG, "Image: " + selectImage);
                // Priority goes to the same-density best, then the low-density backup, then, only
                // when both are null, the third group's best.
                if (selectImage != null || backupImage == null)
                {
                    selectedImage = selectImage;
                }
                else
                {
                    Log.v(TAG, "Using Backup Image");
                    selectedImage = backupImage;
                }

                if (selectedImage == null && backupImage == null)
                {
                    selectedImage = backupScaleImage;
                }
            }
            if (selectedImage != null)
            {
                Log.v(TAG, "Size: " + selectedImage.getWidth() + " , " + selectedImage.getHeight());
                ImageCacheManager.getInstance().fetchAndNotify(selectedImage.getUrl(), onImageLoadedListener, selectedImage);
            }
            else if (onImageLoadedListener != null)
            {
                onImageLoadedListener.onLoadFailure(null, null);
            }
        }
        return selectedImage;
    }

    /**
     * Wraps each splash screen's image so the image selector can choose one, passing no listener,
     * and then returns the first screen whose image equals the choice. Every screen's getImage
     * must be non-null for that search, and the method returns null when no image is chosen.
     */
    public static SplashScreen fetchAppropriateSplashScreenForSize(List<SplashScreen> splashScreens, SizeConstraint sizeConstraint)
    {
        ArrayList<ImageWrapper> images = new ArrayList<ImageWrapper>();
        // A null list is no splash screens.
        if (splashScreens == null)
        {
            return null;
        }
        for (SplashScreen screen : splashScreens)
        {
            ImageWrapper wrapper = new ImageWrapper();
            wrapper.setImage(screen.getImage());
            images.add(wrapper);
        }

        Image image = fetchAppropriateImageForSize(images, sizeConstraint, null);
        SplashScreen splashScreen = null;

        for (SplashScreen s : splashScreens)
        {
            if (s.getImage().equals(image))
            {
                splashScreen = s;
                break;
            }
        }
        return splashScreen;
    }

    public static String getDeviceDensity()
    {
        return _density;
    }

    /**
     * Returns 1 regardless of the device.
     */
    public static int getDeviceScaleType()
    {   
        return 1;
    }

    /**
     * context must be an Activity, because it is cast to start the next screen. A given offer
     * opens the viewer directly. Without one, the current offers route to required information
     * first, then to the viewer for exactly one offer, the list for several, or the no-offers
     * screen. If there are no current offers, nothing starts.
     */
    public static void handleTransition(Context context, Offer offer)
    {
        Intent intent = null;

        if (offer != null)
        {
            intent = intentForOfferViewer(offer, (Activity) context);
        }
        else
        {
            OffersAvailableResponse offersAvailableResponse = OfferHolder.getInstance().getCurrentOffers();
            if (offersAvailableResponse != null)
            {
                if (offersAvailableResponse.hasRequiredInformation())
                {
                    intent = new Intent(context, DraraTixRequiredInformationActivity.class);
                    offersAvailableResponse.logRequiredInformation();
                }
                else if (offersAvailableResponse.getOffersAvailable() != null && offersAvailableResponse.getOffersAvailable().size() == 1)
                {
                    offer = offersAvailableResponse.getOffersAvailable().get(0);
                    intent = intentForOfferViewer(offer, (Activity) context);
                }
                else if (offersAvailableResponse.getOffersAvailable() != null && offersAvailableResponse.getOffersAvailable().size() > 1)
                {
                    intent = new Intent(context, DraraTixOfferListActivity.class);
                }
                else
                {
                    intent = new Intent(context, DraraTixNoOffersActivity.class);
                }
            }
        }

        if (intent != null)
        {
            // FLAG_ACTIVITY_CLEAR_TOP brings an existing instance of the target activity to the
            // front and closes the activities above it, instead of stacking a duplicate. The
            // result comes back under DraraTixHelper's request code.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            ((Activity) context).startActivityForResult(intent, DraraTixHelper.DRARATIX_ACTIVITY_REQUEST_CODE);
        }
    }

    /**
     * Passes the offer as an extra under the viewer's OFFER_KEY, which is where the viewer looks
     * for it.
     */
    private static Intent intentForOfferViewer(Offer offer, Activity activity)
    {
        return new Intent(activity, DraraTixOfferViewerActivity.class).putExtra(DraraTixOfferViewerActivity.OFFER_KEY, offer);
    }

    /**
     * A null offer here makes handleTransition route from OfferHolder's current offers instead of
     * opening a specific offer.
     */
    public static class DraraTixOnClickListener implements View.OnClickListener
    {
        private Offer _offer = null;

        public DraraTixOnClickListener(Offer offer)
        {
            this._offer = offer;
        }

        @Override
        public void onClick(View view)
        {
            // Disabling the view first keeps a second tap from starting the transition twice. The
            // view is kept in DraraTixHelper.viewsToEnable so it can be enabled again.
            view.setEnabled(false);
            DraraTixViewUtilities.handleTransition(view.getContext(), _offer);
            DraraTixHelper.viewsToEnable.add(view);
        }
    }

}
