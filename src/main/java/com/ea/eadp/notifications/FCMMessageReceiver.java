package com.ea.eadp.notifications;

import android.content.ComponentName;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Firebase entry point. Every message is handed to FCMMessageService's job queue rather than
 * handled inside this callback.
 */
public class FCMMessageReceiver extends FirebaseMessagingService {
	@Override
	public final void onMessageReceived(final RemoteMessage remoteMessage) {
		// Route the message to the intent service of this package for handling.
		ComponentName targetServiceName = new ComponentName(
				getApplicationContext().getPackageName(),
				getIntentServiceName());
		Intent targetIntent = remoteMessage.toIntent();
		targetIntent.setComponent(targetServiceName);
		// The job goes to the service that getIntentServiceName names.
		FCMMessageService.enqueueWork(
				getApplicationContext(),
				getIntentServiceName(),
				targetIntent);
	}

	@Override
	public final void onNewToken(
			final String token) {
		// Token refreshes go straight to NotificationService.
		NotificationService.getInstance().onNewToken(token);
	}

	protected String getIntentServiceName() {
		return FCMMessageService.class.getName();
	}
}
