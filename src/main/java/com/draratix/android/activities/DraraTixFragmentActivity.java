package com.draratix.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.draratix.android.sdk.DraraTixHelper;

/**
 * Forwards certain lifecycle events of a FragmentActivity to the SDK helper. This is the SDK's
 * equivalent to the {@link FragmentActivity} class.
 */
public abstract class DraraTixFragmentActivity extends FragmentActivity implements DraraTixHelper.DraraTixListener {
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, so the helper gets a created activity; subclasses overriding
        // onCreate must call super.
        DraraTixHelper.handleOnCreate(this, savedInstanceState);
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // FragmentActivity hands the result on to the fragment that asked for it.
        super.onActivityResult(requestCode, resultCode, data);
        DraraTixHelper.processActivityResult(this, requestCode, resultCode, data, this);
    }

    @Override public void onBackPressed() {
        // The helper is told before super.onBackPressed, which may finish the activity.
        DraraTixHelper.handleOnBackPressed();
        super.onBackPressed();
    }
}
