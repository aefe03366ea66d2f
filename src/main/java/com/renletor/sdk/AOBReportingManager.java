/*
 * Queues outgoing HTTP reports and sends them one after another. report(AOBDownloader) appends to
 * a shared static queue, and dispatchReports starts the request at the head of the queue, then
 * calls itself again from that request's finish callback, so the queue drains in order.
 * fireTrackingURL replaces {macro} placeholders with device, app and current-playlist values, then
 * queues a plain downloader for the resulting URL. Each typed report method builds a JValue table
 * of its own fields and passes it to report(String, String, JValue). That method adds shared
 * identity and timing fields and queues the table as a POST whose body starts with "report=".
 * reportingQueue is also the lock that guards reportsInProgress.
 */
package com.renletor.sdk;

import java.util.ArrayList;
import java.util.UUID;

class AOBReportingManager {

    // Ad request results
    static final int PLAY_REQUEST_RESULT_FILL = 1;
    static final int PLAY_REQUEST_RESULT_NO_FILL = 2;
    static final int PLAY_REQUEST_RESULT_NOT_READY = 3;
    static final int PLAY_REQUEST_RESULT_NOT_DOWNLOADED = 4;
    static final int PLAY_REQUEST_RESULT_ALL_CAPPED = 5;
    static final int PLAY_REQUEST_RESULT_ALL_READY_ARE_CAPPED = 6;
    static final int PLAY_REQUEST_RESULT_ALL_READY_WAITING__FORINTERVAL = 7;
    /**
     * Each code is sent unchanged as the integer kAOBReportSerializationPlayRequestResult whenever
     * it is passed to reportPlayRequest.
     */
    static final int PLAY_REQUEST_RESULT_NO_FILL_UNKNOWN = 8;

    /**
     * First-in, first-out list of downloaders not yet started. It is also the monitor for
     * reportsInProgress, so every read or write of either one happens inside
     * synchronized(reportingQueue).
     */
    static ArrayList<AOBDownloader> reportingQueue = new ArrayList<>();

    /**
     * Count of dispatched downloaders whose finish callback has not run yet. report() starts
     * dispatching only when this is 0, so reports queued through report() are sent one after
     * another rather than in parallel.
     */
    static int reportsInProgress;

    /**
     * Adds a report request to the reportingQueue list.
     * Starts dispatching via dispatchReports() if no report is currently in progress.
     * @param downloader: Report to send
     */
    static void report(AOBDownloader downloader) {
        // The add and the zero check share one lock hold. A finish callback, which takes the same
        // lock, therefore cannot decrement the count and find an empty queue between them.
        synchronized(reportingQueue) {
            reportingQueue.add(downloader);
            if (reportsInProgress == 0) dispatchReports();
        }
    }

    /**
     * Takes the next report from the reportingQueue list and starts it.
     * When it finishes, the next queued report is dispatched.
     */
    static void dispatchReports() {
        final AOBDownloader downloader;
        synchronized(reportingQueue) {
            // An empty queue ends the chain with reportsInProgress back at 0, so the next report()
            // call starts a new one.
            if (reportingQueue.size() == 0) return;
            // The count is raised before the lock is released. A concurrent report() then sees a
            // send in progress and only enqueues.
            ++reportsInProgress;
            downloader = reportingQueue.remove(0);
        }
        // The callback lowers the count and dispatches the next entry while holding the queue
        // lock, which chains the sends until the queue is empty.
        downloader.onFinish(new Runnable() {
            public void run() {
                synchronized(reportingQueue) {
                    --reportsInProgress;
                    dispatchReports();
                }
            }
        });
        // The lock is not held here, so other threads can keep enqueuing while this request
        // starts.
        downloader.start();
    }

