/*
 * Shows the URLs of a WebTrafficObject one after another in a WebView. The user must stay on each
 * page for a minimum time before the Next/Finish button is enabled, and the activity returns the
 * completion URL with RESULT_OK after the last page. onCreate inflates a layout found by
 * reflection, wires the buttons and WebView, and opens the first page; openNextPage then advances
 * the index, loads the URL and resets the countdown. A page counts as loaded when its JavaScript
 * calls back, when document.readyState is interactive or complete 500 ms after progress reaches
 * 100, or when the maximum-wait fallback fires. Timer tasks post their UI work to the WebView, and
 * index, timeLeft and the timer flag survive recreation through the saved Bundle.
 */
package com.draratix.android.sdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.draratix.android.sdk.api.data.WebTrafficObject;
import com.draratix.android.sdk.utility.ApiHelper;
import com.draratix.android.sdk.utility.DraraTixViewUtilities;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Main View Activity for DraraTix Offers.
 */
public class DraraTixWebTrafficActivity extends Activity {
    /**
     * Extra key under which the result Intent carries the completion URL after the last page.
     */
    public static final String COMPLETION_URL_KEY = "COMPLETION_URL_KEY";
    /**
     * Extra key the launching Intent uses for the WebTrafficObject that onCreate reads.
     */
    public static final String kWebTrafficObjectKey = "kWebTrafficObjectKey";
    private static final String TAG = DraraTixWebTrafficActivity.class.toString();
    /**
     * Bundle keys for the state written in onSaveInstanceState and read back in onCreate.
     */
    private static final String KEY_INDEX_INT = "index_key";
    private static final String KEY_TIME_LEFT_INT = "time_left_key";
    private static final String KEY_TIMER_ACTIVE = "timer_active_key";
    /**
     * Latest progress from the chrome client; reportDocumentStatus reads it on the JavaScript
     * bridge thread to require that loading is still at 100.
     */
    private int _currentLoadingProgress = 0;
    private WebTrafficObject _trafficObject;
    private WebView _webView;
    private RelativeLayout _webViewContainer;
    private ImageButton _closeButton;
    private Button _nextButton;
    private TextView _progressTextView;
    private TextView _timerTextView;
    private ProgressBar _progressBar;
    /**
     * Set in onPause and cleared in onResume; countdown ticks that arrive while it is true are
     * skipped without decrementing, so paused time does not count.
     */
    private boolean _isPaused;
    private View _rootView;
    /**
     * 1-based number of the page on screen once openNextPage has run: it reads the URL at index
     * and then increments, which is why currentUrl uses index - 1.
     */
    private int index = 0;
    /**
     * Seconds still to wait on the current page before Next is enabled.
     */
    private int timeLeft = 0;
    private int loadingCounter = 0;
    /**
     * This timer runs the countdown and the page-load fallback, while _finishedLoadingTimer runs
     * only the readyState checks; exit cancels only this one, onDestroy both.
     */
    private Timer _timer = new Timer();
    private Timer _finishedLoadingTimer = new Timer();
    private TimerTask _countdownTimer;
    private TimerTask _pageLoadTimerTask;
    /**
     * True once the countdown has been started for the current page; restored as true, it makes
     * openNextPage keep the saved timeLeft instead of resetting to the minimum.
     */
    private boolean _timerActive = false;
    private Bundle _savedInstanceState = null;
    //History offset of the current offer page; going back past it exits instead.
    private int maxWebViewBackSteps = 0;
    /**
     * Callback of the full-screen custom view currently shown; non-null means back dismisses that
     * view first.
     */
    private WebChromeClient.CustomViewCallback _dismissCallback;
    private TimerTask _pageFinishedLoadingTimerTask;

    /**
     * Lets the several load signals for one page start its countdown only once; openNextPage
     * resets it for each page.
     */
    private boolean _pageFinishedLoadingHasBeenCalled = false;

    private void cancelPageLoadTimer() {
        if (_pageLoadTimerTask != null) {
            _pageLoadTimerTask.cancel();
            _pageLoadTimerTask = null;
        }
    }

    /**
     * Entry of the page on screen; valid only after openNextPage has run, since index 0 would ask
     * for position -1.
     */
    private WebTrafficObject.WebTrafficURL currentUrl() {
        return _trafficObject.getUrls().get(index - 1);
    }

