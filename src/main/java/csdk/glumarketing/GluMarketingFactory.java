/*
 * Builds the marketing object a game talks to. createMarketing returns a QueuingMarketing at once
 * and hands it its real delegate later, on a background thread, once the configuration is settled.
 * That configuration is either the JSON string passed in or, when the event bus is connected and
 * config updates are allowed, whatever the bus returns through the reconfigure callback.
 * createMarketingImpl builds the penguin, dynamicLink and pinpoint handlers, wraps them in a
 * MarketingHandler subscribed to the bus, and attaches the cross-promo host that was built earlier
 * on the calling thread. Most switches are read from the "csdk.gluMarketing" section of the parsed
 * config.
 */
package csdk.glumarketing;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import csdk.glumarketing.eventbus.ConfigGetterEventHandler;
import csdk.glumarketing.eventbus.GluEventBus;
import csdk.glumarketing.eventbus.GluMarketingCrossPromoHost;
import csdk.glumarketing.eventbus.GluMarketingEventHandler;
import csdk.glumarketing.impl.DummyMarketing;
import csdk.glumarketing.impl.DynamicLinkImpl;
import csdk.glumarketing.impl.MarketingHandler;
import csdk.glumarketing.impl.PenguinImpl;
import csdk.glumarketing.impl.PinpointImpl;
import csdk.glumarketing.impl.QueuingMarketing;
import csdk.glumarketing.util.Common;
import csdk.glumarketing.util.ConfigUtil;
import csdk.glumarketing.util.IAction2;
import csdk.glumarketing.util.JsonUtil;
import csdk.glumarketing.util.SharedPreferencesUtil;
import csdk.glumarketing.util.StringStore;
import csdk.glumarketing.util.broadcastmanager.DummyBroadcastManger;
import csdk.glumarketing.util.broadcastmanager.GluBroadcastManager;
import csdk.glumarketing.util.broadcastmanager.IBroadcastManger;
import csdk.glumarketing.util.log.YLogger;
import csdk.glumarketing.util.log.YLoggerFactory;
import csdk.glumarketing.util.log.YLoggers;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;

public class GluMarketingFactory {

	private final YLogger mLog = YLoggerFactory.getLogger(getClass());

	/**
	 * Uses the disconnected bus only when "disabled.eventBus" is true inside the gluMarketing
	 * section. A missing key defaults to false, which gives the shared bus.
	 */
	private static GluEventBus eventBus(Map<String, Object> config) {
		if (ConfigUtil.getBoolean(configSdk(config), "disabled.eventBus", false)) {
			return GluEventBus.DISCONNECTED;
		} else {
			return GluEventBus.SHARED;
		}
	}

	/**
	 * Every other lookup in this factory goes through this "csdk.gluMarketing" sub-map, so a key
	 * such as "disabled.urlRouter" is resolved relative to it.
	 */
	private static Map<String, Object> configSdk(Map<String, Object> config) {
		return ConfigUtil.getMap(config, "csdk.gluMarketing");
	}

	/**
	 * This is the "disabled" map inside the gluMarketing section, where the per-SDK switches
	 * "penguin", "profileService", "pinpoint" and "dynamicLink" are read.
	 */
	private static Map<String, Object> configDisabled(Map<String, Object> config) {
		return ConfigUtil.getMap(configSdk(config), "disabled");
	}

	/**
	 * A null instance is skipped so the map holds only real handlers. The three create methods
	 * below return a DummyMarketing rather than null when disabled, so in practice all three keys
	 * are filled.
	 */
	private static  void putIfNotNull(final Map<String, IMarketing> handlers, final String sdk, final IMarketing sdkInstance) {
		if (sdkInstance == null) {
			return;
		}

		handlers.put(sdk, sdkInstance);
	}

