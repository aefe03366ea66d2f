package com.helpshift.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.helpshift.ResourceIds;
import com.helpshift.util.TextStyler;

/*
 * A view that shows the CSAT rating input to the user. Once the user taps on
 * the rating bar, the CSAT dialog is shown.
 */
public class CSATView extends RelativeLayout implements RatingBar.OnRatingBarChangeListener {

    private CSATListener listener = null;

    private RatingBar ratingBar;

    private RelativeLayout ratingLayout;

    /*
     * Dialog that collects the feedback once the user has picked a rating.
     */
    private CSATDialog csatDialog;

    public CSATView(final Context context) {
        super(context);
        initView(context);
    }

    public CSATView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public CSATView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    /**
     * Children are looked up in onFinishInflate, not here, so ratingBar and ratingLayout stay null
     * until that runs.
     */
    private void initView(final Context context) {
        inflate(context, ResourceIds.layout.csat_view, this);
        // One dialog is reused for every rating attempt until dismissCSAT clears it.
        csatDialog = new CSATDialog(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        ratingBar = (RatingBar) findViewById(ResourceIds.id.csat_rating_bar);
        ratingBar.setOnRatingBarChangeListener(this);

        TextView questionTextView = (TextView) findViewById(ResourceIds.id.csat_question_text);
        TextView likeUsTextView = (TextView) findViewById(ResourceIds.id.csat_like_us_text);
        TextView ratingTextView = (TextView) findViewById(ResourceIds.id.csat_rating_text);

        TextStyler.style(questionTextView, 0.5f);
        TextStyler.style(likeUsTextView, 0.5f);
        TextStyler.style(ratingTextView, 0.5f);

        ratingLayout = (RelativeLayout) findViewById(ResourceIds.id.csat_container);

    }

    /*
     * If the rating is changed by the user, we show the CSAT dialog allowing
     * the user to give feedback based on the rating.
     */
    @Override
    public void onRatingChanged(final RatingBar ratingBar, final float rating, final boolean fromUser) {
        // Only user taps open the dialog; the reset to 0 done by CSATDialog.onDismiss comes from
        // code and must not reopen it.
        if (fromUser) {
            csatDialog.showFor(this);
        }
    }

    /*
     * CSATDialog needs access to the rating bar as it resets the rating when
     * it is dismissed without submitting.
     */
    protected RatingBar getRatingBar() {
        return ratingBar;
    }

    /*
     * Called from the CSATDialog when it is dismissed after feedback was
     * submitted. Hides this view.
     */
    protected void dismissCSAT() {
        // GONE also frees the layout space the view took.
        this.setVisibility(GONE);
        csatDialog = null;

        /*
         * Propagate event to listener.
         */
        if (listener != null) {
            listener.onCancel();
        }
    }

    /*
     * Called from the CSATDialog itself when submitted. Notifies the listener
     * that feedback was submitted.
     */
    protected void notifySubmitted(final float rating, final String feedback) {
        if (listener != null) {
            // The bar's float rating is rounded to the nearest int, so 3.5 becomes 4 and 2.4
            // becomes 2.
            listener.onSubmit(Math.round(rating), feedback);
        }
    }

    public interface CSATListener {

        void onCancel();

        void onSubmit(int rating, String feedback);
    }

    public void setListener(final CSATListener listener) {
        this.listener = listener;
    }

    public void setContainerMargins(int left, int top, int right, int bottom) {
        // Assumes ratingLayout sits in a RelativeLayout; the params are changed in place and set
        // again so the new margins take effect.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ratingLayout.getLayoutParams();
        params.setMargins(left, top, right, bottom);
        ratingLayout.setLayoutParams(params);
    }

}