    /**
     * Fires a report via URL string
     * @param url
     */
    static void fireTrackingURL(String url) {
        // Null or empty URLs are dropped and nothing is queued.
        if (url == null || url.length() == 0) return;

        String value;

        //Replace macros with values
        String scratchUUID = AOB.controller != null
                ? AOB.controller.reportUUID
                : UUID.randomUUID().toString().toUpperCase();
        // Each pass takes the first '{' in the current string, so macros are replaced left to
        // right. Matching ignores case because the name is lowercased.
        int openCurly = url.indexOf('{');
        while (openCurly != -1) {
            int closeCurly = url.indexOf('}', openCurly + 1);
            // A '{' with no later '}' ends substitution. The rest of the URL, including that
            // brace, is sent as it is.
            if (closeCurly == -1) break;
            // The name is the text strictly between the braces, so "{Device_Model}" becomes
            // "device_model".
            String macro = url.substring(openCurly + 1, closeCurly).toLowerCase();
            if (macro.equals("ad_group") || macro.equals("adgroup")) {
                // This macro, and the other macros that read AOB.currentPlaylistItem.info, need a
                // current playlist item to be set when the URL is fired.
                value = AOB.currentPlaylistItem.info
                        .get("kAOBPresentationPlaylistAdGroupId").toString();
            }
            else if (macro.equals("ad_title")) {
                // Only the title, brand, model, combined device info, OS version and the version
                // part of the user agent are URL-encoded. Every other value is inserted as it is.
                value = AOBNetwork.urlEncode(
                        AOB.currentPlaylistItem.info.get("kAOBPresentationPlaylistClientDisplayTitle").toString());
            }
            else if (macro.equals("aob_id") || macro.equals("aobid")) {
                // One UUID is chosen per call, either the controller's reportUUID or, with no
                // controller, a fresh upper-case random UUID. Every aob_id macro in the same URL
                // therefore gets the same value.
                value = scratchUUID;
            }
            else if (macro.equals("bundle_id") || macro.equals("app_store_id") || macro.equals("app_store_id_with_prefix")) {
                // All three store and bundle macros resolve to the same applicationId text.
                value = AOB.applicationId+"";
            }
            else if (macro.equals("connection_type")) {
                // Wi-Fi is checked before cellular. If neither is reported, the value is
                // "unknown".
                value = AOBNetwork.isUsingWiFi() ? "wifi" : AOBNetwork.isUsingCellular() ? "cell" : "unknown";
            }
            else if (macro.equals("cost")) {
                value = AOB.currentPlaylistItem.info.get("kAOBPresentationPlaylistCost").toString();
            }
            else if (macro.equals("cost_model")) {
                value = AOB.currentPlaylistItem.info.get("kAOBPresentationPlaylistCostModel").toString();
            }
            else if (macro.equals("country_code")) {
                value = AOBDevice.country();
            }
            else if (macro.equals("device_brand")) {
                value = AOBNetwork.urlEncode(AOBDevice.manufacturer());
            }
            else if (macro.equals("device_class")) {
                // Produces "Android Tablet" or "Android Phone". The space is not encoded.
                value = "Android "+(AOBDevice.isTablet() ? "Tablet" : "Phone");
            }
            else if (macro.equals("device_ip")) {
                value = AOB.ipAddress+"";
            }
            else if (macro.equals("device_model")) {
                value = AOBNetwork.urlEncode(AOBDevice.model());
            }
            else if (macro.equals("kochava_device_info")) {
                value = AOBNetwork.urlEncode(AOBDevice.model()+"-Android-"+AOBDevice.osVersion());
            }
            else if (macro.equals("gaid")) {
                value = AOB.aobSettings.get("gaid").toString().toUpperCase();
            }
            else if (macro.equals("gaidlc")) {
                // Same stored value as the gaid macro, differing only in letter case.
                value = AOB.aobSettings.get("gaid").toString().toLowerCase();
            }
            else if (macro.equals("idfa") || macro.equals("idfv")) {
                // This is not an Android macro; set to empty string.
                value = "";
            }
            else if (macro.equals("installation_id")) {
                value = AOB.aobSettings.get("installationId").toString();
            }
            else if (macro.equals("limit_tracking")) {
                value = AOB.limitAdTracking+"";
            }
            else if (macro.equals("os")) {
                value = AOBNetwork.urlEncode(AOBDevice.osVersion());
            }
            else if (macro.equals("os_name")) {
                value = "Android";
            }
            else if (macro.equals("presentation_group") || macro.equals("presentationgroup")) {
                value = AOB.currentPlaylistItem.info.get("kAOBPresentationPlaylistPresentationId").toString();
            }
            else if (macro.equals("presentation_id") || macro.equals("presentationid")) {
                value = AOB.currentPresentation.id+"";
            }
            else if (macro.equals("user_agent")) {
                // Only the version string passes through urlEncode. The "AOBAndroid/" prefix is
                // inserted literally.
                value = "AOBAndroid/"+AOBNetwork.urlEncode("1.0.6");
            }
            else if (macro.equals("andi") || macro.equals("android_id")) {
                value = AOBDevice.androidId();
            }
            else if (macro.equals("imei")) {
                value = AOBDevice.deviceId();
            }
            else {
                // Unhandled macro
                AOB.logWarning("Unhandled macro in URL: {" + macro + "} - replacing with empty string.");
                // After the warning, an unknown macro and its braces are removed from the URL.
                value = "";
            }

            // Replaces the braces together with their content. For "a{os_name}b", openCurly is 1
            // and closeCurly is 9, which gives "aAndroidb".
            url = url.substring(0, openCurly) + value + url.substring(closeCurly+1);
            // The rebuilt URL is searched again from index 0.
            openCurly = url.indexOf('{');
        }

        if (AOB.logTrace()) AOB.logTrace("Firing tracking URL " + url);
        // Tracking hits go through the same one-at-a-time queue as the JSON reports.
        AOBReportingManager.report(new AOBDownloader(url));
    }

