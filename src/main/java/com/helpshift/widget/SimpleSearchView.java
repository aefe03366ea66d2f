/*
 * A collapsible search field for a menu action view. The open button hides itself, reveals the
 * edit text, shows the keyboard and tells the expand listener. Each text change toggles the clear
 * button and hands the current text to textListener. closeSearch reverses the open steps and tells
 * the expand listener the field collapsed. The child views are only found in onFinishInflate, and
 * both listeners are called without null checks, so the view must come from a layout and both
 * setters must run before the user touches it.
 */
package com.helpshift.widget;

import android.content.Context;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.p;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.helpshift.ResourceIds;

public class SimpleSearchView extends LinearLayout {

    private ImageButton openButton;
    private ImageButton clearButton;
    private EditText searchEditText;

    private Context context;
    /**
     * Receives every text change through its b method.
     */
    private p.a_2 textListener;
    private MenuItemCompat.OnActionExpandListener expandListener;

    private InputMethodManager inputMethodManager;

    public SimpleSearchView(final Context context) {
        super(context);
        this.context = context;
        // The constructors fetch only the input method manager; the child views do not exist until
        // onFinishInflate.
        inputMethodManager = (InputMethodManager) this.context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    public SimpleSearchView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        inputMethodManager = (InputMethodManager) this.context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        searchEditText = (EditText) findViewById(ResourceIds.id.search_query);
        openButton = (ImageButton) findViewById(ResourceIds.id.search_open_button);
        clearButton = (ImageButton) findViewById(ResourceIds.id.search_clear_button);

        openButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showSearch();
            }
        });

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence charSequence, final int start, final int count, final int after) {
                // do nothing
            }

            @Override
            public void onTextChanged(final CharSequence charSequence, final int start, final int before, final int count) {
                // The clear button shows only while there is text: typing "a" shows it, and
                // deleting back to "" hides it.
                if(charSequence.length() > 0) {
                    clearButton.setVisibility(VISIBLE);
                } else {
                    clearButton.setVisibility(GONE);
                }
                // This also fires for the setText("") calls in the clear button and in
                // closeSearch, so the listener then receives an empty string.
                textListener.b(charSequence.toString());
            }

            @Override
            public void afterTextChanged(final Editable editable) {
                // do nothing
            }
        });

        clearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing keeps the field open and brings the keyboard back, unlike closeSearch.
                searchEditText.setText("");
                showKeyboard();
            }
        });
    }

    private void showSearch() {
        showKeyboard();
        searchEditText.setVisibility(VISIBLE);
        openButton.setVisibility(GONE);
        searchEditText.requestFocus();
        // null is passed where a MenuItem would be, so the listener must not use its argument.
        expandListener.onMenuItemActionExpand(null);
    }

    private void showKeyboard() {
        searchEditText.requestFocus();
        // We wait a little for the view to be ready, before showing the keyboard.
        searchEditText.postDelayed(new Runnable() {
                                       @Override
                                       public void run() {
                                           inputMethodManager.showSoftInput(searchEditText, 0);
                                       }
                                   },
                200);
    }

    private void hideKeyboard() {
        searchEditText.clearFocus();
        // The keyboard is hidden using this view's window token, not the edit text's.
        inputMethodManager.hideSoftInputFromWindow(getWindowToken(), 0);
    }

    public void setTextListener(final p.a_2 listener) {
        this.textListener = listener;
    }

    public void setExpandListener(final MenuItemCompat.OnActionExpandListener listener) {
        this.expandListener = listener;
    }

    public void closeSearch() {
        hideKeyboard();
        searchEditText.setVisibility(GONE);
        clearButton.setVisibility(GONE);
        openButton.setVisibility(VISIBLE);
        // Clearing the text here, after the keyboard is hidden, sends an empty query to
        // textListener before the collapse callback runs.
        searchEditText.setText("");
        expandListener.onMenuItemActionCollapse(null);
    }

    public String getQuery() {
        return searchEditText.getText().toString();
    }

    @Override
    public void clearFocus() {
        // Only the keyboard is hidden and the edit text loses focus; the LinearLayout's own
        // clearFocus is not called.
        hideKeyboard();
    }

}
