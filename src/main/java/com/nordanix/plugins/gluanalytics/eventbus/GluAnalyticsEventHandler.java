/*
 * Connects an event bus to Analytics in both directions. subscribe creates the handler, registers
 * it on the SDK, lifecycle and global SDK channels under one handler id, and keeps the returned
 * token. handleEvent routes each incoming event by channel and then by action, pulling typed
 * fields out of the event's data map with ConfigUtil. As IAnalyticsCallback, it publishes init,
 * user-id, device-id and revenue-id notices back onto the bus under that token. mToken is set only
 * by subscribe, and onDestroy uses it to unsubscribe.
 */
package com.nordanix.plugins.gluanalytics.eventbus;

import android.text.TextUtils;

import com.nordanix.plugins.gluanalytics.Analytics;
import com.nordanix.plugins.gluanalytics.IAnalyticsCallback;
import com.nordanix.plugins.gluanalytics.util.CollectionUtil;
import com.nordanix.plugins.gluanalytics.util.ConfigUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

public class GluAnalyticsEventHandler implements GluEventBus.IEventHandler, IAnalyticsCallback {
    /**
     * Command channel. The first switch in handleEvent handles its actions, and any action it does
     * not know throws.
     */
    private static final String CHANNEL_SDK = "#csdk.gluAnalytics";
    /**
     * Outbound channel for replies and notices; subscribe does not register it, so the handler
     * does not receive its own output.
     */
    private static final String CHANNEL_SDK_EVT = "#csdk.gluAnalytics.evt";
    private static final String CHANNEL_GLOBAL_SDK = "#sdk";
    private static final String CHANNEL_LIFECYCLE = "#eb.lifecycle";
    private static final String ID_HANDLER = "@csdk.gluAnalytics";

    private final GluEventBus mEventBus;
    private final Analytics mAnalytics;
    /**
     * Token returned by eventBus.subscribe, reused as the publisher identity in every publish and
     * for unsubscribe.
     */
    private Object mToken;

    public GluAnalyticsEventHandler(GluEventBus eventBus, Analytics analytics) {
        mEventBus = eventBus;
        mAnalytics = analytics;
    }

    public static GluAnalyticsEventHandler subscribe(GluEventBus eventBus, Object subscriber, Analytics analytics) {
        GluAnalyticsEventHandler handler = new GluAnalyticsEventHandler(eventBus, analytics);

        // subscriber is the caller's object, ID_HANDLER names this handler, and handler receives
        // the events.
        handler.mToken = eventBus.subscribe(subscriber, ID_HANDLER,
                Arrays.asList(
                        CHANNEL_SDK,
                        CHANNEL_LIFECYCLE,
                        CHANNEL_GLOBAL_SDK),
                handler);

        return handler;
    }

    @Override
    public void onInit(String analyticsDeviceId, String analyticsDeviceIdSource, String revenueId, String revenueSdkVersion) {
        Map<String, Object> data = CollectionUtil.createMap();
        data.put("name", "GluAnalytics");
        data.put("version", "3.8.1-08287d8");
        data.put("RevSDKVersion", revenueSdkVersion);
        // The init notice goes to "#sdk.evt" rather than CHANNEL_SDK_EVT, and it is published
        // before the device id and revenue id notices that follow.
        mEventBus.publish(mToken, new GluEventBus.Event("#sdk.evt", "initialized", null, data));

        publishAnalyticsDeviceId(analyticsDeviceId, analyticsDeviceIdSource);
        publishRevenueId(revenueId);
    }

    @Override
    public void onDestroy() {
        // Releases the subscription that subscribe made, using the stored token.
        mEventBus.unsubscribe(mToken);
    }

    @Override
    public void onUserIdChanged(String id, String revenueId) {
        Map<String, Object> data = CollectionUtil.createMap();
        data.put("userID", id);
        data.put("revID", revenueId);
        mEventBus.publish(mToken, new GluEventBus.Event(CHANNEL_SDK_EVT, "userIDChanged", null, data));
    }

