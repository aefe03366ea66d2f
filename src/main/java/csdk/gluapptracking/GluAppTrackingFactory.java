/*
 * Builds the app-tracking object from a JSON config string. The string is parsed into a map, and a
 * top-level disable flag yields a do-nothing tracker. Otherwise createSingular picks a GluSingular
 * or a dummy, and the result is keyed under "singular" inside an AppTrackingImpl. That impl is
 * then wired to an event-bus handler before it is returned. The handler is created first because
 * init takes it as its argument.
 */
package csdk.gluapptracking;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import csdk.gluapptracking.eventbus.GluAppTrackingEventHandler;
import csdk.gluapptracking.eventbus.GluEventBus;
import csdk.gluapptracking.impl.AppTrackingImpl;
import csdk.gluapptracking.impl.DummyAppTracking;
import csdk.gluapptracking.impl.GluSingular;
import csdk.gluapptracking.util.Common;
import csdk.gluapptracking.util.ConfigUtil;
import csdk.gluapptracking.util.JsonUtil;
import csdk.gluapptracking.util.log.YLogger;
import csdk.gluapptracking.util.log.YLoggerFactory;
import csdk.gluapptracking.util.log.YLoggers;

import java.util.Map;

import org.json.JSONException;

public class GluAppTrackingFactory
{
	private final YLogger			mLog = YLoggerFactory.getLogger(getClass());
	private final Context			mApplicationContext;

	/**
	 * Rejects a null context and keeps only the application context, so the factory does not hold
	 * on to the caller's Activity or any other short-lived context.
	 */
	public GluAppTrackingFactory(Context context)
	{
		Common.require(context != null, "context == null");
		mApplicationContext = context.getApplicationContext();
		YLoggers.sdkVersion(mLog, "GluAppTracking", "1.6.0-58ccde1");
	}

	/**
	 * A parse failure is passed to Common.propagate and its result thrown; since this method
	 * declares no checked exceptions, callers only see unchecked ones. Missing credentials surface
	 * as IllegalArgumentException from createSingular.
	 */
	public IGluAppTracking createAppTracking(String jsonConfig)
	{
		Map<String, Object> config;
		try {
			config = JsonUtil.parseJsonObject(jsonConfig);
		} catch (JSONException e) {
			throw Common.propagate(e);
		}

		// When the whole module is disabled, no tracker is built and no event-bus subscription is
		// made.
		if (ConfigUtil.getBoolean(config, "csdk.disabled.gluAppTracking"))
		{
			return new DummyAppTracking();
		}

		boolean devBuild = ConfigUtil.getBoolean(config, "build.development");

		// debug.all inside the csdk.gluAppTracking section wins; when it is absent, the value
		// falls back to build.development, so it defaults to true in development builds.
		boolean debug = ConfigUtil.getBoolean(configSdk(config), "debug.all", devBuild);

		IGluAppTracking singular = createSingular(mApplicationContext, config, debug);

		Map<String, IGluAppTracking> apptrackings = Common.createMap();
		putIfNotNull(apptrackings, Consts.SDK_SINGULAR, singular);

		AppTrackingImpl appTracking = new AppTrackingImpl(apptrackings);

		// Setting this flag uses DISCONNECTED instead of the shared bus, which drops every publish
		// and returns a null subscription token.
		boolean useLocalEventBus = ConfigUtil.getBoolean(config, "csdk.gluAppTracking.disabled.eventBus", false);
		GluEventBus eventBus = useLocalEventBus ? GluEventBus.DISCONNECTED : GluEventBus.SHARED;
		Object ebToken = GluEventBus.GLOBAL_TOKEN;
		GluAppTrackingEventHandler handler = GluAppTrackingEventHandler.subscribe(eventBus, ebToken, appTracking);
		appTracking.init(handler);

		return appTracking;
	}

	private static Map<String, Object> configSdk(Map<String, Object> config) {
		return ConfigUtil.getMap(config, "csdk.gluAppTracking");
	}

	private static Map<String, Object> configDisabled(Map<String, Object> config) {
		return ConfigUtil.getMap(configSdk(config), "disabled");
	}

	private static void putIfNotNull(Map<String, IGluAppTracking> apptrackings, String key, IGluAppTracking apptracking)
	{
		if (apptracking != null) {
			apptrackings.put(key, apptracking);
		}
	}

	private IGluAppTracking createSingular(Context context, Map<String, Object> config, boolean debug) 
	{
		// Checks run in order: the disabled flag, then the platform level, then the credentials. A
		// disabled or unsupported build therefore never needs an API key or secret.
		Map<String, Object> configDisabled = configDisabled(config);
		// ICE_CREAM_SANDWICH is API level 14; older devices get a dummy tracker.
		boolean platformOk = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
		String apiKey = ConfigUtil.getString(config, "csdk.gluAppTracking.singular.apiKey");
		String apiSecret = ConfigUtil.getString(config, "csdk.gluAppTracking.singular.apiSecret");

		if (ConfigUtil.getBoolean(configDisabled, Consts.SDK_SINGULAR)) {
			YLoggers.sdkConfiguration(mLog, Consts.SDK_SINGULAR,          "l", Consts.SDK_GLU_APPTRACKING, "enabled", false);
			return new DummyAppTracking();
		}

		if (!platformOk) {
			YLoggers.sdkConfiguration(mLog, Consts.SDK_SINGULAR,         "l", Consts.SDK_GLU_APPTRACKING, "enabled", false, "DISABLE", "API", "v", Build.VERSION.SDK_INT);
			return new DummyAppTracking();
		}

		if(TextUtils.isEmpty(apiKey)) {
			throw new IllegalArgumentException("Singular API key is null or empty.");
		}

		if(TextUtils.isEmpty(apiSecret)) {
			throw new IllegalArgumentException("Singular API secret is null or empty.");
		}

		GluSingular singular = new GluSingular(context, apiKey, apiSecret, debug);
		YLoggers.sdkConfiguration(mLog, Consts.SDK_SINGULAR,         "l", Consts.SDK_GLU_APPTRACKING, "enabled", true);

		return singular;
	}

}
