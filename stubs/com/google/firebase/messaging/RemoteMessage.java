/*
 * Stand-in for Firebase Cloud Messaging's message (the Firebase SDK is not served): it holds the
 * message's data, and toIntent() gives them back as the extras of a MESSAGING_EVENT intent.
 */
package com.google.firebase.messaging;

import android.content.Intent;
import android.os.Bundle;

public class RemoteMessage {
	private final Bundle data;

	public RemoteMessage(Bundle data) {
		this.data = new Bundle(data);
	}

	public Intent toIntent() {
		Intent intent = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT);
		intent.putExtras(data);
		return intent;
	}
}
