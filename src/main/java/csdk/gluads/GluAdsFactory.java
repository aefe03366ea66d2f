/*
 * Builds the advertising facade from a JSON configuration. createAdvertising returns a
 * QueuingAdvertising at once and fills it from a background thread: either once with the local
 * config, or whenever the event-bus config getter calls back with a config. Each build initializes
 * the mediation and network SDKs in a fixed order, storing their Futures on a shared KillSwitch
 * and registering a privacy-status updater for each network. It then creates the interstitial,
 * rewarded, offer wall, survey wall and banner managers named under csdk.gluAds.components. Those
 * managers share one KillSwitch, DebugSettings and CustomSettings, so values written during
 * network setup reach them. The finished AdvertisingImpl is wrapped in the proxy chain and handed
 * to the queue.
 */
package csdk.gluads;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyAppOptions;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkSettings;
import com.facebook.ads.AdSettings;
import com.facebook.ads.AudienceNetworkAds;
import com.google.android.gms.ads.MobileAds;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.utils.IronSourceUtils;
import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.common.privacy.PersonalInfoManager;
import com.mopub.mobileads.AppLovinAdapterConfiguration;
import com.mopub.mobileads.IronSourceAdapterConfiguration;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJPrivacyPolicy;
import com.tapjoy.Tapjoy;
import com.tapr.sdk.TapResearch;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.metadata.MetaData;

import csdk.gluads.admob.AdMobInterstitialManager;
import csdk.gluads.admob.AdMobRewardedInterstitialManager;
import csdk.gluads.eventbus.ConfigGetterEventHandler;
import csdk.gluads.eventbus.GluAdsEventHandler;
import csdk.gluads.eventbus.GluEventBus;
import csdk.gluads.impl.AdvertisingImpl;
import csdk.gluads.impl.AdvertisingProxy;
import csdk.gluads.impl.DisabledException;
import csdk.gluads.impl.DummyAdvertising;
import csdk.gluads.impl.IllegalConfigurationException;
import csdk.gluads.impl.QueuingAdvertising;
import csdk.gluads.impl.SuppressionRulesProxy;
import csdk.gluads.mopub.MoPubBannerManager;
import csdk.gluads.mopub.MoPubInterstitialManager;
import csdk.gluads.mopub.MoPubRewardedInterstitialManager;
import csdk.gluads.tapjoy.TapjoyConnectState;
import csdk.gluads.tapjoy.TapjoyOfferWallManager;
import csdk.gluads.tapjoy.TapjoySurveyWallManager;
import csdk.gluads.tapresearch.TapResearchSurveyWallManager;
import csdk.gluads.util.AdvertisingUtil;
import csdk.gluads.util.Common;
import csdk.gluads.util.ConfigUtil;
import csdk.gluads.util.DeviceUtil;
import csdk.gluads.util.Futures;
import csdk.gluads.util.IAction1;
import csdk.gluads.util.IAction2;
import csdk.gluads.util.JsonUtil;
import csdk.gluads.util.RewardUtil;
import csdk.gluads.util.broadcastmanager.DummyBroadcastManger;
import csdk.gluads.util.broadcastmanager.GluBroadcastManager;
import csdk.gluads.util.broadcastmanager.IBroadcastManger;
import csdk.gluads.util.log.YLogger;
import csdk.gluads.util.log.YLoggerFactory;
import csdk.gluads.util.log.YLoggers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import org.json.JSONException;

/**
 * The only instance state is the logger. Each build makes its own KillSwitch, DebugSettings,
 * CustomSettings and PrivacyStatus, so separate builds, including those started by reconfigure
 * callbacks, share none of these through this class.
 */
public class GluAdsFactory {

 /**
  * Consent values passed as text to SDK privacy APIs: AdMob's npa and rdp extras and AdColony's
  * consent strings.
  */
 private static final String CONSENT_YES = "1";
 private static final String CONSENT_NO = "0";

 private final YLogger log = YLoggerFactory.getLogger(getClass());

 /**
  * Validates the arguments and parses the config, then returns the queue before any SDK work
  * starts; QueuingAdvertising holds calls made before a delegate is attached. Invalid jsonConfig
  * is thrown to this caller synchronously. A failure during the build happens on another thread:
  * doCreateQueuingAdvertising destroys the queue and the exception ends that thread without
  * reaching this caller.
  */
 public IAdvertising createAdvertising(
   final Callable<Activity> activityGetter, String jsonConfig, Map<String, Object> runtimeConfig) {

  YLoggers.sdkVersion(log, "gluAds", "2.3.0-cb3288f");
  Common.require(activityGetter != null, "activityGetter can't be null.");
  Common.require(jsonConfig != null, "jsonConfig can't be null.");

  // Captured once so that every rebuild hands the same start time to the suppression-rules proxy,
  // not the time of the rebuild.
  final long initializationTimestamp = System.currentTimeMillis();
  final Map<String, Object> runtimeConfigCopy = Common.shallowClone(runtimeConfig);
  // The local path and every reconfigure callback share this one queue, and each build calls
  // delegateTo on it.
  final QueuingAdvertising queuing = new QueuingAdvertising();
  final Map<String, Object> config;

  // The config getter invokes this with the JSON to use and a source label. Each call starts its
  // own thread and rebuilds from that JSON, so two callbacks produce two builds that both delegate
  // to the same queue. A JSON error is rethrown on that thread, not to whoever invoked the
  // handler.
  IAction2<String, String> reconfigureHandler = new IAction2<String, String>() {
   @Override
   public void apply(final String jsonConfig, final String source) {
    log.d("CONFIG.RECONFIGURE", "sdk", "gluAds", "source", source != null ? source.toUpperCase(Locale.US) : null);

    new Thread() {
     @Override
     public void run() {
      try {
       doCreateQueuingAdvertising(queuing, activityGetter, JsonUtil.parseJsonObject(jsonConfig), runtimeConfigCopy, initializationTimestamp);
      } catch (JSONException e) {
       throw Common.propagate(e);
      }
     }
    }.start();
   }
  };

  // Parsing and then re-serializing means the string given to the config getter is the normalized
  // form of what was parsed; invalid JSON stops the call here.
  try {
   config = JsonUtil.parseJsonObject(jsonConfig);
   jsonConfig = JsonUtil.toJson(config);
  } catch (JSONException e) {
   throw Common.propagate(e);
  }

  boolean configUpdateDisabled = ConfigUtil.getBoolean(config, "csdk.gluAds.disabled.configUpdate", false);
  // The setting is in seconds. The double is multiplied by 1000 and then truncated to long: the
  // default 5 gives 5000, 2.5 gives 2500 and 0.0004 gives 0.
  long timeout = (long) (ConfigUtil.getDouble(config, "csdk.gluAds.configUpdate.timeoutInSec", 5d) * 1000L);
  GluEventBus eventBus = eventBus(config);

  // Remote config is requested only when the bus is connected and updates are not disabled; in
  // that case the build starts from the getter's callback, with the timeout computed above passed
  // to requestConfig.
  if (eventBus.isConnected() && !configUpdateDisabled) {
   ConfigGetterEventHandler.subscribe(eventBus, GluEventBus.GLOBAL_TOKEN, reconfigureHandler, jsonConfig).requestConfig(timeout);

  } else {//没有事件总线或禁用了配置更新时，直接使用本地配置
   log.d("CONFIG.RECONFIGURE", "sdk", "gluAds", "source", "APP-NO-EB");

   new Thread() {
    @Override
    public void run() {
     doCreateQueuingAdvertising(queuing, activityGetter, config, runtimeConfigCopy, initializationTimestamp);
    }
   }.start();
  }

  return queuing;
 }

 /**
  * Returns the csdk.gluAds sub-map. Most keys in this class are read relative to it. Some flags
  * use full dotted paths on the root map instead: the event bus, config update, auto rules tag,
  * user id and TapResearch extras flags, and the banner height.
  */
 private static Map<String, Object> configSdk(Map<String, Object> config) {
  return ConfigUtil.getMap(config, "csdk.gluAds");
 }

 private static  Map<String, Object> configComponents(Map<String, Object> config) {
  return ConfigUtil.getMap(configSdk(config), "components");
 }

 private static  Map<String, Object> configDisabled(Map<String, Object> config) {
  return ConfigUtil.getMap(configSdk(config), "disabled");
 }

 /**
  * Failed future carrying DisabledException. Every network initializer returns it when it skips
  * its network because of a disabled flag, the API check or a missing key, so a skipped network
  * still gets a Future on the KillSwitch.
  */
 private static Future<?> disabledFuture() {
  return Futures.failed(new DisabledException());
 }

 /**
  * True if disabled.<component> is set, or disabled.<component> followed by the property with its
  * first letter upper-cased. For example, ("moPub", "interstitial") checks disabled.moPub and
  * disabled.moPubInterstitial. A null or empty property makes the second lookup repeat the first
  * key.
  */
 private static  boolean isComponentDisabled(Map<String, Object> config, String component, String property) {
  return
    ConfigUtil.getBoolean(configDisabled(config), component) ||
      ConfigUtil.getBoolean(configDisabled(config), component + (property != null && property.length() > 0 ? property.substring(0, 1).toUpperCase(Locale.US) + property.substring(1) : ""));
 }

 /**
  * Reads the hash that the Audience Network SDK keeps in its FBAdPrefs preferences. If it is
  * absent or empty, the method returns a fresh Common.uuid() value that is not written back, so
  * each such call returns a different id.
  */
 private static String getFacebookAdsDeviceIdHash(Context context) {
  SharedPreferences sharedPrefs = context.getSharedPreferences("FBAdPrefs", Context.MODE_PRIVATE);
  final String deviceIdHashKey = "deviceIdHash";
  String facebookAdId = sharedPrefs.getString(deviceIdHashKey, null);
  if (TextUtils.isEmpty(facebookAdId)) {
   facebookAdId = Common.uuid();
  }
  return facebookAdId;
 }

 /**
  * Leaves a component out of the handler map when its factory returned null, which happens only
  * when the component type is unset. DummyAdvertising placeholders are non-null and are kept.
  */
 private static void putIfNotNull(Map<String, IAdvertising> map, String key, IAdvertising value) {
  if (value != null) {
   map.put(key, value);
  }
 }

 /**
  * Once wireProxies runs, the first proxy in this list is the outermost wrapper around
  * AdvertisingImpl. SuppressionRulesProxy is the only entry.
  */
 private static List<AdvertisingProxy> createProxies(
   final Callable<Activity> activityGetter, final Map<String, Object> config, final Long initializationTimestamp) {
  return Arrays.asList(
    new AdvertisingProxy[] {
      new SuppressionRulesProxy(activityGetter, config, initializationTimestamp),
    });
 }