	/**
	 * The returned wrapper has no delegate yet. delegateTo is called on another thread after the
	 * config is parsed directly or after the bus delivers one, so callers must not assume the SDKs
	 * are ready when this returns.
	 */
	public IMarketing createMarketing(final Activity activity, String configStr, Map<String, Object> bag) {
		YLoggers.sdkVersion(mLog, "gluMarketing", "4.2.0-2fbc84a");
		// This shallow copy of the caller's bag is taken before bag is reassigned to the parsed
		// config below. The builders therefore still receive the caller's original entries through
		// configCopy.
		final Map<String, Object> configCopy = Common.shallowClone(bag);

		final QueuingMarketing ret = new QueuingMarketing();
		// The event bus calls this with the JSON config and a label for its source. Parsing and
		// building run on a new thread, so a JSONException here is rethrown on that thread and
		// never reaches createMarketing's caller.
		final IAction2<String, String> reconfigure = new IAction2<String, String>() {
			@Override
			public void apply(final String jsonConfig, final String source) {
				mLog.d("CONFIG.RECONFIGURE",
						"sdk", "gluMarketing",
						"source", source == null ? null : source.toUpperCase(Locale.US));
				new Thread() {
					@Override public void run() {
						Map<String, Object> m;
						try {
							m = JsonUtil.parseJsonObject(jsonConfig);
						} catch (JSONException e) {
							throw Common.propagate(e);
						}
						doCreateQueuingMarketing(ret, activity, m, configCopy);
					}
				}.start();
			}
		};

		Map<String, Object> m;
		String canonicalConfigStr;
		try {
			// A malformed configStr fails right here, on the caller's thread. The re-serialized
			// canonicalConfigStr is the form sent along with the config request.
			m = JsonUtil.parseJsonObject(configStr);
			canonicalConfigStr = JsonUtil.toJson(m);
		} catch (JSONException e) {
			throw Common.propagate(e);
		}
		// From here on bag means the parsed config, not the map the caller passed.
		bag = m;

		{
			// The cross-promo host reads the event-bus switch from the gluMarketing section, as
			// the rest of the factory does
			final GluEventBus eb = eventBus(bag);
			// The cross-promo host is built once, synchronously, from the initial config. A config
			// that arrives later over the bus is passed to createMarketingImpl but does not
			// rebuild this host, which is null when "disabled.urlRouter" is set.
			ret.crossPromoHost = createCrossPromoHost(configSdk(bag), eb, activity);
		}

		final Map<String, Object> sdkConfig = configSdk(bag);
		final boolean configUpdateDisabled = ConfigUtil.getBoolean(sdkConfig, "disabled.configUpdate", false);
		// The timeout is converted from seconds to milliseconds and truncated by the cast. The
		// default 5.0 gives 5000, and 2.5 gives 2500.
		long timeoutMsec = (long) (ConfigUtil.getDouble(sdkConfig, "configUpdate.timeoutInSec", 5.0) * 1000.0);
		final GluEventBus eb = eventBus(bag);
		// Without a connected bus, or with config updates disabled, there is nothing to wait for,
		// so the local config is used straight away.
		if (!eb.isConnected() || configUpdateDisabled) {
			mLog.d("CONFIG.RECONFIGURE",
					"sdk", "gluMarketing",
					"source", "APP-NO-EB");
			new Thread() {
				@Override public void run() {
					doCreateQueuingMarketing(ret, activity, m, configCopy);
				}
			}.start();
		} else {
			// The reconfigure callback runs when the bus answers the request. timeoutMsec bounds
			// how long the request waits.
			ConfigGetterEventHandler.subscribe(eb, GluEventBus.GLOBAL_TOKEN, reconfigure, canonicalConfigStr).requestConfig(timeoutMsec);
		}

		return ret;
	}

	/**
	 * If building fails, the wrapper is destroyed before the exception is rethrown. Both callers
	 * run this on their own new thread, so that thread ends with the exception.
	 */
	private void doCreateQueuingMarketing(QueuingMarketing delegating, Activity activity, Map<String, Object> bag, Map<String, Object> configCopy) {
		try {
			delegating.delegateTo(createMarketingImpl(activity, bag, configCopy, delegating.crossPromoHost));
		} catch (RuntimeException e) {
			delegating.onDestroy();
			throw Common.propagate(e);
		}
	}

