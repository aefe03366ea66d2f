/*
 * Builds a support-library DialogFragment around an AlertDialog. Both of its buttons close the
 * dialog, so every path out of the prompt reaches onDismiss.
 */
package com.helpshift;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

/**
 * The rate prompt: rating opens the app's store page. Any answer or dismissal finishes the host
 * activity.
 */
public final class ReviewDialog extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final FragmentActivity activity = getActivity();
		return new AlertDialog.Builder(activity)
				.setTitle(R.string.hs__review_title)
				.setMessage(R.string.hs__review_message)
				.setPositiveButton(R.string.hs__rate_confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The store link uses the market scheme, with the host's own package name
						// as the id.
						Intent store = new Intent(Intent.ACTION_VIEW,
								Uri.parse("market://details?id=" + activity.getPackageName()));
						store.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						activity.startActivity(store);
					}
				})
				.setNegativeButton(R.string.hs__review_close, null)
				.create();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// getActivity() returns null once the fragment is detached, so the host is finished only
		// while the fragment is still attached to it.
		if (getActivity() != null) {
			getActivity().finish();
		}
	}
}
