package com.helpshift;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;

/**
 * Hosts the review dialog.
 */
public final class HSReview extends FragmentActivity {

	/**
	 * The first creation of this activity shows a ReviewDialog; on a recreation the fragment
	 * manager restores it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Prepare some view to be an anchor for the dialog.
		setContentView(new View(this));
		
		FragmentManager fm = this.getSupportFragmentManager();
		if (fm.findFragmentByTag("hs__review_dialog") != null) {
			return;
		}
		ReviewDialog dialog = new ReviewDialog();
		// The tag names the dialog so the fragment manager can find it later.
		dialog.show(fm, "hs__review_dialog");
	}
	
}
