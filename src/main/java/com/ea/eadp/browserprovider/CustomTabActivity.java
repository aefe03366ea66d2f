package com.ea.eadp.browserprovider;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.customtabs.CustomTabsIntent;
import android.support.customtabs.CustomTabsService;
import android.util.Log;

/**
 * Opens the url in a custom tab and waits for the redirect, which the manifest's intent filter
 * for the redirect scheme brings back to onNewIntent. Finishes with RESULT_OK and the callback url
 * in EXTRA_URL, RESULT_CANCELED when the user comes back without a redirect, or RESULT_ERROR with
 * EXTRA_ERROR when the tab cannot be opened.
 */
public class CustomTabActivity extends Activity {
    private static final String LOG_TAG = "[EADPSDK]CustomTabActivity";
    public static final int RESULT_ERROR = 10;

    private boolean mTabShown = false;

    public static boolean isCustomTabSupported(Context context) {
        Intent serviceIntent = new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
        return !context.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mTabShown = true;
            return;
        }
        String url = getIntent().getStringExtra(Constants.EXTRA_URL);
        try {
            new CustomTabsIntent.Builder().build().launchUrl(this, Uri.parse(url));
        } catch (Exception e) {
            Log.e(LOG_TAG, "[onCreate] Error: " + e);
            setResult(RESULT_ERROR, new Intent().putExtra(Constants.EXTRA_ERROR, String.valueOf(e.getMessage())));
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.getData() != null) {
            setResult(RESULT_OK, new Intent().putExtra(Constants.EXTRA_URL, intent.getDataString()));
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first resume follows the launch of the tab; a later one without a redirect means
        // the user came back from the tab.
        if (mTabShown && !isFinishing()) {
            setResult(RESULT_CANCELED);
            finish();
        }
        mTabShown = true;
    }
}