    /**
     * Injects each of the current page's on-load scripts as a javascript: URL, and nothing below
     * API 11. Called when progress reaches 100 and again from onResume.
     */
    private void executeJS() {
        if (Build.VERSION.SDK_INT >= 11) {
            ArrayList<String> onPageLoadJS = currentUrl().getOnPageLoadJS();
            Log.v(TAG, "Executing JavaScript");
            for (String script : onPageLoadJS) {
                _webView.loadUrl("javascript:" + script);
            }
        }
    }

    /**
     * Close path: stops the countdown and fallback timer and ends with RESULT_CANCELED, so the
     * caller gets no completion URL.
     */
    private void exit() {
        _timer.cancel();
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Example with three URLs: the first call reads entry 0, index becomes 1 and the text shows "1
     * of 3"; after the third call index is 3, which turns the Next button into finish.
     */
    private void openNextPage() {
        Log.v(TAG, "Open Next Page: " + String.valueOf(index));
        String url = _trafficObject.getUrls().get(index++).getUrl();
        _webView.clearCache(true);
        maxWebViewBackSteps = stepsTheWebViewCanGoBack() - 1; //The URL about to load adds one more history entry.
        _webView.loadUrl(url);
        // Reset after loadUrl so the new page's load signals can start its countdown.
        _pageFinishedLoadingHasBeenCalled = false;
        // The fallback starts the countdown after the maximum wait even if no load signal ever
        // arrives.
        startPageLoadTimer();
        // Also sets the button text to "LOADING..." until a load signal or a countdown tick
        // relabels it.
        updateProgressTextView();
        // Example: with a minimum of 30 and _timerActive false, timeLeft becomes 30 and the button
        // is disabled; with a minimum of 0 it is enabled at once and no countdown is scheduled
        // later.
        timeLeft = _timerActive ? timeLeft : _trafficObject.getMinimumVisitTimeInSeconds();
        _nextButton.setEnabled(timeLeft <= 0);
        // Cleared so the next startCountDownTimer marks the countdown as running for this page.
        _timerActive = false;
        updateTimerView();
        // Records the impression of this URL against the offer's viewing id.
        ApiHelper.getInstance(this)
                .trackWebViewImpression(url, String.valueOf(_trafficObject.getViewingId()));
    }

    /**
     * Runs on the UI thread because callers post it. On the first signal per page it relabels the
     * button NEXT or FINISH and starts the countdown; later signals do nothing.
     */
    private void pageFinishedLoading() {
        if (_pageFinishedLoadingHasBeenCalled == false) {
            _pageFinishedLoadingHasBeenCalled = true;
            _timerActive = false;
            updateNextButton();
            startCountDownTimer();
        }
    }

    /**
     * Enables JavaScript and DOM storage, allows media autoplay without a gesture from API 17, and
     * installs the clients and bridge that drive load detection.
     */
    private void setupWebView() {
        _webView.getSettings().setDomStorageEnabled(true);
        _webView.getSettings().setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT >= 17) {
            _webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }
        _webView.getSettings().setSupportZoom(true);

        _webView.setWebViewClient(new WebViewClient() {

            // Loads every link inside this WebView and consumes it, so navigation stays in the
            // activity; the extra history entries are what onBackPressed steps back through.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.v(TAG, "onPageStarted");
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.v(TAG, "onPageFinished");
            }
        });
        _webView.setWebChromeClient(new WebChromeClient() {

            // Cancels any pending readyState check so at most one is scheduled.
            private void cancelPageFinishedLoadingTimerTaskIfNeeded() {
                if (_pageFinishedLoadingTimerTask != null) {
                    Log.v(TAG, "Canceling Completion Timer");
                    _pageFinishedLoadingTimerTask.cancel();
                    _pageFinishedLoadingTimerTask = null;
                }
            }

            // A value below 100 cancels the pending readyState query, so the query only fires if
            // loading stays at 100 for 500 ms. A repeated 100 replaces the earlier query rather
            // than adding another.
            @Override
            public void onProgressChanged(final WebView webView, int newProgress) {
                super.onProgressChanged(webView, newProgress);
                _progressBar.setProgress(newProgress);
                Log.v(TAG, "Progress: " + newProgress);
                _currentLoadingProgress = newProgress;

                if (newProgress == 100) {
                    executeJS();
                    cancelPageFinishedLoadingTimerTaskIfNeeded();

                    //Ask the page for its readyState shortly after loading reaches 100%.
                    _pageFinishedLoadingTimerTask = new TimerTask() {
                        @Override
                        public void run() {
                            // The TimerTask runs on the timer thread, so the JavaScript call is
                            // posted to the WebView's UI thread.
                            webView.post(new Runnable() {
                                @Override
                                public void run() {
                                    Log.v(TAG, "Requesting javascript status");
                                    // The object name matches the simple class name given to
                                    // addJavascriptInterface; the page answers through
                                    // reportDocumentStatus.
                                    webView.loadUrl(
                                            "javascript:AndroidWebTrafficUrlViewerJavascriptInterface.reportDocumentStatus(document.readyState);");
                                }
                            });
                        }
                    };

                    Log.v(TAG, "Scheduling Completion Timer");
                    _finishedLoadingTimer.schedule(_pageFinishedLoadingTimerTask, 500);
                }
                else {
                    cancelPageFinishedLoadingTimerTaskIfNeeded();
                }
            }


            @Override
            public void onHideCustomView() {
                super.onHideCustomView();
                // The page left full screen by itself: the custom view goes, and back no longer
                // dismisses it.
                _webViewContainer.removeAllViews();
                _webViewContainer.setVisibility(View.GONE);
                _dismissCallback = null;
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                super.onShowCustomView(view, callback);
                _dismissCallback = callback;
                _webViewContainer.addView(view, new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                _webViewContainer.setVisibility(View.VISIBLE);

            }

            @Override
            public View getVideoLoadingProgressView() {
                return super.getVideoLoadingProgressView();
            }
        });
        // Registered under its simple class name, which both the injected readyState query and
        // page scripts use to call back.
        _webView.addJavascriptInterface(new AndroidWebTrafficUrlViewerJavascriptInterface(),
                AndroidWebTrafficUrlViewerJavascriptInterface.class.getSimpleName());
    }