 /**
  * Walks the list from the end so that the first entry wraps everything. For example, [A, B] runs
  * B.init(impl) and then A.init(B), and returns A. An empty list returns the target unchanged.
  */
 private static IAdvertising wireProxies(IAdvertising target, List<AdvertisingProxy> proxies) {
  for (int i = proxies.size() - 1; i >= 0; i--) {
   AdvertisingProxy proxy = proxies.get(i);
   proxy.init(target);
   target = proxy;
  }
  return target;
 }

 /**
  * One flag decides between the disconnected and the shared bus. Both the config request and the
  * event handler subscription go through this method, so they always agree.
  */
 private static GluEventBus eventBus(Map<String, Object> config) {
  if (ConfigUtil.getBoolean(config, "csdk.gluAds.disabled.eventBus", false)) {
   return GluEventBus.DISCONNECTED;
  }
  return GluEventBus.SHARED;
 }

 /**
  * Tries the key with a device suffix first, then the plain key, then def. For example, on a
  * tablet, moPub.interstitialPlacementMappingTablet is used if present, otherwise
  * moPub.interstitialPlacementMapping.
  */
 private static Map<String, Object> getConfigMapVariant(Map<String, Object> config, String key, boolean tablet, Map<String, Object> def) {
  Map<String, Object> variant = ConfigUtil.getMap(config, key + (tablet ? "Tablet" : "Phone"), null);
  if (variant != null) {
   return variant;
  }
  return ConfigUtil.getMap(config, key, def);
 }

 /**
  * A variant value of 0 or less, including the missing-key default of -1, falls back to the plain
  * key and then to def. For example, bannerPixelHeightPhone = 0 with no plain key gives def.
  */
 private static int getIntegerVariant(Map<String, Object> config, String key, boolean tablet, int def) {
  int variant = ConfigUtil.getInteger(config, key + (tablet ? "Tablet" : "Phone"), -1);
  if (variant > 0) {
   return variant;
  }
  return ConfigUtil.getInteger(config, key, def);
 }

 /**
  * Picks the first value in iteration order of the rewarded mapping, or of the interstitial
  * mapping if the rewarded one is empty. That value may be the "*" default entry. If both mappings
  * are empty, it throws IllegalConfigurationException, which aborts the build.
  */
 private static String getAnyMoPubAdUnitId(Map<String, Object> config, boolean tablet) {
  Map<String, Object> placementMapping = getConfigMapVariant(configSdk(config), "moPub.rewardedInterstitialPlacementMapping", tablet, null);
  if (!Common.isEmpty(placementMapping)) {
   return placementMapping.values().iterator().next().toString();
  }
  placementMapping = getConfigMapVariant(configSdk(config), "moPub.interstitialPlacementMapping", tablet, null);
  if (Common.isEmpty(placementMapping)) {
   throw new IllegalConfigurationException("MoPub does not have placement mapping to get default ad unit ID.");
  }
  return placementMapping.values().iterator().next().toString();
 }

 /**
  * False when the global disabled.advancedBidding flag is set, or when isComponentDisabled matches
  * the network. Disabling the whole network (disabled.tapjoy, for example) therefore also reports
  * advanced bidding off.
  */
 private static boolean isAdNetworkEnabledForAdvancedBidding(String network, Map<String, Object> config) {
  return !ConfigUtil.getBoolean(configDisabled(config), "advancedBidding") && !isComponentDisabled(config, network, "advancedBidding");
 }

 /**
  * Comparison ignores case. For example, "Portrait" gives 0 and "LANDSCAPE" gives 1. Null, empty
  * or any other text gives 2.
  */
 private static int convertToAdColonyAdOrientation(String orientation) {
  if (!TextUtils.isEmpty(orientation)) {
   if (TextUtils.equals(orientation.toLowerCase(Locale.ENGLISH), "portrait")) {
    return 0;
   } else if (TextUtils.equals(orientation.toLowerCase(Locale.ENGLISH), "landscape")) {
    return 1;
   }
  }
  return 2;
 }

 /**
  * Runs on the background thread. On success the built object becomes the queue's delegate. A
  * RuntimeException destroys the queue and is then rethrown, so that thread ends and nothing is
  * delegated from this build.
  */
 private void doCreateQueuingAdvertising(
   QueuingAdvertising queuing,
   Callable<Activity> activityGetter,
   Map<String, Object> config,
   Map<String, Object> runtimeConfig,
   long initializationTimestamp) {

  try {
   queuing.delegateTo(doCreateAdvertising(activityGetter, config, runtimeConfig, initializationTimestamp));

  } catch (RuntimeException e) {
   queuing.destroy();
   throw Common.propagate(e);
  }
 }


 /**
  * Order matters here. SDKs are initialized first because some of them write into the shared
  * settings that the managers later read. The components are registered on AdvertisingImpl before
  * the event handler subscribes and initialize is called. Finally the result is wrapped in the
  * proxies.
  */
 private IAdvertising doCreateAdvertising(
   Callable<Activity> activityGetter, Map<String, Object> config, Map<String, Object> runtimeConfig, long initializationTimestamp) {

  // This root-level flag skips every SDK and component. It returns a DummyAdvertising, which still
  // becomes the queue's delegate.
  if (ConfigUtil.getBoolean(config, "csdk.disabled.gluAds")) {
   YLoggers.sdkConfiguration(log, "gluAds", "enabled", false);
   return new DummyAdvertising();
  }

  Context context = Common.call(activityGetter).getApplicationContext();
  // Decides whether the Tablet or Phone variant is used for every placement map and for the banner
  // height in this build.
  boolean tablet = DeviceUtil.isTablet(context);

  // Shared with every manager built below and with MoPub's mediation settings. Network
  // initialization fills in fields that the managers read later.
  final KillSwitch killSwitch = new KillSwitch();
  final DebugSettings debugSettings = new DebugSettings();
  debugSettings.isToastEnabled = ConfigUtil.getBoolean(configSdk(config), "debug.all");
  final CustomSettings customSettings = new CustomSettings();

  IBroadcastManger broadcastManager = GluBroadcastManager.isSupported()
    ? GluBroadcastManager.getInstance(Common.call(activityGetter).getApplicationContext())
    : DummyBroadcastManger.INSTANCE;
  final AdvertisingImpl advertising = new AdvertisingImpl(broadcastManager, context);

  // Privacy flags come only from the debug keys, both defaulting to false, and CCPA is fixed to
  // not applying. This is the status each network's updater is applied with during its
  // initialization.
  Boolean gdprApplies = ConfigUtil.getBoolean(configSdk(config), "debug.gdprApplies", false);
  Boolean hasConsent = ConfigUtil.getBoolean(configSdk(config), "debug.hasConsent", false);
  Boolean ccpaApplies = false;
  Boolean ccpaOptOut = false;
  PrivacyStatus privacyStatus = new PrivacyStatus(gdprApplies, hasConsent, ccpaApplies, ccpaOptOut);

  // Networks initialize in this order, each Future stored on the KillSwitch. Tapjoy must come
  // before createOfferWallOrDie, because it assigns customSettings.tapjoyConnectState, which the
  // Tapjoy offer wall manager registers on. Any exception thrown by an initializer aborts the
  // whole build, for example a missing MoPub mapping or an empty AdColony zone list.
  killSwitch.moPubEnabled =
   initializeMoPub(activityGetter, config, runtimeConfig, tablet, killSwitch, debugSettings, customSettings, privacyStatus, advertising);

  killSwitch.facebookAudienceNetworkEnabled =
   createFacebook(context, config, debugSettings.isToastEnabled, privacyStatus, advertising);

  killSwitch.adMobEnabled =
   createAdMob(activityGetter, config, debugSettings.isToastEnabled, customSettings, privacyStatus, advertising);

  killSwitch.adColonyEnabled =
   createAdColony(activityGetter, config, debugSettings.isToastEnabled, privacyStatus, advertising);

  killSwitch.ironSourceEnabled =
   createIronSource(activityGetter, config, debugSettings.isToastEnabled, privacyStatus, advertising);

  killSwitch.unityAdsEnabled =
   createUnityAds(context, config, debugSettings.isToastEnabled, privacyStatus, advertising);

  killSwitch.tapjoyEnabled = createTapjoy(activityGetter, config, runtimeConfig, customSettings, debugSettings.isToastEnabled, privacyStatus, advertising);

  killSwitch.tapResearchEnabled =
   createTapResearch(activityGetter, config, runtimeConfig, customSettings, debugSettings.isToastEnabled, privacyStatus, advertising);

  killSwitch.appLovinEnabled =
   createAppLovin(context, config, customSettings, debugSettings.isToastEnabled, privacyStatus, advertising);

  // One loading screen is shared by the offer wall, the survey wall and, when enabled, in-app
  // messages. Its initialize runs later on the UI thread inside a FutureTask. An error there is
  // logged and rethrown inside the task, where FutureTask captures it instead of failing this
  // build.
  final LoadingScreen loadingScreen = new LoadingScreen();
  boolean disableOfferWallLoadingIndicator = ConfigUtil.getBoolean(configSdk(config), "disabled.offerWallLoadingIndicator", false);

  if (!disableOfferWallLoadingIndicator) {
   Common.runOnUIThread(
     new FutureTask<Object>(
       new Callable<Object>() {
        @Override
        public Object call() throws Exception {
         try {
          loadingScreen.initialize(Common.call(activityGetter));
          return null;
         } catch (Throwable e) {
          YLoggers.sdkConfigurationError(log, "offerWall", "l", "gluAds", "e", e);
          throw e;
         }
        }
       }));
  }

  // Needs both the offer wall flag and its own flag to be unset. Disabling only the offer wall
  // indicator therefore also turns this one off.
  final boolean enableInAppMessageLoadingIndicator =
    !disableOfferWallLoadingIndicator &&
      !ConfigUtil.getBoolean(configSdk(config), "disabled.inAppMessageAdLoadingIndicator", false);
  // Each factory returns null when its component type is unset and a DummyAdvertising when the
  // network cannot run. It throws IllegalConfigurationException for an unsupported type, a
  // disabled network or a missing placement mapping.
  IAdvertising interstitial = createInterstitialOrDie(activityGetter, config, killSwitch, debugSettings, tablet, customSettings);
  IAdvertising rewardedInterstitial = createRewardedInterstitialOrDie(activityGetter, config, runtimeConfig, killSwitch, debugSettings, tablet, customSettings);
  IAdvertising offerWall = createOfferWallOrDie(activityGetter, config, runtimeConfig, killSwitch, debugSettings, tablet, loadingScreen, customSettings);
  IAdvertising surveyWall = createSurveyWallOrDie(activityGetter, config, runtimeConfig, killSwitch, debugSettings, tablet, loadingScreen, customSettings);
  IAdvertising banner = createBannerOrDie(activityGetter, config, runtimeConfig, killSwitch, debugSettings, tablet, customSettings);

  final Map<String, IAdvertising> handlers = Common.createMap();
  putIfNotNull(handlers, "interstitial", interstitial);
  putIfNotNull(handlers, "rewardedInterstitial", rewardedInterstitial);
  putIfNotNull(handlers, "offerWall", offerWall);
  putIfNotNull(handlers, "surveyWall", surveyWall);
  putIfNotNull(handlers, "banner", banner);
  advertising.setComponentHandlers(handlers);

  YLoggers.sdkConfiguration(log, "gluAds", "handlers", handlers.keySet());

  /*
   * After component initialization, set up message handlers and client rules.
   */

  String rewardedInterstitialComponent = ConfigUtil.getString(configComponents(config), "rewardedInterstitial");

  // The reward map is looked up under the chosen rewarded component. For example, component moPub
  // reads csdk.gluAds.moPub.rewards, the same map the MoPub rewarded manager parses. A missing map
  // becomes an empty one before it is serialized for the event handler.
  final Map<String, Object> rewardsConfig =
    ConfigUtil.getMap(configSdk(config), "" + rewardedInterstitialComponent + ".rewards", Collections.<String, Object>emptyMap());

  final Map<String, Object> rulesConfig =
    ConfigUtil.getMap(configSdk(config), "frequency", Collections.<String, Object>emptyMap());

  // This second bus subscription is for the built advertising. It uses the same disabled.eventBus
  // check as the config request, so with the bus disabled it subscribes to the disconnected bus.
  final GluAdsEventHandler eventHandler = GluAdsEventHandler.subscribe(eventBus(config), GluEventBus.GLOBAL_TOKEN, advertising);

  if (!ConfigUtil.getBoolean(config, "csdk.gluAds.disabled.autoFetchRulesTagOnShow", false)) {
   eventHandler.enableAutoRulesTagFetchOnShow();
  }
  // The first runnable sends init, then the reward config and then the rules config to the event
  // handler. The second runnable reports destruction to it. AdvertisingImpl decides when each one
  // runs.
  advertising.initialize(
    new Runnable() {
     @Override
     public void run() {
      eventHandler.onInit("2.3.0-cb3288f", enableInAppMessageLoadingIndicator ? loadingScreen : null);
      eventHandler.requestRewardConfig(JsonUtil.toJson(rewardsConfig));
      eventHandler.requestRulesConfig(JsonUtil.toJson(rulesConfig));
     }
    },
    new Runnable() {
     @Override
     public void run() {
      eventHandler.onDestroy();
     }
    },
    eventHandler);

  // The disabled flag defaults to true. The runtime userIdentifier is applied only when the config
  // sets csdk.gluAds.disabled.setUIDFromRTConf to false and the runtime map holds a non-null
  // value.
  boolean setUserIdentifier = !ConfigUtil.getBoolean(config, "csdk.gluAds.disabled.setUIDFromRTConf", true);
  String userIdentifier = ConfigUtil.getString(runtimeConfig, "userIdentifier");

  if (setUserIdentifier && userIdentifier != null) {
   advertising.setUserIdentifier(userIdentifier, null);
  }

  // The queue delegates to this proxy-wrapped object, not to AdvertisingImpl itself.
  return wireProxies(advertising, createProxies(activityGetter, config, initializationTimestamp));
 }//doCreateAdvertising end

