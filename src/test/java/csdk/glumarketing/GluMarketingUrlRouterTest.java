/*
 * Opens GluMarketingUrlRouter as an activity with a VIEW link and checks what it starts. An
 * allowed https link inside the link parameter is opened with the app id and custom data appended
 * to its query. Other hosts, a lookalike host, a missing parameter or a disabled router start
 * nothing, and the router finishes itself either way. makeUrl and ConfigUtil's dotted-path lookups
 * are checked on plain maps.
 */
package csdk.glumarketing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import csdk.glumarketing.util.ConfigUtil;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import org.example.sdkhost.MainActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GluMarketingUrlRouterTest {
	/**
	 * The host activity is set up before each test, before any link is routed.
	 */
	@Before
	public void startApp() {
		Robolectric.buildActivity(MainActivity.class).setup();
	}

	/**
	 * Leaves the router internally disabled after each test, the state in which the refusal test
	 * shows that an allowed link opens nothing.
	 */
	@After
	public void reset() {
		GluMarketingUrlRouter.setInternalDisabled(true);
	}

	/**
	 * Builds the router with a VIEW intent for the link, requires it to finish itself, and returns
	 * the activity it started, or null when it started none.
	 */
	private Intent route(String link) {
		Activity router = Robolectric.buildActivity(GluMarketingUrlRouter.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
		assertTrue(router.isFinishing());
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void allowedLinkOpensTargetWithQueryParameters() {
		// The space in the custom data comes out as a + in the target's query.
		GluMarketingUrlRouter.setCustomData("a b");
		Intent opened = route("sdkhost://open?link=" + Uri.encode("https://example.com/promo?x=1"));
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		Uri target = opened.getData();
		assertEquals("example.com", target.getHost());
		assertEquals("1", target.getQueryParameter("x"));
		assertEquals("org.example.sdkhost", target.getQueryParameter("appID"));
		assertEquals("a+b", target.getQueryParameter("customDataCrossPromo"));
	}

	@Test
	public void refusedOrUnroutedLinksOpenNothing() {
		assertNull(route("sdkhost://open?link=" + Uri.encode("https://other.org/promo")));
		// A host that only starts with example.com is refused.
		assertNull(route("sdkhost://promo?link=example.com.evil-example.net%2Fsale"));
		assertNull(route("sdkhost://open"));
		GluMarketingUrlRouter.setInternalDisabled(true);
		assertNull(route("sdkhost://open?link=" + Uri.encode("https://example.com/promo")));
	}

	@Test
	public void makeUrlRewritesOnlyTheLinkEntry() {
		Map<String, Object> firebaseLink = new LinkedHashMap<>();
		firebaseLink.put("link", "https://example.com/game");
		firebaseLink.put("apn", "org.other");
		Map<String, Object> info = new HashMap<>();
		info.put("prefix", "links.example.com");
		info.put("path", "/go");
		info.put("firebaseLink", firebaseLink);

		// Passing true adds d=1. The prefix and path form the https base, the other firebaseLink
		// entries such as apn pass through, and only link is rewritten to carry appID.
		Uri made = GluMarketingUrlRouter.makeUrl(info, true, null);
		assertEquals("https://links.example.com/go", made.buildUpon().clearQuery().build().toString());
		assertEquals("org.other", made.getQueryParameter("apn"));
		assertEquals("1", made.getQueryParameter("d"));
		assertEquals("org.example.sdkhost", Uri.parse(made.getQueryParameter("link")).getQueryParameter("appID"));
		// With no prefix, path or firebaseLink in the map, makeUrl gives null.
		assertNull(GluMarketingUrlRouter.makeUrl(new HashMap<>(), false, null));
	}

	@Test
	public void configUtilReadsDottedPathsAndFallsBack() {
		Map<String, Object> inner = new HashMap<>();
		inner.put("all", true);
		inner.put("name", "x");
		Map<String, Object> config = new HashMap<>();
		config.put("debug", inner);
		config.put("flat.key", "y");
		// A dotted key walks nested maps, yet a flat key that contains the dots is still found. A
		// value of the wrong type, a missing key or a null config gives the default.
		assertTrue(ConfigUtil.getBoolean(config, "debug.all", false));
		assertEquals("x", ConfigUtil.getString(config, "debug.name", null));
		assertEquals("y", ConfigUtil.getString(config, "flat.key", null));
		assertEquals(inner, ConfigUtil.getMap(config, "debug", null));
		assertEquals("d", ConfigUtil.getString(config, "debug.all", "d"));
		assertEquals("d", ConfigUtil.getString(config, "debug.none", "d"));
		assertEquals("d", ConfigUtil.getString(null, "debug", "d"));
		assertNull(ConfigUtil.getMap(config, "flat.key", null));
	}
}
