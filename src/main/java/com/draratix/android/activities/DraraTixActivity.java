package com.draratix.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.draratix.android.sdk.DraraTixHelper;

/**
 * Forwards certain lifecycle events of an Activity to the SDK helper. This is the SDK's
 * equivalent to the {@link Activity} class.
 */
public abstract class DraraTixActivity extends Activity implements DraraTixHelper.DraraTixListener {
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, so the helper gets a created activity; subclasses overriding
        // onCreate must call super.
        DraraTixHelper.handleOnCreate(this, savedInstanceState);
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        DraraTixHelper.processActivityResult(this, requestCode, resultCode, data, this);
    }

    @Override public void onBackPressed() {
        // The helper is told first, since super.onBackPressed may finish the activity.
        DraraTixHelper.handleOnBackPressed();
        super.onBackPressed();
    }
}