 /**
  * Returns null when no interstitial type is configured, so the component is left out. Any type
  * other than moPub, amazon or adMob is logged as an error and throws.
  */
 private IAdvertising createInterstitialOrDie(
   final Callable<Activity> activityGetter, Map<String, Object> config, KillSwitch killSwitch, DebugSettings debugSettings, boolean tablet, CustomSettings customSettings) {

  String type = ConfigUtil.getString(configComponents(config), "interstitial");

  if (TextUtils.isEmpty(type)) {
   YLoggers.componentConfiguration(log, "interstitial", "enabled", false);
   return null;
  }
  // amazon is served by the MoPub manager. Either disabled.moPub or disabled.moPubInterstitial
  // turns a configured MoPub interstitial into a configuration error rather than a placeholder.
  if (TextUtils.equals(type, "moPub") || TextUtils.equals(type, "amazon")) {
   if (isComponentDisabled(config, "moPub", "interstitial")) {
    throw new IllegalConfigurationException("MoPub is disabled.");
   }
   IAdvertising mopub = createMoPubInterstitialManager(activityGetter, config, killSwitch, debugSettings, tablet, customSettings);
   YLoggers.componentConfiguration(log, "interstitial", "l", "gluAds", "v", type);
   return mopub;
  } else if (TextUtils.equals(type, "adMob")) {
   if (isComponentDisabled(config, "adMob", "interstitial")) {
    throw new IllegalConfigurationException("AdMob is disabled.");
   }
   IAdvertising admob = createAdMobInterstitialManager(activityGetter, config, killSwitch, debugSettings, tablet, customSettings);
   YLoggers.componentConfiguration(log, "interstitial", "l", "gluAds", "v", type);
   return admob;
  } else {
   YLoggers.componentConfigurationError(log, "interstitial", "l", "gluAds", "e", "unsupportedType", "v", type);
   throw new IllegalConfigurationException("Unsupported interstitial type: " + type + ".");
  }
 }

 /**
  * Turns the MoPub interstitial config into a manager. It needs a non-empty placement mapping, or
  * it throws.
  */
 private IAdvertising createMoPubInterstitialManager(final Callable<Activity> activityGetter, Map<String, Object> config, KillSwitch killSwitch, DebugSettings debugSettings, boolean tablet, CustomSettings customSettings) {
  if (ConfigUtil.getBoolean(configDisabled(config), "moPub")) {
   YLoggers.sdkConfiguration(log, "moPub", "l", "gluAds", "enabled", false);
   return new DummyAdvertising();
  }

  // When AdvertisingUtil reports the ads API off, a placeholder is returned instead of failing, so
  // the component stays registered.
  if (!AdvertisingUtil.isAPIEnabled()) {
   YLoggers.sdkConfiguration(log, "moPub", "l", "gluAds", "enabled", false, "DISABLE", "API", "v", Build.VERSION.SDK_INT);
   return new DummyAdvertising();
  }

  Map<String, Object> mapping = getConfigMapVariant(configSdk(config), "moPub.interstitialPlacementMapping", tablet, null);

  if (Common.isEmpty(mapping)) {
   throw new IllegalConfigurationException("MoPub does not have placement mapping.");
  }

  // A "*" key names the default ad unit and is removed from the placement map. For example,
  // {"*":"u0","shop":"u1"} gives placements {"shop":"u1"} and default "u0". Without "*", the
  // default is null.
  Map<String, String> placementsMapping = Common.mapSSFromConfig(mapping);
  String defaultAdUnitId = placementsMapping.remove("*");
  // Impression data is on unless disabled.moPubImpressionData is true.
  boolean moPubImpressionData = !ConfigUtil.getBoolean(configDisabled(config), "moPubImpressionData", false);
  YLoggers.sdkConfiguration(log, "moPub", "l", "gluAds", "mapping", placementsMapping, "default", defaultAdUnitId, "enabled", true);

  // Frequency rules for interstitials, or null when csdk.gluAds.frequency.interstitial is absent.
  Map<String, Object> rulesConfig = ConfigUtil.getMap(configSdk(config), "frequency.interstitial", null);
  return new MoPubInterstitialManager(activityGetter, placementsMapping, defaultAdUnitId, killSwitch, debugSettings, customSettings, rulesConfig, moPubImpressionData);
 }

 /**
  * There is no disabled.adMob check here, because createInterstitialOrDie has already thrown for
  * disabled.adMob or disabled.adMobInterstitial before calling this.
  */
 private IAdvertising createAdMobInterstitialManager(final Callable<Activity> activityGetter, Map<String, Object> config, KillSwitch killSwitch,
                                                     DebugSettings debugSettings, boolean tablet, CustomSettings customSettings) {
  if (!AdvertisingUtil.isAPIEnabled()) {
   YLoggers.sdkConfiguration(log, "adMob", "l", "gluAds", "enabled", false, "DISABLE", "API", "v", Build.VERSION.SDK_INT);
   return new DummyAdvertising();
  }

  Map<String, Object> mapping = getConfigMapVariant(configSdk(config), "adMob.interstitialPlacementMapping", tablet, null);

  if (Common.isEmpty(mapping)) {
   throw new IllegalConfigurationException("AdMob does not have placement mapping.");
  }

  Map<String, String> placementsMapping = Common.mapSSFromConfig(mapping);
  String defaultAdUnitId = placementsMapping.remove("*");

  YLoggers.sdkConfiguration(log, "adMob", "l", "gluAds", "mapping", placementsMapping, "default", defaultAdUnitId, "enabled", true);
  return new AdMobInterstitialManager(activityGetter, placementsMapping, defaultAdUnitId, killSwitch, debugSettings, customSettings);
 }

 /**
  * Same dispatch as for interstitials, but only moPub and adMob are accepted; amazon is an
  * unsupported type here.
  */
 private IAdvertising createRewardedInterstitialOrDie(
   final Callable<Activity> activityGetter,
   Map<String, Object> config,
   Map<String, Object> runtimeConfig,
   KillSwitch killSwitch,
   DebugSettings debugSettings, boolean tablet, CustomSettings customSettings) {
  String type = ConfigUtil.getString(configComponents(config), "rewardedInterstitial");

  if (TextUtils.isEmpty(type)) {
   YLoggers.componentConfiguration(log, "rewardedInterstitial", "enabled", false);
   return null;
  }

  if (TextUtils.equals(type, "moPub")) {
   if (isComponentDisabled(config, "moPub", "rewardedInterstitial")) {
    throw new IllegalConfigurationException("MoPub is disabled.");
   }
   IAdvertising mopub =
    createMoPubRewardedInterstitialManager(activityGetter, config, runtimeConfig, killSwitch, debugSettings, tablet, customSettings);
   YLoggers.componentConfiguration(log, "rewardedInterstitial", "l", "gluAds", "v", type);
   return mopub;

  } else if (TextUtils.equals(type, "adMob")) {
   if (isComponentDisabled(config, "adMob", "rewardedInterstitial")) {
    throw new IllegalConfigurationException("AdMob is disabled.");
   }
   IAdvertising admob =
    createAdMobRewardedInterstitialManager(activityGetter, config, runtimeConfig, killSwitch, debugSettings, tablet, customSettings);
   YLoggers.componentConfiguration(log, "rewardedInterstitial", "l", "gluAds", "v", type);
   return admob;

  } else {
   YLoggers.componentConfigurationError(log, "rewardedInterstitial", "l", "gluAds", "e", "unsupportedType", "v", type);
   throw new IllegalConfigurationException("Unsupported rewardedInterstitial type: " + type + ".");
  }
 }