	private IMarketing createMarketingImpl(Activity activity, Map<String, Object> bag, Map<String, Object> configCopy, GluMarketingCrossPromoHost eventBusThunk) {
		// This top-level key is read from the whole config, not the gluMarketing section. When it
		// is set, no SDK is created and nothing subscribes to the bus.
		if (ConfigUtil.getBoolean(bag, "csdk.disabled.gluMarketing")) {
			YLoggers.sdkConfiguration(mLog, "gluMarketing", "enabled", Boolean.FALSE);
			return new DummyMarketing();
		}

		// The "glu-braze" preferences go to both pinpoint and MarketingHandler. The separate
		// "glu-marketing" store is created further down.
		SharedPreferences store = activity.getApplicationContext().getSharedPreferences("glu-braze", Context.MODE_PRIVATE);
		Map<String, Object> config = configSdk(bag);

		GluEventBus eb;
		// This is the same rule as eventBus(), applied to the config this build received.
		if (ConfigUtil.getBoolean(config, "disabled.eventBus", false)) {
			eb = GluEventBus.DISCONNECTED;
		} else {
			eb = GluEventBus.SHARED;
		}

		IMarketing penguin = createPenguin(activity, bag, configCopy);
		IMarketing dynamicLink = createDynamicLink(activity, bag, configCopy);
		IMarketing pinpoint = createPinPoint(activity, bag, store, eb);

		Map<String, IMarketing> sdkHandlers = Common.createMap();
		putIfNotNull(sdkHandlers, "penguin", penguin);
		putIfNotNull(sdkHandlers, "dynamicLink", dynamicLink);
		putIfNotNull(sdkHandlers, "pinpoint", pinpoint);

		IBroadcastManger broadcastManager;
		if (GluBroadcastManager.isSupported()) {
			broadcastManager = GluBroadcastManager.getInstance(activity.getApplicationContext());
		} else {
			broadcastManager = DummyBroadcastManger.INSTANCE;
		}
		final SharedPreferences marketingStore = activity.getApplicationContext().getSharedPreferences(
				"glu-marketing", Context.MODE_PRIVATE);

		MarketingHandler handler = new MarketingHandler(
				sdkHandlers, broadcastManager, store, marketingStore);
		// The flags and the cross-promo host are set on the handler and subscription before init,
		// so init runs with the final settings.
		GluMarketingEventHandler marketingSubscription = GluMarketingEventHandler.subscribe(
				eb, GluEventBus.GLOBAL_TOKEN, handler);

		if (ConfigUtil.getBoolean(config, "disabled.publishInstallFromLink", false)) {
			handler.disablePublishInstallFromLink();
		}

		if (ConfigUtil.getBoolean(config, "disabled.publishLaunchFromLink", false)) {
			handler.disablePublishLaunchFromLink();
		}

		marketingSubscription.crossPromoHost = eventBusThunk;

		handler.init(activity, marketingSubscription);

		return handler;
	}

	/**
	 * When "disabled.urlRouter" is set this returns null and leaves the router's static handler
	 * uninitialized, so every forwarding call on GluMarketingUrlRouter becomes a no-op.
	 */
	private GluMarketingCrossPromoHost createCrossPromoHost(Map sdkConfig, GluEventBus eb, Activity activity) {
		if (ConfigUtil.getBoolean(sdkConfig, "disabled.urlRouter", false)) {
			return null;
		}

		// "debug.all" feeds both the host and the router's init, where it arrives as the parameter
		// named modePinpoint.
		boolean enableDebug = ConfigUtil.getBoolean(sdkConfig, "debug.all");
		boolean urlRouterInternalDisabled = ConfigUtil.getBoolean(sdkConfig, "disabled.urlRouterInternalAPI", false);
		boolean urlRouterExternalDisabled = ConfigUtil.getBoolean(sdkConfig, "disabled.urlRouterExternalAPI", false);
		// The config names a disable switch, so the value is inverted. Auto-fetch is on unless it
		// is explicitly disabled.
		boolean autoFetchCrossPromoConfigs = !ConfigUtil.getBoolean(sdkConfig, "disabled.autoFetchCrossPromoConfigs", false);
		List allowList = ConfigUtil.getList(sdkConfig, "urlRouter.allowList", null);
		// Both cooldowns default to 10 seconds when absent.
		Long crossPromoImpressionCooldown = ConfigUtil.getLong(sdkConfig, "crossPromo.impressionCoolDownInSec", 10L);
		Long crossPromoInstallCheckCooldown = ConfigUtil.getLong(sdkConfig, "crossPromo.installCheckCoolDownInSec", 10L);

		GluMarketingCrossPromoHost eventBusThunk = new GluMarketingCrossPromoHost(eb, autoFetchCrossPromoConfigs, crossPromoImpressionCooldown, crossPromoInstallCheckCooldown, enableDebug);

		// The flags are set before init, and the setQuery calls come after it, because setQuery
		// does nothing while the router has no handler.
		GluMarketingUrlRouter.setExternalDisabled(urlRouterExternalDisabled);
		GluMarketingUrlRouter.setInternalDisabled(urlRouterInternalDisabled);
		GluMarketingUrlRouter.init(enableDebug, allowList, activity, eventBusThunk);
		GluMarketingUrlRouter.setQuery(activity.getPackageName(), "appID");

		String userID = StringStore.get(StringStore.Key.USER_ID);
		// userID is added only when it is non-empty, while appID always comes from the package
		// name.
		if(userID != null && !userID.isEmpty()) {
			GluMarketingUrlRouter.setQuery(userID, "userID");
		}

		Map<String, Object> crossPromoDeepLinkInfo = ConfigUtil.getMap(sdkConfig, "crossPromoPlacementMapping", null);
		if(crossPromoDeepLinkInfo != null) {
			eventBusThunk.updateLinkInfo(crossPromoDeepLinkInfo);
		}

		// The host is signaled ready only after the router is initialized and the link info has
		// been loaded.
		eventBusThunk.signalCrossPromoIsReady();

		return eventBusThunk;
	}

