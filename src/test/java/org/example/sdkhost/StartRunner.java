/*
 * Points the app's SDKs at one local HTTP server through system properties and canned replies,
 * then starts a single component through an intent built from system properties and chosen by the
 * class's type. Main-looper idles, pending jobs and short sleeps let background work and its
 * posted callbacks finish before anything is read. An optional tap follows the same wait-and-idle
 * pattern. The run ends by printing the visible text, saving a bitmap of the decor view, and
 * printing the intents, native calls, server requests and notifications the run produced.
 */
package org.example.sdkhost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.ea.eadp.browserprovider.ShadowBrowserViewActivity;
import com.ea.eadp.notifications.NotificationService;
import com.helpshift.Dispatcher;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import standin.StandInServer;

/**
 * Starts the app under Robolectric as a device would (not a test: run it with
 * {@code mvn -q test -Dtest=StartRunner}). Without {@code -Dcomponent} it launches the package's
 * LAUNCHER activity; with {@code -Dcomponent=<class>} (and optional {@code -Ddata=<uri>},
 * {@code -Dextra.<name>=<value>}) it starts that activity, service or receiver of the manifest.
 * With {@code -Dtap=<text>} it then taps the shown view whose text, or class simple name, is that.
 * It prints the screen's visible text and what the app started, and saves target/start.png.
 * The SDKs' outside servers are played by one {@link StandInServer} on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRunner {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		StandInServer server = new StandInServer();
		server.reply("/track", "{}");
		// These properties are set before any component starts, so code that reads them while
		// starting already sees the local server's address.
		System.setProperty(NotificationService.TRACKING_URL_PROPERTY, server.url() + "track");
		server.reply("/updates", "{\"poll_interval\":5}");
		System.setProperty(Dispatcher.BACKEND_URL_PROPERTY, server.url());
		server.reply("/tracking/userData.php", "{\"kAOBUserIdKey\":1}")
				.reply("/serving/config.php", "{}")
				.reply("/serving/ip.php", "{\"kAOBSerializationKeyIPAddress\":\"127.0.0.1\"}")
				.reply("/serving/serve_0_7.php", "{\"success\":true,\"kAOBSerializationKeyZones\":{}}");
		System.setProperty("renletor.server", server.url().substring(0, server.url().length() - 1));
		server.reply("/banner.png", 200, "image/png", TestSupport.png(300, 50, 0xff2e7d32));
		// The banner URL in this reply is built from server.url(), so the image it names is served
		// by the /banner.png reply set just above.
		server.reply("/embedded_offers/offers_available_json", "{\"offers_available\":[{\"id\":\"o1\",\"title\":\"Sample offer\","
				+ "\"reward_id\":\"1\",\"reward_text\":\"10 coins\",\"banners\":[{\"image\":{\"url\":\"" + server.url()
				+ "banner.png\",\"width\":300,\"height\":50}}]}],\"ui_components\":{\"no_offer\":{\"title\":\"No offers today\"}}}");
		for (String tracking : new String[] {"banner", "button", "splash", "offerSelector", "userInfo"}) {
			server.reply("/trackings/" + tracking, "{}");
		}
		System.setProperty("draratix.baseUrl", server.url());
		String component = System.getProperty("component", "");
		Intent intent;
		if (component.isEmpty()) {
			intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		} else {
			intent = new Intent().setComponent(new ComponentName(app, component));
		}
		if (System.getProperty("data") != null) {
			intent.setData(Uri.parse(System.getProperty("data")));
		}
		for (Map.Entry<Object, Object> e : System.getProperties().entrySet()) {
			String key = e.getKey().toString();
			if (key.startsWith("extra.")) {
				// substring(6) removes the six characters of "extra.": -Dextra.id=5 puts the extra
				// "id" with the string "5". Every extra is a String.
				intent.putExtra(key.substring(6), e.getValue().toString());
			}
		}
		// The class is loaded by name only to choose how to start it. Anything that is neither an
		// Activity nor a Service is cast to BroadcastReceiver and built with its no-argument
		// constructor.
		Class<?> cls = Class.forName(intent.getComponent().getClassName());
		System.out.println("Starting " + cls.getName() + " with " + intent);
		Activity activity = null;
		if (Activity.class.isAssignableFrom(cls)) {
			activity = Robolectric.buildActivity(cls.asSubclass(Activity.class), intent).setup().visible().get();
		} else if (Service.class.isAssignableFrom(cls)) {
			// Creates the service, then delivers the intent once with flags 0 and start id 1.
			Robolectric.buildService(cls.asSubclass(Service.class), intent).create().startCommand(0, 1);
		} else {
			((BroadcastReceiver) cls.getDeclaredConstructor().newInstance()).onReceive(app, intent);
		}
		// First runs tasks already posted to the main looper. Then any queued jobs run. The
		// one-second sleep gives worker threads time to post results, which the second idle
		// delivers.
		shadowOf(Looper.getMainLooper()).idle();
		if (JobSchedulerDriver.pendingWork() > 0) {
			JobSchedulerDriver.runJobs();
		}
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		String tap = System.getProperty("tap");
		if (tap != null && activity != null) {
			View target;
			// Polls for the view every 50 ms, for up to 10 seconds, idling between tries, because
			// the view may appear only after background replies arrive.
			long end = System.currentTimeMillis() + 10000;
			while ((target = find(activity.getWindow().getDecorView(), tap)) == null && System.currentTimeMillis() < end) {
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idle();
			}
			System.out.println(target == null ? "Nothing shown to tap: " + tap : "Tapping " + target.getClass().getSimpleName());
			if (target != null) {
				target.performClick();
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(1000);
				shadowOf(Looper.getMainLooper()).idle();
			}
		}

		if (activity != null) {
			System.out.println("Screen of " + activity.getClass().getName() + (activity.isFinishing() ? " (finishing)" : "") + ":");
			View root = activity.getWindow().getDecorView();
			printText(root);
			// The decor view may never have been laid out. Bitmap.createBitmap rejects a zero
			// width or height, so no picture is saved then.
			if (root.getWidth() > 0 && root.getHeight() > 0) {
				Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
				root.draw(new Canvas(bitmap));
				File png = new File("target/start.png");
				try (FileOutputStream out = new FileOutputStream(png)) {
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				}
				System.out.println("Picture: " + png.getAbsolutePath());
			}
		}
		ShadowApplication shadowApp = shadowOf(app);
		// getNextStartedActivity removes each intent as it returns it, so the loop ends once the
		// queue is empty and prints each intent once.
		for (Intent started; (started = shadowApp.getNextStartedActivity()) != null; ) {
			System.out.println("Started activity: " + started);
		}
		for (Intent started; (started = shadowApp.getNextStartedService()) != null; ) {
			System.out.println("Started service: " + started);
		}
		for (Intent sent : shadowApp.getBroadcastIntents()) {
			System.out.println("Broadcast: " + sent);
		}
		for (String call : ShadowBrowserViewActivity.calls) {
			System.out.println("Native host call: " + call);
		}
		// The prefix "/" matches every path, so all recorded requests are printed.
		for (StandInServer.Request request : server.requests("/")) {
			System.out.println("Stand-in server got: " + request);
		}
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			System.out.println("Notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
					+ " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
		}
	}

	/** The shown view whose text, or whose class's simple name, is tap */
	private static View find(View view, String tap) {
		// isShown is false when this view or any ancestor is not visible, so a hidden subtree is
		// skipped whole.
		if (!view.isShown()) {
			return null;
		}
		// && binds tighter than ||, so a class-name match alone is enough. Children are searched
		// depth-first in child order, and the first match is returned.
		if (view.getClass().getSimpleName().equals(tap)
				|| view instanceof TextView && ((TextView) view).getText().toString().equals(tap)) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), tap);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static void printText(View view) {
		if (!view.isShown()) {
			return;
		}
		// Empty TextViews are skipped. Each line shows the view's class simple name and its text,
		// indented by two spaces.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printText(group.getChildAt(i));
			}
		}
	}
}
