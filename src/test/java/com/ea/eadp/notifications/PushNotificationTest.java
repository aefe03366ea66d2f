/*
 * Runs the push pipeline end to end under Robolectric. A raw FCM broadcast passes through
 * Firebase's receiver into FCMMessageReceiver, whose queued work JobSchedulerDriver runs, and the
 * results are read from the notification manager, shared preferences and the tracking requests the
 * StandInServer receives. Before each test MainActivity is set up, then paused and stopped, so
 * pushes are posted as notifications by default; the foreground test resumes it first. The
 * tracking URL goes through a system property that startApp sets before the activity is built and
 * stopServer clears afterwards.
 */
package com.ea.eadp.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import java.util.List;
import com.google.firebase.iid.FirebaseInstanceIdReceiver;
import org.example.sdkhost.JobSchedulerDriver;
import org.example.sdkhost.MainActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowApplication shadowApp = shadowOf(app);
	private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	private StandInServer tracking;
	private ActivityController<MainActivity> main;

	@Before
	public void startApp() throws Exception {
		// Every tracking post gets an empty JSON object back, so the test only inspects what was
		// sent.
		tracking = new StandInServer().reply("/track", "{}");
		System.setProperty(NotificationService.TRACKING_URL_PROPERTY, tracking.url() + "track");
		main = Robolectric.buildActivity(MainActivity.class).setup();
		// A stopped screen leaves the app in the background, the state in which a push becomes a
		// posted notification rather than a broadcast.
		main.pause().stop();
		// Starting the app queues service intents of its own; dropping them lets receive's
		// getNextStartedService see the FCM one first.
		shadowApp.clearStartedServices();
	}

	@After
	public void stopServer() {
		System.clearProperty(NotificationService.TRACKING_URL_PROPERTY);
		tracking.stop();
	}

	/**
	 * The collapse_key value news becomes the notification tag and the suffix of the stacking
	 * preferences file, PushTNGStacking_news, that the tests read.
	 */
	private Bundle push(String pushId, String alert) {
		Bundle data = new Bundle();
		data.putString("pushId", pushId);
		data.putString("pnType", "promo");
		data.putString("alert", alert);
		data.putString("collapse_key", "news");
		return data;
	}

	/**
	 * Delivers the push as Google Play services does, a high-priority broadcast to Firebase's
	 * receiver; the library hands it to FCM's entry, whose queued work then runs as the job
	 * scheduler would run it.
	 */
	private void receive(Bundle data) throws Exception {
		// FLAG_RECEIVER_FOREGROUND marks the broadcast as high priority, the way a high-priority
		// message is delivered.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtras(data).addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
		new FirebaseInstanceIdReceiver().onReceive(app, push);
		Intent message = shadowApp.getNextStartedService();
		assertEquals(FCMMessageReceiver.class.getName(), message.getComponent().getClassName());
		Robolectric.buildService(FCMMessageReceiver.class, message).create().startCommand(0, 1);
		// The hand-off to the job queue is asynchronous, so this polls for up to 5 seconds, idling
		// the main looper every 10 ms so posted work runs, until one job is pending; it then runs
		// the job and expects an empty queue.
		long end = System.currentTimeMillis() + 5000;
		while (JobSchedulerDriver.pendingWork() == 0 && System.currentTimeMillis() < end) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(1, JobSchedulerDriver.pendingWork());
		JobSchedulerDriver.runJobs();
		assertEquals(0, JobSchedulerDriver.pendingWork());
	}

	/**
	 * Checks containsKey on getAll so a missing key gives null instead of a default; any stored
	 * type comes back in its String form.
	 */
	private String prefs(String name, String key) {
		return app.getSharedPreferences(name, Context.MODE_PRIVATE).getAll().containsKey(key)
				? String.valueOf(app.getSharedPreferences(name, Context.MODE_PRIVATE).getAll().get(key)) : null;
	}

	@Test
	public void backgroundPushIsPostedStackedAndTracked() throws Exception {
		receive(push("p1", "First news"));
		// The notification is looked up by the collapse-key tag news and id 0.
		Notification posted = shadowOf(notifications).getNotification("news", 0);
		assertEquals("SDK Host", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("First news", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertTrue(prefs(NotificationService.PREFS_NAME, NotificationService.KEY_PUSHES).contains("First news"));

		// A second push with the same collapse key replaces that notification: the title gains the
		// count, SDK Host(2), and the inbox style lists both lines.
		receive(push("p2", "Second news"));
		posted = shadowOf(notifications).getNotification("news", 0);
		assertEquals("SDK Host(2)", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(2, posted.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES).length);

		// Two tracking posts are expected within 5 seconds; the first is the received event and
		// the second names pushId p2.
		List<StandInServer.Request> events = tracking.await("/track", 2, 5000);
		assertTrue(events.get(0).body.contains("\"event\":\"NOTIFICATION_RECEIVED\""));
		assertTrue(events.get(1).body.contains("\"pushId\":\"p2\""));
	}

	@Test
	public void foregroundPushIsBroadcastToTheForwarder() throws Exception {
		// Restarting, resuming and giving the window focus makes the app count as foreground;
		// services that this queues are cleared before the push arrives.
		main.restart().resume().windowFocusChanged(true);
		shadowApp.clearStartedServices();
		receive(push("p3", "Live"));
		// In the foreground no notification is posted; the push instead goes out as a broadcast to
		// FCMMessageBroadcastForwarder.
		assertEquals(0, shadowOf(notifications).size());
		Intent forwarded = shadowApp.getBroadcastIntents().get(0);
		assertEquals(FCMMessageBroadcastForwarder.class.getName(), forwarded.getComponent().getClassName());

		new FCMMessageBroadcastForwarder().onReceive(app, forwarded);
		assertTrue(prefs(NotificationService.PREFS_NAME, NotificationService.KEY_PUSHES).contains("\"state\":\"foreground\""));
	}

	@Test
	public void tapOpensLauncherWithExtrasClearsStackAndTracksOpen() throws Exception {
		receive(push("p4", "Tap me"));
		Notification posted = shadowOf(notifications).getNotification("news", 0);
		// A tap is imitated by handing the content PendingIntent's saved intent straight to the
		// forwarder.
		new FCMMessageBroadcastForwarder().onReceive(app, shadowOf(posted.contentIntent).getSavedIntent());

		Intent opened = shadowApp.getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("Tap me", opened.getStringExtra("alert"));
		// Opening clears the stack, so the stacked count for news is gone from its preferences.
		assertNull(prefs("PushTNGStacking_news", "push_count"));
		// The second tracking post is the open event, after the received one sent by receive.
		assertTrue(tracking.await("/track", 2, 5000).get(1).body.contains("NOTIFICATION_OPENED"));
	}

	@Test
	public void tapWithDeepLinkOpensIt() {
		Bundle data = push("p5", "Deal");
		data.putString("deepLinkUrl", "sdkhost://deal");
		// An intent with a deepLinkUrl extra makes the forwarder start an activity whose data is
		// that link.
		new FCMMessageBroadcastForwarder().onReceive(app, new Intent().putExtras(data));
		assertEquals("sdkhost://deal", shadowApp.getNextStartedActivity().getDataString());
	}

	@Test
	public void deleteOnlyClearsTheStack() throws Exception {
		receive(push("p6", "Gone"));
		Notification posted = shadowOf(notifications).getNotification("news", 0);
		Intent delete = shadowOf(posted.deleteIntent).getSavedIntent();
		// The delete intent is told apart from a tap only by this boolean extra.
		assertTrue(delete.getBooleanExtra(FCMMessageService.EXTRA_IS_DELETE_INTENT, false));

		new FCMMessageBroadcastForwarder().onReceive(app, delete);
		assertNull(prefs("PushTNGStacking_news", "push_count"));
		// Deleting clears the stack but starts no activity, unlike a tap.
		assertNull(shadowApp.getNextStartedActivity());
	}

	@Test
	public void localNotificationIsPostedAndReachesTheService() {
		Notification local = new Notification.Builder(app, "local").setSmallIcon(android.R.drawable.ic_dialog_info)
				.setContentTitle("Energy full").build();
		// The forwarder posts the given notification under the pushId's hashCode as id, and the
		// service records it under KEY_LOCAL_NOTIFICATIONS.
		Intent fired = new Intent(app, LocalBroadcastForwarder.class).putExtra("pushId", "l1").putExtra("notification", local);
		new LocalBroadcastForwarder().onReceive(app, fired);

		Notification posted = shadowOf(notifications).getNotification("l1".hashCode());
		Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals("true", tap.getStringExtra("PushNotification"));
		assertTrue(prefs(NotificationService.PREFS_NAME, NotificationService.KEY_LOCAL_NOTIFICATIONS).contains("\"pushId\":\"l1\""));
	}

	@Test
	public void newTokenReachesNotificationService() {
		// Firebase's token sync (Google Play services' part) ends in this callback.
		Robolectric.buildService(FCMMessageReceiver.class).create().get().onNewToken("tok-1");
		// The new token is stored under KEY_TOKEN in the service's preferences.
		assertEquals("tok-1", prefs(NotificationService.PREFS_NAME, NotificationService.KEY_TOKEN));
	}
}
