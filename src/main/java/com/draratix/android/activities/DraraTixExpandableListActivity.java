package com.draratix.android.activities;

import android.app.ExpandableListActivity;
import android.content.Intent;
import android.os.Bundle;

import com.draratix.android.sdk.DraraTixHelper;

/**
 * Forwards certain lifecycle events of an ExpandableListActivity to the SDK helper. This is
 * the SDK's equivalent to the {@link ExpandableListActivity} class.
 */
public abstract class DraraTixExpandableListActivity extends ExpandableListActivity implements
        DraraTixHelper.DraraTixListener {
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, so the helper gets a created activity; subclasses overriding
        // onCreate must call super to keep it.
        DraraTixHelper.handleOnCreate(this, savedInstanceState);
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        DraraTixHelper.processActivityResult(this, requestCode, resultCode, data, this);
    }

    @Override public void onBackPressed() {
        // The helper is told before super.onBackPressed, which may finish the activity.
        DraraTixHelper.handleOnBackPressed();
        super.onBackPressed();
    }
}
