package org.example.sdkhost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.draratix.android.sdk.DraraTixBanner;
import com.draratix.android.sdk.DraraTixHelper;
import com.draratix.android.sdk.activity.DraraTixOfferViewerActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import standin.StandInServer;

/**
 * The offer wall reads its server address once per class loader: this class has a sandbox of
 * its own (its own instrumented packages) and sets the address before the SDK loads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.draratix.android"})
public class AppStartTest {
	static final StandInServer server = TestSupport.startServer();

	static {
		System.setProperty("draratix.baseUrl", server.url());
		server.reply("/embedded_offers/offers_available_json", "{\"offers_available\":[{\"id\":\"o1\",\"title\":\"Sample offer\","
				+ "\"reward_id\":\"1\",\"banners\":[{\"image\":{\"url\":\"" + server.url() + "banner.png\",\"width\":60,\"height\":20}}]}]}")
				.reply("/banner.png", 200, "image/png", TestSupport.png(60, 20, 0xff2e7d32))
				.reply("/trackings/banner", "{}");
	}

	/** Each test is a new start of the app: the offer wall's statics drop a request left in flight */
	@Before
	public void resetOfferWall() {
		DraraTixHelper.resetInstance();
	}

	@Test
	public void launchIntentStartsMainActivity() {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

		Activity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		assertFalse(activity.isFinishing());
	}

	@Test
	public void launcherScreenHoldsTheOfferBannerWhichOpensTheOfferWall() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ViewGroup screen = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		View banner = screen.getChildAt(1);
		assertEquals(DraraTixBanner.class, banner.getClass());
		TestSupport.idleUntil(() -> banner.getVisibility() == View.VISIBLE, 10000);
		// The banner is the single offer's own, so its impression names that offer.
		java.util.List<standin.StandInServer.Request> impressions = server.await("/trackings/banner", 1, 5000);
		assertTrue(impressions.get(impressions.size() - 1).query.contains("offer=o1"));

		banner.performClick();
		Intent offerWall = shadowOf(activity).getNextStartedActivity();
		assertEquals(DraraTixOfferViewerActivity.class.getName(), offerWall.getComponent().getClassName());
		shadowOf(activity).receiveResult(offerWall, DraraTixHelper.OFFER_CANCELLED, null);
		assertEquals("Offer cancelled", ((TextView) screen.getChildAt(0)).getText().toString());
	}
}