 private IAdvertising createMoPubRewardedInterstitialManager(
   final Callable<Activity> activityGetter,
   Map<String, Object> config,
   Map<String, Object> runtimeConfig,
   KillSwitch killSwitch,
   DebugSettings debugSettings, boolean tablet, CustomSettings customSettings) {

  if (ConfigUtil.getBoolean(configDisabled(config), "moPub")) {
   YLoggers.sdkConfiguration(log, "moPub", "l", "gluAds", "enabled", false);
   return new DummyAdvertising();
  }

  if (!AdvertisingUtil.isAPIEnabled()) {
   YLoggers.componentConfiguration(log, "rewardedInterstitial", "l", "gluAds", "v", Build.VERSION.SDK_INT);
   return new DummyAdvertising();
  }

  Map<String, Object> mapping = getConfigMapVariant(configSdk(config), "moPub.rewardedInterstitialPlacementMapping", tablet, null);

  if (Common.isEmpty(mapping)) {
   throw new IllegalConfigurationException("MoPub does not have placement mapping.");
  }

  Map<String, String> placementsMapping = Common.mapSSFromConfig(mapping);
  String defaultAdUnitId = placementsMapping.remove("*");
  // Rewards are parsed from moPub.rewards under csdk.gluAds. This is the same key
  // doCreateAdvertising serializes for the event handler when the rewarded component is moPub.
  Map<String, Reward> rewards = RewardUtil.parseRewardListFromConfig(ConfigUtil.getMap(configSdk(config), "moPub.rewards"));
  boolean moPubImpressionData = !ConfigUtil.getBoolean(configDisabled(config), "moPubImpressionData", false);
  // The disabled flag defaults to true, so splitGEMSUserID is on only when
  // disabled.splitGEMSUserID is explicitly false. Impression data has the opposite default.
  boolean splitGEMSUserID = !ConfigUtil.getBoolean(configDisabled(config), "splitGEMSUserID", true);

  YLoggers.componentConfiguration(log, "rewardedInterstitial", "l", "gluAds", "mapping", placementsMapping, "default", defaultAdUnitId);

  // Rewarded frequency rules, or null when csdk.gluAds.frequency.rewardedInterstitial is absent.
  Map<String, Object> rulesConfig = ConfigUtil.getMap(configSdk(config), "frequency.rewardedInterstitial", null);
  return new MoPubRewardedInterstitialManager(activityGetter, placementsMapping, defaultAdUnitId, killSwitch, debugSettings, customSettings, rewards, rulesConfig, moPubImpressionData, splitGEMSUserID);
 }

 /**
  * Mirrors the MoPub rewarded factory, reading the adMob mapping and adMob.rewards. The manager
  * gets no frequency rules and no impression-data flag.
  */
 private IAdvertising createAdMobRewardedInterstitialManager(
   final Callable<Activity> activityGetter,
   Map<String, Object> config,
   Map<String, Object> runtimeConfig,
   KillSwitch killSwitch, DebugSettings debugSettings,
   boolean tablet, CustomSettings customSettings) {

  if (!AdvertisingUtil.isAPIEnabled()) {
   YLoggers.componentConfiguration(log, "rewardedInterstitial", "l", "gluAds", "v", Build.VERSION.SDK_INT);
   return new DummyAdvertising();
  }

  Map<String, Object> mapping = getConfigMapVariant(configSdk(config), "adMob.rewardedInterstitialPlacementMapping", tablet, null);

  if (Common.isEmpty(mapping)) {
   throw new IllegalConfigurationException("AdMob does not have placement mapping.");
  }

  Map<String, String> placementsMapping = Common.mapSSFromConfig(mapping);
  String defaultAdUnitId = placementsMapping.remove("*");
  Map<String, Reward> rewards = RewardUtil.parseRewardListFromConfig(ConfigUtil.getMap(configSdk(config), "adMob.rewards"));
  boolean splitGEMSUserID = !ConfigUtil.getBoolean(configDisabled(config), "splitGEMSUserID", true);

  YLoggers.componentConfiguration(log, "rewardedInterstitial", "l", "gluAds", "mapping", placementsMapping, "default", defaultAdUnitId);
  return new AdMobRewardedInterstitialManager(activityGetter, placementsMapping, defaultAdUnitId, killSwitch, debugSettings, customSettings, rewards, splitGEMSUserID);
 }

 /**
  * tapjoy, moPub and fyber are all served by the Tapjoy offer wall manager, and all three are
  * gated by Tapjoy's disabled flags (disabled.tapjoy or disabled.tapjoyOfferWall).
  */
 private IAdvertising createOfferWallOrDie(
   final Callable<Activity> activityGetter, Map<String, Object> config, Map<String, Object> runtimeConfig,
   KillSwitch killSwitch,
   DebugSettings debugSettings,
   boolean tablet,
   LoadingScreen loadingScreen,
   CustomSettings customSettings) {
  String type = ConfigUtil.getString(configComponents(config), "offerWall");

  if (TextUtils.isEmpty(type)) {
   YLoggers.componentConfiguration(log, "offerWall", "enabled", false);
   return null;
  }

  if (TextUtils.equals(type, "tapjoy")
    || TextUtils.equals(type, "moPub")
    || TextUtils.equals(type, "fyber")) {

   if (isComponentDisabled(config, "tapjoy", "offerWall")) {
    throw new IllegalConfigurationException("Tapjoy is disabled.");
   }

   YLoggers.componentConfiguration(log, "offerWall", "l", "gluAds", "v", type);
   return createTapjoyOfferWallManager(activityGetter, config, runtimeConfig, loadingScreen, tablet, customSettings);
  }

  YLoggers.componentConfigurationError(log, "offerWall", "l", "gluAds", "e", "unsupportedType", "v", type);
  throw new IllegalConfigurationException("Unsupported offerWall type: " + type + ".");
 }

 /**
  * tapResearch and tapjoy each have their own manager and disabled flags. An empty type returns
  * null, and any other type throws.
  */
 private IAdvertising createSurveyWallOrDie(
   final Callable<Activity> activityGetter, Map<String, Object> config, Map<String, Object> runtimeConfig,
   KillSwitch killSwitch,
   DebugSettings debugSettings,
   boolean tablet,
   LoadingScreen loadingScreen,
   CustomSettings customSettings) {
  String type = ConfigUtil.getString(configComponents(config), "surveyWall");

  if (TextUtils.isEmpty(type)) {
   YLoggers.componentConfiguration(log, "surveyWall", "enabled", false);
   return null;
  }

  if (TextUtils.equals(type, "tapResearch")) {
   if (isComponentDisabled(config, "tapResearch", "surveyWall")) {
    throw new IllegalConfigurationException("TapResearch is disabled.");
   }

   YLoggers.componentConfiguration(log, "surveyWall", "l", "gluAds", "v", type);
   return createTapResearchSurveyWallManager(activityGetter, config, runtimeConfig, loadingScreen, tablet, customSettings);
  }

  if (TextUtils.equals(type, "tapjoy")) {

   if (isComponentDisabled(config, "tapjoy", "surveyWall")) {
    throw new IllegalConfigurationException("Tapjoy is disabled.");
   }

   YLoggers.componentConfiguration(log, "surveyWall", "l", "gluAds", "v", type);
   return createTapjoySurveyWallManager(activityGetter, config, runtimeConfig, loadingScreen, tablet, customSettings);
  }

  YLoggers.componentConfigurationError(log, "surveyWall", "l", "gluAds", "e", "unsupportedType", "v", type);
  throw new IllegalConfigurationException("Unsupported surveyWall type: " + type + ".");
 }

 /**
  * Only moPub is accepted. Either disabled.moPub or disabled.moPubBanner throws before the banner
  * manager is built.
  */
 private IAdvertising createBannerOrDie(
   final Callable<Activity> activityGetter, Map<String, Object> config, Map<String, Object> runtimeConfig,
   KillSwitch killSwitch,
   DebugSettings debugSettings,
   boolean tablet,
   CustomSettings customSettings) {

  String type = ConfigUtil.getString(configComponents(config), "banner");

  if (TextUtils.isEmpty(type)) {
   YLoggers.componentConfiguration(log, "banner", "enabled", false);
   return null;
  }
  if (TextUtils.equals(type, "moPub")) {
   if (isComponentDisabled(config, "moPub", "banner")) {
    throw new IllegalConfigurationException("MoPub is disabled.");
   }
   IAdvertising mopub = createMoPubBannerManager(activityGetter, config, killSwitch, debugSettings, tablet, customSettings);
   YLoggers.componentConfiguration(log, "banner", "l", "gluAds", "v", type);
   return mopub;
  } else {
   YLoggers.componentConfiguration(log, "banner", "l", "gluAds", "e", "unsupportedType", "v", type);
   throw new IllegalConfigurationException("Unsupported banner type: " + type + ".");
  }
 }

 private IAdvertising createMoPubBannerManager(final Callable<Activity> activityGetter,
                                               Map<String, Object> config,
                                               KillSwitch killSwitch, DebugSettings debugSettings, boolean tablet,
                                               CustomSettings customSettings) {
  if (ConfigUtil.getBoolean(configDisabled(config), "moPub")) {
   YLoggers.sdkConfiguration(log, "moPub", "l", "gluAds", "enabled", false);
   return new DummyAdvertising();
  }

  if (!AdvertisingUtil.isAPIEnabled()) {
   YLoggers.sdkConfiguration(log, "moPub", "l", "gluAds", "enabled", false, "DISABLE", "API", "v", Build.VERSION.SDK_INT);
   return new DummyAdvertising();
  }

  Map<String, Object> mapping = getConfigMapVariant(configSdk(config), "moPub.bannerPlacementMapping", tablet, null);

  if (Common.isEmpty(mapping)) {
   throw new IllegalConfigurationException("MoPub does not have banner placement mapping.");
  }

  Map<String, String> placementsMapping = Common.mapSSFromConfig(mapping);
  String defaultAdUnitId = placementsMapping.remove("*");
  // The height key uses the full root path plus the device suffix, for example
  // csdk.gluAds.moPub.bannerPixelHeightTablet on a tablet. A variant of 0 or less falls back to
  // the plain key and then to 50.
  int bannerPixelHeight = getIntegerVariant(config, "csdk.gluAds.moPub.bannerPixelHeight", tablet, 50);
  boolean moPubImpressionData = !ConfigUtil.getBoolean(configDisabled(config), "moPubImpressionData", false);

  YLoggers.sdkConfiguration(log, "moPub", "l", "gluAds", "mapping", placementsMapping, "default", defaultAdUnitId, "enabled", true);
  return new MoPubBannerManager(activityGetter, placementsMapping, defaultAdUnitId, bannerPixelHeight, killSwitch, debugSettings, customSettings, moPubImpressionData);
 }

