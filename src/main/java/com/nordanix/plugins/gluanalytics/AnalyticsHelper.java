/*
 * Turns common game events (purchases, tutorial steps, missions, currency flows and the ad
 * lifecycle) into logEvent calls on an IAnalytics. Each public method copies the caller's params
 * into a fresh map and then writes its own fields after them. Private helpers add mission,
 * balance, time-in-game and ad fields, and skip values marked as absent. The IAP, PROG, ECO and AD
 * categories and the event names are fixed here.
 */
package com.nordanix.plugins.gluanalytics;

import com.nordanix.plugins.gluanalytics.util.CollectionUtil;
import com.nordanix.plugins.gluanalytics.util.Common;
import com.nordanix.plugins.gluanalytics.util.Conversion;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;

public class AnalyticsHelper {

    /**
     * Logs IAP_SUCCESS with the price converted to cents as the amount, then reports revenue in
     * USD separately. The revenue call carries only the pack name, not the caller's params or the
     * mission data.
     */
    public static void logInAppPurchaseInUsd(IAnalytics analytics, double usdValue, String packName,
                                             String missionId, String missionType, String missionTier,
                                             long hc, long sc, long secondsInGame, Map<String, ?> params) {
        final Map<String, Object> ps = CollectionUtil.createMap();
        CollectionUtil.putAll(ps, params);
        CollectionUtil.putIfNotEmpty(ps, "iap_pack", packName);
        putMission(ps, missionId, missionType, missionTier);
        putBalance(ps, hc, sc);
        putSecondsInGame(ps, secondsInGame);

        analytics.logEvent(null, "IAP", "IAP_SUCCESS", null, Conversion.usdToCents(usdValue), null, ps);
        analytics.trackRevenueInUsd(usdValue, null, null, null, Collections.singletonMap("iap_pack", packName));
    }

    public static void logInAppPurchaseInCents(IAnalytics analytics, long centsValue, String packName,
                                               String missionId, String missionType, String missionTier,
                                               long hc, long sc, long secondsInGame, Map<String, ?> params) {
        // Converts cents to USD and reuses the USD variant, which converts back to cents for the
        // event.
        logInAppPurchaseInUsd(analytics, Conversion.centsToUsd(centsValue), packName, missionId, missionType, missionTier, hc, sc, secondsInGame, params);
    }

    public static void logTutorialStepCompleted(IAnalytics analytics, String tutorialId, long step, String stepName, long secondsInGame, Map<String, ?> params) {
        final Map<String, Object> p = CollectionUtil.createMap();
        CollectionUtil.putAll(p, params);
        // %03d pads the step to at least three digits: step 7 with id "intro" gives "007_intro",
        // and step 1234 gives "1234_intro". Locale.ENGLISH keeps the digits ASCII whatever the
        // device locale.
        p.put("tid", String.format(Locale.ENGLISH, "%03d_%s", step, tutorialId));
        putSecondsInGame(p, secondsInGame);

        // Long.MIN_VALUE marks an absent step and is sent as null; an empty tutorialId is also
        // sent as null.
        analytics.logEvent(Common.emptyToNull(tutorialId), "PROG", "TUTORIAL_STEP_COMPLETED", null, null, step != Long.MIN_VALUE ? step : null, p);
    }

    public static void logMissionStarted(IAnalytics analytics, String missionId, String missionType, String missionTier,
                                         long hc, long sc, long secondsInGame, Map<String, ?> params) {
        logMissionResolution(analytics, "MISSION_STARTED", null, missionId, missionType, missionTier, hc, sc, secondsInGame, params);
    }

    public static void logMissionFailed(IAnalytics analytics, String cause, String missionId, String missionType, String missionTier,
                                        long hc, long sc, long secondsInGame, Map<String, ?> params) {
        logMissionResolution(analytics, "MISSION_FAILED", cause, missionId, missionType, missionTier, hc, sc, secondsInGame, params);
    }

    public static void logMissionCompleted(IAnalytics analytics, String missionId, String missionType, String missionTier,
                                           long hc, long sc, long secondsInGame, Map<String, ?> params) {
        logMissionResolution(analytics, "MISSION_COMPLETED", null, missionId, missionType, missionTier, hc, sc, secondsInGame, params);
    }

    public static void logCurrencySink(IAnalytics analytics, long amount, String currency, String item, String itemCategory,
                                       String missionId, String missionType, String missionTier, long hc, long sc,
                                       long secondsInGame, Map<String, ?> params) {
        final Map<String, Object> ps = CollectionUtil.createMap();
        CollectionUtil.putAll(ps, params);
        CollectionUtil.putIfNotEmpty(ps, "item", item);
        CollectionUtil.putIfNotEmpty(ps, "item_category", itemCategory);
        // cur is kept only for currencies other than hc and sc. "gems" gives TC_SINK with
        // cur=gems, while "hc" gives HC_SINK without cur.
        CollectionUtil.putIf(ps, isTC(currency), "cur", currency);
        putMission(ps, missionId, missionType, missionTier);
        putBalance(ps, hc, sc);
        putSecondsInGame(ps, secondsInGame);

        analytics.logEvent(null, "ECO", currencyToSink(currency), null, amount, null, ps);
    }

    public static void logCurrencySource(IAnalytics analytics, long amount, String currency, String source, String sourceType,
                                         String missionId, String missionType, String missionTier, long hc, long sc,
                                         long secondsInGame, Map<String, ?> params) {
        final Map<String, Object> ps = CollectionUtil.createMap();
        CollectionUtil.putAll(ps, params);
        CollectionUtil.putIfNotEmpty(ps, "source", source);
        CollectionUtil.putIfNotEmpty(ps, "source_type", sourceType);
        // Same currency rule as the sink path: "sc" gives SC_SOURCE without cur, and any other
        // name is sent in cur with TC_SOURCE.
        CollectionUtil.putIf(ps, isTC(currency), "cur", currency);
        putMission(ps, missionId, missionType, missionTier);
        putBalance(ps, hc, sc);
        putSecondsInGame(ps, secondsInGame);

        analytics.logEvent(null, "ECO", currencyToSource(currency), null, amount, null, ps);
    }

