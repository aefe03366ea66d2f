/*
 * Turns either a JSON config string, or a flat property map plus an integer-keyed data map, into a
 * ready Analytics object. The property path first rebuilds the flat keys into the nested
 * csdk/build layout that the JSON path parses, and turns selected data entries into a typed
 * runtime map. Both paths meet in the private createAnalytics. That method either returns an inert
 * Analytics when the module is disabled, or builds GluAnalytics plus an optional
 * shared-preferences recorder, picks event buses and calls init. Two static loopers are shared by
 * the recorder streams and GluAnalytics instances of every factory.
 */
package com.nordanix.plugins.gluanalytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.nordanix.plugins.gluanalytics.eventbus.GluAnalyticsEventHandler;
import com.nordanix.plugins.gluanalytics.eventbus.GluEventBus;
import com.nordanix.plugins.gluanalytics.util.CollectionUtil;
import com.nordanix.plugins.gluanalytics.util.Common;
import com.nordanix.plugins.gluanalytics.util.ConfigUtil;
import com.nordanix.plugins.gluanalytics.util.DummyEventBus;
import com.nordanix.plugins.gluanalytics.util.EventBus;
import com.nordanix.plugins.gluanalytics.util.LocalBroadcastManagerEventBus;
import com.nordanix.plugins.gluanalytics.util.log.YLogger;
import com.nordanix.plugins.gluanalytics.util.log.YLoggerFactory;
import com.nordanix.plugins.gluanalytics.util.log.YLoggers;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;

public class AnalyticsFactory {
    
    /**
     * Says how one data-map entry is copied into the runtime config: dataId is the key read,
     * runtimePath the key written, and type picks the conversion in buildRuntimeConfig, compared
     * by identity against String, Boolean and Long.
     */
    private static class DataConversionMap {
        
        public final int dataId;
        public final String runtimePath;
        public final Class type;

        public DataConversionMap(int dataId, String runtimePath, Class type) {
            this.dataId = dataId;
            this.runtimePath = runtimePath;
            this.type = type;
        }
    }
    
    /**
     * Created once when the class loads and shared by all factories. The analytics recorder stream
     * and every GluAnalytics run on this looper, and the PPS stream gets the one below. The UUID
     * suffix only keeps each name unique.
     */
    private static final Looper sSharedLooper = Common.createLooper("glu-analytics-"+UUID.randomUUID());
    private static final Looper sSharedLooperPps = Common.createLooper("glu-analytics-pps-"+UUID.randomUUID());
    private final YLogger mLog = YLoggerFactory.getLogger(getClass());
    private final Context mApplicationContext;

    /**
     * Rejects a null context and keeps only its application context, which every later
     * SharedPreferences lookup and recorder stream uses.
     */
    public AnalyticsFactory(Context context) {
        Common.require(context != null, "context == null");
        
        mApplicationContext = context.getApplicationContext();

        YLoggers.sdkVersion(mLog, "GluAnalytics", "3.7.0-c116704");
    }

    /**
     * Parses the JSON into a nested map and hands it to the map-based builder; runtimeConfig may
     * be null. A JSONException is not declared but is rethrown through Common.propagate.
     */
    public Analytics createAnalytics(@NonNull String jsonConfig, @Nullable Map<String, Object> runtimeConfig) {
        Common.require(jsonConfig != null, "jsonConfig can't be null.");

        final Map<String, Object> config;
        try {
            config = CollectionUtil.parseJsonObject(jsonConfig);
        } catch (JSONException e) {
            throw Common.propagate(e);
        }
        
        return createAnalytics(config, runtimeConfig);
    }
    
    /**
     * Both maps must be non-null, since they are read directly. The same data map feeds both
     * builders: buildConfig takes only entry 150, and buildRuntimeConfig takes the ids in
     * dataConversionMapping.
     */
    public Analytics createAnalytics(Map<String, String> properties, boolean development, Map<Integer, String> data) {
        return createAnalytics(buildConfig(properties, development, data), buildRuntimeConfig(data));
    }
    
