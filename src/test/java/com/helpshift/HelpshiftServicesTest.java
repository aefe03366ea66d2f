/*
 * Exercises the support services under Robolectric against a StandInServer whose URL Dispatcher
 * reads from a system property, set before and cleared after each test. HSService polls /updates
 * while the app's screen is in the foreground, sends logged analytics events, and acts on replies
 * such as a poll interval or a review prompt. HSRetryService resends messages and requests stored
 * in Dispatcher's preferences, and a failed update stores its events there for later. The last
 * test covers ScoreComparator ordering and FaqEntry equality.
 */
package com.helpshift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import java.time.Duration;
import java.util.List;
import org.example.sdkhost.MainActivity;
import org.junit.After;
import org.example.sdkhost.TestSupport;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class HelpshiftServicesTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private StandInServer backend;

	@Before
	public void startBackend() throws Exception {
		backend = new StandInServer();
		System.setProperty(Dispatcher.BACKEND_URL_PROPERTY, backend.url());
	}

	@After
	public void stopBackend() {
		System.clearProperty(Dispatcher.BACKEND_URL_PROPERTY);
		backend.stop();
	}

	/** Starts the app, then the HSService that it asks for */
	private ServiceController<HSService> startAppAndService(ActivityController<MainActivity> main) {
		// Setting up MainActivity queues an HSService start; that intent is taken from the queue
		// and run through create and one start command.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(HSService.class.getName(), started.getComponent().getClassName());
		ServiceController<HSService> service = Robolectric.buildService(HSService.class, started).create().startCommand(0, 1);
		// Idling the main looper runs the start work the service posted, which sends the first
		// update request.
		shadowOf(Looper.getMainLooper()).idle();
		return service;
	}


	@Test
	public void pollsWhileInForegroundAndStopsInBackground() throws Exception {
		// A poll_interval of 5 makes the service schedule its next poll 5 seconds later on the
		// main looper.
		backend.reply("/updates", "{\"poll_interval\":5}");
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		AnalyticsLogger.logEvent("sr");
		ServiceController<HSService> service = startAppAndService(main);
		List<StandInServer.Request> fetches = backend.await("/updates", 1, 5000);
		assertTrue(fetches.get(0).body.contains("\"type\":\"sr\""));

		// Advancing the paused looper clock by 5 seconds fires the scheduled poll, giving the
		// second request.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(2, backend.await("/updates", 2, 5000).size());

		// With the screen stopped, the next tick stops the service itself instead of polling;
		// after a 200 ms wait the count is still 2.
		main.pause().stop();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		service.destroy();
		Thread.sleep(200);
		assertEquals(2, backend.requests("/updates").size());

		// Back in the app, its screen starts the service again, which polls again.
		main.restart().resume();
		service = startAppAndService(main);
		assertEquals(3, backend.await("/updates", 3, 5000).size());
		service.destroy();
	}

	@Test
	public void reviewPromptOpensReviewScreenWithItsDialog() throws Exception {
		// A review flag in the update reply makes the service start HSReview.
		backend.reply("/updates", "{\"review\":true}");
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		ServiceController<HSService> service = startAppAndService(main);
		final Intent[] review = new Intent[1];
		// The one-slot array lets the lambda store the intent it found, since a lambda cannot
		// assign a local variable.
		TestSupport.idleUntil(() -> (review[0] = shadowOf(app).getNextStartedActivity()) != null, 5000);
		assertEquals(HSReview.class.getName(), review[0].getComponent().getClassName());
		service.destroy();

		ActivityController<HSReview> screen = Robolectric.buildActivity(HSReview.class, review[0]).setup();
		Fragment dialog = screen.get().getSupportFragmentManager().findFragmentByTag("hs__review_dialog");
		assertTrue(dialog instanceof ReviewDialog);
		// Recreating checks the dialog is restored from saved state rather than added again,
		// leaving exactly one fragment.
		screen.recreate();
		assertEquals(1, screen.get().getSupportFragmentManager().getFragments().size());

		((ReviewDialog) screen.get().getSupportFragmentManager().findFragmentByTag("hs__review_dialog")).dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen.get().isFinishing());
	}

	@Test
	public void retryServiceResendsMessagesThenRequestsAndStops() throws Exception {
		// KEY_MESSAGES holds a JSON array of message bodies as strings; KEY_REQUESTS holds objects
		// with a path under the backend and a body.
		backend.reply("/messages", "{}").reply("/events", "{}");
		app.getSharedPreferences(Dispatcher.PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putString(Dispatcher.KEY_MESSAGES, "[\"{\\\"text\\\":\\\"help\\\"}\"]")
				.putString(Dispatcher.KEY_REQUESTS, "[{\"path\":\"events\",\"body\":\"{\\\"type\\\":\\\"cr\\\"}\"}]")
				.commit();

		// The service stops itself as soon as its start command returns, while the sends finish in
		// the background.
		ServiceController<HSRetryService> service = Robolectric.buildService(HSRetryService.class).create().startCommand(0, 1);
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		backend.await("/", 2, 5000);
		List<StandInServer.Request> sent = backend.requests("/");
		// Stored messages are sent before stored requests, each body unchanged from what was
		// stored.
		assertEquals("/messages", sent.get(0).path);
		assertEquals("{\"text\":\"help\"}", sent.get(0).body);
		assertEquals("/events", sent.get(1).path);
		// Each list is written back as an empty JSON array once its items are sent.
		TestSupport.idleUntil(() -> "[]".equals(app.getSharedPreferences(Dispatcher.PREFS_NAME, Context.MODE_PRIVATE)
				.getString(Dispatcher.KEY_REQUESTS, null)), 5000);
		assertEquals("[]", app.getSharedPreferences(Dispatcher.PREFS_NAME, Context.MODE_PRIVATE).getString(Dispatcher.KEY_MESSAGES, null));
	}

	@Test
	public void failedUpdateKeepsItsEventsForRetry() throws Exception {
		// A 500 reply with an empty body makes the update fail.
		backend.reply("/updates", 500, "text/plain", new byte[0]);
		AnalyticsLogger.logEvent("cr");
		new Dispatcher(app).fetchUpdates(null, null);
		// The cr event logged before the fetch is kept under KEY_REQUESTS so the retry service can
		// send it later.
		TestSupport.idleUntil(() -> app.getSharedPreferences(Dispatcher.PREFS_NAME, Context.MODE_PRIVATE)
				.getString(Dispatcher.KEY_REQUESTS, "").contains("cr"), 5000);
	}

	@Test
	public void faqScoresOrderEqualOnesAsEqualAndEntriesWithUnsetFieldsCompare() {
		java.util.HashMap<String, Double> scores = new java.util.HashMap<>();
		scores.put("a", 1.0);
		scores.put("b", 1.0);
		scores.put("c", 2.0);
		ScoreComparator comparator = new ScoreComparator(scores);
		assertEquals(0, comparator.compare("a", "b"));
		// Higher scores sort first: c at 2.0 compares below a at 1.0, and equal scores compare as
		// 0.
		assertTrue(comparator.compare("c", "a") < 0 && comparator.compare("a", "c") > 0);

		assertTrue(new FaqEntry("Reset", "How to", "faq").equals(new FaqEntry("Reset", "How to", "faq")));
		// An entry built with no arguments compares with a full one without throwing and is not
		// equal to it.
		assertFalse(new FaqEntry().equals(new FaqEntry("Reset", "How to", "faq")));
	}
}