	private IMarketing createPenguin(Activity activity, Map<String, Object> bag, Map<String, Object> configCopy) {
		Map<String, Object> config = configDisabled(bag);
		// Penguin is enabled only when neither "profileService" nor "penguin" is true in the
		// disabled map. Either switch alone yields a DummyMarketing.
		if (!ConfigUtil.getBoolean(config, "profileService")) {
			if (!ConfigUtil.getBoolean(config, "penguin")) {
				PenguinImpl impl = new PenguinImpl();
				YLoggers.sdkConfiguration(mLog, "penguin", "l", "gluMarketing", "enabled", Boolean.TRUE);
				return impl;
			}
		}

		YLoggers.sdkConfiguration(mLog, "penguin", "l", "gluMarketing", "enabled", Boolean.FALSE);
		return new DummyMarketing();
	}

	private IMarketing createPinPoint(Activity activity, Map<String, Object> bag,
	                                  SharedPreferences store, GluEventBus eb) {
		Map<String, Object> config = configDisabled(bag);
		// These cached values are cleared on every build, before the disabled check, so they are
		// removed even when pinpoint ends up disabled.
		SharedPreferencesUtil.removeCachedValue(store, "pinpoint.identityPoolId");
		SharedPreferencesUtil.removeCachedValue(store, "pinpoint.region");
		SharedPreferencesUtil.removeCachedValue(store, "pinpoint.appId");
		if (ConfigUtil.getBoolean(config, "pinpoint")) {
			YLoggers.sdkConfiguration(mLog, "pinpoint", "l", "gluMarketing", "enabled", Boolean.FALSE);
			return new DummyMarketing();
		} else {
			Map<String, Object> configSdk = configSdk(bag);
			PinpointImpl impl = new PinpointImpl(activity, configSdk, store, eb);
			YLoggers.sdkConfiguration(mLog, "pinpoint", "l", "gluMarketing", "enabled", Boolean.TRUE);
			return impl;
		}
	}

	private IMarketing createDynamicLink(Activity activity, Map<String, Object> bag, Map<String, Object> configCopy) {
		Map<String, Object> config = configDisabled(bag);
		if (ConfigUtil.getBoolean(config, "dynamicLink")) {
			YLoggers.sdkConfiguration(mLog, "dynamicLink", "l", "gluMarketing", "enabled", Boolean.FALSE);
			return new DummyMarketing();
		}

		String type = ConfigUtil.getString(configSdk(bag), "dynamicLink.type");
		DynamicLinkImpl impl = new DynamicLinkImpl(activity, type);

		// The double-brace initializer creates an anonymous HashMap subclass whose only entry is
		// "host", allowing the three listed values.
		Map<String, List<String>> whitelist = new HashMap<String, List<String>>() {
			{
				put("host", Arrays.asList(new String[] {
					"purchaseIAP",
					"showConsent",
					"showOfferwall",
				}));
			}
		};
		impl.whitelistDeepLinks(whitelist);

		YLoggers.sdkConfiguration(mLog, "dynamicLink", "l", "gluMarketing", "enabled", Boolean.TRUE);
		return impl;
	}
}