 /**
  * Returns a placeholder when the API is off or tapjoy.sdkKey is empty, the same key createTapjoy
  * needs in order to connect. Otherwise it needs the offer wall mapping, with "*" as the default.
  */
 private IAdvertising createTapjoyOfferWallManager(
   final Callable<Activity> activityGetter, Map<String, Object> config, Map<String, Object> runtimeConfig, LoadingScreen loadingScreen, boolean tablet, CustomSettings customSettings) {
  if (!AdvertisingUtil.isAPIEnabled()) {
   return new DummyAdvertising();
  }
  if (TextUtils.isEmpty(ConfigUtil.getString(configSdk(config), "tapjoy.sdkKey"))) {
   return new DummyAdvertising();
  }

  Map<String, Object> mapping = getConfigMapVariant(configSdk(config), "tapjoy.offerWallPlacementMapping", tablet, null);

  if (Common.isEmpty(mapping)) {
   throw new IllegalConfigurationException("Tapjoy does not have offer wall placement mapping.");
  }

  Map<String, String> placementsMapping = Common.mapSSFromConfig(mapping);

  String defaultAdUnitId = placementsMapping.remove("*");

  TapjoyOfferWallManager tapjoyOfferWallManager = new TapjoyOfferWallManager(activityGetter, placementsMapping, defaultAdUnitId, loadingScreen);

  // Registers on the connect state that createTapjoy stored in customSettings. Tapjoy's connect
  // callbacks clear this listener with setListener(null) once the connection succeeds or fails.
  customSettings.tapjoyConnectState.setListener(tapjoyOfferWallManager);

  return tapjoyOfferWallManager;
 }

 /**
  * Runs the same checks as the Tapjoy offer wall, reading tapjoy.surveyWallPlacementMapping. This
  * manager is not registered on the connect state.
  */
 private IAdvertising createTapjoySurveyWallManager(
   final Callable<Activity> activityGetter, Map<String, Object> config, Map<String, Object> runtimeConfig,
   LoadingScreen loadingScreen,
   boolean tablet, CustomSettings customSettings) {
  if (!AdvertisingUtil.isAPIEnabled()) {
   return new DummyAdvertising();
  }
  if (TextUtils.isEmpty(ConfigUtil.getString(configSdk(config), "tapjoy.sdkKey"))) {
   return new DummyAdvertising();
  }

  Map<String, Object> mapping = getConfigMapVariant(configSdk(config), "tapjoy.surveyWallPlacementMapping", tablet, null);

  if (Common.isEmpty(mapping)) {
   throw new IllegalConfigurationException("Tapjoy does not have offer wall placement mapping.");
  }

  Map<String, String> placementsMapping = Common.mapSSFromConfig(mapping);

  String defaultAdUnitId = placementsMapping.remove("*");

  return new TapjoySurveyWallManager(activityGetter, placementsMapping, defaultAdUnitId, loadingScreen);
 }

 /**
  * Returns a placeholder when the API is off or tapResearch.apiToken is empty. Otherwise it needs
  * the survey wall mapping, with "*" as the default.
  */
 private IAdvertising createTapResearchSurveyWallManager(
   final Callable<Activity> activityGetter, Map<String, Object> config, Map<String, Object> runtimeConfig,
   LoadingScreen loadingScreen,
   boolean tablet,
   CustomSettings customSettings) {
  if (!AdvertisingUtil.isAPIEnabled()) {
   return new DummyAdvertising();
  }
  if (TextUtils.isEmpty(ConfigUtil.getString(configSdk(config), "tapResearch.apiToken"))) {
   return new DummyAdvertising();
  }

  Map<String, Object> mapping = getConfigMapVariant(configSdk(config), "tapResearch.surveyWallPlacementMapping", tablet, null);

  if (Common.isEmpty(mapping)) {
   throw new IllegalConfigurationException("TapResearch does not have survey wall placement mapping.");
  }

  Map<String, String> placementsMapping = Common.mapSSFromConfig(mapping);

  String defaultAdUnitId = placementsMapping.remove("*");
  // keepExtraDataFromUserID is on only when its disabled flag is explicitly false, since that flag
  // defaults to true. keepExtraDataFromLoadCall is on unless its flag is true, since that flag
  // defaults to false. Both are read by full root path.
  boolean keepExtraDataFromUserID = !ConfigUtil.getBoolean(config, "csdk.gluAds.tapResearch.disabled.keepExtraDataFromUserID", true);
  boolean keepExtraDataFromLoadCall = !ConfigUtil.getBoolean(config, "csdk.gluAds.tapResearch.disabled.keepExtraDataInLoadCall", false);

  return new TapResearchSurveyWallManager(activityGetter, placementsMapping, defaultAdUnitId, loadingScreen, keepExtraDataFromUserID, keepExtraDataFromLoadCall);
 }

 /**
  * When the network is disabled or the API is off, it broadcasts disabled and returns a failed
  * future. Otherwise it initializes Audience Network, sets up test devices and registers a privacy
  * updater.
  */
 private Future<?> createFacebook(Context context, final Map<String, Object> config, final boolean toastEnabled, final PrivacyStatus privacyStatus, final AdvertisingImpl advertising) {
  log.d("SDK.VERSION", "facebookAudienceNetwork", "6.3.0");
  IAction1<String> fbPrivacyStatusUpdater = new IAction1<String>() {
   public void apply(String status) {
   }
  };

  if (ConfigUtil.getBoolean(configDisabled(config), "facebookAudienceNetwork")) {
   YLoggers.sdkConfiguration(log, "facebookAudienceNetwork", "l", "gluAds", "enabled", false);
   AdvertisingUtil.updatePrivacyInfoAndBroadcast(context, "facebookAudienceNetwork", "disabled", null, advertising);
   return disabledFuture();
  }

  if (!AdvertisingUtil.isAPIEnabled()) {
   YLoggers.sdkConfiguration(log, "facebookAudienceNetwork", "l", "gluAds", "enabled", false, "DISABLE", "API", "v", Build.VERSION.SDK_INT);
   AdvertisingUtil.updatePrivacyInfoAndBroadcast(context, "facebookAudienceNetwork", "disabled", null, advertising);
   return disabledFuture();
  }

  // The privacy stage moves to started before the SDK call. Every network that passes its checks
  // does the same, then broadcasts added together with its updater.
  advertising.updatePrivacyStage("facebookAudienceNetwork", "started");
  AudienceNetworkAds.initialize(context);
  // Clearing first leaves only the device added below, if any, as a test device. With debug.all
  // on, the stored hash or a fresh uuid is added.
  AdSettings.clearTestDevices();

  if (toastEnabled) {
   String deviceHashedId = getFacebookAdsDeviceIdHash(context);
   if (!TextUtils.isEmpty(deviceHashedId)) {
    AdSettings.addTestDevice(deviceHashedId);
   }
  }

  // This updater only logs when GDPR applies. No consent or CCPA value is passed to the SDK.
  IAction1<PrivacyStatus> facebookAdsPrivacyOptionsCallback = new IAction1<PrivacyStatus>() {
   public void apply(PrivacyStatus status) {
    if (status.gdprApplies) {
     log.d("GDPR.APPLIES", "facebookAudienceNetwork", "Not handled by Glu.");
     log.d("ADS.CONSENT", "facebookAudienceNetwork", "Not handled by Glu.");
    }
   }
  };

  facebookAdsPrivacyOptionsCallback.apply(privacyStatus);
  AdvertisingUtil.updatePrivacyInfoAndBroadcast(context, "facebookAudienceNetwork", "added", facebookAdsPrivacyOptionsCallback, advertising);

  YLoggers.sdkConfiguration(log, "facebookAudienceNetwork", "l", "gluAds", "enabled", true, "test", toastEnabled);
  // The future completes as soon as AudienceNetworkAds.initialize returns; it does not wait for
  // the SDK to report completion.
  return Futures.successful("facebookAudienceNetwork");
 }

 private Future<?> createAdMob(final Callable<Activity> activityGetter,
                               final Map<String, Object> config,
                               final boolean toastEnabled, final CustomSettings customSettings,
                               final PrivacyStatus privacyStatus,
                               final AdvertisingImpl advertising) {

  // Fetched before the disabled checks because the disabled broadcast also takes the activity as
  // its context.
  final Activity activity = Common.call(activityGetter);

  if (ConfigUtil.getBoolean(configDisabled(config), "adMob")) {
   YLoggers.sdkConfiguration(log, "adMob", "l", "gluAds", "enabled", false);
   AdvertisingUtil.updatePrivacyInfoAndBroadcast(activity, "adMob", "disabled", null, advertising);
   return disabledFuture();
  }

  if (!AdvertisingUtil.isAPIEnabled()) {
   YLoggers.sdkConfiguration(log, "adMob", "l", "gluAds", "enabled", false, "DISABLE", "API", "v", Build.VERSION.SDK_INT);
   AdvertisingUtil.updatePrivacyInfoAndBroadcast(activity, "adMob", "disabled", null, advertising);
   return disabledFuture();
  }

  advertising.updatePrivacyStage("adMob", "started");

  // Builds a new extras bundle on every call and stores it on customSettings for the AdMob
  // managers. For example, GDPR applying without consent and CCPA applying with opt-out gives
  // npa=1 and rdp=1. A status where neither applies stores an empty bundle. The CCPA choice is
  // also saved as gad_rdp (1 or 0) in the activity's private preferences, using a synchronous
  // commit.
  IAction1<PrivacyStatus> admobPrivacyStatusUpdater = new IAction1<PrivacyStatus>() {
   public void apply(PrivacyStatus status) {
    Bundle privacyOptionsBundle = new Bundle();
    if (status.gdprApplies) {
     if (!status.hasConsent)
      privacyOptionsBundle.putString("npa", CONSENT_YES);

     log.d("GDPR.APPLIES", "adMob", "Not handled by Glu.");
     log.d("ADS.CONSENT", "adMob", "No getter provided by the SDK.");
    }

    if (status.ccpaApplies) {
     privacyOptionsBundle.putString("rdp", (status.ccpaOptOut) ? CONSENT_YES : CONSENT_NO);

     SharedPreferences sharedPref = activity.getPreferences(Context.MODE_PRIVATE);
     SharedPreferences.Editor editor = sharedPref.edit();
     editor.putInt("gad_rdp", (status.ccpaOptOut) ? 1 : 0);
     editor.commit();
     if (toastEnabled)
      log.d("CCPA", "l", "adMob", "optOut", sharedPref.getInt("gad_rdp", 0) == 1);
    }
    customSettings.adMobPrivacyOptionsBundle = privacyOptionsBundle;
   }
  };

  AdvertisingUtil.updatePrivacyInfoAndBroadcast(activity, "adMob", "added", admobPrivacyStatusUpdater, advertising);

  // The future is completed right after MobileAds.initialize returns, without an initialization
  // listener. The privacy bundle is built only after that.
  Futures.SettableFuture result = Futures.settable();
  MobileAds.initialize(Common.call(activityGetter));
  result.set("adMob");

  admobPrivacyStatusUpdater.apply(privacyStatus);

  YLoggers.sdkConfiguration(log, "adMob", "l", "gluAds", "enabled", true);
  return result;
 }

