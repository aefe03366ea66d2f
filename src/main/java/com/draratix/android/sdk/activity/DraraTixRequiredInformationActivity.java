/*
 * Builds a form at runtime from the required-information list of the current offers response: date
 * pickers, radio groups and a postal-code field, followed by a submit button and a footer image.
 * onCreate takes the response from the saved bundle or from OfferHolder, resolves layout and view
 * ids through the R class by reflection, and inflates the screen. The first onResume builds the
 * form, restores saved entries, styles the title and starts five asset loads. Each load counts
 * down a shared latch, and at zero the impression is tracked once and the form replaces the
 * spinner. Submit checks the entries, passes them to OfferHolder and requests offers; the offer
 * callbacks set a result code and finish.
 */
package com.draratix.android.sdk.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.StateSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.draratix.android.sdk.DraraTixHelper;
import com.draratix.android.sdk.api.data.Image;
import com.draratix.android.sdk.api.data.OffersAvailableResponse;
import com.draratix.android.sdk.api.data.Requirement;
import com.draratix.android.sdk.api.data.UserInfoForm;
import com.draratix.android.sdk.api.data.Value;
import com.draratix.android.sdk.utility.ApiHelper;
import com.draratix.android.sdk.utility.DraraTixViewUtilities;
import com.draratix.android.sdk.utility.ImageCacheManager.OnImageLoadedListener;
import com.draratix.android.sdk.utility.OfferHolder;
import com.draratix.android.sdk.utility.SizeConstraint;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Activity that pops up when required information is requested
 */
public class DraraTixRequiredInformationActivity extends Activity implements OfferHolder.OnOffersAvailableResponseReceivedListener
{
    /**
     * Log tag for the verbose messages written during image loading and validation.
     */
    private static final String TAG = DraraTixRequiredInformationActivity.class.getSimpleName();
    /**
     * Bundle key for the impression flag, so the impression is not tracked again when the activity
     * is recreated.
     */
    private static final String IMPRESSION_TRACKED = "IMPRESSION_TRACKED";
    /**
     * Bundle key under which the whole offers response is serialized, so the form can be rebuilt
     * after recreation without asking OfferHolder.
     */
    private static final String OFFERS_KEY = "OFFERS";
    /**
     * Requirement type strings, compared case-sensitively with Requirement.getType(). A
     * requirement of any other type adds no views and is skipped by validation.
     */
    private static final String REQUIREMENT_LABEL_DATE = "Date";
    private static final String REQUIREMENT_LABEL_SINGLESELECT = "SingleSelectSet";
    private static final String REQUIREMENT_LABEL_LOCATION = "Location";
    /**
     * Fixed ids for the footer image and submit button, which onResume and the image callbacks
     * look up with findViewById. They sit below 0x500, where the generated requirement ids start,
     * so the two ranges do not meet.
     */
    private static final int FOOTER_IMAGE_ID = 1;
    private static final int SUBMIT_IMAGE_ID = 2;
    /**
     * Created on the thread that builds the activity. Image callbacks post their view changes
     * through it so those changes run on that thread.
     */
    private final Handler _handler = new Handler();

    /**
     * View references assigned in onCreate from the inflated layout; they stay null if the ids
     * could not be resolved.
     */
    private TextView _titleView;
    private ScrollView _scrollView;
    private View _titleBackground;
    private ProgressBar _progressView;
    private LinearLayout _infoContainer;
    private LinearLayout _infoBackground;
    private ImageView _titleTransitionImageView;

    /**
     * Counts outstanding form assets. It is only counted down and read, never awaited, so it acts
     * as a thread-safe counter that decides when the form becomes visible.
     */
    private CountDownLatch _imageLatch;
    /**
     * Display density used to turn dp margins into pixels, e.g. 10 dp at density 2.0 gives 20 px.
     */
    private float _density;
    /**
     * Static, so it is shared by every instance and keeps increasing across rebuilds. Each
     * requirement and each radio button takes the next value as its view id.
     */
    private static int _viewId = 0x500;
    /**
     * Set once the impression call has been made; saved and restored through IMPRESSION_TRACKED.
     */
    private boolean _impressionTracked = false;