    /**
     * Marks the countdown as started and, if none is running and time remains, ticks once per
     * second after a one-second delay. The null check keeps the fallback and a load signal from
     * starting two countdowns. With timeLeft at 0 nothing is scheduled.
     */
    private void startCountDownTimer() {
        _timerActive = true;
        if (_countdownTimer == null && timeLeft > 0) {
            _countdownTimer = new TimerTask() {
                @Override
                public void run() {
                    // Ticks arrive on the timer thread; the decrement and view updates run on the
                    // UI thread.
                    _webView.post(new Runnable() {
                        @Override
                        public void run() {
                            if (_isPaused == false) {
                                // Example: with timeLeft 2 the first tick shows "0:01"; the second
                                // reaches 0, enables the button and cancels the task.
                                if (--timeLeft <= 0) {
                                    Log.v(TAG, "CountDownTimer fired!");
                                    _nextButton.setEnabled(true);
                                    _countdownTimer.cancel();
                                    _countdownTimer = null;
                                }
                                updateNextButton();
                                updateTimerView();
                            }
                        }
                    });

                }
            };

            _timer.schedule(_countdownTimer, 1000, 1000);
        }
    }

    /**
     * Delay in milliseconds is the offer's maximum wait in seconds times 1000.
     */
    private void startPageLoadTimer() {
        // Fallback: if the page never reports it finished, the countdown starts anyway after the
        // maximum wait. The previous page's fallback, if still pending, is dropped.
        cancelPageLoadTimer();
        _pageLoadTimerTask = new TimerTask() {

            @Override
            public void run() {
                // Cleared when fired so a later cancelPageLoadTimer does nothing;
                // startCountDownTimer then runs on the timer thread.
                _pageLoadTimerTask = null;
                startCountDownTimer();
            }
        };
        _timer.schedule(_pageLoadTimerTask, _trafficObject.getMaximumPageLoadWaitTimeInSeconds()
                * 1000);

    }

    /**
     * Returns the first negative offset the history cannot reach. Example: with three entries and
     * the last one current, 0, -1 and -2 are reachable and -3 is not, so it returns -3.
     * openNextPage stores -4, and after the new URL adds a fourth entry, -4 becomes reachable only
     * once the user follows a link from the offer page.
     */
    private int stepsTheWebViewCanGoBack() {
        int steps = 0;
        while (_webView.canGoBackOrForward(steps)) {
            steps--;
        }
        return steps;
    }

    /**
     * FINISH when the last page is shown, that is index equals the URL count, NEXT otherwise;
     * enabling is handled elsewhere.
     */
    private void updateNextButton() {
        if (index == _trafficObject.getUrls().size()) {
            _nextButton.setText("FINISH");
        }
        else {
            _nextButton.setText("NEXT");
        }

    }

    /**
     * Shows the 1-based position, for example "2 of 5".
     */
    private void updateProgressTextView() {
        _progressTextView.setText("" + index + " of "
                + _trafficObject.getUrls().size());
        _nextButton.setText("LOADING...");
    }