    /**
     * Null for a missing key; otherwise the value is trimmed before Common.emptyToNull, so " QA "
     * reaches the config as "QA".
     */
    private static String getProperty(Map<String, String> properties, String key) {
        final String value = properties.get(key);
        return value != null?  Common.emptyToNull(value.trim()) : null;
    }

    private static boolean getBooleanProperty(Map<String, String> properties, String key) {
        return getBooleanProperty(properties, key, false);
    }
    
    /**
     * Boolean.parseBoolean accepts only "true" in any letter case, so "TRUE" gives true and "yes"
     * or "1" give false. The default applies only when getProperty returns null.
     */
    private static boolean getBooleanProperty(Map<String, String> properties, String key, boolean defValue) {
        final String value = getProperty(properties, key);
        return value != null ?  Boolean.parseBoolean(value) : defValue;
    }
    
    /**
     * Builds the nested layout that the readers below reach by dotted path; for example,
     * GLUANALYTICS_APP_NAME lands at csdk.gluAnalytics.gluAnalytics.applicationName. development
     * is written twice, as build.development and debug.all. GLUANALYTICS_ENABLED is inverted into
     * csdk.disabled.gluAnalytics and defaults to enabled: absent gives false, "false" gives true.
     * No playerProfileService section or disabled.eventBus flag is written, so those fall back to
     * the readers' defaults.
     */
    private static Map<String, Object> buildConfig(@NonNull Map<String, String> properties, boolean development,
                                       @NonNull Map<Integer, String> data) {
        return CollectionUtil.createMap(
                "build", CollectionUtil.createMap(
                        "development", development,
                        "buildTag", data.get(150)
                ), "csdk", CollectionUtil.createMap(
                        "gluAnalytics", CollectionUtil.createMap(
                                "debug", CollectionUtil.createMap(
                                        "all", development
                                ),
                                "gluAnalytics", CollectionUtil.createMap(
                                        "applicationName", getProperty(properties, "GLUANALYTICS_APP_NAME"),
                                        "environment", getProperty(properties, "GLUANALYTICS_ENVIRONMENT"),
                                        "sharedPreferencesName", getProperty(properties, "GLUANALYTICS_SHAREDPREFS_NAME")
                                ), "amazonAws", CollectionUtil.createMap(
                                        "cognito", CollectionUtil.createMap(
                                                "accountId", getProperty(properties, "AWS_ACCOUNT_ID"),
                                                "identityPoolId", getProperty(properties, "AWS_IDENTITY_POOL_ID"),
                                                "unauthRoleArn", getProperty(properties, "AWS_UNAUTH_ROLE_ARN"),
                                                "authRoleArn", getProperty(properties, "AWS_AUTH_ROLE_ARN"),
                                                "region", getProperty(properties, "AWS_REGION")
                                        ), "kinesis", CollectionUtil.createMap(
                                                "streamName", getProperty(properties, "GLUANALYTICS_STREAM_NAME"),
                                                "directory", getProperty(properties, "GLUANALYTICS_KINESIS_DIR"))
                                ),
                                "geolocation", CollectionUtil.createMap(
                                        "lookupUrl", getProperty(properties, "GEOLOCATION_LOOKUP_URL")
                                ), "sharedPreferencesAnalytics", CollectionUtil.createMap(
                                        "enabled", getBooleanProperty(properties, "SHARED_PREFERENCES_ANALYTICS_ENABLED")
                        )
                ), "disabled", CollectionUtil.createMap(
                        "gluAnalytics", !getBooleanProperty(properties, "GLUANALYTICS_ENABLED", true)
                )
        ));
    }

