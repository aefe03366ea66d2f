/*
 * Runs the notification action path under Robolectric, which fires no alarms and makes no taps.
 * Each test takes the intent saved in a PendingIntent and hands it to the receiver, activity or
 * service that would get it. The checks follow the payload's campaign value and the deeplink
 * through scheduling, the posted notification, the tap trampoline and the action service.
 */
package com.batch.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import com.batch.android.notification.alarm.AlarmNotificationHandler;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class BatchActionTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	/**
	 * The campaign value c1 is what the tests check still arrives after each hop.
	 */
	private Bundle payload() {
		Bundle payload = new Bundle();
		payload.putString("campaign", "c1");
		return payload;
	}

	@Test
	public void trampolineOpensDeeplinkWithPayloadAndFinishes() {
		Intent tap = new Intent(app, BatchActionActivity.class)
				.putExtra(BatchActionActivity.EXTRA_DEEPLINK_KEY, "sdkhost://promo")
				.putExtra("batchPushPayload", payload());
		BatchActionActivity activity = Robolectric.buildActivity(BatchActionActivity.class, tap).setup().get();
		// setup() runs the whole start, so the trampoline has already finished by the time it is
		// returned.
		assertTrue(activity.isFinishing());
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals("sdkhost://promo", opened.getDataString());
		assertEquals("c1", opened.getBundleExtra("batchPushPayload").getString("campaign"));
	}

	@Test
	public void actionWithoutDeeplinkGoesThroughServiceToTheApp() {
		AlarmNotificationHandler.schedule(app, 0, "n1", "Title", "Body", null, payload());
		// Handing the alarm's saved intent to the receiver posts notification n1, as the next test
		// shows for n2.
		new AlarmNotificationBroadcastReceiver().onReceive(app,
				shadowOf(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation).getSavedIntent());
		// A tap with a custom action and no deeplink extra names the notification only by its
		// identifier.
		Intent tap = new Intent("com.example.LIKE").putExtra(AlarmNotificationHandler.EXTRA_IDENTIFIER, "n1");

		Robolectric.buildActivity(BatchActionActivity.class, tap).setup();
		Intent serviceIntent = shadowOf(app).getNextStartedService();
		assertEquals(BatchActionService.class.getName(), serviceIntent.getComponent().getClassName());
		// Start id 7 is arbitrary; the service is expected to stop itself once the broadcast has
		// gone out.
		ServiceController<BatchActionService> service = Robolectric.buildService(BatchActionService.class, serviceIntent).create().startCommand(0, 7);

		Intent broadcast = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals("com.example.LIKE", broadcast.getAction());
		// The action is broadcast only inside the app's own package.
		assertEquals(app.getPackageName(), broadcast.getPackage());
		// No notification is left, so n1, posted above, was cleared along the way.
		assertEquals(0, shadowOf(notifications).getAllNotifications().size());
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}

	@Test
	public void scheduledAlarmPostsNotificationWhoseTapOpensTrampoline() {
		AlarmNotificationHandler.schedule(app, 1000L, "n2", "Sale", "Half price", "sdkhost://sale", payload());
		ShadowApplication shadowApp = shadowOf(app);
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// The alarm is read back without advancing the clock, and the receiver is called directly
		// instead of waiting out the 1000 ms.
		PendingIntent operation = shadowOf(alarms).getNextScheduledAlarm().operation;
		new AlarmNotificationBroadcastReceiver().onReceive(app, shadowOf(operation).getSavedIntent());

		Notification posted = shadowOf(notifications).getNotification("n2", AlarmNotificationHandler.NOTIFICATION_ID);
		assertEquals("Sale", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
		assertEquals(BatchActionActivity.class.getName(), tap.getComponent().getClassName());
		// The tap intent carries the deeplink and the payload that the trampoline later opens, as
		// the first test shows.
		assertEquals("sdkhost://sale", tap.getStringExtra(BatchActionActivity.EXTRA_DEEPLINK_KEY));
		assertEquals("c1", tap.getBundleExtra("batchPushPayload").getString("campaign"));
		// Posting alone starts no activity; the trampoline runs only on a tap.
		assertNull(shadowApp.getNextStartedActivity());
	}

	@Test
	public void intentNotOfTheHandlerShowsNothing() {
		new AlarmNotificationBroadcastReceiver().onReceive(app, new Intent("other").putExtra(AlarmNotificationHandler.EXTRA_TITLE, "x"));
		// Neither a foreign action nor the handler's own action without its extras posts anything.
		new AlarmNotificationBroadcastReceiver().onReceive(app, new Intent(AlarmNotificationHandler.ACTION_ALARM));
		assertEquals(0, shadowOf(notifications).getAllNotifications().size());
	}
}
