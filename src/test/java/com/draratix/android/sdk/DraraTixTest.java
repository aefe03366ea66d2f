/*
 * Drives the offer-wall SDK end to end under Robolectric against a local server that records each
 * request and answers with canned JSON, images and status codes. Each test starts as a fresh
 * install: startApp resets the server, the SDK helper and its stored device id, then creates the
 * launcher screen, which initialises the SDK again. Static builders assemble offer responses as
 * JSON strings, and getOffers asks the SDK for offers and waits for a callback. Tests then build
 * the SDK's screens from the intents it started and check results, tracking calls and views.
 */
package com.draratix.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import com.draratix.android.sdk.activity.DraraTixNoOffersActivity;
import com.draratix.android.sdk.activity.DraraTixOfferListActivity;
import com.draratix.android.sdk.activity.DraraTixOfferViewerActivity;
import com.draratix.android.sdk.activity.DraraTixRequiredInformationActivity;
import com.draratix.android.sdk.activity.DraraTixSplashActivity;
import com.draratix.android.sdk.activity.DraraTixWebTrafficActivity;
import com.draratix.android.sdk.api.data.DataUtils;
import com.draratix.android.sdk.api.data.ImageWrapper;
import com.draratix.android.sdk.api.data.Offer;
import com.draratix.android.sdk.api.data.OffersAvailableResponse;
import com.draratix.android.sdk.api.data.WebTrafficObject;
import com.draratix.android.sdk.service.ApplicationInstallService;
import com.draratix.android.sdk.utility.ApplicationInstallHolder;
import com.draratix.android.sdk.utility.DraraTixViewUtilities;
import com.draratix.android.sdk.utility.ImageCacheManager;
import com.draratix.android.sdk.utility.OfferHolder;
import com.draratix.android.sdk.utility.SizeConstraint;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.example.sdkhost.MainActivity;
import org.json.JSONObject;
import org.example.sdkhost.TestSupport;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import standin.StandInServer;