    /**
     * Formats timeLeft as m:ss, or h:mm:ss from one hour up. Example: 3725 gives seconds 5, total
     * minutes 62, minutes 2 and hours 1, shown as "1:02:05"; 125 gives "2:05".
     */
    private void updateTimerView() {
        StringBuilder stringBuilder = new StringBuilder();
        int remaining = timeLeft;
        int seconds = remaining % 60;
        int totalMinutes = (remaining - seconds) / 60;
        int minutes = totalMinutes % 60;
        int hours = (totalMinutes - minutes) / 60;


        if (hours > 0) {
            stringBuilder
                    .append(String.format("%d:%02d:%02d", hours, minutes, seconds));
        }
        else {
            stringBuilder.append(String.format("%d:%02d", minutes, seconds));
        }

        _timerTextView.setText(stringBuilder.toString());


    }


    @Override
    public void onBackPressed() {
        // Back first closes a full-screen view and notifies the page through its callback.
        // Otherwise it steps back through history while the offset stored by openNextPage is
        // reachable, and exits as the close button does once it is not.
        if (_dismissCallback != null) {
            _webViewContainer.removeAllViews();
            _webViewContainer.setVisibility(View.GONE);
            _dismissCallback.onCustomViewHidden();
            _dismissCallback = null;
        }
        else if (_webView.canGoBackOrForward(maxWebViewBackSteps)) {
            _webView.goBack();
        }
        else {
            exit();
        }
    }

    /**
     * Inits the View.
     *
     * @param savedInstanceState the Bundle published from the onSaveInstanceState event.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _savedInstanceState = savedInstanceState;
        // Offer passed by the caller; when it is null a toast is shown and setup carries on.
        _trafficObject = (WebTrafficObject) getIntent().getExtras().get(kWebTrafficObjectKey);
        if (_trafficObject == null) {
            Toast.makeText(this, "WebTrafficObject not found.", Toast.LENGTH_LONG).show();
        }

        if (_savedInstanceState != null) {
            // The saved index is one past the page shown; openNextPage below opens that page again.
            index = Math.max(0, _savedInstanceState.getInt(KEY_INDEX_INT) - 1);
            // If the countdown had started, openNextPage keeps this remaining time; otherwise it
            // resets to the minimum.
            timeLeft = _savedInstanceState.getInt(KEY_TIME_LEFT_INT);
            _timerActive = _savedInstanceState.getBoolean(KEY_TIMER_ACTIVE);
        }
        // -1 marks an id that the reflection loop did not find.
        int layoutResourceId = -1;
        int webViewResourceId = -1;
        int closeButtonResourceId = -1;
        int nextOrFinishResourceId = -1;
        int pagesLeftResourceId = -1;
        int timeLeftResourceId = -1;
        int webViewContainerResourceId = -1;
        int progressBarResourceId = -1;

        try {

            //Resource ids are looked up by reflection so the SDK's R class is resolved at runtime.
            Class[] classes = Class.forName("com.draratix.android.sdk.R").getDeclaredClasses();
            // Reads the layout from the nested R.layout class and the view ids from R.id; a
            // missing field throws and lands in the catch below.
            for (Class classType : classes) {
                if (classType.getCanonicalName().equals("com.draratix.android.sdk.R.layout")) {
                    layoutResourceId =
                            classType.getDeclaredField("draratix___webtraffic").getInt(null);
                }
                else if (classType.getCanonicalName().equals("com.draratix.android.sdk.R.id")) {
                    webViewResourceId =
                            classType.getDeclaredField("draratix___webView").getInt(null);
                    closeButtonResourceId =
                            classType.getDeclaredField("draratix___close_button").getInt(null);
                    pagesLeftResourceId =
                            classType.getDeclaredField("draratix___pages_left").getInt(null);
                    timeLeftResourceId =
                            classType.getDeclaredField("draratix___time_left").getInt(null);
                    nextOrFinishResourceId =
                            classType.getDeclaredField("draratix___next_finish_button").getInt(null);
                    webViewContainerResourceId =
                            classType.getDeclaredField("draratix___webViewWrapper").getInt(null);
                    progressBarResourceId =
                            classType.getDeclaredField("draratix___progressBar").getInt(null);
                }
            }
            // Views are only looked up when every checked id was found; otherwise the problem
            // toast is shown.
            if (layoutResourceId == -1 || closeButtonResourceId == -1
                    || pagesLeftResourceId == -1 || timeLeftResourceId == -1
                    || nextOrFinishResourceId == -1 || webViewContainerResourceId == -1
                    || progressBarResourceId == -1) {
                DraraTixViewUtilities.showProblemToast(this,
                        "Couldn't load ids. Is your project setup correct? The JAR can't be used alone.");
            }
            else {
                _rootView = LayoutInflater.from(this).inflate(layoutResourceId, null);
                setContentView(_rootView);
                _webView = (WebView) findViewById(webViewResourceId);
                _closeButton = (ImageButton) findViewById(closeButtonResourceId);
                _nextButton = (Button) findViewById(nextOrFinishResourceId);
                _progressTextView = (TextView) findViewById(pagesLeftResourceId);
                _timerTextView = (TextView) findViewById(timeLeftResourceId);
                _webViewContainer = (RelativeLayout) findViewById(webViewContainerResourceId);
                _progressBar = (ProgressBar) findViewById(progressBarResourceId);
            }
        }
        catch (Exception e) {
            DraraTixViewUtilities.showProblemToast(this,
                    "Couldn't load layout. Is your project setup correct? The JAR can't be used alone.");
            e.printStackTrace();
        }
        // The button is enabled only when the countdown ends or the minimum time is zero. On the
        // last page it returns RESULT_OK with the completion URL; otherwise it opens the next
        // page.
        _nextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                //Web Traffic successful Completion
                if (index == _trafficObject.getUrls().size()) {
                    Intent returnData = new Intent();
                    returnData.putExtra(COMPLETION_URL_KEY, _trafficObject.getCompletionUrl());
                    setResult(RESULT_OK, returnData);
                    finish();
                }
                else {
                    // Cleared so openNextPage gives the new page the full minimum visit time
                    // instead of keeping the leftover timeLeft.
                    _timerActive = false;
                    openNextPage();
                }
            }
        });
        _closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                exit();
            }
        });
        // The clients and bridge are installed before the first load so its progress and callbacks
        // reach them.
        setupWebView();
        // On restore index was lowered by one, so this call reopens the page that was on screen.
        openNextPage();

    }

    /**
     * Clean exit.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both timers' threads end here, so no task posts to the destroyed WebView.
        _timer.cancel();
        _finishedLoadingTimer.cancel();
        _webView.removeAllViews();
        _webView.destroy();
    }

    /**
     * Pauses the countdown and the WebView.
     */
    @Override
    public void onPause() {
        super.onPause();
        // The countdown task keeps firing but skips its decrement while this flag is set.
        _isPaused = true;
        _webView.onPause();
    }