    public static void logAdvertisementLoaded(IAnalytics analytics, String placement, String network, boolean filled, String type, Map<String, ?> params) {
        final Map<String, Object> ps = CollectionUtil.createMap();
        CollectionUtil.putAll(ps, params);
        putAdInfo(ps, placement, network, type);
        // filled is sent as the string "1" or "0", not as a boolean.
        ps.put("filled", filled ? "1" : "0");

        analytics.logEvent(null, "AD", "AD_REQUEST", null, null, null, ps);
    }

    public static void logAdvertisementShown(IAnalytics analytics, String placement, String network, String type, Map<String, ?> params) {
        final Map<String, Object> ps = CollectionUtil.createMap();
        CollectionUtil.putAll(ps, params);
        putAdInfo(ps, placement, network, type);

        analytics.logEvent(null, "AD", "AD_IMPRESSION", null, null, null, ps);
    }

    public static void logAdvertisementClicked(IAnalytics analytics, String placement, String network, String type, Map<String, ?> params) {
        final Map<String, Object> ps = CollectionUtil.createMap();
        CollectionUtil.putAll(ps, params);
        putAdInfo(ps, placement, network, type);

        analytics.logEvent(null, "AD", "AD_CLICKED", null, null, null, ps);
    }

    public static void logAdvertisementDismissed(IAnalytics analytics, String placement, String network, String type, Map<String, ?> params) {
        final Map<String, Object> ps = CollectionUtil.createMap();
        CollectionUtil.putAll(ps, params);
        putAdInfo(ps, placement, network, type);

        analytics.logEvent(null, "AD", "AD_DISMISSED", null, null, null, ps);
    }

    public static void logAdvertisementOpportunity(IAnalytics analytics, String placementId, String rewardItem, long rewardAmount, boolean missed, Map<String, ?> params) {
        final Map<String, Object> ps = CollectionUtil.createMap();
        CollectionUtil.putAll(ps, params);
        // The network and ad type are fixed for opportunity events; only the placement comes from
        // the caller. missed is encoded as "1" or "0", like filled.
        putAdInfo(ps, placementId, "moPub", "rewardedInterstitial");
        CollectionUtil.putIfNotEmpty(ps, "reward_item", rewardItem);
        CollectionUtil.putIfNotNull(ps, "reward_amount", rewardAmount);
        ps.put("missed", missed ? "1" : "0");

        analytics.logEvent(null, "AD", "AD_OPPORTUNITY", null, null, null, ps);
    }

    private static void putMission(Map<String, Object> ps, String missionId, String missionType, String missionTier) {
        CollectionUtil.putIfNotEmpty(ps, "mid", missionId);
        CollectionUtil.putIfNotEmpty(ps, "mt", missionType);
        CollectionUtil.putIfNotEmpty(ps, "tier", missionTier);
    }

    /**
     * Long.MIN_VALUE is the sentinel for an unknown balance; any other value, including 0 or a
     * negative, is recorded.
     */
    private static void putBalance(Map<String, Object> ps, long hc, long sc) {
        CollectionUtil.putIf(ps, hc != Long.MIN_VALUE, "hc", hc);
        CollectionUtil.putIf(ps, sc != Long.MIN_VALUE, "sc", sc);
    }

    private static void putSecondsInGame(Map<String, Object> ps, long secondsInGame) {
        // Any negative secondsInGame is dropped, while 0 is kept as tig.
        CollectionUtil.putIf(ps, secondsInGame >= 0, "tig", secondsInGame);
    }

    private static boolean isHC(String currency) {
        return "hc".equals(currency);
    }

    private static boolean isSC(String currency) {
        return "sc".equals(currency);
    }

    /**
     * Case-sensitive: anything not exactly "hc" or "sc", including "HC" and null, counts as TC.
     */
    private static boolean isTC(String currency) {
        return !isHC(currency) && !isSC(currency);
    }

    private static String currencyToSink(String currency) {
        return isHC(currency) ? "HC_SINK" : isSC(currency) ? "SC_SINK" : "TC_SINK";
    }

    private static String currencyToSource(String currency) {
        return isHC(currency) ? "HC_SOURCE" : isSC(currency) ? "SC_SOURCE" : "TC_SOURCE";
    }

    /**
     * Empty placement, network or type values are left out rather than sent blank.
     */
    private static void putAdInfo(Map<String, Object> ps, String placement, String network, String type) {
        CollectionUtil.putIfNotEmpty(ps, "game_placement", placement);
        CollectionUtil.putIfNotEmpty(ps, "network", network);
        CollectionUtil.putIfNotEmpty(ps, "ad_type", type);
    }

    /**
     * Shared body of the three mission events. Only MISSION_FAILED passes a cause, and an empty
     * cause is sent as null.
     */
    private static void logMissionResolution(IAnalytics analytics, String eventId, String cause, String missionId, String missionType, String missionTier,
                                             long hc, long sc, long secondsInGame, Map<String, ?> params) {
        final Map<String, Object> ps = CollectionUtil.createMap();
        CollectionUtil.putAll(ps, params);
        putMission(ps, missionId, missionType, missionTier);
        putBalance(ps, hc, sc);
        putSecondsInGame(ps, secondsInGame);

        analytics.logEvent(null, "PROG", eventId, Common.emptyToNull(cause), null, null, ps);
    }
}