    /**
     * Copies each listed data entry into a new map under its runtime key and converts it by type;
     * ids not listed, or absent, are skipped. For example, {160:"3", 170:"1", 999:"x"} gives
     * {deviceTier: 3L, deviceTierFallback: true}. A non-numeric Long entry throws
     * NumberFormatException, and an unknown boolean throws from booleanData.
     */
    private static Map<String, Object> buildRuntimeConfig(@NonNull Map<Integer, String> data) {
        Map<String, Object> runtimeConfig = CollectionUtil.createMap();

        for (DataConversionMap mapping: dataConversionMapping()) {
            final String value = data.get(mapping.dataId);
            if (value != null) {
                final Object converted;
                if (mapping.type == String.class) {
                    converted = value;
                } else if (mapping.type == Boolean.class) {
                    converted = booleanData(value);
                } else if (mapping.type == Long.class) {
                    converted = Long.parseLong(value);
                } else {
                    throw new Error("Unsupported DataConversionMap type: " + mapping.type + ".");
                }

                runtimeConfig.put(mapping.runtimePath, converted);
            }
        }

        return runtimeConfig;
    }

    /**
     * Fixed id-to-key table, built anew on each call: two entries become Long, one Boolean and
     * three stay String.
     */
    private static Collection<DataConversionMap> dataConversionMapping() {
        return Arrays.asList(
                new DataConversionMap(160, "deviceTier", Long.class),
                new DataConversionMap(170, "deviceTierFallback", Boolean.class),
                new DataConversionMap(180, "userIdentifier", String.class),
                new DataConversionMap(190, "gpuDeviceVendor", String.class),
                new DataConversionMap(200, "gpuDeviceName", String.class),
                new DataConversionMap(210, "cpuCoreCount", Long.class)
        );
    }

    /**
     * Case-sensitive, so "TRUE", "yes" or "" throw IllegalArgumentException, which aborts the
     * whole buildRuntimeConfig call.
     */
    private static boolean booleanData(String value) {
        if (TextUtils.equals(value, "1") || TextUtils.equals(value, "true")) {
            return true;
        } else if (TextUtils.equals(value, "0") || TextUtils.equals(value, "false")) {
            return false;
        } else {
            throw new IllegalArgumentException("Unsupported boolean: " + value + ".");
        }
    }

    /**
     * When csdk.disabled.gluAnalytics is true, it returns early with no implementations, getters
     * that answer null, no local event bus and a callback that ignores every event, so nothing
     * else in the config is checked. Otherwise GluAnalytics is built first, and bad config throws
     * from there before any Analytics exists.
     */
    private Analytics createAnalytics(@NonNull Map<String, Object> config, @Nullable Map<String, Object> runtimeConfig) {
        if (ConfigUtil.getBoolean(config, "csdk.disabled.gluAnalytics")) {
            Analytics analytics = new Analytics(Collections.<IAnalytics>emptyList(),
                    new DummyAnalyticsParametersGetters(), null);
            analytics.init(new IAnalyticsCallback() {
                @Override
                public void onInit(String userId, String gender, String country) {}

                @Override
                public void onDestroy() {}

                @Override
                public void onError(Map<String, Object> cdsData) {}

                @Override
                public void onUserIdChanged(String userId, String authProvider) {}
            });
            return analytics;
        }

        // Defaults to false, so the shared bus is used unless a JSON config disconnects it.
        GluEventBus eventBus = ConfigUtil.getBoolean(config, "csdk.gluAnalytics.disabled.eventBus", false)
                ? GluEventBus.DISCONNECTED : GluEventBus.SHARED;

        // The context-derived defaults are the base, and runtimeConfig entries are merged in
        // through CollectionUtil.putAll before GluAnalytics receives the combined map.
        final Map<String, Object> defaults = AnalyticsData.buildDefault(mApplicationContext);
        CollectionUtil.putAll(defaults, runtimeConfig);
        final List<IAnalytics> impls = new ArrayList<>();

        // GluAnalytics is always first in impls; the shared-preferences recorder, when enabled,
        // comes after it.
        final IAnalytics gluImpl = createGluAnalyticsImpl(config, defaults);
        impls.add(gluImpl);

        if (ConfigUtil.getBoolean(config, "csdk.gluAnalytics.sharedPreferencesAnalytics.enabled")) {
            // Uses the fixed "glushared" file, separate from the sharedPreferencesName file that
            // GluAnalytics uses (default "glu-analytics").
            final SharedPreferences prefs = mApplicationContext.getSharedPreferences("glushared", Context.MODE_PRIVATE);
            impls.add(new SharedPreferencesAnalytics(mApplicationContext, prefs));
        }

        final IAnalyticsParametersGetter analyticsParametersGetters;
        // Parameter lookups go to GluAnalytics when it implements the getter interface; otherwise
        // the dummy answers null.
        if (gluImpl instanceof IAnalyticsParametersGetter) {
            analyticsParametersGetters = (IAnalyticsParametersGetter) gluImpl;
        } else {
            analyticsParametersGetters = new DummyAnalyticsParametersGetters();
        }
        
        final EventBus localEventBus;
        if (LocalBroadcastManagerEventBus.isSupported()) {
            localEventBus = LocalBroadcastManagerEventBus.getInstance(mApplicationContext);
        } else {
            localEventBus = DummyEventBus.INSTANCE;
        }
        
        final Analytics analytics = new Analytics(impls, analyticsParametersGetters, localEventBus);
        // init takes the handler returned by subscribing this instance to the chosen bus under the
        // global token, so the instance must exist before it is registered.
        analytics.init(GluAnalyticsEventHandler.subscribe(eventBus, GluEventBus.GLOBAL_TOKEN, analytics));
        return  analytics;
    }
    
