package com.helpshift.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.helpshift.AnalyticsLogger;
import com.helpshift.ResourceIds;

/*
 * A dialog that shows the CSAT feedback form. The message it displays depends
 * on the star rating that the user has given.
 *
 * It depends on the CSATView, since it doesn't exist as a usable entity
 * without it.
 */
public class CSATDialog extends Dialog implements DialogInterface.OnDismissListener,
        DialogInterface.OnShowListener, View.OnClickListener, View.OnTouchListener {

    /**
     * Set only by showFor; onDismiss and onClick use it, so the dialog must be opened through
     * showFor, not show.
     */
    private CSATView csatView;

    private TextView messageView;

    private RatingBar ratingBar;

    private EditText commentInput;

    /**
     * Copied from the view in showFor and shown read-only in this dialog's own bar.
     */
    private float rating;

    private Context context;
    /**
     * Never reset to false, so after one submission every later dismiss takes the submitted path.
     */
    private boolean submitted = false;

    public CSATDialog(final Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceIds.layout.csat_dialog);
        setOnShowListener(this);
        setOnDismissListener(this);

        ratingBar = (RatingBar) findViewById(ResourceIds.id.csat_rating_bar);
        ratingBar.setOnTouchListener(this);
        messageView = (TextView) findViewById(ResourceIds.id.csat_message);
        commentInput = (EditText) findViewById(ResourceIds.id.csat_feedback);

        Button submitButton = (Button) findViewById(ResourceIds.id.csat_submit_button);
        submitButton.setOnClickListener(this);
    }

    @Override
    public void onShow(final DialogInterface dialogInterface) {
        /*
         * Log analytics event for seeing the CSAT screen.
         */
        AnalyticsLogger.logEvent("sr");

        // Applied here because onCreate runs only once per dialog, while the rating changes with
        // each showFor call.
        ratingBar.setRating(rating);
        /*
         * The message shown to the user depends on the rating given by the
         * user.
         */
        if (rating > 2) {
            messageView.setText(ResourceIds.string.csat_message_high_rating);
        } else {
            messageView.setText(ResourceIds.string.csat_message_low_rating);
        }
    }

    /*
     * If the dialog was dismissed without submitting, then we reset the
     * Ratingbar, so that user can give rating again, and this dialog will open.
     *
     * If it was submitted, we call dismissCSAT() on the CSATView, which hides
     * the view and notifies its listener.
     */
    @Override
    public void onDismiss(final DialogInterface dialogInterface) {
        if (submitted) {
            csatView.dismissCSAT();
        } else {
            AnalyticsLogger.logEvent("cr");
            // Setting 0 from code reports fromUser as false, so CSATView does not reopen the
            // dialog.
            csatView.getRatingBar().setRating(0.0f);
        }
    }

    /*
     * Submit was clicked.
     */
    @Override
    public void onClick(final View view) {
        int id = view.getId();
        if (id == ResourceIds.id.csat_submit_button) {
            csatView.notifySubmitted(ratingBar.getRating(), commentInput.getText().toString());
            // Set before dismiss() so onDismiss sees the submission and does not reset the rating.
            submitted = true;
            showThankYouToast();
            dismiss();
        }
    }

    /*
     * Method used to prevent touch on the RatingBar, while the CSAT dialog is
     * open.
     */
    @Override
    public boolean onTouch(final View view, final MotionEvent event) {
        int id = view.getId();
        if (id == ResourceIds.id.csat_rating_bar) {
            // Consuming every touch keeps the dialog's bar read-only, so the rating stays the one
            // taken from the view.
            return true;
        }
        return false;
    }

    /*
     * Ties the CSATView to the dialog, takes over its current rating and
     * shows the dialog.
     */
    protected void showFor(final CSATView csatView) {
        this.csatView = csatView;
        rating = csatView.getRatingBar().getRating();
        show();
    }

    private void showThankYouToast() {
        Toast.makeText(this.context, this.context.getString(ResourceIds.string.csat_submitted), Toast.LENGTH_LONG).show();
    }

}
