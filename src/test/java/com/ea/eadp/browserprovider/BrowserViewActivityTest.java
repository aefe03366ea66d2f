/*
 * Drives BrowserViewActivity under Robolectric through two paths, an in-app WebView and a Custom
 * Tabs browser reached through CustomTabActivity, and checks which host callbacks fire and in what
 * order. The callbacks are read from the static calls list of ShadowBrowserViewActivity. clearHost
 * empties that list before each test. Each test opens the activity with show, drives the flow to
 * an outcome, then destroys the controller, so onBrowserDispose is recorded last, after the
 * outcome callback.
 */
package com.ea.eadp.browserprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.customtabs.CustomTabsService;
import android.webkit.WebView;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BrowserViewActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void clearHost() {
		// calls is static and outlives each test, so it must be emptied here; otherwise the
		// exact-list assertions would also see entries from earlier tests.
		ShadowBrowserViewActivity.calls.clear();
	}

	/**
	 * Uses the public static entry, which only queues an activity start on the application; the
	 * queued intent is checked, then built and run to resumed through setup. The handle 42L must
	 * come back as EXTRA_CPP_OBJ, since every expected callback string prints it.
	 */
	private ActivityController<BrowserViewActivity> show(String url, String redirect) {
		BrowserViewActivity.show(app, url, redirect, 42L);
		// getNextStartedActivity removes the intent from the queue, so later calls in a test see
		// only intents started after this one.
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(BrowserViewActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(42L, started.getLongExtra(Constants.EXTRA_CPP_OBJ, 0));
		return Robolectric.buildActivity(BrowserViewActivity.class, started).setup();
	}

	/**
	 * Registers a service that answers the Custom Tabs connection action; with it present, show
	 * starts CustomTabActivity instead of loading the WebView, as the two customTab tests check.
	 */
	private void installCustomTabsBrowser() {
		ComponentName browser = new ComponentName("com.browser", "com.browser.TabsService");
		shadowOf(app.getPackageManager()).addServiceIfNotPresent(browser);
		shadowOf(app.getPackageManager()).addIntentFilterForService(browser, new IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION));
	}

	@Test
	public void webViewReportsCallbackUrlAtRedirect() {
		ActivityController<BrowserViewActivity> controller = show("https://login.example.com/", "https://app.example.com/done");
		BrowserViewActivity activity = controller.get();
		WebView webView = activity.mWebView;
		assertEquals("https://login.example.com/", shadowOf(webView).getLastLoadedUrl());

		// Calls the WebView client as a navigation would; a URL made of the redirect plus a query,
		// here ?code=7, is reported whole as the callback URL and finishes the activity.
		shadowOf(webView).getWebViewClient().onPageStarted(webView, "https://app.example.com/done?code=7", null);
		assertTrue(activity.isFinishing());
		controller.destroy();
		assertEquals(Arrays.asList("onBrowserCallbackUrl(42, https://app.example.com/done?code=7)", "onBrowserDispose(42)"),
				ShadowBrowserViewActivity.calls);
	}

	@Test
	public void backOnFirstPageCancels() {
		ActivityController<BrowserViewActivity> controller = show("https://login.example.com/", "https://app.example.com/done");
		// Back on the first loaded page has no history to go back to, so it ends the flow with
		// onBrowserCancel.
		controller.get().onBackPressed();
		controller.destroy();
		assertEquals(Arrays.asList("onBrowserCancel(42)", "onBrowserDispose(42)"), ShadowBrowserViewActivity.calls);
	}

	@Test
	public void missingRedirectIsError105() {
		// An empty redirect is reported as error 105 with that message; the controller is
		// destroyed in the same statement so the dispose record follows.
		show("https://login.example.com/", "").destroy();
		assertEquals(Arrays.asList("onBrowserError(42, 105, Redirect Url is missing.)", "onBrowserDispose(42)"),
				ShadowBrowserViewActivity.calls);
	}

	@Test
	public void customTabReturnsRedirectAsCallbackUrl() {
		installCustomTabsBrowser();
		// A custom-scheme redirect with a Custom Tabs browser installed: the next started activity
		// is CustomTabActivity, not a loaded WebView page.
		ActivityController<BrowserViewActivity> browser = show("https://login.example.com/", "sdkhostauth://done");
		Intent tabIntent = shadowOf(app).getNextStartedActivity();
		assertEquals(CustomTabActivity.class.getName(), tabIntent.getComponent().getClassName());

		// Setting up the tab activity opens the login URL in the browser through a VIEW intent
		// carrying it as data.
		ActivityController<CustomTabActivity> tab = Robolectric.buildActivity(CustomTabActivity.class, tabIntent).setup();
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(Uri.parse("https://login.example.com/"), opened.getData());
		// Pausing and then delivering the redirect through a new intent mirrors the browser
		// sending the user back to the app scheme; on resume the tab activity sets RESULT_OK and
		// finishes.
		tab.pause().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("sdkhostauth://done?code=9"))).resume();
		assertTrue(tab.get().isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(tab.get()).getResultCode());

		// Robolectric does not route the result back by itself, so it is handed to the browser
		// activity with the same request intent; the result intent carries the full callback URL.
		shadowOf(browser.get()).receiveResult(tabIntent, Activity.RESULT_OK, shadowOf(tab.get()).getResultIntent());
		browser.destroy();
		assertEquals(Arrays.asList("onBrowserCallbackUrl(42, sdkhostauth://done?code=9)", "onBrowserDispose(42)"),
				ShadowBrowserViewActivity.calls);
	}

	@Test
	public void customTabErrorAndReturnWithoutRedirect() {
		installCustomTabsBrowser();
		ActivityController<BrowserViewActivity> browser = show("https://login.example.com/", "sdkhostauth://done");
		Intent tabIntent = shadowOf(app).getNextStartedActivity();
		ActivityController<CustomTabActivity> tab = Robolectric.buildActivity(CustomTabActivity.class, tabIntent).setup();
		// Resuming with no new intent means the user came back without reaching the redirect,
		// which the tab activity reports as RESULT_CANCELED.
		tab.pause().resume();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(tab.get()).getResultCode());

		// The error branch is fed directly: RESULT_ERROR with an EXTRA_ERROR message reaches the
		// host as code 100 with that message.
		shadowOf(browser.get()).receiveResult(tabIntent, CustomTabActivity.RESULT_ERROR,
				new Intent().putExtra(Constants.EXTRA_ERROR, "no browser"));
		browser.destroy();
		assertEquals(Arrays.asList("onBrowserError(42, 100, no browser)", "onBrowserDispose(42)"),
				ShadowBrowserViewActivity.calls);
	}
}