    /**
     *  Adds the common report fields (platform, type, id, endpoint, time, app key,
     *      session, country, user) to the report data,
     *  then queues it as a POST request to the endpoint.
     * @param endpointURL: the URL endpoint to send the report to
     * @param reportType: the report type identifier
     * @param info: Table of report data
     */
    static void report(String endpointURL, String reportType, JValue info) {
        // The id comes from the same source as the aob_id macro: the controller's reportUUID when
        // a controller exists, otherwise a new upper-case random UUID for each report.
        String reportId = AOB.controller != null
                ? AOB.controller.reportUUID
                : UUID.randomUUID().toString().toUpperCase();

        // The common fields are written into the caller's own table. Any keys of the same name
        // that the caller set are overwritten.
        info.set("kAOBReportSerializationPlatform", "Android");
        info.set("kAOBReportSerializationReportType", reportType);
        info.set("kAOBReportSerializationId", reportId);
        info.set("kAOBReportSerializationEndpointURL", endpointURL);
        // The cast to long drops the fractional part of AOB.time().
        info.set("kAOBReportSerializationReportCreationTime", (long)AOB.time());

        info.set("kAOBReportSerializationAppKey", AOB.appKey);
        info.set("kAOBReportSerializationSessionId", AOB.session.id);
        info.set("kAOBReportSerializationCountry", AOBDevice.country());
        info.set("kAOBReportSerializationUserId", AOB.userId);
        info.set("kAOBReportSerializationFollowRedirects", true);

        // The endpoint is both the request target and a field inside the JSON payload.
        AOBReportingManager.report(new AOBDownloader(endpointURL).setPost("report="+info.toJSON()));
    }

    /**
     * Serializes an error report.
     * Calls AOBReportingManager report() method
     * @param error
     */
    static void reportError(String error) {
        if (AOB.logTrace()) AOB.logTrace("Reporting error: "+error);
        JValue report = JValue.table();
        report.set("kAOBReportSerializationErrorMessage", error);
        report.set("kAOBReportSerializationDevice", AOBDevice.model());
        report.set("kAOBReportSerializationOS", AOBDevice.osVersion());
        report.set("kAOBReportSerializationApplicationId", AOB.applicationId);
        // While a presentation is showing, the real zone, presentation id and controller stage are
        // sent. Otherwise the presentation id is 0.0 and the state is 1.0, and no zone id is set.
        if (AOB.isShowingPresentation()) {
            report.set("kAOBReportSerializationZoneId", AOB.currentZone.id);
            report.set("kAOBReportSerializationPresentationId", AOB.currentPresentation.id);
            report.set("kAOBReportSerializationPresentationState", AOBController.stage);
        } else {
            report.set("kAOBReportSerializationPresentationId", 0.0);
            report.set("kAOBReportSerializationPresentationState", 1.0);
        }
        report.set("kAOBReportSerializationRenleTorVersion", "1.0.6");
        AOBReportingManager.report(AOB.REPORT_ERROR_URL, "kAOBReportSerializationReportTypeError", report);
    }

    /**
     * Serializes ad play request data.
     * Calls AOBReportingManager report() method
     * @param zoneId
     * @param playRequestResult
     * @param presentationId
     */
    static void reportPlayRequest(String zoneId, int playRequestResult, int presentationId) {
        if (AOB.logTrace()) AOB.logTrace("Reporting play request. resultCode:" + playRequestResult + " id:" + presentationId);
        JValue report = JValue.table();
        report.set("kAOBReportSerializationZoneId", zoneId);
        report.set("kAOBReportSerializationPlayRequestResult", playRequestResult);
        report.set("kAOBReportSerializationPresentationId", presentationId);
        AOBReportingManager.report(AOB.REPORT_PLAY_REQUEST_URL, "kAOBReportSerializationReportTypePlayRequest", report);
    }