 /**
  * Needs adColony.appId and a non-empty adColony.zoneIds list. If the network is disabled, the API
  * is off or the app id is missing, it broadcasts disabled and returns a failed future.
  */
 private Future<?> createAdColony(final Callable<Activity> activityGetter,
                                  final Map<String, Object> config,
                                  final boolean toastEnabled, final PrivacyStatus privacyStatus,
                                  final AdvertisingImpl advertising) {
  String appId = ConfigUtil.getString(configSdk(config), "adColony.appId");
  final Activity activity = Common.call(activityGetter);

  if (ConfigUtil.getBoolean(configDisabled(config), "adColony")) {
   YLoggers.sdkConfiguration(log, "adColony", "l", "gluAds", "enabled", false);
   AdvertisingUtil.updatePrivacyInfoAndBroadcast(activity, "adColony", "disabled", null, advertising);
   return disabledFuture();
  }

  if (!AdvertisingUtil.isAPIEnabled()) {
   YLoggers.sdkConfiguration(log, "adColony", "l", "gluAds", "enabled", false, "DISABLE", "API", "v", Build.VERSION.SDK_INT);
   AdvertisingUtil.updatePrivacyInfoAndBroadcast(activity, "adColony", "disabled", null, advertising);
   return disabledFuture();
  }

  if (TextUtils.isEmpty(appId)) {
   YLoggers.sdkConfiguration(log, "adColony", "l", "gluAds", "enabled", false, "v", "AdColony AppID is null or empty");
   AdvertisingUtil.updatePrivacyInfoAndBroadcast(activity, "adColony", "disabled", null, advertising);
   return disabledFuture();
  }

  advertising.updatePrivacyStage("adColony", "started");

  // zoneIds must be non-empty. Otherwise Common.require rejects it, after the stage has already
  // been set to started.
  List<Object> zoneIds =
    ConfigUtil.getList(configSdk(config), "adColony.zoneIds", Collections.emptyList());

  Common.require(!zoneIds.isEmpty(), "adColony.zoneIds can't be empty.");

  String[] zones = new String[zoneIds.size()];
  zoneIds.toArray(zones);

  // GDPR is always marked as required or not, with a consent string only when it applies. The CCPA
  // consent string is the inverse of opt-out: ccpaOptOut true gives "0" and false gives "1".
  IAction1<PrivacyStatus> adColonyPrivacyStatusUpdater = new IAction1<PrivacyStatus>() {
   public void apply(PrivacyStatus status) {
    AdColonyAppOptions privacyOptions = new AdColonyAppOptions();
    privacyOptions.setPrivacyFrameworkRequired("GDPR", status.gdprApplies);
    if (status.gdprApplies) {
     privacyOptions.setPrivacyConsentString("GDPR", status.hasConsent ? CONSENT_YES : CONSENT_NO);
    }
    AdColony.setAppOptions(privacyOptions);
    if (status.gdprApplies) {
     log.d("GDPR.APPLIES", "adColony", AdColony.getAppOptions().getPrivacyFrameworkRequired("GDPR"));
     log.d("ADS.CONSENT", "adColony", AdColony.getAppOptions().getPrivacyConsentString("GDPR"));
    }

    privacyOptions.setPrivacyFrameworkRequired("CCPA", status.ccpaApplies);
    if (status.ccpaApplies) {
     privacyOptions.setPrivacyConsentString("CCPA", (status.ccpaOptOut) ? CONSENT_NO : CONSENT_YES);
     if (toastEnabled)
      log.d("CCPA", "l", "adColony", "has consent", AdColony.getAppOptions().getPrivacyConsentString("CCPA"));
    }
   }
  };

  AdvertisingUtil.updatePrivacyInfoAndBroadcast(activity, "adColony", "added", adColonyPrivacyStatusUpdater, advertising);

  // Orientation comes from adColony.adOrientation, then limitOrientation, then the misspelled key.
  // For example, an empty adOrientation with limitOrientation "Landscape" requests 1.
  final String orientation = ConfigUtil.getString(configSdk(config), "adColony.adOrientation");
  final String limitOrientation = ConfigUtil.getString(configSdk(config), "limitOrientation");

  String limitOrientation1 = limitOrientation;
  if (limitOrientation1 == null) {
   // Fallback for the misspelled key.
   limitOrientation1 = ConfigUtil.getString(configSdk(config), "limitOrientaiton");
  }

  final String rewardedInterstitial =
    ConfigUtil.getString(configComponents(config), "rewardedInterstitial");

  // Test mode follows debug.all. These options go to configure together with the app id and the
  // zone list.
  final AdColonyAppOptions appOptions = new AdColonyAppOptions();
  if (toastEnabled) {
   appOptions.setTestModeEnabled(true);
  }
  appOptions.setRequestedAdOrientation(convertToAdColonyAdOrientation(TextUtils.isEmpty(orientation) ? limitOrientation1 : orientation));

  AdColony.configure(Common.call(activityGetter), appOptions, appId, zones);
  log.d("SDK.VERSION", "adColony", AdColony.getSDKVersion());

  // The mediation network name follows the rewarded component type. Any other type leaves it
  // unset.
  if (TextUtils.equals(rewardedInterstitial, "moPub")) {
   appOptions.setMediationNetwork("MoPub", "1.0");
  } else if (TextUtils.equals(rewardedInterstitial, "adMob")) {
   appOptions.setMediationNetwork("AdMob", "1.0");
  }

  adColonyPrivacyStatusUpdater.apply(privacyStatus);

  YLoggers.sdkConfiguration(log, "adColony", "l", "gluAds", "enabled", true);
  return Futures.successful("adColony");
 }

 /**
  * Needs ironSource.appKey. If the network is disabled, the API is off or the key is missing, it
  * broadcasts disabled and returns a failed future.
  */
 private Future<?> createIronSource(final Callable<Activity> activityGetter,
                                    final Map<String, Object> config,
                                    final boolean toastEnabled, final PrivacyStatus privacyStatus,
                                    final AdvertisingImpl advertising) {
  String appKey = ConfigUtil.getString(configSdk(config), "ironSource.appKey");
  final Activity activity = Common.call(activityGetter);
  if (ConfigUtil.getBoolean(configDisabled(config), "ironSource")) {
   YLoggers.sdkConfiguration(log, "ironSource", "l", "gluAds", "enabled", false);
   AdvertisingUtil.updatePrivacyInfoAndBroadcast(activity, "ironSource", "disabled", null, advertising);
   return disabledFuture();
  }

  if (!AdvertisingUtil.isAPIEnabled()) {
   YLoggers.sdkConfiguration(log, "ironSource", "l", "gluAds", "enabled", false, "DISABLE", "API", "v", Build.VERSION.SDK_INT);
   AdvertisingUtil.updatePrivacyInfoAndBroadcast(activity, "ironSource", "disabled", null, advertising);
   return disabledFuture();
  }

  if (TextUtils.isEmpty(appKey)) {
   YLoggers.sdkConfiguration(log, "ironSource", "l", "gluAds", "enabled", false, "v", "IronSource AppKey is null or empty");
   AdvertisingUtil.updatePrivacyInfoAndBroadcast(activity, "ironSource", "disabled", null, advertising);
   return disabledFuture();
  }

  advertising.updatePrivacyStage("ironSource", "started");
  IAction1<PrivacyStatus> ironSourcePrivacyStatusUpdater = new IAction1<PrivacyStatus>() {
   public void apply(PrivacyStatus status) {
    // GDPR consent is passed as a boolean. CCPA is sent as do_not_sell metadata, "true" when the
    // user opted out.
    if (status.gdprApplies) {
     IronSource.setConsent(status.hasConsent);
     log.d("GDPR.APPLIES", "ironSource", "No getter provided by the SDK.");
     log.d("ADS.CONSENT", "ironSource", "No getter provided by the SDK.");
    }
    if (status.ccpaApplies) {
     IronSource.setMetaData("do_not_sell", status.ccpaOptOut ? "true" : "false");
     if (toastEnabled)
      log.d("CCPA", "l", "ironSource", "optOut", "No getter provided by the SDK.");
    }
   }
  };

  AdvertisingUtil.updatePrivacyInfoAndBroadcast(activity, "ironSource", "added", ironSourcePrivacyStatusUpdater, advertising);

  // The mediation type is this prefix followed by the MoPub SDK version reported by the IronSource
  // adapter configuration.
  IronSource.setMediationType("mopub500SDK" + IronSourceAdapterConfiguration.getMoPubSdkVersion());

  // Ad units depend only on whether each component is configured, not on which network serves it.
  // For example, interstitial set and rewardedInterstitial empty initializes INTERSTITIAL only. If
  // neither is set, an empty array is passed.
  List<IronSource.AD_UNIT> adUnits = new ArrayList<>();

  String interstitial = ConfigUtil.getString(configComponents(config), "interstitial");
  String rewardedInterstitial =
    ConfigUtil.getString(configComponents(config), "rewardedInterstitial");

  if (!TextUtils.isEmpty(interstitial)) {
   adUnits.add(IronSource.AD_UNIT.INTERSTITIAL);
  }

  if (!TextUtils.isEmpty(rewardedInterstitial)) {
   adUnits.add(IronSource.AD_UNIT.REWARDED_VIDEO);
  }
  IronSource.initISDemandOnly(activity, appKey, adUnits.toArray(new IronSource.AD_UNIT[adUnits.size()]));
  log.d("SDK.VERSION", "ironSource", IronSourceUtils.getSDKVersion());

  ironSourcePrivacyStatusUpdater.apply(privacyStatus);

  YLoggers.sdkConfiguration(log, "ironSource", "l", "gluAds", "enabled", true);
  return Futures.successful("ironSource");
 }