    /**
     * Resumes the countdown and the WebView, and re-runs the page's scripts.
     */
    @Override
    public void onResume() {
        super.onResume();
        _isPaused = false;
        _webView.onResume();
        // Re-injects the current page's on-load scripts on every resume, including the first one
        // right after onCreate.
        executeJS();
    }

    /**
     * Handles the saving of the various offer parameters, for surviving an unexpected close
     * event.
     *
     * @param outState the Bundle to set data to.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved as the 1-based number of the page shown; onCreate lowers it by one so openNextPage
        // lands on the same page.
        outState.putInt(KEY_INDEX_INT, index);
        outState.putInt(KEY_TIME_LEFT_INT, timeLeft);
        outState.putBoolean(KEY_TIMER_ACTIVE, _timerActive);
    }

    /**
     * Bridge exposed to page JavaScript. Its methods are called on a bridge thread rather than the
     * UI thread, so activity work is posted to the WebView.
     */
    private class AndroidWebTrafficUrlViewerJavascriptInterface {
        public AndroidWebTrafficUrlViewerJavascriptInterface() {
        }

        @JavascriptInterface
        public void pageFinishedLoading() {
            _webView.post(new Runnable() {
                @Override
                public void run() {
                    Log.v(TAG, "pageFinishedLoading() called from JS");
                    DraraTixWebTrafficActivity.this.pageFinishedLoading();
                }
            });

        }

        @JavascriptInterface
        public void reportDocumentStatus(final String status) {
            final String str = "Status: " + status + " Progress: " + _currentLoadingProgress;
            Log.v(TAG, str);
            if ((status.equals("complete") || status.equals("interactive"))
                    && _currentLoadingProgress == 100) {
                Log.v(TAG, "Calling pageFinishedLoading()");
                _webView.post(new Runnable() {
                    @Override
                    public void run() {
                        DraraTixWebTrafficActivity.this.pageFinishedLoading();
                    }
                });
            }

        }

    }

}