/**
 * The offer wall against the stand-in offers server. The SDK reads its server address once per
 * class loader, so this class has a sandbox of its own and sets the address before the SDK loads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.draratix.android.sdk"})
public class DraraTixTest {
	// Shared by all tests; startApp clears it before each one. This initializer runs before the
	// static block below, so url() is ready when the property is set.
	static final StandInServer server = TestSupport.startServer();

	static {
		System.setProperty("draratix.baseUrl", server.url());
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private ActivityController<MainActivity> main;

	// Builds an image object under the server's img path; bare("close", 20, 20) gives a url ending
	// in img/close.png with width and height 20. The sizes are only what the JSON claims, not
	// those of the served picture.
	static String bare(String name, int width, int height) {
		return "{\"url\":\"" + server.url() + "img/" + name + ".png\",\"width\":" + width + ",\"height\":" + height + "}";
	}

	// Wraps the image object under an image key, the shape used for buttons and list images.
	static String image(String name, int width, int height) {
		return "{\"image\":" + bare(name, width, height) + "}";
	}

	// Builds one video offer with a single button image and a single splash screen. Its reward
	// token is tok- plus the id, and the splash's opt-out text No thanks is what the splash test
	// reads back.
	static String offer(String id, String title) {
		return "{\"id\":\"" + id + "\",\"title\":\"" + title + "\",\"reward_text\":\"50 Gems\",\"reward_id\":\"1\","
				+ "\"reward_token\":\"tok-" + id + "\",\"type\":\"video\",\"buttons\":[" + image("button", 40, 20) + "],"
				+ "\"splash_screens\":[{\"image\":" + bare("splash", 200, 100)
				+ ",\"dismiss_image\":" + bare("close", 20, 20)
				+ ",\"opt_out_text\":\"No thanks\",\"opt_out_color\":\"ff0000\",\"background_color\":\"000000\",\"background_alpha\":0.8}]}";
	}

	// The extra text goes right after the offers array, so it must be empty or begin with a comma.
	// The titles Come back later and Pick an offer are the ones the no-offers and list screens are
	// checked for.
	static String response(String offers, String extra) {
		return "{\"offers_available\":[" + offers + "]" + extra + ",\"ui_components\":{\"no_offer\":{\"title\":\"Come back later\","
				+ "\"title_color\":\"333333\",\"title_size\":18},\"offer_list\":{\"title\":\"Pick an offer\",\"title_color\":\"000000\","
				+ "\"title_size\":20,\"background_color\":\"ffffff\",\"background_alpha\":1" + LIST_IMAGES + "}}}";
	}

	// Assigned in the static block below; response reads it only when a test runs, after class
	// initialization is done.
	static final String LIST_IMAGES;

	static {
		StringBuilder images = new StringBuilder();
		for (String key : new String[] {"background_image", "title_background_image", "title_transition_image", "footer_image",
				"cell_background_pattern_image", "cell_alt_background_pattern_image", "cell_selected_background_pattern_image"}) {
			// Each of the seven list image keys gets an array of one button image; the list test
			// cuts two of them back out by exact text match.
			images.append(",\"").append(key).append("\":[").append(image("button", 40, 20)).append(']');
		}
		LIST_IMAGES = images.toString();
	}

	private void serveOffers(String json) {
		// Each call replaces the answer for the offers path, so a test can change what the next
		// request gets.
		server.reply("/embedded_offers/offers_available_json", json);
	}

	@Before
	public void startApp() {
		// Clearing the shared server makes the request counts in each test start at zero.
		server.reset();
		serveOffers(response(offer("o1", "Space Game"), ""));
		for (String name : new String[] {"button", "splash", "close"}) {
			// Every image path serves the same 4 by 4 PNG, while the SDK still reports the size
			// from the JSON, such as width 40 for the button.
			server.reply("/img/" + name + ".png", 200, "image/png", TestSupport.png(4, 4, 0xff3366cc));
		}
		// Tracking and visit endpoints only need a successful reply; the tests read what was sent
		// to them.
		for (String type : new String[] {"button", "banner", "splash", "splashCancelled", "splashOptedOut", "offerSelector", "userInfo"}) {
			server.reply("/trackings/" + type, "{}");
		}
		server.reply("/web_traffic_url_visits/create", "{}");
		// The helper and its storage must be reset before the launcher screen is created, because
		// its onCreate initialises the helper again with the ids from resources.
		DraraTixHelper.resetInstance();
		forgetStoredDeviceId();
		// The launcher screen is started but not shown: its banner, once measured, would ask for
		// offers of its own while each test asks for the offers it serves.
		main = Robolectric.buildActivity(MainActivity.class).create().start().postCreate(null).resume();
	}

	/** Each test is a new install: the SDK's storage holder, kept in a static, starts over */
	private static void forgetStoredDeviceId() {
		try {
			// The holder is a static field of a nested class, so it is set on a null target. A
			// renamed class or field throws, and the AssertionError then fails every test at once
			// instead of letting stored state carry over.
			java.lang.reflect.Field holder = Class.forName(DraraTixHelper.class.getName() + "$StorageHolder").getDeclaredField("_instance");
			holder.setAccessible(true);
			holder.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}


	/** Records what a request for offers called back with */
	static class Outcome implements OfferHolder.OnOffersAvailableResponseReceivedListener {
		OffersAvailableResponse offers;
		OffersAvailableResponse none;
		/**
		 * Boxed, so null means no error was heard even if an error code were zero.
		 */
		Integer error;

		/**
		 * True once any of the three callbacks has run.
		 */
		boolean heard() {
			return offers != null || none != null || error != null;
		}

		@Override
		public void onOffersAvailable(OffersAvailableResponse response) {
			offers = response;
		}

		@Override
		public void onNoOffersAvailable(OffersAvailableResponse response) {
			none = response;
		}

		@Override
		public void onError(int errorCode) {
			error = errorCode;
		}
	}

	private Outcome getOffers() throws InterruptedException {
		Outcome outcome = new Outcome();
		DraraTixHelper.getInstance().getOffers(outcome);
		// Waits up to ten seconds; a test that then reads a field that stayed null fails there.
		TestSupport.idleUntil(outcome::heard, 10000);
		return outcome;
	}

	private Intent nextStarted() {
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void initStoresDeviceIdAndStartsImageCache() {
		DraraTixHelper helper = DraraTixHelper.getInstance();
		assertNotNull(helper.getDeviceId());
		assertEquals("sdkhost-distributor", helper.getDistributorId());
		assertNotNull(ImageCacheManager.getInstance());
		// The prefs file may sit in the app's files dir or in the SDK's shared directory; either
		// counts.
		assertTrue(new File(app.getFilesDir(), "draratix_prefs.bin").exists()
				|| new File(DraraTixHelper.kDraraTixSharedDirectory, "draratix_prefs.bin").exists());

		// The user id, which the app left to the device id, follows a new device id.
		String before = helper.getUserId();
		helper.resetDeviceID();
		// The user id was left at the device id, so after the reset the two change together.
		assertTrue(!before.equals(helper.getUserId()));
		assertEquals(helper.getDeviceId(), helper.getUserId());
	}

	@Test
	public void offersRequestCallsBackWithOffersThenWithNone() throws Exception {
		Outcome first = getOffers();
		assertEquals("Space Game", first.offers.getOffersAvailable().get(0).getTitle());
		// The body is form encoded and carries the ids that the launcher screen read from
		// resources.
		String body = server.requests("/embedded_offers/offers_available_json").get(0).body;
		assertTrue(body.contains("distributorid=sdkhost-distributor"));
		assertTrue(body.contains("propertyid=sdkhost-property"));

		serveOffers(response("", ""));
		// These are still the first offers, because they are kept until marked shown, so this call
		// makes no request. After offersHaveBeenShown the next call fetches the empty list and
		// gets the no-offers callback, which makes 2 requests in all.
		assertNotNull(getOffers().offers);
		OfferHolder.getInstance().offersHaveBeenShown();
		assertNotNull(getOffers().none);
		assertEquals(2, server.requests("/embedded_offers/offers_available_json").size());
	}

	@Test
	public void httpErrorReachesOnErrorAfterOneRetry() throws Exception {
		server.reply("/embedded_offers/offers_available_json", 500, "text/plain", "down".getBytes());
		// A 500 is retried once and then passed to onError with the HTTP status as the code, so
		// two requests reach the server.
		assertEquals(Integer.valueOf(500), getOffers().error);
		assertEquals(2, server.requests("/embedded_offers/offers_available_json").size());
	}

	@Test
	public void buttonShowsItsImageAndReportsImpression() throws Exception {
		DraraTixButton button = DraraTixHelper.getInstance().createButton(main.get(), DraraTixButton.ButtonSize.SMALL);
		// A fixed 100 by 100 size and a shown window let the button lay out and load its image.
		main.get().addContentView(button, new ViewGroup.LayoutParams(100, 100));
		main.visible();
		TestSupport.idleUntil(() -> button.getVisibility() == View.VISIBLE, 10000);
		String impression = server.await("/trackings/button", 1, 5000).get(0).query;
		// The impression's query carries the image url, encoded as Uri.encode does it, together
		// with the JSON width of 40.
		assertTrue(impression.contains("image_url=" + Uri.encode(server.url() + "img/button.png")));
		assertTrue(impression.contains("image_width=40"));

		button.performClick();
		Intent viewer = nextStarted();
		assertEquals(DraraTixOfferViewerActivity.class.getName(), viewer.getComponent().getClassName());
		// The button stays disabled after the tap; the next test shows how such views are enabled
		// again through viewsToEnable when a result comes back.
		assertTrue(!button.isEnabled());
	}

	@Test
	public void baseActivityPassesResultToListenerAndReenablesViews() throws Exception {
		View waiting = new View(main.get());
		waiting.setEnabled(false);
		// A view disabled by hand and registered as waiting to be enabled again.
		DraraTixHelper.viewsToEnable.add(waiting);
		Offer offer = getOffers().offers.getOffersAvailable().get(0);
		DraraTixHelper.getInstance().displayOffer(main.get(), offer);
		Intent viewer = nextStarted();
		// The result reaches the launcher screen as an activity result, and its onOfferCompleted
		// writes the offer's title into the status text.
		shadowOf(main.get()).receiveResult(viewer, DraraTixHelper.OFFER_COMPLETED,
				new Intent().putExtra(DraraTixOfferViewerActivity.OFFER_KEY, offer));
		assertEquals("Offer completed: Space Game", statusText());
		assertTrue(waiting.isEnabled());

		DraraTixHelper.getInstance().displayOffer(main.get(), offer);
		// USER_OPTED_OUT with no data intent reaches onUserOptedOut.
		shadowOf(main.get()).receiveResult(nextStarted(), DraraTixHelper.USER_OPTED_OUT, null);
		assertEquals("Opted out of offers", statusText());
	}

	/** A screen of the app built on the fragment base activity, and a fragment that asks for a result */
	public static class FragmentScreen extends com.draratix.android.activities.DraraTixFragmentActivity {
		/**
		 * Empty: the test only needs the base class's routing of results.
		 */
		@Override public void onOfferCompleted(Offer offer) { }
		@Override public void onOfferCancelled(Offer offer) { }
		@Override public void onNoContentAvailable() { }
		@Override public void onUserOptedOut() { }
	}

	// Records only the result code it is handed, which proves that the result came through the
	// fragment.
	public static class AskingFragment extends android.support.v4.app.Fragment {
		int resultCode;

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			this.resultCode = resultCode;
		}
	}

	@Test
	public void fragmentBaseActivityHandsResultsToTheFragmentThatAsked() {
		FragmentScreen screen = Robolectric.buildActivity(FragmentScreen.class).setup().get();
		AskingFragment fragment = new AskingFragment();
		screen.getSupportFragmentManager().beginTransaction().add(fragment, "asking").commitNow();
		// Request code 7 is arbitrary; the result must reach this fragment's onActivityResult
		// through the screen's base class.
		fragment.startActivityForResult(new Intent(Intent.ACTION_PICK), 7);
		shadowOf(screen).receiveResult(nextStarted(), Activity.RESULT_OK, new Intent());
		assertEquals(Activity.RESULT_OK, fragment.resultCode);
	}

	private String statusText() {
		// The content view's first child is the launcher's vertical layout, and that layout's
		// first child is the status text, which is added before the banner.
		ViewGroup screen = (ViewGroup) ((ViewGroup) main.get().findViewById(android.R.id.content)).getChildAt(0);
		return ((TextView) screen.getChildAt(0)).getText().toString();
	}

	@Test
	public void transitionRoutesByNumberOfOffers() throws Exception {
		// Two offers lead to the list, one offer to the viewer, none to the no-offers screen, and
		// none with required_information to the form.
		String[][] cases = {
			{response(offer("o1", "A") + "," + offer("o2", "B"), ""), DraraTixOfferListActivity.class.getName()},
			{response(offer("o1", "A"), ""), DraraTixOfferViewerActivity.class.getName()},
			{response("", ""), DraraTixNoOffersActivity.class.getName()},
			{response("", ",\"required_information\":[{\"Name\":\"gender\",\"Type\":\"SingleSelectSet\"}]"),
				DraraTixRequiredInformationActivity.class.getName()}};
		for (String[] c : cases) {
			serveOffers(c[0]);
			// Marking the previous offers as shown makes getOffers fetch this case's response
			// instead of reusing the cached one.
			OfferHolder.getInstance().offersHaveBeenShown();
			getOffers();
			// handleTransition starts the screen that matches the offers just fetched, and
			// nextStarted reads that intent back.
			DraraTixViewUtilities.handleTransition(main.get(), null);
			assertEquals(c[1], nextStarted().getComponent().getClassName());
		}
	}

	@Test
	public void splashShowsOfferTracksItAndCancels() throws Exception {
		Offer offer = getOffers().offers.getOffersAvailable().get(0);
		DraraTixHelper.getInstance().displaySplashScreenForOffer(main.get(), offer);
		Intent started = nextStarted();
		// The splash is built from the intent the helper started and made visible so it can lay
		// out.
		ActivityController<DraraTixSplashActivity> splash = Robolectric.buildActivity(DraraTixSplashActivity.class, started).setup().visible();
		// The splash tracking call names the offer shown, here o1.
		TestSupport.idleUntil(() -> !server.requests("/trackings/splash").isEmpty(), 10000);
		assertTrue(server.requests("/trackings/splash").get(0).query.contains("offer=o1"));
		TextView optOut = splash.get().findViewById(R.id.draratix___opt_out);
		assertEquals("No thanks", optOut.getText().toString());
		assertEquals(View.VISIBLE, splash.get().findViewById(R.id.draratix___splash_image).getVisibility());

		splash.get().onBackPressed();
		// Back counts as a cancel and is reported to the splashCancelled tracking path.
		assertEquals(DraraTixHelper.OFFER_CANCELLED, shadowOf(splash.get()).getResultCode());
		assertEquals(1, server.await("/trackings/splashCancelled", 1, 5000).size());
	}

	@Test
	public void splashOptOutIsStoredAndEndsLaterSplashesAtOnce() throws Exception {
		getOffers();
		// The splash is given no offers of its own here.
		DraraTixHelper.getInstance().displaySplashScreen(main.get(), new ArrayList<>());
		// Paused and resumed before the offers that its first layout asked for come, the splash
		// still gets them.
		ActivityController<DraraTixSplashActivity> splash = Robolectric.buildActivity(DraraTixSplashActivity.class, nextStarted())
				.create().start().resume();
		// The global layout callback is called by hand because this splash is never made visible.
		splash.get().onGlobalLayout();
		splash.pause().resume();
		TestSupport.idleUntil(() -> !server.requests("/trackings/splash").isEmpty(), 10000);
		// The single offer that came back is the one that the splash stands for.
		assertTrue(server.requests("/trackings/splash").get(0).query.contains("offer=o1"));
		splash.get().findViewById(R.id.draratix___opt_out).performClick();
		assertEquals(DraraTixHelper.USER_OPTED_OUT, shadowOf(splash.get()).getResultCode());
		// The opt-out is stored on the helper and is not only returned as a result.
		assertTrue(DraraTixHelper.getInstance().isUserOptedOut());

		// A later splash finishes while it is being created, before its layout is set, so its
		// opt-out view is not found.
		DraraTixSplashActivity again = Robolectric.buildActivity(DraraTixSplashActivity.class).setup().get();
		assertTrue(again.isFinishing());
		assertEquals(null, again.findViewById(R.id.draratix___opt_out));
	}

	@Test
	public void splashWithoutFittingScreenSaysSo() throws Exception {
		// An offer with no splash screens, so no splash fits.
		serveOffers("{\"offers_available\":[{\"id\":\"o3\",\"title\":\"Plain\"}]}");
		DraraTixHelper.getInstance().displaySplashScreen(main.get(), null);
		DraraTixSplashActivity splash = Robolectric.buildActivity(DraraTixSplashActivity.class, nextStarted()).setup().visible().get();
		TestSupport.idleUntil(splash::isFinishing, 10000);
		// The splash ends with NO_OFFER_AVAILABLE and says so in a toast.
		assertEquals(DraraTixHelper.NO_OFFER_AVAILABLE, shadowOf(splash).getResultCode());
		assertEquals("No offers to show", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void offerListShowsCellsTracksAndOpensViewer() throws Exception {
		// The list comes without an alternate cell pattern and without a footer.
		String offers = response(offer("o1", "Space Game") + "," + offer("o2", "Farm Life"), "");
		for (String missing : new String[] {"cell_alt_background_pattern_image", "footer_image"}) {
			// The removed text must match the builder's output exactly, leading comma included, or
			// the images stay in.
			offers = offers.replace(",\"" + missing + "\":[" + image("button", 40, 20) + "]", "");
		}
		serveOffers(offers);
		getOffers();
		DraraTixViewUtilities.handleTransition(main.get(), null);
		ActivityController<DraraTixOfferListActivity> list = Robolectric.buildActivity(DraraTixOfferListActivity.class, nextStarted()).setup();
		// The cells are added later, so the test waits up to ten seconds for the first one.
		TestSupport.idleUntil(() -> ((LinearLayout) list.get().findViewById(R.id.draratix___info_container)).getChildCount() > 0, 10000);
		LinearLayout cells = list.get().findViewById(R.id.draratix___info_container);
		assertTrue(texts(cells).contains("Space Game"));
		assertTrue(texts(cells).contains("Farm Life"));
		// The reward text 50 Gems comes from each offer's reward_text.
		assertTrue(texts(cells).contains("50 Gems"));
		assertEquals("Pick an offer", ((TextView) list.get().findViewById(R.id.draratix___title)).getText().toString());
		assertEquals(1, server.await("/trackings/offerSelector", 1, 5000).size());

		View cell = cells.getChildAt(0);
		assertOnScreen(cell);
		// The cell is checked to be on screen first, so the click matches a tap a user could make.
		cell.performClick();
		assertEquals(DraraTixOfferViewerActivity.class.getName(), nextStarted().getComponent().getClassName());

		list.get().onBackPressed();
		assertEquals(DraraTixHelper.OFFER_CANCELLED, shadowOf(list.get()).getResultCode());
	}

	/** A user can see and tap the view: it has a height and lies inside the visible window */
	private static void assertOnScreen(View view) {
		// Idling the main looper runs the pending layout passes, so the height and the visible
		// rect are current.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(view.getHeight() > 0);
		assertTrue(view.getGlobalVisibleRect(new Rect()));
	}

	// Collects text depth first; buttons are TextViews too, so their labels count.
	private static List<String> texts(View view) {
		List<String> found = new ArrayList<>();
		if (view instanceof TextView) {
			found.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				found.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return found;
	}

	@Test
	public void noOffersScreenShowsServerTitle() throws Exception {
		serveOffers(response("", ""));
		getOffers();
		// Built without an intent, the screen shows the offers response fetched just above.
		DraraTixNoOffersActivity screen = Robolectric.buildActivity(DraraTixNoOffersActivity.class).setup().get();
		TestSupport.idleUntil(() -> screen.findViewById(R.id.draratix___title).getVisibility() == View.VISIBLE, 10000);
		assertEquals("Come back later", ((TextView) screen.findViewById(R.id.draratix___title)).getText().toString());
		// The progress view is hidden once the title is shown.
		assertEquals(View.GONE, screen.findViewById(R.id.draratix___progress).getVisibility());
	}

	@Test
	public void requiredInformationFormChecksCompletenessAndPostsValues() throws Exception {
		serveOffers(response("", ",\"required_information\":[{\"Name\":\"gender\",\"Title\":\"Gender\",\"Type\":\"SingleSelectSet\","
				+ "\"Values\":[{\"Label\":\"Female\",\"Value\":\"f\"},{\"Label\":\"Male\",\"Value\":\"m\"}]}]"));
		getOffers();
		ActivityController<DraraTixRequiredInformationActivity> form = Robolectric.buildActivity(DraraTixRequiredInformationActivity.class).setup();
		// The server gave no form styling: the form shows at once and reports its impression.
		assertEquals(View.GONE, form.get().findViewById(R.id.draratix___progress).getVisibility());
		assertEquals(1, server.await("/trackings/userInfo", 1, 5000).size());
		LinearLayout container = form.get().findViewById(R.id.draratix___info_container);
		Button submit = null;
		RadioGroup choices = null;
		// The submit button and the radio group are found by type among the container's children.
		for (int i = 0; i < container.getChildCount(); i++) {
			View child = container.getChildAt(i);
			if (child instanceof Button) {
				submit = (Button) child;
			} else if (child instanceof RadioGroup) {
				choices = (RadioGroup) child;
			}
		}
		assertOnScreen(choices.getChildAt(0));
		assertOnScreen(submit);
		submit.performClick();
		// With nothing chosen the form only shows a toast, and the offers request count stays at
		// the 1 made by getOffers above.
		assertEquals("Please fill in all fields.", ShadowToast.getTextOfLatestToast());
		assertEquals(1, server.requests("/embedded_offers/offers_available_json").size());

		// The next request, made by a complete submit, gets one offer back.
		serveOffers(response(offer("o1", "Space Game"), ""));
		((RadioButton) choices.getChildAt(0)).setChecked(true);
		submit.performClick();
		TestSupport.idleUntil(form.get()::isFinishing, 10000);
		assertEquals(DraraTixHelper.REQUIRED_INFO_ENTERED, shadowOf(form.get()).getResultCode());
		// The second offers request carries f, the chosen radio's value, for gender.
		assertTrue(server.requests("/embedded_offers/offers_available_json").get(1).body.contains("gender=f"));
	}

	@Test
	public void webTrafficWalksPagesInOrderAndFinishesWithCompletionUrl() throws Exception {
		// Threads alive before the screen starts, to tell its timer threads apart from any others.
		java.util.Set<Thread> threadsBefore = Thread.getAllStackTraces().keySet();
		// A visit time of zero, viewing id 9 and two pages; the completion url is returned at the
		// end.
		WebTrafficObject traffic = DataUtils.inflate("{\"completion_url\":\"" + server.url() + "done\",\"minimum_visit_time_in_seconds\":0,"
				+ "\"viewing_id\":9,\"urls\":[{\"url\":\"" + server.url() + "page1\"},{\"url\":\"" + server.url() + "page2\"}]}", WebTrafficObject.class);
		Intent intent = new Intent(app, DraraTixWebTrafficActivity.class).putExtra(DraraTixWebTrafficActivity.kWebTrafficObjectKey, traffic);
		ActivityController<DraraTixWebTrafficActivity> screen = Robolectric.buildActivity(DraraTixWebTrafficActivity.class, intent).setup();
		WebView web = screen.get().findViewById(R.id.draratix___webView);
		assertEquals(server.url() + "page1", shadowOf(web).getLastLoadedUrl());
		assertTrue(server.await("/web_traffic_url_visits/create", 1, 5000).get(0).body.contains("viewing_id=9"));

		// Recreating the screen keeps it on the first page.
		screen.recreate();
		web = screen.get().findViewById(R.id.draratix___webView);
		assertEquals(server.url() + "page1", shadowOf(web).getLastLoadedUrl());

		// A full-screen video shown by the page and closed with back leaves the page in place.
		shadowOf(web).getWebChromeClient().onShowCustomView(new View(screen.get()), () -> { });
		// Back while the custom view is shown closes that view and leaves the page showing.
		screen.get().onBackPressed();
		assertTrue(web.isAttachedToWindow() && web.isShown());
		// One that the page closes by itself leaves nothing over the page.
		shadowOf(web).getWebChromeClient().onShowCustomView(new View(screen.get()), () -> { });
		shadowOf(web).getWebChromeClient().onHideCustomView();
		ViewGroup overlay = screen.get().findViewById(R.id.draratix___webViewWrapper);
		// The wrapper that held the custom view is emptied and hidden.
		assertTrue(overlay.getChildCount() == 0 && overlay.getVisibility() == View.GONE);

		Button next = screen.get().findViewById(R.id.draratix___next_finish_button);
		// The button is enabled by hand instead of waiting for the screen to enable it.
		next.setEnabled(true);
		next.performClick();
		assertEquals(server.url() + "page2", shadowOf((WebView) screen.get().findViewById(R.id.draratix___webView)).getLastLoadedUrl());
		next.setEnabled(true);
		// On the last page the same button finishes the screen with RESULT_OK and the completion
		// url.
		next.performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(screen.get()).getResultCode());
		assertEquals(server.url() + "done", shadowOf(screen.get()).getResultIntent().getStringExtra(DraraTixWebTrafficActivity.COMPLETION_URL_KEY));

		// The screens' timer threads end with them.
		screen.destroy();
		// java.util.Timer names its threads Timer- plus a number; the wait passes once no such
		// thread started during this test is alive.
		TestSupport.idleUntil(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(thread -> thread.getName().startsWith("Timer-") && !threadsBefore.contains(thread)), 5000);
	}

	@Test
	public void offerViewerCompletesOrCancelsTheOffer() throws Exception {
		Offer offer = getOffers().offers.getOffersAvailable().get(0);
		Intent intent = new Intent(app, DraraTixOfferViewerActivity.class).putExtra(DraraTixOfferViewerActivity.OFFER_KEY, offer);
		DraraTixOfferViewerActivity viewer = Robolectric.buildActivity(DraraTixOfferViewerActivity.class, intent).setup().get();
		// The viewer's WebView is the first child of its root layout.
		WebView web = (WebView) ((ViewGroup) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		String player = shadowOf(web).getLastLoadedUrl();
		assertTrue(player.startsWith(server.url() + "embedded_offers/player?"));
		// The player url joins the offer type and the id, so video and o1 give offer=video-o1.
		assertTrue(player.contains("offer=video-o1"));
		// The client catches a draratix completed url, sets OFFER_COMPLETED and returns the offer
		// in the result.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "draratix://completed"));
		assertEquals(DraraTixHelper.OFFER_COMPLETED, shadowOf(viewer).getResultCode());
		assertEquals("o1", ((Offer) shadowOf(viewer).getResultIntent().getSerializableExtra(DraraTixOfferViewerActivity.OFFER_KEY)).getId());

		// A second viewer built from the same intent checks the cancel path.
		DraraTixOfferViewerActivity cancelled = Robolectric.buildActivity(DraraTixOfferViewerActivity.class, intent).setup().get();
		cancelled.onBackPressed();
		assertEquals(DraraTixHelper.OFFER_CANCELLED, shadowOf(cancelled).getResultCode());
	}

	/** An app install that the offer asks for, for the install service to watch */
	private Intent watchInstall(String appId) throws InterruptedException {
		// The holder names the app to install, the url that confirms completion and the offer it
		// belongs to.
		ApplicationInstallHolder holder = new ApplicationInstallHolder();
		holder.appId = appId;
		holder.appName = "Other Game";
		holder.completionURL = server.url() + "installed";
		holder.offer = getOffers().offers.getOffersAvailable().get(0);
		return new Intent(app, ApplicationInstallService.class).putExtra(ApplicationInstallService.HOLDER_KEY, holder);
	}

	/** The app is installed, and the system says so */
	private void install(String appId) {
		PackageInfo installed = new PackageInfo();
		installed.packageName = appId;
		installed.applicationInfo = new android.content.pm.ApplicationInfo();
		installed.applicationInfo.packageName = appId;
		// The package manager must know the package as well as receive the broadcast that
		// announces it.
		shadowOf(app.getPackageManager()).installPackage(installed);
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + appId)));
		// Idling the main looper lets the broadcast's receivers run before the test checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void installServicePostsNotificationOnceTheAppIsInstalled() throws Exception {
		Robolectric.buildService(ApplicationInstallService.class, watchInstall("com.other.game")).create().startCommand(0, 1);
		// Starting the service sends the user to the store page for the app id.
		assertEquals("market://details?id=com.other.game", nextStarted().getDataString());

		install("com.other.game");
		// Notification id 1 holds the claim prompt.
		Notification posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
		assertEquals("Tap to Claim Your Reward", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Application Install Complete", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// The next screen of the app created delivers the pending reward through the offer viewer.
		Robolectric.buildActivity(MainActivity.class).setup();
		// The next launcher screen created hands out the pending reward as an offer viewer intent.
		Intent reward = nextStarted();
		assertEquals(DraraTixOfferViewerActivity.class.getName(), reward.getComponent().getClassName());
		DraraTixOfferViewerActivity viewer = Robolectric.buildActivity(DraraTixOfferViewerActivity.class, reward).setup().get();
		WebView web = (WebView) ((ViewGroup) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		// The reward viewer loads the holder's completion url and completes when that page
		// finishes loading.
		assertEquals(server.url() + "installed", shadowOf(web).getLastLoadedUrl());
		shadowOf(web).getWebViewClient().onPageFinished(web, server.url() + "installed");
		assertEquals(DraraTixHelper.OFFER_COMPLETED, shadowOf(viewer).getResultCode());
	}

	@Test
	public void installServiceKeepsARemovalAcrossAKilledProcess() throws Exception {
		Intent add = watchInstall("com.dropped.game");
		org.robolectric.android.controller.ServiceController<ApplicationInstallService> service =
				Robolectric.buildService(ApplicationInstallService.class, add).create().startCommand(0, 1);
		// Start id 2 with REMOVE_HOLDER_KEY drops the watch that start 1 added.
		service.withIntent(new Intent(add).putExtra(ApplicationInstallService.REMOVE_HOLDER_KEY, true)).startCommand(0, 2);

		// The process dies without onDestroy; the next service knows only what was saved.
		Robolectric.buildService(ApplicationInstallService.class).create();
		install("com.dropped.game");
		// Zero notifications after the install shows that the new service read back the saved
		// removal.
		assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
	}

	@Test
	public void rewardKeepsItsDrawableThroughAParcel() {
		android.os.Parcel parcel = android.os.Parcel.obtain();
		// Only the drawable and the title are checked after the round trip.
		new DraraTixReward(1, 0.5f, 10, "Gems", android.R.drawable.star_on).writeToParcel(parcel, 0);
		// The parcel must be rewound to position 0 before reading, or createFromParcel would start
		// after the written data.
		parcel.setDataPosition(0);
		DraraTixReward copy = DraraTixReward.CREATOR.createFromParcel(parcel);
		assertEquals(android.R.drawable.star_on, copy.getDrawable());
		assertEquals("Gems", copy.getTitle());
		parcel.recycle();
	}

	@Test
	public void imageRulesEmptyListsWidthConstraintAndFailedLoad() throws Exception {
		// A missing array key gives an empty list, not null.
		assertEquals(0, DataUtils.inflateArray(new JSONObject("{}"), "banners", ImageWrapper.class).size());
		// forWidth(320) keeps the width at 320 and leaves the height unbounded at
		// Integer.MAX_VALUE.
		assertEquals(Integer.MAX_VALUE, SizeConstraint.forWidth(320).height);
		assertEquals(320, SizeConstraint.forWidth(320).width);

		// A one-slot array, because the anonymous listener can only capture effectively final
		// locals.
		final String[] failed = new String[1];
		// The server has no reply for missing.png, so the cache reports a load failure with the
		// same url.
		ImageCacheManager.getInstance().fetchAndNotify(server.url() + "img/missing.png", new ImageCacheManager.OnImageLoadedListener() {
			@Override
			public void onImageLoaded(String url, Object data) {
			}

			@Override
			public void onLoadFailure(String url, Object data) {
				failed[0] = url;
			}
		}, null);
		TestSupport.idleUntil(() -> failed[0] != null, 10000);
		assertEquals(server.url() + "img/missing.png", failed[0]);
	}
}