    /**
     * Serializes playlist served data.
     * Calls AOBReportingManager report() method
     * @param playlist
     */
    static void reportPlaylistServed(AOBPlaylist playlist) {
        JValue counts = JValue.table();
        for (AOBZone zone : playlist.zones) {
            // Each zone's id maps to its uncappedPlayableCount, and the resulting table is nested
            // as one field of the report.
            counts.set(zone.id, zone.uncappedPlayableCount());
        }
        if (AOB.logTrace()) AOB.logTrace("Reporting playlist served with available playable count: "+counts);
        JValue report = JValue.table();
        report.set("kAOBReportSerializationPresentationCountsAvailableInZones", counts);
        AOBReportingManager.report(AOB.REPORT_PLAYLIST_SERVED_URL, "kAOBReportSerializationReportTypePlaylistServed", report);
    }

    /**
     * Serializes presentation download data.
     * Calls AOBReportingManager report() method
     * @param presentationId
     */
    static void reportPresentationDownloaded(int presentationId) {
        if (AOB.logTrace()) AOB.logTrace("Reporting presentation downloaded: "+presentationId);
        JValue report = JValue.table();
        report.set("kAOBReportSerializationPresentationId", presentationId);
        AOBReportingManager.report(AOB.REPORT_PRESENTATION_DOWNLOADED_URL, "kAOBReportSerializationReportTypePresentationDownload", report);
    }

    /**
     * Serializes session start data.
     * Calls AOBReportingManager report() method
     * @param sessionId
     * @param creationTime
     */
    static void reportSessionStart(String sessionId, double creationTime) {
        if (AOB.logTrace()) AOB.logTrace("Session start");
        JValue session = JValue.table();
        session.set("kAOBSessionIdKey", sessionId);
        // The start time is truncated to a long, and the total duration is 0.0 because the session
        // has just begun.
        session.set("kAOBSessionStartTimeKey", (long)creationTime);
        session.set("kAOBSessionSDKVersionKey", "1.0.6");
        session.set("kAOBSessionDeviceKey", AOBDevice.model());
        session.set("kAOBSessionOSKey", AOBDevice.osVersion());
        session.set("kAOBSessionAppVersionKey", AOB.appVersion);
        session.set("kAOBSessionTotalDurationKey", 0.0);
        // The session table is nested under kAOBReportSerializationSession in a fresh outer table,
        // which report() then adds the common fields to.
        AOBReportingManager.report(AOB.REPORT_SESSION_START_URL, "kAOBReportSerializationReportTypeSessionStart", JValue.table().set("kAOBReportSerializationSession", session));
    }

    /**
     * Serializes session stop data.
     * Calls AOBReportingManager report() method
     * @param sessionId
     * @param creationTime
     * @param duration
     */
    static void reportSessionStop(String sessionId, double creationTime, double duration) {
        if (AOB.logTrace()) AOB.logTrace("Session stop, duration:"+duration);
        JValue session = JValue.table();
        session.set("kAOBSessionIdKey", sessionId);
        // (double)(long) drops the fraction but stores the value as a double. With creationTime
        // 1000.7 and duration 59.6, start becomes 1000.0, stop (long)1060.3 becomes 1060.0, and
        // total duration is the long 59.
        session.set("kAOBSessionStartTimeKey", (double)(long)creationTime);
        session.set("kAOBSessionStopTimeKey", (double)(long)(creationTime + duration));
        // Last pause equals stop and last resume equals start, so the session is reported as one
        // span with no pauses.
        session.set("kAOBSessionLastPauseTimeKey", (double)(long)(creationTime + duration));
        session.set("kAOBSessionLastResumeTimeKey", (double)(long)creationTime);
        session.set("kAOBSessionSDKVersionKey", "1.0.6");
        session.set("kAOBSessionDeviceKey", AOBDevice.model());
        session.set("kAOBSessionOSKey", AOBDevice.osVersion());
        session.set("kAOBSessionAppVersionKey", AOB.appVersion);
        session.set("kAOBSessionTotalDurationKey", (long)duration);
        AOBReportingManager.report(AOB.REPORT_SESSION_STOP_URL, "kAOBReportSerializationReportTypeSessionStop", JValue.table().set("kAOBReportSerializationSession", session));
    }
}