    /**
     * Reads keys relative to csdk.gluAnalytics, except build.development, build.buildTag and
     * disabled.playerProfileService, which are read by full path from the root. Checks run in a
     * fixed order, all before any recorder stream is made: application name, AWS fields,
     * environment, geolocation URL, then distinct directories.
     */
    private IAnalytics createGluAnalyticsImpl(Map<String, Object> config, Map<String, Object> defaults) {
        final Map<String, Object> configGluAnalytics = ConfigUtil.getMap(config, "csdk.gluAnalytics");
        final String applicationName = ConfigUtil.getString(configGluAnalytics, "gluAnalytics.applicationName");
        Common.require(!TextUtils.isEmpty(applicationName), "GluAnalytics applicationName can't be empty.");

        final AwsProperties aws = new AwsProperties(
                ConfigUtil.getString(configGluAnalytics, "amazonAws.cognito.accountId", "YOUR_AWS_ACCOUNT_ID"),
                ConfigUtil.getString(configGluAnalytics, "amazonAws.cognito.identityPoolId", "YOUR_COGNITO_IDENTITY_POOL_ID"),
                ConfigUtil.getString(configGluAnalytics, "amazonAws.cognito.unauthRoleArn", "YOUR_COGNITO_UNAUTH_ROLE_ARN"),
                ConfigUtil.getString(configGluAnalytics, "amazonAws.cognito.authRoleArn", null),
                ConfigUtil.getString(configGluAnalytics, "amazonAws.cognito.region", "us-east-1")
        );
        // authRoleArn is optional and is the one AWS field left unchecked; region defaults to
        // us-east-1.
        Common.require(!TextUtils.isEmpty(aws.accountId)
                && !TextUtils.isEmpty(aws.identityPoolId)
                && !TextUtils.isEmpty(aws.unauthenticatedRoleArn)
                && !TextUtils.isEmpty(aws.region), "Some AWS properties are missing");

        // With no explicit environment, build.development true gives "QA" and false gives "PROD".
        // Any other value, even lowercase "prod", throws below.
        final String environment = ConfigUtil.getString(configGluAnalytics, "gluAnalytics.environment",
                ConfigUtil.getBoolean(config, "build.development") ? "QA" : "PROD");
        
        final String defaultStreamName;
        final String defaultStreamNamePps;
        // The environment also picks both default stream names. The PPS server read below defaults
        // to "PROD" on its own and does not follow it.
        if (TextUtils.equals(environment, "PROD")) {
            defaultStreamName = "glu_mobile_kinesis_prod";
            defaultStreamNamePps = "revtech_pps_update_prod";
        } else if (TextUtils.equals(environment, "QA")) {
            defaultStreamName = "glu_mobile_kinesis_qa";
            defaultStreamNamePps = "revtech_pps_update_qa";
        } else {
            throw new IllegalArgumentException("unsupported environment: " + environment);
        }
        
        final String geolocationLookupUrl = ConfigUtil.getString(configGluAnalytics, "geolocation.lookupUrl",
                "https://geolocation.example/geoservice/v1/location");

        final String streamName = ConfigUtil.getString(configGluAnalytics, "amazonAws.kinesis.streamName", defaultStreamName);
        final String sharedPrefsName = ConfigUtil.getString(configGluAnalytics, "gluAnalytics.sharedPreferencesName", "glu-analytics");
        final String directory = ConfigUtil.getString(configGluAnalytics, "amazonAws.kinesis.directory", "glukinesis");

        // Only JSON configs carry this section. On the property-map path applicationId stays null,
        // which selects the dummy PPS stream below.
        final String ppsStreamName = ConfigUtil.getString(configGluAnalytics, "playerProfileService.kinesisStreamName", defaultStreamNamePps);
        final String ppsApplicationId = ConfigUtil.getString(configGluAnalytics, "playerProfileService.applicationId", null);
        final String ppsMarketPlace = ConfigUtil.getString(configGluAnalytics, "playerProfileService.marketplace", "GooglePlay");
        final String ppsDirectory = ConfigUtil.getString(configGluAnalytics, "playerProfileService.kinesisDirectory", "glukinesis-pps");
        final String ppsServer = ConfigUtil.getString(configGluAnalytics, "playerProfileService.environment", "PROD");

        final String buildTag = ConfigUtil.getString(config, "build.buildTag");

        final URL geolocationLookupUrl0;
        try {
            // A malformed lookupUrl surfaces as an IllegalArgumentException that wraps the
            // MalformedURLException.
            geolocationLookupUrl0 = new URL(geolocationLookupUrl);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("Failed to parse geo url", e);
        }
        
        // By default the directories are glukinesis and glukinesis-pps. Setting kinesisDirectory
        // to glukinesis fails here.
        Common.require(!TextUtils.equals(directory, ppsDirectory), "Kinesis directories must be different");
        
        final IRecordStream recStreamAnalytics = KinesisRecorderStream.create(mApplicationContext, "analytics", sSharedLooper, aws, directory);
        final IRecordStream recStreamPps = KinesisRecorderStream.create(mApplicationContext, "pps", sSharedLooperPps, aws, ppsDirectory);
        
        final IRecordStream recStreamPps0;
        // PPS records go to a DummyRecorderStream when the service is disabled or has no
        // applicationId; the real stream is used only when both checks pass.
        if (ConfigUtil.getBoolean(config, "csdk.gluAnalytics.disabled.playerProfileService", false) ||
                TextUtils.isEmpty(ppsApplicationId)) {
            recStreamPps0 = new DummyRecorderStream();
        } else {
            recStreamPps0 = recStreamPps;
        }
        
        // Runs on the same shared looper as the analytics recorder stream, with preferences from
        // the file named by sharedPrefsName.
        return new GluAnalytics(mApplicationContext, sSharedLooper,
                applicationName,
                environment,
                buildTag,
                defaults,
                geolocationLookupUrl0,
                mApplicationContext.getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE),

                recStreamAnalytics,
                streamName,
                
                recStreamPps0,
                ppsStreamName,
                ppsApplicationId,
                ppsMarketPlace,
                ppsServer);
    }
    
    /**
     * Used whenever no implementation supplies parameters; every getter returns null.
     */
    private static class DummyAnalyticsParametersGetters implements IAnalyticsParametersGetter {

        @Override
        public String getAnalyticsDeviceIdentifier() {
            return null;
        }

        @Override
        public String getAnalyticsApplicationName() {
            return null;
        }

        @Override
        public String getAnalyticsEnvironment() {
            return null;
        }
    }
}
