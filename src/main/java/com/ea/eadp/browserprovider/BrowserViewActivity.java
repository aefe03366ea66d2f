/*
 * Opens a URL in a Custom Tab or an embedded WebView, then tells native code, keyed by the
 * ptrHolder handle, whether the flow reached the redirect URL, was cancelled or failed. show()
 * packs the URL, redirect URL and handle into intent extras. onCreate checks them and picks a
 * path. The Custom Tab path returns through onActivityResult with request code 100. The WebView
 * path catches the redirect in onPageStarted. Each result callback is followed by finish(), and
 * onDestroy then sends onBrowserDispose, so on these paths dispose comes after the result.
 */
package com.ea.eadp.browserprovider;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

public class BrowserViewActivity extends Activity {
    private static final String LOG_TAG = "[EADPSDK]BrowserViewActivity";

    /**
     * Native handle, passed back unchanged with every callback; 0 if the extra is absent.
     */
    private long mPtrHolder;
    /**
     * Stays null on the Custom Tab path, which is how onBackPressed and onDestroy tell the two
     * paths apart.
     */
    WebView mWebView = null;

    // Show the activity
    public static void show(Context context, String url, String redirectUrl, long ptrHolder) {
        Log.d(LOG_TAG, "show(" + url + " | " + redirectUrl + ")");

        Intent intent = new Intent(context, BrowserViewActivity.class);
        intent.putExtra(Constants.EXTRA_URL, url);
        intent.putExtra(Constants.EXTRA_REDIRECT_URL, redirectUrl);
        intent.putExtra(Constants.EXTRA_CPP_OBJ, ptrHolder);
        // Needed because the context may not be an Activity, and starting an activity from a
        // non-Activity context requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            context.startActivity(intent);
        } catch (Exception e) {
            System.out.println(e);
            // Code 105 marks launch and argument failures; result-stage failures use 100.
            onBrowserError(ptrHolder, 105, e.toString());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retrieve the extras
        Bundle extras = getIntent().getExtras();
        // Missing extras default to "", so the isEmpty checks below catch them.
        String url = extras.getString(Constants.EXTRA_URL, "");
        String redirectUrl = extras.getString(Constants.EXTRA_REDIRECT_URL, "");
        mPtrHolder = extras.getLong(Constants.EXTRA_CPP_OBJ, 0);

        // Check the extras
        if (url.isEmpty()) {
            Log.e(LOG_TAG, "[onCreate] Error: Url is missing");
            onBrowserError(mPtrHolder, 105, "Url is missing.");
            finish();
            return;
        }

        if (redirectUrl.isEmpty()) {
            Log.e(LOG_TAG, "[onCreate] Error: Redirect Url is missing");
            onBrowserError(mPtrHolder, 105, "Redirect Url is missing.");
            finish();
            return;
        }

        // Use CustomTab if appropriate or fallback to using WebView
        if (CustomTabActivity.isCustomTabSupported(getApplicationContext()) && !redirectUrl.startsWith("http")) {
            // Launch CustomTab activity

            Intent intent = new Intent(this, CustomTabActivity.class);
            // Reached only when Custom Tabs are supported and the redirect URL does not start with
            // "http"; http and https redirects go to the WebView, where onPageStarted can see
            // them.
            intent.putExtra(Constants.EXTRA_URL, url);
            intent.putExtra(Constants.EXTRA_REDIRECT_URL, redirectUrl);
            intent.putExtra(Constants.EXTRA_CPP_OBJ, mPtrHolder);
            // SINGLE_TOP with CLEAR_TOP reuses an existing CustomTabActivity at the top of the
            // stack instead of stacking a second one.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            try {
                Log.d(LOG_TAG, "[onCreate] Using CustomTab");
                // Request code 100 is the one onActivityResult matches; any other code falls
                // through to the unknown-result error.
                startActivityForResult(intent, 100); // result handled in onActivityResult()
            } catch (Exception e) {
                System.out.println(e);
                onBrowserError(mPtrHolder, 105, e.getMessage());
                finish();
            }
        } else {

            // Load the web view
            Log.d(LOG_TAG, "[onCreate] Using WebView");

            // The WebView path keeps mWebView non-null, which switches onBackPressed to history
            // navigation and makes onDestroy release it.
            mWebView = new WebView(this);

            RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            relativeParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            relativeParams.addRule(RelativeLayout.CENTER_VERTICAL);

            mWebView.setLayoutParams(relativeParams);

            // Enable JavaScript
            mWebView.getSettings().setJavaScriptEnabled(true);

            // Enable DOM storage
            mWebView.getSettings().setDomStorageEnabled(true);

            // Load the URL
            mWebView.loadUrl(url);

            // Catch the redirect url when a page starts loading
            mWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {

                    // Check if the redirect url is included or not.
                    if (url.contains(redirectUrl)) {
                        Log.d(LOG_TAG, "[onPageStarted] Succeeded with callback url: " + url);

                        onBrowserCallbackUrl(mPtrHolder, url);
                        finish();
                    } else {
                        // Pages that don't contain the redirect URL load normally.
                        super.onPageStarted(view, url, favicon);
                    }
                }
            });

            // Set parent view to relative layout
            RelativeLayout rl = new RelativeLayout(this);
            rl.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            rl.addView(mWebView);
            setContentView(rl);
        }
    }

    @Override
    public void onBackPressed() {
        // When user is using WebView
        if (mWebView != null) {
            // Back steps through WebView history first; it cancels only from the first page.
            if (mWebView.canGoBack()) {
                mWebView.goBack();
            } else {
                Log.d(LOG_TAG, "[onBackPressed] Browser canceled.");
                onBrowserCancel(mPtrHolder);
                finish();
            }
        } else {
            // On the Custom Tab path this default handling finishes the activity without
            // onBrowserCancel, so native code receives only onBrowserDispose.
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == 100) {
            // A null result intent becomes an empty Bundle, so the getString calls below return
            // their "" defaults instead of failing.
            Bundle bundle = (intent != null) ? intent.getExtras() : new Bundle();

            if (resultCode == RESULT_OK) {
                // On success, the URL reported by CustomTabActivity is returned through EXTRA_URL.
                String url = bundle.getString(Constants.EXTRA_URL, "");
                Log.d(LOG_TAG, "[onActivityResult] Succeeded with callback url: " + url);

                onBrowserCallbackUrl(mPtrHolder, url);
                finish();
                return;
            } else if (resultCode == RESULT_CANCELED) {
                Log.e(LOG_TAG, "[onActivityResult] Browser canceled.");
                onBrowserCancel(mPtrHolder);
                finish();
                return;
            } else if (resultCode == CustomTabActivity.RESULT_ERROR) {
                // CustomTabActivity.RESULT_ERROR carries its message in EXTRA_ERROR, which is
                // forwarded with error code 100.
                String error = bundle.getString(Constants.EXTRA_ERROR, "");
                Log.e(LOG_TAG, "[onActivityResult] Error: " + error);
                onBrowserError(mPtrHolder, 100, error);
                finish();
                return;
            }
        }

        // Reached for any other request code, or for a result code other than OK, CANCELED or
        // RESULT_ERROR.
        Log.e(LOG_TAG, "[onActivityResult] Error: Unknown activity result. requestCode=" + requestCode + " | resultCode=" + resultCode);
        onBrowserError(mPtrHolder, 100,
                "Unknown browser provider activity result. requestCode=" + requestCode + " | resultCode=" + resultCode);
        finish();
    }

    @Override
    protected void onDestroy() {
        Log.d(LOG_TAG, "[onDestroy] Browser will be disposed");
        // Dispose is sent on every destroy, including after early finish() calls in onCreate, so
        // native code gets it once the error callback has been sent.
        onBrowserDispose(mPtrHolder);

        // Destroying the WebView frees its resources; clearing the field keeps later checks from
        // touching a destroyed view.
        if (mWebView != null) mWebView.destroy();
        mWebView = null;
        super.onDestroy();
    }

    public native void onBrowserCallbackUrl(long ptrHolder, String url);
    public native void onBrowserCancel(long ptrHolder);
    public native void onBrowserDispose(long ptrHolder);
    public static native void onBrowserError(long ptrHolder, int error, String message);
}