    /**
     * Makes onResume build the form only once per instance, since later resumes would otherwise
     * add duplicate views.
     */
    private boolean _populated;
    /**
     * Kept from onCreate so the entered values can be put back in onResume, once the views they
     * belong to exist.
     */
    private Bundle _savedInstanceState = null;
    /**
     * Response whose requirement list drives the form and whose user info form supplies title
     * text, colours and images.
     */
    private OffersAvailableResponse offers = null;
    /**
     * Set when a valid submit starts an offers request. Later taps only show "Please wait." and do
     * not send again.
     */
    private boolean requestSent = false;
    /**
     * One toast reused across taps, so repeated invalid submits change its text instead of queuing
     * new toasts.
     */
    private Toast _requiredInfoToast;

    /**
     * Adds a title plus an input view to _infoContainer for each requirement, then the submit
     * button, the footer image, and any saved values. It needs _infoContainer from onCreate, and
     * it must finish before onResume looks up the button and footer by id.
     */
    private void _populateOfferContainer(final List<Requirement> requiredInformation)
    {
        for (final Requirement requirement : requiredInformation)
        {
            // The id is stored on the requirement so valueForRequirement and
            // setValueForRequirement can find the input view again later.
            requirement.setViewId(_viewId++);
            // A title view is made for every requirement but is added only in the three known type
            // branches.
            TextView titleText = new TextView(DraraTixRequiredInformationActivity.this);
            titleText.setText(requirement.getTitle());
            titleText.setTextSize(18);
            titleText.setTextColor(Color.WHITE);
            titleText.setShadowLayer(1.0f, 1.0f, 1.0f, Color.BLACK);
            LayoutParams titleTextLayout = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // Left margin 10 dp and top and bottom 5 dp, scaled by _density.
            titleTextLayout.setMargins((int) (10 * _density), (int) (5 * _density), 0, (int) (5 * _density));
            if (requirement.getType().equals(REQUIREMENT_LABEL_DATE))
            {
                final EditText t = new EditText(DraraTixRequiredInformationActivity.this);
                t.setContentDescription(requirement.getName());
                t.setTag(requirement);
                t.setId(requirement.getViewId());
                // Not focusable, so a tap opens the picker instead of a keyboard. Text gets in
                // only through the picker or a restored value.
                t.setFocusable(false);
                t.setFocusableInTouchMode(false);
                t.setClickable(true);
                t.setHint("Tap to select date...");
                t.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(final View v)
                    {
                        // Today's month and day seed the picker; only the year is shifted.
                        Calendar calendar = Calendar.getInstance();
                        int year = calendar.get(Calendar.YEAR);
                        int month = calendar.get(Calendar.MONTH);
                        int day = calendar.get(Calendar.DAY_OF_MONTH);
                        DatePickerDialog dialog = new DatePickerDialog(DraraTixRequiredInformationActivity.this, new OnDateSetListener()
                        {
                            @Override
                            public void onDateSet(final DatePicker view, final int year, final int monthOfYear, final int dayOfMonth)
                            {
                                // Months from the picker are zero-based, so choosing the seventh
                                // day of April arrives as monthOfYear 3 and is written as
                                // yyyy-04-07.
                                SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
                                Calendar c = Calendar.getInstance();
                                // Clearing first leaves every field except year, month and day at
                                // its default, so only the chosen date is formatted.
                                c.clear();
                                c.set(year, monthOfYear, dayOfMonth);
                                Date date = c.getTime();
                                t.setText(f.format(date));
                            }
                        }, year - 30, month, day);
                        dialog.setTitle(requirement.getTitle());
                        dialog.show();
                    }
                });
                LayoutParams dateLayout = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                dateLayout.setMargins((int) (10 * _density), (int) (5 * _density), (int) (10 * _density), (int) (5 * _density));
                _infoContainer.addView(titleText, titleTextLayout);
                _infoContainer.addView(t, dateLayout);
            }
            else if (requirement.getType().equals(REQUIREMENT_LABEL_SINGLESELECT))
            {
                // Tagged with its requirement and given the requirement's id so the checked button
                // can be found by walking this group's children.
                RadioGroup group = new RadioGroup(DraraTixRequiredInformationActivity.this);
                group.setTag(requirement);
                group.setId(requirement.getViewId());
                for (final Value v : requirement.getValues())
                {
                    RadioButton radioButton = new RadioButton(DraraTixRequiredInformationActivity.this);
                    // Each button also takes an id from the shared counter. Its tag holds the
                    // value string that valueForRequirement returns when it is checked.
                    radioButton.setId(_viewId++);
                    radioButton.setText(v.getLabel());
                    radioButton.setTag(v.getValue());
                    group.addView(radioButton);
                }
                _infoContainer.addView(titleText, titleTextLayout);
                // The group reuses the title's LayoutParams object, so it gets the same
                // wrap-content size and margins.
                _infoContainer.addView(group, titleTextLayout);
            }
            else if (requirement.getType().equals(REQUIREMENT_LABEL_LOCATION))
            {
                // clear any previously entered postal code
                DraraTixHelper.getInstance().setEnteredPostalCode(null);
                // The postal code is read back by valueForRequirement and, on a valid submit,
                // handed to DraraTixHelper instead of the required-information map.
                final EditText t = new EditText(DraraTixRequiredInformationActivity.this);
                t.setTag(requirement);
                t.setContentDescription(REQUIREMENT_LABEL_LOCATION);
                t.setId(requirement.getViewId());
                t.setHint("Tap to enter zip code...");
                t.setSingleLine(true);
                // Single-line field whose keyboard shows a Done action instead of inserting new
                // lines.
                t.setImeOptions(EditorInfo.IME_ACTION_DONE);
                t.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
                LayoutParams locationLayout = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                locationLayout.setMargins((int) (10 * _density), (int) (5 * _density), (int) (10 * _density), (int) (5 * _density));
                _infoContainer.addView(titleText, titleTextLayout);
                _infoContainer.addView(t, locationLayout);
            }
        }
        // add a submit button at the bottom
        Button btn = new Button(DraraTixRequiredInformationActivity.this);
        // The fixed id lets onResume find this button and give it the submit image.
        btn.setId(SUBMIT_IMAGE_ID);
        btn.setText("Submit");
        // State list matched in order, so the pressed state must come before WILD_CARD, which
        // matches anything: white text while pressed, black otherwise.
        btn.setTextColor(new ColorStateList(new int[][] { { android.R.attr.state_pressed }, StateSet.WILD_CARD }, new int[] { Color.WHITE, Color.BLACK }));
        btn.setTextSize(16);
        btn.setShadowLayer(1.0f, 1.0f, 1.0f, Color.GRAY);
        btn.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                // The same list that built the views is checked, so each requirement's viewId
                // matches a view in this container.
                _testRequiredInformationEntered(requiredInformation);
            }
        });
        LayoutParams buttonLayout = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // Horizontal margins only, 10 dp each side; onResume may replace these params when the
        // submit image loads.
        buttonLayout.setMargins((int) (10 * _density), 0, (int) (10 * _density), 0);
        buttonLayout.gravity = Gravity.CENTER_HORIZONTAL;
        _infoContainer.addView(btn, buttonLayout);

        // add the footer image view
        ImageView iv = new ImageView(DraraTixRequiredInformationActivity.this);
        // Left empty here; onResume fetches the footer image and sets it as this view's
        // background.
        iv.setId(FOOTER_IMAGE_ID);
        LayoutParams footerImageLayout = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        footerImageLayout.gravity = Gravity.CENTER_HORIZONTAL;
        _infoContainer.addView(iv, footerImageLayout);

        // Runs last because setValueForRequirement finds each input by the id assigned in the loop
        // above.
        populateEnteredInformation();
    }

    /**
     * For each requirement in the response, puts the string saved under its name back into its
     * view. Names with no saved string are left empty, and nothing happens on a first launch,
     * where _savedInstanceState is null.
     */
    private void populateEnteredInformation()
    {
        // insert saved state information (i.e. coming back to an activity already seen)
        if (_savedInstanceState != null)
        {
            List<Requirement> required = offers.getRequiredInformation();
            for (Requirement r : required)
            {
                String savedValue = _savedInstanceState.getString(r.getName());
                if (savedValue != null)
                {
                    setValueForRequirement(savedValue, r);
                }
            }
        }
    }

    /**
     * Preloads the required information images, in order to prevent the loading spinner experience.
     *
     * @param context context used to read the display size
     * @param offers response holding the user info form images
     */
    public static void preloadRequiredImages(final Context context, final OffersAvailableResponse offers)
    {
        // Each image is fetched for both the display width and the display height, so either
        // orientation's width is covered. The null listener means the results are not used here.
        int windowWidth = DraraTixViewUtilities.getDisplayWidth(context);
        int windowHeight = DraraTixViewUtilities.getDisplayHeight(context);

        // Nothing is preloaded when the response has no UI components or no user info form.
        if (offers.getUiComponents() == null || offers.getUiComponents().getUserInfoForm() == null)
        {
            return;
        }
        UserInfoForm userInfoForm = offers.getUiComponents().getUserInfoForm();

        // preload background image
        if (userInfoForm.getBackground_image() != null)
        {
            DraraTixViewUtilities.fetchAppropriateImageForSize(userInfoForm.getBackground_image(), SizeConstraint.forWidth(windowWidth), null);
            DraraTixViewUtilities.fetchAppropriateImageForSize(userInfoForm.getBackground_image(), SizeConstraint.forWidth(windowHeight), null);
        }

        // preload footer image
        if (userInfoForm.getFooter_image() != null)
        {
            DraraTixViewUtilities.fetchAppropriateImageForSize(userInfoForm.getFooter_image(), SizeConstraint.forWidth(windowWidth), null);
            DraraTixViewUtilities.fetchAppropriateImageForSize(userInfoForm.getFooter_image(), SizeConstraint.forWidth(windowHeight), null);
        }

        // preload submit button image
        if (userInfoForm.getSubmit_button_image() != null)
        {
            // The submit button image is requested 20 px narrower than each display dimension.
            DraraTixViewUtilities.fetchAppropriateImageForSize(userInfoForm.getSubmit_button_image(), SizeConstraint.forWidth(windowWidth - 20), null);
            DraraTixViewUtilities.fetchAppropriateImageForSize(userInfoForm.getSubmit_button_image(), SizeConstraint.forWidth(windowHeight - 20), null);
        }

        // preload title image
        if (userInfoForm.getTitle_background_image() != null)
        {
            DraraTixViewUtilities.fetchAppropriateImageForSize(userInfoForm.getTitle_background_image(), SizeConstraint.forWidth(windowWidth), null);
            DraraTixViewUtilities.fetchAppropriateImageForSize(userInfoForm.getTitle_background_image(), SizeConstraint.forWidth(windowHeight), null);
        }
    }

    /**
     * Writes each requirement's current value under its name. Empty text fields store an empty
     * string; an unchecked radio group yields null and is skipped.
     */
    private void storeEnteredInformation(final Bundle outState)
    {
        List<Requirement> reqs = offers.getRequiredInformation();
        for (Requirement r : reqs)
        {
            String valueEntered = valueForRequirement(r);
            if (valueEntered != null)
            {
                outState.putString(r.getName(), valueEntered);
            }
        }
    }

    /**
     * Called once per asset on the handler's thread, whether the asset loaded, failed or was
     * absent. With a latch of five, the fifth call tracks the impression, unless already tracked,
     * and swaps the spinner for the form. Calls after zero leave the count at zero and only reset
     * visibility.
     */
    void _imageLoaded()
    {
        Log.v(TAG, "Image loaded");
        _imageLatch.countDown();
        if (_imageLatch.getCount() == 0)
        {
            if (!_impressionTracked)
            {
                _impressionTracked = true;
                ApiHelper apiHelper = ApiHelper.getInstance(this);
                apiHelper.trackImpression("userInfo", null, null, 0, 0, 0, 0);
            }
            _scrollView.setVisibility(View.VISIBLE);
            _progressView.setVisibility(View.GONE);
        }
        else
        {
            // Logs how many assets are still pending, e.g. " - 3 left" after two calls.
            Log.v(TAG, " - " + _imageLatch.getCount() + " left");
        }
    }

    /**
     * Walks the requirements in order and stops at the first missing one. Dates and postal code
     * need non-empty text, and single selects need a checked button. For example, an empty date
     * field as the first requirement breaks out at once and shows "Please fill in all fields." A
     * postal code is stored in DraraTixHelper as soon as its field passes, even if a later
     * requirement then fails.
     */
    void _testRequiredInformationEntered(final List<Requirement> requiredInformation)
    {
        Map<String, String> required = new HashMap<String, String>();
        boolean allEntered = true;
        String value;
        for (Requirement r : requiredInformation)
        {
            value = valueForRequirement(r);
            if (r.getType().equals(REQUIREMENT_LABEL_DATE))
            {
                if (value == null || value.length() <= 0)
                {
                    allEntered = false;
                    Log.v(TAG, "Requirement not entered: " + r.getName());
                    break;
                }
                else
                {
                    required.put(r.getName(), value);
                }
            }
            else if (r.getType().equals(REQUIREMENT_LABEL_SINGLESELECT))
            {
                if (value != null)
                {
                    required.put(r.getName(), value);
                }
                else
                {
                    allEntered = false;
                    Log.v(TAG, "Requirement not entered: " + r.getName());
                    break;
                }
            }
            else if (r.getType().equals(REQUIREMENT_LABEL_LOCATION))
            {
                // The postal code goes to DraraTixHelper, not into the map, so it is not passed to
                // addToRequiredInformation.
                if (value != null && value.length() > 0)
                {
                    // store the entered postal code
                    DraraTixHelper.getInstance().setEnteredPostalCode(value);
                }
                else
                {
                    allEntered = false;
                    Log.v(TAG, "Requirement not entered or incorrect length: " + r.getType() + " : " + value);
                    break;
                }
            }
        }
        // An already-sent request takes priority over missing fields for the toast text.
        if (!allEntered || requestSent)
        {
            String showText = "Please fill in all fields.";
            if (requestSent)
            {
                showText = "Please wait.";
            }
            if (_requiredInfoToast == null)
            {
                _requiredInfoToast = Toast.makeText(this, showText, Toast.LENGTH_LONG);
            }
            else
            {
                _requiredInfoToast.setText(showText);
            }
            _requiredInfoToast.show();
        }
        else if (allEntered && !requestSent)
        {
            // Set before the request so a second tap, even before any callback arrives, gets
            // "Please wait."
            requestSent = true;
            OfferHolder oh = OfferHolder.getInstance();
            // OfferHolder is told the offers were shown, given every collected value, and then
            // asked for offers. The request passes this activity, whose offer callbacks below set
            // the result and finish.
            oh.offersHaveBeenShown();
            for (String key : required.keySet())
            {
                oh.addToRequiredInformation(key, required.get(key));
            }
            oh.requestOffers(this, false);
        }
    }

    /**
     * The result is set before super.onBackPressed(), which finishes the activity, so the caller
     * receives OFFER_CANCELLED.
     */
    @Override
    public void onBackPressed()
    {
        // OFFER_CANCELLED on back. The offer callbacks use REQUIRED_INFO_ENTERED or the error type,
        // so the caller can tell these cases apart.
        setResult(DraraTixHelper.OFFER_CANCELLED, null);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);
        if (savedInstanceState != null)
        {
            // Kept so onResume can restore entered values after the form views are built.
            _savedInstanceState = savedInstanceState;
            _impressionTracked = savedInstanceState.getBoolean(IMPRESSION_TRACKED, false);
            // An offers response saved in the bundle is used first; OfferHolder's current offers
            // are used only when none was saved.
            offers = (OffersAvailableResponse) savedInstanceState.getSerializable(OFFERS_KEY);
        }
        if (offers == null)
        {
            offers = OfferHolder.getInstance().getCurrentOffers();
        }

        // Read once here; all dp margins in the form are scaled by it.
        _density = getResources().getDisplayMetrics().density;

        // resolve the layout and view ids through the R class via reflection
        @SuppressWarnings("rawtypes")
        Class[] classes = null;
        try
        {
            // Finds the nested layout and id classes of the R class by name and reads their static
            // int fields. A missing class field throws and lands in the catch below.
            classes = Class.forName("com.draratix.android.sdk.R").getDeclaredClasses();
            // -1 marks an id not yet found; the check below needs all of them except the title
            // transition id.
            int infoBackgroundId = -1;
            int layoutId = -1;
            int titleBackgroundId = -1;
            int titleId = -1;
            int infoContainerId = -1;
            int progressId = -1;
            int scrollViewId = -1;
            int titleTransitionImageViewId = -1;
            for (Class<?> c : classes)
            {
                if (c.getCanonicalName().equals("com.draratix.android.sdk.R.layout"))
                {
                    layoutId = c.getDeclaredField("draratix___requiredinfo").getInt(null);
                }
                else if (c.getCanonicalName().equals("com.draratix.android.sdk.R.id"))
                {
                    titleBackgroundId = c.getDeclaredField("draratix___title_background").getInt(null);
                    titleId = c.getDeclaredField("draratix___title").getInt(null);
                    infoContainerId = c.getDeclaredField("draratix___info_container").getInt(null);
                    progressId = c.getDeclaredField("draratix___progress").getInt(null);
                    scrollViewId = c.getDeclaredField("draratix___scroller").getInt(null);
                    titleTransitionImageViewId = c.getDeclaredField("draratix___title_transition").getInt(null);
                    infoBackgroundId = c.getDeclaredField("draratix___info_background").getInt(null);
                }
            }
            // The title transition id is not part of this check; its view reference is
            // null-checked before use in onResume.
            if (infoBackgroundId != -1 && layoutId != -1 && titleBackgroundId != -1 && titleId != -1 && infoContainerId != -1 && progressId != -1 && scrollViewId != -1)
            {
                // Inflated without a parent and then set as the whole content view.
                View view = LayoutInflater.from(this).inflate(layoutId, null);
                setContentView(view);

                _titleView = (TextView) findViewById(titleId);
                _titleBackground = findViewById(titleBackgroundId);
                _infoContainer = (LinearLayout) findViewById(infoContainerId);
                _progressView = (ProgressBar) findViewById(progressId);
                _scrollView = (ScrollView) findViewById(scrollViewId);
                _titleTransitionImageView = (ImageView) findViewById(titleTransitionImageViewId);
                _infoBackground = (LinearLayout) findViewById(infoBackgroundId);
            }
            else
            {
                // When an id is missing the layout is not inflated, and the view fields stay null.
                DraraTixViewUtilities.showProblemToast(this, "Couldn't load ids. Is your project setup correct? The JAR can't be used alone.");
            }
        }
        catch (Exception e)
        {
            DraraTixViewUtilities.showProblemToast(this, "Couldn't load layout. Is your project setup correct? The JAR can't be used alone.");
            e.printStackTrace();
        }

        // Cleared here so the next onResume builds the form for this instance.
        _populated = false;
    }

    /*
     * Offer callbacks
     */

    @Override
    public void onError(final int errorType)
    {
        // The error type becomes the result code returned to the caller.
        setResult(errorType);
        finish();
    }

    @Override
    public void onNoOffersAvailable(final OffersAvailableResponse offersAvailableResponse)
    {
        // Found and not found both report REQUIRED_INFO_ENTERED, so the caller learns only that
        // the information was submitted.
        setResult(DraraTixHelper.REQUIRED_INFO_ENTERED);
        finish();
    }

    @Override
    public void onOffersAvailable(final OffersAvailableResponse offersAvailableResponse)
    {
        setResult(DraraTixHelper.REQUIRED_INFO_ENTERED);
        finish();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (!_populated)
        { // if this is the first time we are coming to the activity
            _populated = true;
            List<Requirement> required = offers.getRequiredInformation();
            _populateOfferContainer(required);

            // Each of the five asset branches below calls _imageLoaded exactly once: from its
            // success or failure callback, or at once when there is nothing to fetch. The latch
            // therefore reaches zero only after all five are settled.
            if (offers != null && offers.getUiComponents() != null && offers.getUiComponents().getUserInfoForm() != null)
            {
                final UserInfoForm userInfoForm = offers.getUiComponents().getUserInfoForm();
                // set properties retrieved in the offers/all request
                _titleView.setText(userInfoForm.getTitle());
                _titleView.setTextColor(DraraTixViewUtilities.getColor(1, userInfoForm.getTitle_color()));
                _titleView.setTextSize((float) userInfoForm.getTitle_size());

                final int windowWidth = DraraTixViewUtilities.getDisplayWidth(this);

                // Background, title background, footer, submit button and title transition.
                int numberOfAssets = 5;
                _imageLatch = new CountDownLatch(numberOfAssets); // make sure all assets are present before
                                                                  // displaying

                if (userInfoForm.getBackground_image() != null)
                {
                    DraraTixViewUtilities.fetchAppropriateImageForSize(userInfoForm.getBackground_image(), SizeConstraint.forWidth(windowWidth), new OnImageLoadedListener()
                    {
                        @Override
                        public void onImageLoaded(final String url, final Object context)
                        {
                            final Image image = (Image) context;
                            Log.v(TAG, "onImageLoaded()");

                            // The view change and the latch count-down run inside a runnable
                            // posted to _handler.
                            _handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    Log.v(TAG, "run()");

                                    Drawable d = DraraTixViewUtilities.createSpriteSheetDrawable(image, -1);
                                    DraraTixViewUtilities.setBackground(_infoBackground, d);
                                    _imageLoaded();
                                }
                            });
                        }

                        @SuppressWarnings("deprecation")
                        @Override
                        public void onLoadFailure(final String url, final Object context)
                        {
                            _handler.post(new Runnable()
                            {
                                @SuppressWarnings("deprecation")
                                @Override
                                public void run()
                                {
                                    // A failed background load falls back to the form's background
                                    // colour and alpha, like the no-image case below.
                                    _infoBackground.setBackgroundColor(DraraTixViewUtilities.getColor(userInfoForm.getBackground_alpha(), userInfoForm.getBackground_color()));
                                    _imageLoaded();
                                }
                            });
                        }
                    });
                }
                else
                {
                    // No background image: the colour is applied at once and this asset counts as
                    // done.
                    _infoBackground.setBackgroundColor(DraraTixViewUtilities.getColor(userInfoForm.getBackground_alpha(), userInfoForm.getBackground_color()));
                    _imageLoaded();
                }

                if (userInfoForm.getTitle_background_image() != null)
                {
                    DraraTixViewUtilities.fetchAppropriateImageForSize(userInfoForm.getTitle_background_image(), SizeConstraint.forWidth(windowWidth), new OnImageLoadedListener()
                    {
                        @Override
                        public void onImageLoaded(final String url, final Object context)
                        {
                            final Image image = (Image) context;
                            Log.v(TAG, "onImageLoaded()");

                            _handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    Log.v(TAG, "run()");

                                    Drawable d = DraraTixViewUtilities.createSpriteSheetDrawable(image, -1);
                                    DraraTixViewUtilities.setBackground(_titleBackground, d);
                                    _imageLoaded();
                                }
                            });
                        }

                        @SuppressWarnings("deprecation")
                        @Override
                        public void onLoadFailure(final String url, final Object context)
                        {
                            _handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // A failed title background leaves the title's background as
                                    // it is and only counts the asset.
                                    _imageLoaded();
                                }
                            });
                        }
                    });
                }
                else
                {
                    _imageLoaded();
                }

                // Found by the fixed id added in _populateOfferContainer; if the view is missing,
                // the footer counts as done without a fetch.
                final ImageView view = (ImageView) findViewById(FOOTER_IMAGE_ID);

                if (userInfoForm.getFooter_image() != null && view != null)
                {
                    DraraTixViewUtilities.fetchAppropriateImageForSize(userInfoForm.getFooter_image(), SizeConstraint.forWidth(windowWidth), new OnImageLoadedListener()
                    {
                        @Override
                        public void onImageLoaded(final String url, final Object context)
                        {
                            final Image image = (Image) context;
                            Log.v(TAG, "onImageLoaded()");

                            _handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    Log.v(TAG, "run()");

                                    // Looked up again inside the runnable, and skipped if the view
                                    // is no longer found.
                                    ImageView iv = (ImageView) findViewById(FOOTER_IMAGE_ID);
                                    if (iv != null)
                                    {
                                        Drawable d = DraraTixViewUtilities.createSpriteSheetDrawable(image, -1);
                                        DraraTixViewUtilities.setBackground(iv, d);
                                    }
                                    _imageLoaded();
                                }
                            });
                        }

                        @SuppressWarnings("deprecation")
                        @Override
                        public void onLoadFailure(final String url, final Object context)
                        {
                            _handler.post(new Runnable()
                            {
                                @SuppressWarnings("deprecation")
                                @Override
                                public void run()
                                {
                                    _imageLoaded();
                                }
                            });
                        }
                    });
                }
                else
                {
                    _imageLoaded();
                }

                final Button btn = (Button) findViewById(SUBMIT_IMAGE_ID);

                if (userInfoForm.getSubmit_button_image() != null && btn != null)
                {
                    DraraTixViewUtilities.fetchAppropriateImageForSize(userInfoForm.getSubmit_button_image(), SizeConstraint.forWidth(windowWidth), new OnImageLoadedListener()
                    {
                        @Override
                        public void onImageLoaded(final String url, final Object context)
                        {
                            _handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // The loaded Image arrives as the listener's context object.
                                    final Image image = (Image) context;

                                    Button b = (Button) findViewById(SUBMIT_IMAGE_ID);

                                    if (b != null)
                                    {
                                        // The button takes the full display width and the image's
                                        // height, e.g. 1080 by 120 px. New LayoutParams replace
                                        // the earlier margins and gravity, and the padding is 10
                                        // raw pixels, not scaled by density.
                                        int width = windowWidth;
                                        int height = image.getHeight();
                                        final Drawable states = DraraTixViewUtilities.createColorOverlayStatelistDrawableForSize(image, width, height);
                                        DraraTixViewUtilities.setBackground(b, states);
                                        b.setLayoutParams(new LinearLayout.LayoutParams(width, height));
                                        b.setPadding(10, 10, 10, 10);
                                    }
                                    _imageLoaded();
                                }
                            });
                        }

                        @Override
                        public void onLoadFailure(final String url, final Object context)
                        {
                            _handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    Log.v(TAG, "Image [" + url + "] failed to load");
                                    _imageLoaded();
                                }
                            });
                        }
                    });
                }
                else
                {
                    _imageLoaded();
                }

                if (userInfoForm.getTitle_transition_image() != null)
                {
                    DraraTixViewUtilities.fetchAppropriateImageForSize(userInfoForm.getTitle_transition_image(), SizeConstraint.forWidth(windowWidth), new OnImageLoadedListener()
                    {
                        @Override
                        public void onImageLoaded(final String url, final Object context)
                        {
                            _handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    final Image image = (Image) context;
                                    // Null when the title transition id was not resolved in
                                    // onCreate; in that case only the latch is counted down.
                                    final ImageView view = _titleTransitionImageView;

                                    if (view != null)
                                    {
                                        Drawable d = DraraTixViewUtilities.createSpriteSheetDrawable(image, -1);
                                        DraraTixViewUtilities.setBackground(view, d);
                                    }
                                    _imageLoaded();
                                }
                            });
                        }

                        @Override
                        public void onLoadFailure(final String url, final Object context)
                        {
                            _handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    Log.v(TAG, "Image [" + url + "] failed to load");
                                    _imageLoaded();
                                }
                            });
                        }
                    });
                }
                else
                {
                    _imageLoaded();
                }
            }
            else
            {
                // Without a form from the server there are no assets to wait for.
                _imageLatch = new CountDownLatch(1);
                _imageLoaded();
            }
        }
    }

    /**
     * Saves the impression flag, the offers response and the entered values; onCreate and
     * populateEnteredInformation read them back.
     */
    @Override
    protected void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putBoolean(IMPRESSION_TRACKED, _impressionTracked);
        outState.putSerializable(OFFERS_KEY, offers);
        storeEnteredInformation(outState);
    }

    /**
     * Finds the input by the viewId assigned when the form was built. Date and postal fields get
     * the text directly. A radio group checks the first button whose tag equals the value, and
     * leaves all unchecked if none matches. Other types are ignored.
     */
    void setValueForRequirement(final String value, final Requirement requirement)
    {
        View v = null;
        if (requirement.getType().equals(REQUIREMENT_LABEL_DATE))
        {
            v = findViewById(requirement.getViewId());
            EditText t = (EditText) v;
            t.setText(value);
        }
        else if (requirement.getType().equals(REQUIREMENT_LABEL_SINGLESELECT))
        {
            v = findViewById(requirement.getViewId());
            RadioGroup rg = (RadioGroup) v;
            for (int i = 0; i < rg.getChildCount(); i++)
            {
                RadioButton rb = (RadioButton) rg.getChildAt(i);
                // Tags hold the value strings set when the buttons were created, so a saved value
                // matches the button it was read from.
                if (rb.getTag().equals(value))
                {
                    rb.setChecked(true);
                    break;
                }
            }
        }
        else if (requirement.getType().equals(REQUIREMENT_LABEL_LOCATION))
        {
            v = findViewById(requirement.getViewId());
            EditText t = (EditText) v;
            t.setText(value);
        }
    }

    /**
     * Returns the field text for date and postal code (empty when nothing was entered, null if the
     * view is not found). For a single select it returns the checked button's tag. It returns null
     * when no button is checked or the type is unknown.
     */
    String valueForRequirement(final Requirement requirement)
    {
        View v = null;
        String value = null;
        if (requirement.getType().equals(REQUIREMENT_LABEL_DATE))
        {
            v = findViewById(requirement.getViewId());
            EditText t = (EditText) v;
            if (t != null)
            {
                value = t.getText().toString();
            }
        }
        else if (requirement.getType().equals(REQUIREMENT_LABEL_SINGLESELECT))
        {
            v = findViewById(requirement.getViewId());
            RadioGroup rg = (RadioGroup) v;
            for (int i = 0; i < rg.getChildCount(); i++)
            {
                RadioButton rb = (RadioButton) rg.getChildAt(i);
                if (rb.isChecked())
                {
                    value = (String) rb.getTag();
                    break;
                }
            }
        }
        else if (requirement.getType().equals(REQUIREMENT_LABEL_LOCATION))
        {
            v = findViewById(requirement.getViewId());
            EditText t = (EditText) v;
            if (t != null)
            {
                value = t.getText().toString();
            }

        }
        return value;
    }
}