 /**
  * Needs unityAds.gameId. Unlike the other initializers, its future completes from the SDK's
  * initialization listener rather than before this method returns.
  */
 private Future<?> createUnityAds(final Context context,
                                  final Map<String, Object> config,
                                  final boolean toastEnabled, final PrivacyStatus privacyStatus,
                                  final AdvertisingImpl advertising) {
  log.d("SDK.VERSION", "unityAds", UnityAds.getVersion());

  Map<String, Object> disabled = configDisabled(config);
  final String gameId = ConfigUtil.getString(configSdk(config), "unityAds.gameId");

  if (ConfigUtil.getBoolean(disabled, "unityAds")) {
   YLoggers.sdkConfiguration(log, "unityAds", "l", "gluAds", "enabled", false);
   AdvertisingUtil.updatePrivacyInfoAndBroadcast(context, "unityAds", "disabled", null, advertising);
   return disabledFuture();
  }

  if (!AdvertisingUtil.isAPIEnabled()) {
   YLoggers.sdkConfiguration(log, "unityAds", "l", "gluAds", "enabled", false, "DISABLE", "API", "v", Build.VERSION.SDK_INT);
   AdvertisingUtil.updatePrivacyInfoAndBroadcast(context, "unityAds", "disabled", null, advertising);
   return disabledFuture();
  }

  if (TextUtils.isEmpty(gameId)) {
   YLoggers.sdkConfiguration(log, "unityAds", "l", "gluAds", "enabled", false, "v", "UnityAds gameId is null or empty");
   AdvertisingUtil.updatePrivacyInfoAndBroadcast(context, "unityAds", "disabled", null, advertising);
   return disabledFuture();
  }

  advertising.updatePrivacyStage("unityAds", "started");
  // Stays pending until Unity reports. On failure it is set to an Exception carrying the error's
  // text.
  final Futures.SettableFuture future = Futures.settable();

  IAction1<PrivacyStatus> unityPrivacyStatusUpdater = new IAction1<PrivacyStatus>() {
   public void apply(PrivacyStatus status) {
    if (status.gdprApplies) {
     MetaData gdprMetaData = new MetaData(context);
     gdprMetaData.set("gdpr.consent", status.hasConsent);
     gdprMetaData.commit();
     log.d("GDPR.APPLIES", "unityAds", "No getter provided by the SDK.");
     log.d("ADS.CONSENT", "unityAds", "No getter provided by the SDK.");
    }

    if (status.ccpaApplies) {
     MetaData ccpaMetaData = new MetaData(context);
     ccpaMetaData.set("privacy.consent", !status.ccpaOptOut);
     ccpaMetaData.commit();

     if (toastEnabled) {
      try {
       // In debug mode the stored consent metadata is read back as JSON and its value is logged
       // negated, as opt-out. A parse failure only skips the log.
       Map<String, Object> metadata = JsonUtil.parseJsonObject(ccpaMetaData.get("privacy.consent").toString());
       log.d("CCPA", "l", "unityAds", "optOut", !ConfigUtil.getBoolean(metadata, "value"));
      } catch (JSONException e) {
      }

     }
    }
   }
  };

  AdvertisingUtil.updatePrivacyInfoAndBroadcast(context, "unityAds", "added", unityPrivacyStatusUpdater, advertising);

  UnityAds.initialize(context, gameId, toastEnabled, true, new IUnityAdsInitializationListener() {
   @Override
   public void onInitializationComplete() {
    // Privacy is applied only after initialization succeeds; a failed initialization applies no
    // privacy settings.
    unityPrivacyStatusUpdater.apply(privacyStatus);
    YLoggers.sdkConfiguration(log, "unityAds", "l", "gluAds", "enabled", true);
    future.set("unityAds");
   }

   @Override
   public void onInitializationFailed(UnityAds.UnityAdsInitializationError unityAdsInitializationError, String message) {
    YLoggers.sdkConfigurationError(log, "unityAds", "l", "gluAds", "e", unityAdsInitializationError);
    future.setException(new Exception(unityAdsInitializationError.toString()));
   }
  });

  return future;
 }

 /**
  * Needs appLovin.sdkKey. If the network is disabled, the API is off or the key is empty, it
  * broadcasts disabled and returns a failed future.
  */
 private Future<?> createAppLovin(final Context context,
                                  final Map<String, Object> config,
                                  final CustomSettings customSettings,
                                  final boolean toastEnabled, final PrivacyStatus privacyStatus,
                                  final AdvertisingImpl advertising) {
  log.d("SDK.VERSION", "appLovin", AppLovinSdk.VERSION);

  if (ConfigUtil.getBoolean(configDisabled(config), "appLovin")) {
   YLoggers.sdkConfiguration(log, "appLovin", "l", "gluAds", "enabled", false);
   AdvertisingUtil.updatePrivacyInfoAndBroadcast(context, "appLovin", "disabled", null, advertising);
   return disabledFuture();
  }

  if (!AdvertisingUtil.isAPIEnabled()) {
   YLoggers.sdkConfiguration(log, "appLovin", "l", "gluAds", "enabled", false, "DISABLE", "API", "v", Build.VERSION.SDK_INT);
   AdvertisingUtil.updatePrivacyInfoAndBroadcast(context, "appLovin", "disabled", null, advertising);
   return disabledFuture();
  }

  String sdkKey = ConfigUtil.getString(configSdk(config), "appLovin.sdkKey");

  if (TextUtils.isEmpty(sdkKey)) {
   YLoggers.sdkConfiguration(log, "appLovin", "l", "gluAds", "enabled", false, "v", "AppLovin SDK key is null or empty");
   AdvertisingUtil.updatePrivacyInfoAndBroadcast(context, "appLovin", "disabled", null, advertising);
   return disabledFuture();
  }

  advertising.updatePrivacyStage("appLovin", "started");
  // Stored on customSettings before SDK initialization, so managers holding customSettings can
  // read the key.
  customSettings.appLovinSdkKey = sdkKey;

  IAction1<PrivacyStatus> appLovinPrivacyStatusUpdater = new IAction1<PrivacyStatus>() {
   public void apply(PrivacyStatus status) {
    if (status.gdprApplies) {
     AppLovinPrivacySettings.setHasUserConsent(status.hasConsent, context);
     log.d("GDPR.APPLIES", "appLovin", "No getter provided by the SDK.");
     log.d("ADS.CONSENT", "appLovin", AppLovinPrivacySettings.hasUserConsent(context));
    }

    if (status.ccpaApplies) {
     AppLovinPrivacySettings.setDoNotSell(status.ccpaOptOut, context);
     if (toastEnabled)
      log.d("CCPA", "l", "appLovin", "optOut", AppLovinPrivacySettings.isDoNotSell(context));
    }
   }
  };

  AdvertisingUtil.updatePrivacyInfoAndBroadcast(context, "appLovin", "added", appLovinPrivacyStatusUpdater, advertising);

  try {
   // When WRITE_EXTERNAL_STORAGE is denied, an al directory is created under the app's cache
   // directory. Any exception from this step is logged and initialization continues.
   int permissionCheck = context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);

   if (permissionCheck == PackageManager.PERMISSION_DENIED) {
    File alDirectory = new File(context.getCacheDir(), "al");
    alDirectory.mkdirs();
   }
  } catch (Exception ex) {
   log.d("ERROR", "appLovin", ex.getMessage());
  }

  AppLovinSdk.initializeSdk(context);
  // Verbose logging follows debug.all. In debug mode the device's advertising id from
  // Common.getGAID is registered as a test device, unless it is empty.
  AppLovinSdk appLovinSdk = AppLovinSdk.getInstance(sdkKey, new AppLovinSdkSettings(context), context);
  AppLovinSdkSettings appLovinSdkSettings = appLovinSdk.getSettings();
  appLovinSdkSettings.setVerboseLogging(toastEnabled);

  if (toastEnabled) {
   String adId = Common.getGAID(context);
   if (!TextUtils.isEmpty(adId)) {
    appLovinSdkSettings.setTestDeviceAdvertisingIds(Arrays.asList(adId));
   }
  }

  // Marks MoPub as the mediation provider and reports the adapter's plugin version.
  appLovinSdk.setMediationProvider("mopub");
  appLovinSdk.setPluginVersion(AppLovinAdapterConfiguration.APPLOVIN_PLUGIN_VERSION);

  appLovinPrivacyStatusUpdater.apply(privacyStatus);

