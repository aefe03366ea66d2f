package com.renletor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import java.io.File;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import standin.StandInServer;

/**
 * The SDK keeps its state in statics, read once per class loader: this class gets a sandbox of
 * its own, and the stand-in ad server's address is set before the SDK loads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.renletor.sdk"})
public class RenleTorTest {
	// Started in a static initialiser, so the server and its URL exist before the static block
	// below reads them.
	static final StandInServer server = TestSupport.startServer();

	static {
		// server.url() ends in a slash, as server.url() + "pixel" reaching /pixel shows, and the
		// property gets the address without it. This runs when the class loads, before any SDK
		// class reads the property.
		System.setProperty("renletor.server", server.url().substring(0, server.url().length() - 1));
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private ActivityController<MainActivity> main;

	// Builds a playlist with a single zone, zone1, holding presentation 12. The tests pass -1 as
	// the daily cap where the zone must stay showable, and 1 where one show should cap it.
	static String playlist(int dailyCap) {
		return "{\"success\":true,\"kAOBSerializationKeyZones\":{\"zone1\":[" + item(12, dailyCap) + "]}}";
	}

	// Builds one playlist entry. The modification time 1000 is the only ":1000," in the text,
	// which lets the refresh test turn it into 2000 with a plain replace.
	static String item(int id, int dailyCap) {
		return "{\"kAOBPresentationPlaylistPresentationId\":" + id + ","
				+ "\"kAOBPresentationPlaylistPresentationModificationTime\":1000,"
				+ "\"kAOBPresentationPlaylistPresentationGroupId\":5,"
				+ "\"kAOBPresentationPlaylistAdGroupId\":3,"
				+ "\"kAOBPresentationPlaylistDailyCap\":" + dailyCap + ","
				+ "\"kAOBPresentationPlaylistLifetimeCap\":-1,"
				+ "\"kAOBPresentationPlaylistClientDisplayTitle\":\"Space Game\"}";
	}

	// %1$s is the server URL and %2$d the presentation id, so for id 12 the remote path is
	// <url>media/p12, the folder that serveMedia fills. The definition has one image resource,
	// close.png, shown by one view named Close whose button skips to done, an icon for the native
	// ad, and a state machine whose only state, Play, is an end state.
	static final String DEFINITION = "{\"kAOBAvailablePresentationsSerializationIdKey\":%2$d,"
			+ "\"kAOBAvailablePresentationsSerializationVersionKey\":1,"
			+ "\"kAOBAvailablePresentationsSerializationDefinitionKey\":{"
			+ "\"kAOBPresentationSerializationKeyResourceManager\":{"
			+ "\"kAOBPresentationSerializationKeyResourceRemotePath\":\"%1$smedia/p%2$d\","
			+ "\"kAOBPresentationSerializationKeyResourceList\":[{\"kAOBPresentationSerializationKeyResourceId\":1,"
			+ "\"kAOBPresentationSerializationKeyResourceFilename\":\"close.png\"}]},"
			+ "\"kAOBPresentationSerializationKeyImageManager\":{\"kAOBPresentationSerializationKeyImageList\":["
			+ "{\"kAOBPresentationSerializationKeyElementId\":1,\"kAOBPresentationSerializationKeyElementResourceId\":1}]},"
			+ "\"kAOBPresentationNativeAd\":{\"kAOBPresentationNativeAdIconResource\":{\"kAOBPresentationSerializationKeyResourceFilename\":\"icon.png\"}},"
			+ "\"kAOBPresentationSerializationKeyStateMachine\":{\"kAOBStateMachineSerializationKeyInitialStateId\":1,"
			+ "\"kAOBStateMachineSerializationKeyStates\":[{\"kAOBStateMachineSerializationKeyId\":1,"
			+ "\"kAOBStateMachineSerializationKeyName\":\"Play\",\"kAOBStateMachineSerializationKeyIsEndState\":true}]},"
			+ "\"kAOBPresentationSerializationKeyViews\":[{\"kAOBViewSerializationKeyId\":2,\"kAOBViewSerializationKeyName\":\"Close\","
			+ "\"kAOBViewSerializationKeyType\":\"kAOBViewSerializationValueTypeImageView\",\"kAOBViewSerializationKeyImageResourceId\":1,"
			+ "\"kAOBViewSerializationKeyRelativeX\":0.9,\"kAOBViewSerializationKeyRelativeWidth\":0.1,\"kAOBViewSerializationKeyRelativeHeight\":0.1,"
			+ "\"kAOBViewSerializationKeyInitiallyVisible\":true,"
			+ "\"kAOBViewSerializationKeyButtonActionType\":\"kAOBViewSerializationValueButtonActionTypeDoneSkip\"}]}}";

	static String definition(int id) {
		return String.format(DEFINITION, server.url(), id);
	}

	/** The start of an MP4 file, as the stand-in server serves a presentation's video */
	static final byte[] VIDEO = {0, 0, 0, 24, 'f', 't', 'y', 'p'};

	// Answers every file a presentation's folder is asked for: an empty segments.json, the MP4
	// header as video.mp4, and small PNGs for close.png and icon.png.
	static void serveMedia(int id) {
		server.reply("/media/p" + id + "/segments.json", "{}")
				.reply("/media/p" + id + "/video.mp4", 200, "video/mp4", VIDEO)
				.reply("/media/p" + id + "/close.png", 200, "image/png", TestSupport.png(4, 4, 0xffff8800))
				.reply("/media/p" + id + "/icon.png", 200, "image/png", TestSupport.png(4, 4, 0xffff8800));
	}

	// SDK state lives in statics that outlive a test within this class's sandbox. Each test
	// therefore resets the server's routes and every static the SDK keeps back to an uninitialised
	// state.
	@Before
	public void serveAndResetSdk() {
		server.reset();
		// Routes for user data (user id 77), config, IP, the playlist and presentation 12's
		// definition.
		server.reply("/tracking/userData.php", "{\"kAOBUserIdKey\":77}")
				.reply("/serving/config.php", "{\"kAOBConfigSerializationKeyPresentationUpdateCheckInterval\":600}")
				.reply("/serving/ip.php", "{\"kAOBSerializationKeyIPAddress\":\"127.0.0.1\"}")
				.reply("/serving/serve_0_7.php", playlist(-1))
				.reply("/serving/presentations_0_7.php", "{\"presentations\":[" + definition(12) + "]}");
		serveMedia(12);
		// Every tracking and error report gets an empty JSON reply, so no report fails.
		for (String report : new String[] {"trackRequest", "trackImpression", "trackSessionStart", "trackSessionStop",
				"trackPlaylistServed", "trackPresentationDownload", "errorReport"}) {
			server.reply("/tracking/" + report + ".php", "{}");
		}
		// Clears the SDK's session, init flags, playlist and listener, so the host app's start
		// initialises the SDK afresh.
		AOB.session = null;
		AOB.isInitialized = false;
		AOB.isDisabled = false;
		AOB.playlist = null;
		AOB.refreshingPlaylist = false;
		AOB.isShowingPresentation = false;
		AOB.playlistListener = null;
		AOB.customImpressionData = null;
		// The presentation, resource and history managers go back to unconfigured with empty
		// tables and lists, so nothing a previous test cached counts as downloaded.
		AOBPresentationManager.presentations.clear();
		AOBPresentationManager.info = JValue.table();
		AOBPresentationManager.requests = JValue.list();
		AOBPresentationManager.isConfigured = false;
		AOBResourceManager.isConfigured = false;
		AOBResourceManager.resourceLookup = JValue.table();
		AOBResourceManager.pendingDownloads = JValue.list();
		AOBResourceManager.activeDownloads = JValue.table();
		AOBResourceManager.iconCache.clear();
		AOBHistoryManager.isConfigured = false;
	}

	// Gives work set off by a test up to 5 seconds to end. While a playlist refresh, a download or
	// a report is in flight, it sleeps 20 ms and idles the main looper so callbacks posted there
	// can run.
	@After
	public void letSdkSettle() throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while ((AOB.refreshingPlaylist || AOBResourceManager.activeDownloads.count() > 0 || AOBReportingManager.reportsInProgress > 0)
				&& System.currentTimeMillis() < end) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}


	/** Starts the app, which initialises the SDK, and waits for the zone to be ready */
	private void startAppUntilReady() throws InterruptedException {
		main = Robolectric.buildActivity(MainActivity.class).setup();
		TestSupport.idleUntil(() -> RenleTor.isZoneReady("zone1"), 10000);
		// Robolectric's retriever knows nothing of a file unless told, so the cached video's path
		// is given a 640 by 360 size before any show reads it.
		String video = AOBPresentationManager.presentations.get(12).getFilepath("video.mp4");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(video), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(video), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "360");
	}

	// Asserts that the show was accepted and returns a one-element array that the listener fills
	// in when the presentation closes; callers poll result[0].
	private RenleTorPresentationResult[] show() {
		final RenleTorPresentationResult[] result = new RenleTorPresentationResult[1];
		assertTrue(RenleTor.showPresentation("zone1", r -> result[0] = r));
		return result;
	}

	@Test
	public void initReachesReadyZoneWithDataAndMediaCached() throws Exception {
		startAppUntilReady();
		// The user id from userData.php is stored in aob.json.
		assertEquals(77, JValue.table(AOB.dataFile("aob.json")).get("userId").toInt());
		assertTrue(JValue.table(AOB.dataFile("playlist.json")).get("success").toLogical());
		assertTrue(JValue.table(AOB.dataFile("presentations.json")).contains("12"));
		// One playlist request and one definition request for id 12 show that init fetches each
		// once.
		assertEquals(1, server.requests("/serving/serve_0_7.php").size());
		assertEquals("ids=12", server.requests("/serving/presentations_0_7.php").get(0).query);
		assertEquals(1, server.requests("/media/p12/video.mp4").size());
		assertTrue(server.requests("/serving/serve_0_7.php").get(0).body.contains("\"kAOBPresentationPlaylistParametersKeyZoneIds\":[\"zone1\"]"));

		RenleTorPresentationInfo[][] update = new RenleTorPresentationInfo[1][];
		// Setting the listener leads to a playlist update being delivered to it, which the wait
		// below relies on.
		RenleTor.setPlaylistListener(list -> update[0] = list);
		TestSupport.idleUntil(() -> update[0] != null, 10000);
		// The name is the entry's client display title.
		assertEquals("Space Game", update[0][0].name());

		// The next playlist brings two new presentations: both come in one request, and the zone is ready.
		// The server redirects 13's video to a relative path, and has 14's only in its video folder.
		server.reply("/serving/serve_0_7.php", "{\"success\":true,\"kAOBSerializationKeyZones\":{\"zone1\":["
				+ item(13, -1) + "," + item(14, -1) + "]}}")
				.reply("/serving/presentations_0_7.php", "{\"presentations\":[" + definition(13) + "," + definition(14) + "]}");
		serveMedia(13);
		serveMedia(14);
		// Video 13 answers 302 with a body of moved.mp4. Video 14 is 404 at the usual path and
		// found only under video/.
		server.reply("/media/p13/video.mp4", 302, "text/plain", "moved.mp4".getBytes())
				.reply("/media/p13/moved.mp4", 200, "video/mp4", VIDEO)
				.reply("/media/p14/video.mp4", 404, "text/plain", new byte[0])
				.reply("/media/p14/video/video.mp4", 200, "video/mp4", VIDEO);
		AOB.refreshPlaylist();
		TestSupport.idleUntil(() -> RenleTor.isZoneReady("zone1"), 10000);
		// Both new ids go in one request, joined by a bar that is percent-encoded: 13|14 becomes
		// 13%7C14.
		assertEquals("ids=13%7C14", server.requests("/serving/presentations_0_7.php").get(1).query);
		TestSupport.idleUntil(() -> AOBPresentationManager.presentations.containsKey(13) && AOBPresentationManager.presentations.get(13).isReady()
				&& AOBPresentationManager.presentations.containsKey(14) && AOBPresentationManager.presentations.get(14).isReady(), 10000);

		// A presentation known this session whose timestamp changed is fetched again.
		server.reply("/serving/serve_0_7.php", "{\"success\":true,\"kAOBSerializationKeyZones\":{\"zone1\":["
				+ item(12, -1).replace(":1000,", ":2000,") + "]}}")
				.reply("/serving/presentations_0_7.php", "{\"presentations\":[" + definition(12) + "]}");
		// Only presentation 12's timestamp changed, so a third definition request asks for 12
		// alone.
		AOB.refreshPlaylist();
		assertEquals("ids=12", server.await("/serving/presentations_0_7.php", 3, 10000).get(2).query);
	}

	@Test
	public void showingOpensPresentationReportsImpressionAndGivesResultOnClose() throws Exception {
		startAppUntilReady();
		// The value 4.0 is sent as the JSON number 4 in the impression, as JValue writes whole
		// doubles.
		RenleTor.setCustomImpressionData("level", 4.0);
		RenleTorPresentationResult[] result = show();
		// The show starts RenleTorActivity, which is then built from that very intent, as the
		// system would.
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(RenleTorActivity.class.getName(), started.getComponent().getClassName());

		ActivityController<RenleTorActivity> screen = Robolectric.buildActivity(RenleTorActivity.class, started).setup();
		// A second show while this one runs is refused, and this one's result still reaches its own listener.
		assertFalse(RenleTor.showPresentation("zone1", r -> { }));
		// The screen has two overlays, the second of them the definition's Close view.
		assertEquals(2, screen.get().overlay_list.size());
		assertEquals("Close", screen.get().overlay_list.get(1).name);
		// The impression report is form data whose report= field carries JSON that includes the
		// custom data.
		String impression = server.await("/tracking/trackImpression.php", 1, 5000).get(0).body;
		assertTrue(impression.startsWith("report="));
		assertTrue(impression.contains("\"kAOBReportSerializationCustomImpressionData\":{\"level\":4}"));
		// The play request was recorded with result 1 for the accepted show.
		assertTrue(server.requests("/tracking/trackRequest.php").get(0).body.contains("\"kAOBReportSerializationPlayRequestResult\":1"));

		// A sound whose file is missing is given up 5 seconds after its first try, so it holds nothing up.
		AOBSoundManager.AOBSound missing = AOBSoundManager.loadMusic("missing.mp3");
		AOBSoundManager.prepareAnother();
		// Moving the first try back 6 puts it past the 5-second limit, so the sound is given up.
		missing.timeOfFirstInitializationAttempt -= 6;
		// Music whose start does not take is played by a fresh player that is set up first.
		AOBSoundManager.AOBSound music = AOBSoundManager.loadMusic("video.mp4");
		// Robolectric's player fails on a source it has no media info for; this registers a 1000
		// ms clip with no preparation delay.
		org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(music.filepath),
				new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(1000, 0));
		music.initialize();
		// EMULATE makes calls in a wrong player state behave as on a device rather than throw, so
		// the fallback to a fresh player is used.
		shadowOf(music.mediaPlayer).setInvalidStateBehavior(org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		music.play();
		assertTrue(music.mediaPlayer.isPlaying());

		// The video is prepared and plays a frame: the state machine enters its end state.
		screen.get().onVideoPrepared();
		// One frame drawn into an 8 by 8 bitmap moves the state machine on from Play, its initial
		// and end state.
		screen.get().onVideoFrame(0, new Canvas(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
		assertTrue(screen.get().controller.reachedEndState);
		// A timer whose actions stop a timer before it leaves the list holding just the others.
		AOBController controller = screen.get().controller;
		// Timer 3 has no duration and an action that stops timer 1. After one update, timers 1 and
		// 3 are gone and only timer 2 remains.
		controller.timers.clear().add(JValue.parse("{\"kAOBGlobalStateTimerId\":1,\"kAOBGlobalStateTimerDurationKey\":60}"))
				.add(JValue.parse("{\"kAOBGlobalStateTimerId\":3,\"kAOBGlobalStateTimerActionKey\":[{\"kAOBStateMachineSerializationKeyActionType\":"
						+ "\"kAOBStateMachineSerializationValueActionStopGlobalTimer\",\"kAOBStateMachineSerializationKeyGlobalStateTimerId\":1}]}"))
				.add(JValue.parse("{\"kAOBGlobalStateTimerId\":2,\"kAOBGlobalStateTimerDurationKey\":60}"));
		controller.updateTimers();
		assertEquals(1, controller.timers.count());
		assertEquals(2, controller.timers.get(0).get("kAOBGlobalStateTimerId").toInt());
		// Pressing back closes the presentation: it hands success true to the listener, finishes
		// the screen and sends a second impression whose finalization style is 2.
		screen.get().onBackPressed();
		TestSupport.idleUntil(() -> result[0] != null, 10000);
		assertTrue(result[0].success);
		assertTrue(screen.get().isFinishing());
		assertTrue(server.await("/tracking/trackImpression.php", 2, 5000).get(1).body.contains("\"kAOBReportSerializationFinalizationStyle\":2"));

		// A tracking URL's macros are sent as percent-encoded UTF-8.
		org.robolectric.shadows.ShadowBuild.setManufacturer("Łódź");
		// The {device_brand} macro is filled with the manufacturer, which has non-ASCII letters
		// here.
		AOBReportingManager.fireTrackingURL(server.url() + "pixel?brand={device_brand}");
		assertEquals("brand=%C5%81%C3%B3d%C5%BA", server.await("/pixel", 1, 5000).get(0).query);
	}

	@Test
	public void missingVideoClosesWithSuccessFalse() throws Exception {
		startAppUntilReady();
		// Deleting the cached video after the zone is ready makes the show fail once the screen
		// starts.
		new File(AOBPresentationManager.presentations.get(12).getFilepath("video.mp4")).delete();
		RenleTorPresentationResult[] result = show();
		ActivityController<RenleTorActivity> screen = Robolectric.buildActivity(RenleTorActivity.class,
				shadowOf(app).getNextStartedActivity()).setup();
		TestSupport.idleUntil(() -> result[0] != null, 10000);
		assertFalse(result[0].success);
		assertTrue(screen.get().isFinishing());
	}

	@Test
	public void sessionPausesResumesAndStops() throws Exception {
		startAppUntilReady();
		// Records the session id before the pause, to check that a resume starts a new session.
		String firstId = AOB.session.id;
		// Pausing and stopping the host activity pauses the session.
		main.pause().stop();
		assertEquals(AOBSession.PAUSED, AOB.session.state);

		// Restarting starts a new session with a new id and reports its start with that id.
		main.restart().resume();
		assertEquals(AOBSession.STARTED, AOB.session.state);
		assertTrue(!firstId.equals(AOB.session.id));
		assertTrue(server.await("/tracking/trackSessionStart.php", 1, 5000).get(0).body.contains(AOB.session.id));

		// Configuring the session with another activity ends the current one, which is reported
		// with its total duration.
		AOB.session.configure(Robolectric.buildActivity(MainActivity.class).create().get());
		assertTrue(server.await("/tracking/trackSessionStop.php", 1, 5000).get(0).body.contains("kAOBSessionTotalDurationKey"));
	}

	@Test
	public void showBeforeInitIsRefusedWithoutDisablingTheSdk() throws Exception {
		// No host activity was started, so the SDK is not initialised. The show is refused and the
		// SDK stays enabled.
		assertFalse(RenleTor.showPresentation("zone1"));
		assertFalse(RenleTor.isDisabled());
	}

	@Test
	public void zoneStatusForCappedAndNotReadyItems() throws Exception {
		// With a daily cap of 1, the one show below uses it up, so the zone reports capped.
		server.reply("/serving/serve_0_7.php", playlist(1));
		startAppUntilReady();
		show();
		assertEquals(AOBZone.STATUS_CAPPED, AOB.zoneStatus("zone1"));

		// Id 99 is in no presentation table, so the zone waits on downloads; an empty zone has no
		// fill.
		AOBZone notLoaded = new AOBZone("zone2", JValue.parse("[{\"kAOBPresentationPlaylistPresentationId\":99,"
				+ "\"kAOBPresentationPlaylistDailyCap\":-1,\"kAOBPresentationPlaylistLifetimeCap\":-1}]"));
		assertEquals(AOBZone.STATUS_DOWNLOADING, notLoaded.status());
		assertEquals(AOBZone.STATUS_NO_FILL, new AOBZone("zone3", JValue.list()).status());
	}

	@Test
	public void jvalueKeysUndefinedIdentityAndNumbers() {
		// A key parsed as the number 3 is found by the string "3" and the int 3 alike.
		JValue table = JValue.table();
		table.set(JValue.parse("3"), JValue.parse("\"three\""));
		assertEquals("three", table.get("3").toString());
		assertEquals("three", table.get(3).toString());

		// Lookups on an absent key chain to undefined rather than throw and read as 0 and false. A
		// set on undefined adds nothing to its parent.
		assertTrue(table.get("missing").get("deeper").get(0).isUndefined());
		assertEquals(0, table.get("missing").toInt());
		assertFalse(table.get("missing").toLogical());
		table.get("missing").set("x", 1);
		assertFalse(table.contains("missing"));

		// Lists hold the very object added, so later changes show through. Remove goes by
		// identity, so an equal copy is not removed and yields undefined.
		JValue child = JValue.table();
		JValue list = JValue.list().add(child);
		child.set("filled", "later");
		assertSame(child, list.get(0));
		assertEquals("{\"filled\":\"later\"}", list.get(0).toJSON());
		assertTrue(list.remove(JValue.parse("{\"filled\":\"later\"}")).isUndefined());
		assertSame(child, list.remove(child));
		assertEquals(0, list.count());

		// 2.0 is written as 2 and 2.5 is kept. A JSON null keeps its key but does not exist, and
		// text that is not JSON parses to undefined.
		JValue numbers = JValue.parse("{\"a\":2.0,\"b\":2.5,\"c\":null}");
		assertEquals("{\"a\":2,\"b\":2.5,\"c\":null}", numbers.toJSON());
		assertEquals("2", numbers.get("a").toString());
		assertTrue(numbers.contains("c"));
		assertFalse(numbers.get("c").exists());
		assertTrue(JValue.parse("{not json").isUndefined());
		assertTrue(numbers.get("b").equals(JValue.parse("2.5")));
		assertTrue(JValue.parse("\"x\"").equals("x"));
	}

	@Test
	public void loadingScreenDrawsSpinner() {
		Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		// drawLoadingScreen reads initArgs, so they are set here with an activity that is only
		// constructed, without initialising the SDK.
		AOB.initArgs = new RenleTorInitArgs(Robolectric.buildActivity(MainActivity.class).get(), "key");
		RenleTor.drawLoadingScreen(new Canvas(bitmap));
		// The spinner image loaded without error.
		assertFalse(AOB.imgSpinner.error);
		assertNotNull(AOB.imgSpinner.bitmap);
	}
}
