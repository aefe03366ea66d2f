package com.ea.eadp.browserprovider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Stand-in for the game's native code, the host of BrowserViewActivity: it records each call of
 * the four native methods with its arguments, which a test or the start runner reads.
 */
@Implements(BrowserViewActivity.class)
public class ShadowBrowserViewActivity extends ShadowActivity {
	public static final List<String> calls = Collections.synchronizedList(new ArrayList<>());

	@Implementation
	protected void onBrowserCallbackUrl(long ptrHolder, String url) {
		calls.add("onBrowserCallbackUrl(" + ptrHolder + ", " + url + ")");
	}

	@Implementation
	protected void onBrowserCancel(long ptrHolder) {
		calls.add("onBrowserCancel(" + ptrHolder + ")");
	}

	@Implementation
	protected void onBrowserDispose(long ptrHolder) {
		calls.add("onBrowserDispose(" + ptrHolder + ")");
	}

	@Implementation
	protected static void onBrowserError(long ptrHolder, int error, String message) {
		calls.add("onBrowserError(" + ptrHolder + ", " + error + ", " + message + ")");
	}
}