  YLoggers.sdkConfiguration(log, "appLovin", "l", "gluAds", "enabled", true);
  return Futures.successful("appLovin");
 }

 /**
  * Needs tapjoy.sdkKey. Connecting happens asynchronously on the UI thread, and the future
  * completes from the connect callback.
  */
 private Future<?> createTapjoy(
   final Callable<Activity> activityGetter,
   final Map<String, Object> config,
   final Map<String, Object> runtimeConfig,
   final CustomSettings customSettings,
   final boolean toastEnabled, final PrivacyStatus privacyStatus, final AdvertisingImpl advertising) {
  log.d("SDK.VERSION", "tapjoy", Tapjoy.getVersion());

  Map<String, Object> disabled = configDisabled(config);
  final String sdkKey = ConfigUtil.getString(configSdk(config), "tapjoy.sdkKey");
  final Activity activity = Common.call(activityGetter);

  // Assigned before the disabled checks, so customSettings holds a connect state even when Tapjoy
  // is skipped. The offer wall factory later registers on it.
  customSettings.tapjoyConnectState = new TapjoyConnectState();

  if (ConfigUtil.getBoolean(disabled, "tapjoy")) {
   YLoggers.sdkConfiguration(log, "tapjoy", "l", "gluAds", "enabled", false);
   AdvertisingUtil.updatePrivacyInfoAndBroadcast(activity, "tapjoy", "disabled", null, advertising);
   return disabledFuture();
  }

  if (!AdvertisingUtil.isAPIEnabled()) {
   YLoggers.sdkConfiguration(log, "tapjoy", "l", "gluAds", "enabled", false, "DISABLE", "API", "v", Build.VERSION.SDK_INT);
   AdvertisingUtil.updatePrivacyInfoAndBroadcast(activity, "tapjoy", "disabled", null, advertising);
   return disabledFuture();
  }

  if (TextUtils.isEmpty(sdkKey)) {
   YLoggers.sdkConfiguration(log, "tapjoy", "l", "gluAds", "enabled", false, "v", "Tapjoy sdk key is null or empty");
   AdvertisingUtil.updatePrivacyInfoAndBroadcast(activity, "tapjoy", "disabled", null, advertising);
   return disabledFuture();
  }

  advertising.updatePrivacyStage("tapjoy", "started");

  final Futures.SettableFuture future = Futures.settable();

  final Hashtable<String, Object> connectFlags = new Hashtable<>();
  connectFlags.put("TJC_OPTION_ENABLE_LOGGING", toastEnabled);

  // GDPR consent is written as "1" or "0". The CCPA strings passed to setUSPrivacy differ only in
  // the third character, which is Y when the user opted out. onConnectSuccess applies this updater
  // with the build's status.
  IAction1<PrivacyStatus> tapjoyPrivacyStatusUpdater = new IAction1<PrivacyStatus>() {
   public void apply(PrivacyStatus status) {
    // Privacy settings are only applied once Tapjoy is connected.
    if (Tapjoy.isConnected()) {
     TJPrivacyPolicy privacyPolicy = Tapjoy.getPrivacyPolicy();

     if (status.gdprApplies) {
      privacyPolicy.setSubjectToGDPR(true);
      privacyPolicy.setUserConsent(status.hasConsent ? "1" : "0");
      log.d("GDPR.APPLIES", "tapjoy", "No getter provided by the SDK.");
      log.d("ADS.CONSENT", "tapjoy", "No getter provided by the SDK.");
     }

     if (status.ccpaApplies) {
      privacyPolicy.setUSPrivacy(
        status.ccpaOptOut? "1YYY" : "1YNY");
      if (toastEnabled)
       log.d("CCPA", "l", "tapjoy", "optOut", "No getter provided by the SDK.");
     }
    }
   }
  };
  AdvertisingUtil.updatePrivacyInfoAndBroadcast(activity, "tapjoy", "added", tapjoyPrivacyStatusUpdater, advertising);

  // The connect state is true from just before connect until either callback, which sets it back
  // to false and drops its listener.
  Common.runOnUIThread(
    new Runnable() {
     @Override
     public void run() {
      customSettings.tapjoyConnectState.set(true);
      Tapjoy.connect(
        activity,
        sdkKey,
        connectFlags,
        new TJConnectListener() {
         @Override
         public void onConnectSuccess() {
          // On success the future is completed first; then the debug flag, the activity and the
          // session are set up, and the connecting state is cleared.
          tapjoyPrivacyStatusUpdater.apply(privacyStatus);
          YLoggers.sdkConfiguration(log, "tapjoy", "l", "gluAds", "enabled", true);
          future.set("tapjoy");

          Tapjoy.setDebugEnabled(toastEnabled);
          Tapjoy.setActivity(activity);
          Tapjoy.startSession();

          log.d("TAPJOY.CONNECT", "l", "tapjoy", "m", false);
          customSettings.tapjoyConnectState.set(false);
          customSettings.tapjoyConnectState.setListener(null);
         }

         @Override
         public void onConnectFailure() {
          Exception e = new Exception("Tapjoy SDK is not initialized.");
          YLoggers.sdkConfigurationError(log, "tapjoy", "l", "gluAds", "e", e);
          future.setException(e);
          log.d("TAPJOY.CONNECT", "l", "tapjoy", "m", false);
          customSettings.tapjoyConnectState.set(false);
          customSettings.tapjoyConnectState.setListener(null);
         }
        });
     }
    });

  return future;
 }

 /**
  * Needs tapResearch.apiToken. It configures the SDK synchronously and returns an already
  * completed future.
  */
 private Future<?> createTapResearch(
   final Callable<Activity> activityGetter,
   final Map<String, Object> config,
   final Map<String, Object> runtimeConfig,
   final CustomSettings customSettings,
   final boolean toastEnabled, final PrivacyStatus privacyStatus, final AdvertisingImpl advertising) {
  log.d("SDK.VERSION", "tapResearch", "");

  Map<String, Object> disabled = configDisabled(config);
  final String tapResearchApiToken = ConfigUtil.getString(configSdk(config), "tapResearch.apiToken");
  final Activity activity = Common.call(activityGetter);

  if (ConfigUtil.getBoolean(disabled, "tapResearch")) {
   YLoggers.sdkConfiguration(log, "tapResearch", "l", "gluAds", "enabled", false);
   AdvertisingUtil.updatePrivacyInfoAndBroadcast(activity, "tapResearch", "disabled", null, advertising);
   return disabledFuture();
  }

  if (!AdvertisingUtil.isAPIEnabled()) {
   YLoggers.sdkConfiguration(log, "tapResearch", "l", "gluAds", "enabled", false, "DISABLE", "API", "v", Build.VERSION.SDK_INT);
   AdvertisingUtil.updatePrivacyInfoAndBroadcast(activity, "tapResearch", "disabled", null, advertising);
   return disabledFuture();
  }

  if (TextUtils.isEmpty(tapResearchApiToken)) {
   YLoggers.sdkConfiguration(log, "tapResearch", "l", "gluAds", "enabled", false, "v", "TapResearch api token is null or empty");
   AdvertisingUtil.updatePrivacyInfoAndBroadcast(activity, "tapResearch", "disabled", null, advertising);
   return disabledFuture();
  }

  // TapResearch gets no privacy updater; it is broadcast as unsupported, and its stage is never
  // set to started.
  AdvertisingUtil.updatePrivacyInfoAndBroadcast(activity, "tapResearch", "unsupported", null, advertising);

  final Futures.SettableFuture future = Futures.settable();

  TapResearch.configure(tapResearchApiToken, activity);
  YLoggers.sdkConfiguration(log, "tapResearch", "l", "gluAds", "enabled", true);
  // The future is set right after configure returns, then debug mode follows debug.all.
  future.set("tapResearch");
  TapResearch.getInstance().setDebugMode(toastEnabled);

  return future;
 }

 /**
  * Initializes the MoPub SDK on the UI thread and returns a future completed when MoPub finishes,
  * or at once if it was already initialized. The first ad unit from the mappings becomes the
  * initialization ad unit.
  */
 private Future<?> initializeMoPub(
   final Callable<Activity> activityGetter,
   final Map<String, Object> config,
   final Map<String, Object> runtimeConfig,
   final boolean tablet,
   final KillSwitch killSwitch,
   final DebugSettings debugSettings,
   final CustomSettings customSettings,
   final PrivacyStatus privacyStatus,
   final AdvertisingImpl advertising) {
  log.d("SDK.VERSION", "moPub", "5.14.0");

  final Activity activity = Common.call(activityGetter);

  if (ConfigUtil.getBoolean(configDisabled(config), "moPub")) {
   YLoggers.sdkConfiguration(log, "moPub", "l", "gluAds", "enabled", false);
   AdvertisingUtil.updatePrivacyInfoAndBroadcast(activity, "moPub", "disabled", null, advertising);
   return disabledFuture();
  }

  if (!AdvertisingUtil.isAPIEnabled()) {
   YLoggers.sdkConfiguration(log, "moPub", "l", "gluAds", "enabled", false, "DISABLE", "API", "v", Build.VERSION.SDK_INT);
   AdvertisingUtil.updatePrivacyInfoAndBroadcast(activity, "moPub", "disabled", null, advertising);
   return disabledFuture();
  }

  advertising.updatePrivacyStage("moPub", "started");

  // Resolved before the UI task, so a missing MoPub placement mapping throws here, on the build
  // thread, after the stage was set to started.
  final String defaultAdUnitId = getAnyMoPubAdUnitId(config, tablet);

  // Acts only when the SDK is initialized, a PersonalInfoManager exists and GDPR applies. It
  // grants or revokes consent and then forces GDPR to apply. CCPA is not handled here.
  IAction1<PrivacyStatus> mopubPrivacyStatusUpdater = new IAction1<PrivacyStatus>() {
   public void apply(PrivacyStatus status) {
    if (MoPub.isSdkInitialized()) {
     PersonalInfoManager personalInformationManager = MoPub.getPersonalInformationManager();
     if (personalInformationManager != null && status.gdprApplies) {
      if (status.hasConsent) {
       personalInformationManager.grantConsent();
      } else {
       personalInformationManager.revokeConsent();
      }
      personalInformationManager.forceGdprApplies();
      log.d("GDPR.APPLIES", "moPub", personalInformationManager.gdprApplies());
      log.d("ADS.CONSENT", "moPub", personalInformationManager.canCollectPersonalInformation());
     }
    }
   }
  };

  AdvertisingUtil.updatePrivacyInfoAndBroadcast(activity, "moPub", "added", mopubPrivacyStatusUpdater, advertising);

  final Futures.SettableFuture ret = Futures.settable();

  Common.runOnUIThread(
    new Runnable() {
     @Override
     public void run() {
      // If MoPub is already initialized, for example by an earlier build from a reconfigure
      // callback, the future completes and the post-init steps run again without a new
      // initializeSdk call.
      if (MoPub.isSdkInitialized()) {
       ret.set("moPub");
       onMoPubInitialization(activity, privacyStatus, mopubPrivacyStatusUpdater);
      } else {
       // The same advanced bidding settings are passed to every mediated network.
       Map<String, String> advancedBiddingSettings = new HashMap<>();
       // Each value is the string form of isAdNetworkEnabledForAdvancedBidding. For example, it is
       // "false" when disabled.adColony or disabled.adColonyAdvancedBidding is true.
       advancedBiddingSettings.put("adColony", String.valueOf(isAdNetworkEnabledForAdvancedBidding("adColony", config)));
       advancedBiddingSettings.put("appLovin", String.valueOf(isAdNetworkEnabledForAdvancedBidding("appLovin", config)));
       advancedBiddingSettings.put("facebookAudienceNetwork", String.valueOf(isAdNetworkEnabledForAdvancedBidding("facebookAudienceNetwork", config)));
       advancedBiddingSettings.put("tapjoy", String.valueOf(isAdNetworkEnabledForAdvancedBidding("tapjoy", config)));

       // The mediation settings carry the shared KillSwitch, DebugSettings and CustomSettings. The
       // same advanced bidding map is attached to four adapter configurations.
       SdkConfiguration.Builder builder = new SdkConfiguration.Builder(defaultAdUnitId)
         .withMediationSettings(new MoPubRewardedInterstitialManager.VideoAdsMediationSettings(killSwitch, debugSettings, customSettings))
         .withMediatedNetworkConfiguration("com.mopub.mobileads.AdColonyAdapterConfiguration", advancedBiddingSettings)
         .withMediatedNetworkConfiguration("com.mopub.mobileads.AppLovinAdapterConfiguration", advancedBiddingSettings)
         .withMediatedNetworkConfiguration("com.mopub.mobileads.FacebookAdapterConfiguration", advancedBiddingSettings)
         .withMediatedNetworkConfiguration("com.mopub.mobileads.TapjoyAdapterConfiguration", advancedBiddingSettings);


       // The IronSource adapter configuration is added only when ironSource.appKey is set. Its
       // settings map holds its own advanced bidding flag plus the key.
       Map<String, String> ironsourceSettings = Common.createMap();
       ironsourceSettings.put("ironSource", String.valueOf(isAdNetworkEnabledForAdvancedBidding("ironSource", config)));
       String appKey = ConfigUtil.getString(configSdk(config), "ironSource.appKey");
       if (!TextUtils.isEmpty(appKey)) {
        ironsourceSettings.put("\u200bapplicationKey\u200b", appKey);
        builder.withMediatedNetworkConfiguration("com.mopub.mobileads.IronSourceAdapterConfiguration", ironsourceSettings);
       }
       SdkConfiguration sdkConfiguration = builder.build();

       MoPub.initializeSdk(activity, sdkConfiguration, new SdkInitializationListener() {
        @Override
        public void onInitializationFinished() {
         // MoPub's listener completes the future; the post-init steps follow on the same callback.
         ret.set("moPub");
         onMoPubInitialization(activity, privacyStatus, mopubPrivacyStatusUpdater);
        }
       });
      }
     }
    }
   );

  return ret;
 }

 /**
  * Replays create, start and resume for the activity fetched at build time, then applies the
  * privacy status. It runs both after a fresh initialization and when MoPub was already
  * initialized.
  */
 private void onMoPubInitialization(
   final Activity activity,
   final PrivacyStatus privacyStatus,
   IAction1<PrivacyStatus> mopubPrivacyStatusUpdater) {

  MoPub.onCreate(activity);
  MoPub.onStart(activity);
  MoPub.onResume(activity);

  mopubPrivacyStatusUpdater.apply(privacyStatus);
  YLoggers.sdkConfiguration(log, "moPub", "l", "gluAds", "enabled", true);

 }
}//GluAdsFactory end
