/*
 * Bridges the event bus to an IGluAppTracking. subscribe creates the handler and registers it on
 * the SDK command channel and the app lifecycle channel. handleEvent dispatches incoming commands
 * to the tracker, and device-ID answers go back out on the SDK event channel. onInit announces the
 * module on "#sdk.evt" and onDestroy drops the subscription, both using the token saved at
 * subscribe time.
 */
package csdk.gluapptracking.eventbus;

import android.text.TextUtils;

import csdk.gluapptracking.Consts;
import csdk.gluapptracking.IGluAppTracking;
import csdk.gluapptracking.util.Common;
import csdk.gluapptracking.util.ConfigUtil;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

public class GluAppTrackingEventHandler implements GluEventBus.IEventHandler, IAppTrackingCallback
{
	private static final String ID_HANDLER				= "@csdk.gluAppTracking";

	private static final String CHANNEL_SDK				= "#csdk.gluAppTracking";
	private static final String CHANNEL_SDK_EVT			= "#csdk.gluAppTracking.evt";
	private static final String CHANNEL_LIFECYCLE_EVT	= "#lifecycle.evt";

	private final IGluAppTracking		mAppTracking;
	private final GluEventBus			mEventBus;
	/**
	 * Subscription token from the bus, null when subscribed to the disconnected bus. It is set in
	 * subscribe after construction and used by onInit and onDestroy.
	 */
	private Object						mToken;

	private GluAppTrackingEventHandler(GluEventBus eventBus, IGluAppTracking appTracking)
	{
		mEventBus = eventBus;
		mAppTracking = appTracking;
	}

	public static GluAppTrackingEventHandler subscribe(GluEventBus eventBus, Object serverToken, IGluAppTracking appTracking)
	{
		GluAppTrackingEventHandler handler = new GluAppTrackingEventHandler(eventBus, appTracking);
		// The token is assigned only after the bus returns, so an event delivered during subscribe
		// sees mToken still null. With the disconnected bus, that event is "unsubscribed" on
		// channel "#me", which handleEvent ignores because it matches neither channel.
		handler.mToken = eventBus.subscribe(serverToken, ID_HANDLER,
				Arrays.asList(CHANNEL_SDK, CHANNEL_LIFECYCLE_EVT), handler);
		return handler;
	}

	public void onInit(String versionSdk) {
		Map<String, Object> data = Common.createMap();
		data.put("name", "GluAppTracking");
		data.put("version", versionSdk);
		mEventBus.publish(mToken, new GluEventBus.Event("#sdk.evt", "initialized", null, data));

	}

	public void onDestroy() {
		mEventBus.unsubscribe(mToken);
	}

	@Override
	public void handleEvent(GluEventBus eventBus, Object token, String handlerId, GluEventBus.Event evt)
	{
		Map<String, Object> data = evt.data;

		// Unknown actions on the SDK channel throw UnsupportedOperationException, while unknown
		// lifecycle actions fall through silently.
		if (CHANNEL_SDK.equals(evt.channel)) {
			switch (evt.action) {
				case "destroy": {
					mAppTracking.destroy();
					break;
				}
				case "trackRevenueInUSD": {
					mAppTracking.trackRevenueInUsd(ConfigUtil.getDouble(data, "price"));
					break;
				}
				case "logEvent": {
					mAppTracking.logEvent(ConfigUtil.getString(data, "name"));
					break;
				}
				case "logAdsEvent": {
					mAppTracking.logAdsEvent(ConfigUtil.getString(data, "type"), ConfigUtil.getString(data, "name"));
					break;
				}
				// The reply goes to the bus and token passed in with this event, not to mEventBus
				// and mToken.
				case "getAppTrackingDeviceID": {
					publishAppTrackingDeviceID(eventBus, token, mAppTracking.internal_getAppTrackingDeviceID(Consts.SDK_SINGULAR), Consts.SDK_SINGULAR);
					break;
				}
				default:
					throw new UnsupportedOperationException();
			}
		}

		else if (CHANNEL_LIFECYCLE_EVT.equals(evt.channel)) {
			switch (evt.action) {
				case "resume": {
					mAppTracking.onResume();
					break;
				}
				case "pause": {
					mAppTracking.onPause();
					break;
				}
				case "destroy": {
					mAppTracking.destroy();
					break;
				}
			}
		}
	}

	private void publishAppTrackingDeviceID(GluEventBus eventBus, Object token, String id, String type)
	{
		// A null or empty ID publishes nothing. The type is upper-cased with Locale.US, so
		// "singular" always becomes "SINGULAR" whatever the device locale is.
		if (TextUtils.isEmpty(id))
			return;

		Map<String, Object> data = Common.createMap();
		data.put("id", id);
		data.put("sdkType", type.toUpperCase(Locale.US));

		eventBus.publish(token, new GluEventBus.Event(CHANNEL_SDK_EVT, "appTrackingDeviceID", null, data));
	}

	private void publishAppTrackingAttribution(GluEventBus eventBus, Object token, String id, String type)
	{
		if (TextUtils.isEmpty(id)) {
			return;
		}
		Map<String, Object> data = Common.createMap();
		data.put("campaign", id);
		data.put("sdkType", type.toUpperCase(Locale.US));

		eventBus.publish(token, new GluEventBus.Event(CHANNEL_SDK_EVT, "appTrackingAttribution", null, data));
	}


}