    @Override
    public void handleEvent(GluEventBus eventBus, Object token, String subscriberId, GluEventBus.Event event) {
        // Local copy of the event's data; the getConfig branch replaces it with the reply map.
        Map<String, Object> data = event.data;

        if (CHANNEL_SDK.equals(event.channel)) {
            // Java throws NullPointerException when a switch is given a null String, so an event
            // without an action fails here.
            switch (event.action) {
                case "setUserID":
                    setUserIdentifier(data);
                    break;
                case "logMissionStarted":
                    mAnalytics.logMissionStarted(
                            ConfigUtil.getString(data, "missionID"),
                            ConfigUtil.getString(data, "missionType"),
                            ConfigUtil.getString(data, "missionTier"),
                            ConfigUtil.getLong(data, "hc"),
                            ConfigUtil.getLong(data, "sc"),
                            ConfigUtil.getLong(data, "cumulativeSeconds"),
                            ConfigUtil.getMap(data, "data")
                    );
                    break;
                case "logMissionFinished":
                    // A non-empty failure reason selects logMissionFailed, e.g. "timeout". A null
                    // or empty reason selects logMissionCompleted with the same mission fields.
                    String failureReason = ConfigUtil.getString(data, "failure");
                    if (!TextUtils.isEmpty(failureReason)) {
                        mAnalytics.logMissionFailed(
                                failureReason,
                                ConfigUtil.getString(data, "missionID"),
                                ConfigUtil.getString(data, "missionType"),
                                ConfigUtil.getString(data, "missionTier"),
                                ConfigUtil.getLong(data, "hc"),
                                ConfigUtil.getLong(data, "sc"),
                                ConfigUtil.getLong(data, "cumulativeSeconds"),
                                ConfigUtil.getMap(data, "data")
                        );
                    } else {
                        mAnalytics.logMissionCompleted(
                                ConfigUtil.getString(data, "missionID"),
                                ConfigUtil.getString(data, "missionType"),
                                ConfigUtil.getString(data, "missionTier"),
                                ConfigUtil.getLong(data, "hc"),
                                ConfigUtil.getLong(data, "sc"),
                                ConfigUtil.getLong(data, "cumulativeSeconds"),
                                ConfigUtil.getMap(data, "data")
                        );
                    }
                    break;
                case "logTutorialStepCompleted":
                    // The third argument is always null on this path; only the step name, step
                    // number, seconds and extra data come from the event.
                    mAnalytics.logTutorialStepCompleted(
                            ConfigUtil.getString(data, "stepName"),
                            ConfigUtil.getLong(data, "stepNumber"),
                            null,
                            ConfigUtil.getLong(data, "cumulativeSeconds"),
                            ConfigUtil.getMap(data, "data")
                    );
                    break;
                case "logCurrencySink":
                    mAnalytics.logCurrencySink(
                            ConfigUtil.getLong(data, "amount"),
                            ConfigUtil.getString(data, "currency"),
                            ConfigUtil.getString(data, "item"),
                            ConfigUtil.getString(data, "itemCategory"),
                            ConfigUtil.getString(data, "missionID"),
                            ConfigUtil.getString(data, "missionType"),
                            ConfigUtil.getString(data, "missionTier"),
                            ConfigUtil.getLong(data, "hc"),
                            ConfigUtil.getLong(data, "sc"),
                            ConfigUtil.getLong(data, "cumulativeSeconds"),
                            ConfigUtil.getMap(data, "data")
                    );
                    break;
                case "logCurrencySource":
                    mAnalytics.logCurrencySource(
                            ConfigUtil.getLong(data, "amount"),
                            ConfigUtil.getString(data, "currency"),
                            ConfigUtil.getString(data, "source"),
                            ConfigUtil.getString(data, "sourceType"),
                            ConfigUtil.getString(data, "missionID"),
                            ConfigUtil.getString(data, "missionType"),
                            ConfigUtil.getString(data, "missionTier"),
                            ConfigUtil.getLong(data, "hc"),
                            ConfigUtil.getLong(data, "sc"),
                            ConfigUtil.getLong(data, "cumulativeSeconds"),
                            ConfigUtil.getMap(data, "data")
                    );
                    break;
                case "logAdvertisementOpportunity":
                    // missed is read with the two-argument getBoolean, while the loaded action
                    // below passes an explicit true for success.
                    mAnalytics.logAdvertisementOpportunity(
                            ConfigUtil.getString(data, "placement"),
                            ConfigUtil.getString(data, "rewardItem"),
                            ConfigUtil.getLong(data, "rewardAmount"),
                            ConfigUtil.getBoolean(data, "missed"),
                            ConfigUtil.getMap(data, "data")
                    );
                    break;
                case "logAdvertisementLoaded":
                    mAnalytics.logAdvertisementLoaded(
                            ConfigUtil.getString(data, "placement"),
                            ConfigUtil.getString(data, "network"),
                            ConfigUtil.getBoolean(data, "success", true),
                            ConfigUtil.getString(data, "adType"),
                            ConfigUtil.getMap(data, "data")
                    );
                    break;
                case "logAdvertisementShown":
                    mAnalytics.logAdvertisementShown(
                            ConfigUtil.getString(data, "placement"),
                            ConfigUtil.getString(data, "network"),
                            ConfigUtil.getString(data, "adType"),
                            ConfigUtil.getMap(data, "data")
                    );
                    break;
                case "logAdvertisementClicked":
                    mAnalytics.logAdvertisementClicked(
                            ConfigUtil.getString(data, "placement"),
                            ConfigUtil.getString(data, "network"),
                            ConfigUtil.getString(data, "adType"),
                            ConfigUtil.getMap(data, "data")
                    );
                    break;
                case "logAdvertisementDismissed":
                    mAnalytics.logAdvertisementDismissed(
                            ConfigUtil.getString(data, "placement"),
                            ConfigUtil.getString(data, "network"),
                            ConfigUtil.getString(data, "adType"),
                            ConfigUtil.getMap(data, "data")
                    );
                    break;
                case "logInAppPurchaseInUSD":
                    mAnalytics.logInAppPurchaseInUsd(
                            ConfigUtil.getDouble(data, "price"),
                            ConfigUtil.getString(data, "sku"),
                            ConfigUtil.getString(data, "missionID"),
                            ConfigUtil.getString(data, "missionType"),
                            ConfigUtil.getString(data, "missionTier"),
                            ConfigUtil.getLong(data, "hc"),
                            ConfigUtil.getLong(data, "sc"),
                            ConfigUtil.getLong(data, "cumulativeSeconds"),
                            ConfigUtil.getMap(data, "data")
                    );
                    break;
                case "logEvent":
                    // Uses short keys: n for the name, st1 to st3 for strings, and v and l read
                    // through getNullableLong, matching the Long parameters of logEvent.
                    mAnalytics.logEvent(
                            ConfigUtil.getString(data, "n"),
                            ConfigUtil.getString(data, "st1"),
                            ConfigUtil.getString(data, "st2"),
                            ConfigUtil.getString(data, "st3"),
                            ConfigUtil.getNullableLong(data, "v", null),
                            ConfigUtil.getNullableLong(data, "l", null),
                            ConfigUtil.getMap(data, "data")
                            );
                    break;
                case "trackRevenueInUSD":
                    // Only price and extra data are forwarded; the transaction id, product id and
                    // sku are passed as null.
                    mAnalytics.trackRevenueInUsd(
                            ConfigUtil.getDouble(data, "price"),
                            null,
                            null,
                            null,
                            ConfigUtil.getMap(data, "data")
                    );
                    break;
                case "getConfig":
                    data = CollectionUtil.createMap(
                            "appName", mAnalytics.getAnalyticsApplicationName(),
                            "env", mAnalytics.getAnalyticsEnvironment()
                    );
                    // The reply uses the bus and token passed into handleEvent, not the stored
                    // mEventBus and mToken.
                    eventBus.publish(token, new GluEventBus.Event(CHANNEL_SDK_EVT, "config", null, data));
                    break;
                case "getAnalyticsDeviceID":
                    // Publishes no source, unlike the notice sent from onInit.
                    publishAnalyticsDeviceId(mAnalytics.getAnalyticsDeviceIdentifier(), null);
                    break;
                case "getRevenueID":
                    publishRevenueId(mAnalytics.getRevenueIdentifier());
                    break;
                case "logCpuEvent":
                    // The whole data map is forwarded unchanged.
                    mAnalytics.logCpuEvent(
                            data
                    );
                    break;
                case "setRevID":
                    String revID = ConfigUtil.getString(data, "revID");
                    // The "synced" key supplies the fromServer flag, with true passed as the
                    // default argument.
                    boolean fromServer = ConfigUtil.getBoolean(data, "synced", true);
                    mAnalytics.internal_setRevID(revID, fromServer);
                    break;
                case "updatePPSValue":
                case "updateDPSValue":
                    // Both actions share this branch; isDPS is true only for updateDPSValue.
                    boolean isDPS = event.action.equals("updateDPSValue");
                    String f = ConfigUtil.getString(data, "field");
                    String k = ConfigUtil.getString(data, "mapKey");
                    String t = ConfigUtil.getString(data, "type");
                    String v = ConfigUtil.getString(data, "val");
                    String a = ConfigUtil.getString(data, "agg");
                    String uid = ConfigUtil.getString(data, "userID");
                    mAnalytics.internal_updatePSValue(uid, isDPS, f, k, t, v, a);
                    break;
                case "destroy":
                    // The SDK channel and the lifecycle channel both call Analytics.destroy here;
                    // neither calls this handler's onDestroy.
                    mAnalytics.destroy();
                    break;
                default:
                    // Unknown actions on the command channel throw out of handleEvent, while the
                    // lifecycle and global channels ignore them.
                    throw new UnsupportedOperationException();
            }
        } else if (CHANNEL_LIFECYCLE.equals(event.channel)) {
            switch (event.action) {
                case "resume":
                    mAnalytics.onResume();
                    break;
                case "pause":
                    mAnalytics.onPause();
                    break;
                case "destroy":
                    mAnalytics.destroy();
                    break;
            }
        } else if (CHANNEL_GLOBAL_SDK.equals(event.channel)) {
            switch (event.action) {
                // The global "#sdk" channel acts only on setUserID and uses the same helper as the
                // command channel.
                case "setUserID":
                    setUserIdentifier(data);
                    break;
            }
        }
    }

    private void publishAnalyticsDeviceId(String id, String source) {
        Map<String, Object> data = CollectionUtil.createMap();
        CollectionUtil.putIfNotEmpty(data, "id", id);
        CollectionUtil.putIfNotEmpty(data, "source", source);
        mEventBus.publish(mToken, new GluEventBus.Event(CHANNEL_SDK_EVT, "analyticsDeviceID", null, data));
    }

    private void publishRevenueId(String id) {
        // Collections.singletonMap accepts a null value, so the "id" key is present even when the
        // id is null, unlike the device-id notice built with putIfNotEmpty.
        Map<String, Object> data = Collections.singletonMap("id", (Object) id);
        mEventBus.publish(mToken, new GluEventBus.Event(CHANNEL_SDK_EVT, "revenueID", null, data));
    }

    private void setUserIdentifier(Map<String, Object> data) {
        // The user id comes from the "id" key, whether the event arrived on the command channel or
        // the global channel.
        mAnalytics.setUserIdentifier(ConfigUtil.getString(data, "id"));
    }
}
