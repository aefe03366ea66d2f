/*
 * Queues all analytics work onto one Looper thread: the public lifecycle, logging and identifier
 * calls only post Messages, and handleMessage does the work, so the mut_ fields and the unsync_
 * helpers are only used on that thread. Each event is a JSONStringer object: beginJsonEvent opens
 * it with a timestamp, subtype fields and per-type metadata, and unsync_endJsonEvent adds device
 * id, revid, user id and session id before the text is saved to an IRecordStream. On the first
 * session start the device id and revenue id are read from HMAC-checked SharedPreferences or newly
 * derived and stored, and install, CPU, app-start and default segmentation values are reported.
 * While the app is in the foreground, delayed messages repeat a heartbeat and a session-id fetch;
 * geo and session-id requests run on their own threads, and the fetched session id comes back as a
 * message. init should be called before other calls reach the handler, because the start-session,
 * user-id and destroy handling call mCallback.
 */
package com.nordanix.plugins.gluanalytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.amazonaws.util.IOUtils;
import com.nordanix.plugins.gluanalytics.util.CollectionUtil;
import com.nordanix.plugins.gluanalytics.util.Common;
import com.nordanix.plugins.gluanalytics.util.ConfigUtil;
import com.nordanix.plugins.gluanalytics.util.Conversion;
import com.nordanix.plugins.gluanalytics.util.Crypto;
import com.nordanix.plugins.gluanalytics.util.YLogger;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.ShortBufferException;

import org.json.JSONException;
import org.json.JSONStringer;

public class GluAnalytics extends Handler implements IAnalytics, IAnalyticsParametersGetter {

    // ==============
    // Internal enums
    // ==============

    private static final int ARG1_APP_START = 10;
    /**
     * arg1 values for MESSAGE_START_SESSION: only ARG1_APP_START runs the one-time id resolution
     * and start reports, while a resume only logs SESSION_START and restarts the periodic work.
     */
    private static final int ARG1_APP_RESUME = 20;

    // ===========
    // Event types
    // ===========

    private static final int MESSAGE_START_SESSION = 10;            // WRITE
    /**
     * The values only need to be distinct, because handleMessage compares msg.what against each
     * one in turn and logs any other value as unknown.
     */
    private static final int MESSAGE_STOP_SESSION = 20;             // WRITE

    private static final int MESSAGE_LOG_EVT_EVENT = 30;            // WRITE
    private static final int MESSAGE_LOG_MTU_EVENT = 40;            // WRITE
    private static final int MESSAGE_PPS_UPDATE_VALUE = 80;         // WRITE
    private static final int MESSAGE_SET_REVID = 100;               // WRITE
    private static final int MESSAGE_DESTROY = 110;                 // WRITE
    private static final int MESSAGE_SET_USER_ID = 130;             // WRITE
    private static final int MESSAGE_LOG_CPU_EVENT = 140;           // WRITE
    /**
     * Posted from the session-id fetch thread rather than by a public method, so the new id is
     * stored on the handler thread.
     */
    private static final int MESSAGE_SET_SESSION_ID = 170;          // WRITE

    /**
     * These two are posted by this handler to itself with a delay, and unsync_doStopSession
     * removes both when a session stops.
     */
    private static final int MESSAGE_HEARTBEAT = 60;                // INTERNAL
    private static final int MESSAGE_SESSION_ID = 160;              // INTERNAL

    // ======================
    // Constants and settings
    // ======================

    private static final long HEARTBEAT_PERIOD_MS = 30 * 1000;
    /**
     * Gap between session-id fetches during a foreground session, twice the heartbeat period.
     */
    private static final long SESSION_ID_PERIOD_MS = 60 * 1000;

    /**
     * Holds epoch seconds of the latest app start; unsync_cacheLaunchTime writes it before
     * unsync_logDefaultSegmentationValues reads it, so the value reported at start is the current
     * launch.
     */
    private static final String SPKEY_LAST_LAUNCH_TIMESTAMP = "lastLaunchTimestamp";

    // ============
    // Misc utility
    // ============

    private final YLogger mLog = YLogger.create(getClass());

    // =================
    // Launch parameters
    // =================

    private final Context mApplicationContext;
    /**
     * Base URL that unsync_logGeoInfoAsync extends with query parameters once per app start.
     */
    private final URL mGeoLookUpUrl;

    // ================
    // Thread-transient
    // ================

    private final AtomicReference<String> mDeviceId;
    /**
     * The handler thread writes these three, but the public getters may read them from any thread,
     * hence atomic references; mRevID starts as an empty unsynced entry so getAndSet in the
     * SET_REVID branch gets a non-null old value.
     */
    private final AtomicReference<RevIDInfo> mRevID;
    private final AtomicReference<String> mSessionID;

    // ===================
    // Configuration-based
    // ===================

    private final Map<String, String[]> mExtraFields;
    /**
     * mExtraFields maps an event type to flat key/value pairs added to every event of that type;
     * mPartialCpuData is the device part of the app-start cpu event, cloned before ad ids are
     * added.
     */
    private final Map<String, Object> mPartialCpuData;

    // ================
    // Synchronized I/O
    // ================

    private final SharedPreferences mSharedPrefs;
    /**
     * Events are saved to these streams and sent on by flush, which the handler calls on
     * heartbeats, session stop, revenue, CPU and PPS updates.
     */
    private final IRecordStream mAnalyticsRecordStream;
    private final String mAnalyticsStreamName;

    // ===================
    // Off-loaded from UI
    // ===================

    private final String mAppName;
    private final String mEnvironment;
    /**
     * When false, app start never reads or creates a revid, so it stays null unless
     * internal_setRevID supplies one.
     */
    private final boolean mRevIDEnabled;

    /**
     * Seeded from runtimeConfig and then changed only by MESSAGE_SET_USER_ID, on the handler
     * thread.
     */
    private String mut_userId;

    private final IRecordStream mPPSRecordStream;
    private final String mPPSStreamName;
    private final String mPPSAppName;
    private final String mSessionIDBaseAddress;
    private final Map<String, Object> mRuntimeConfig;

    private IAnalyticsCallback mCallback;
    /**
     * True from session start until session stop; a session id that arrives while it is false is
     * dropped.
     */
    private boolean mut_appForeground;

    /**
     * Set only on app start and reused on resume, where SESSION_START data is built from these
     * cached values.
     */
    private String mAndroidId;
    private String mGoogleAdvertisingId;
    private Boolean mAdTrackingLimited;

    // ===========
    // Constructor
    // ===========

    public GluAnalytics(Context applicationContext, Looper looper, String appName, String environment,
            String appVersionMinor, Map<String, Object> runtimeConfig, URL geoLookUpUrl,
            String sessionIDBaseAddress, SharedPreferences sharedPrefs, IRecordStream analyticsRecordStream,
            String analyticsStreamName, IRecordStream ppsRecordStream, String ppsStreamName, String ppsAppName,
            String appVersionMajor, String userIdentifier, boolean revIDEnabled) {
        // Binds the handler to the given looper, so every handleMessage call runs on that looper's
        // thread.
        super(looper);

        // Keeps the application context, which lives as long as the process, rather than the
        // passed-in context.
        mApplicationContext = applicationContext.getApplicationContext();
        mGeoLookUpUrl = geoLookUpUrl;
        mDeviceId = new AtomicReference<String>();
        mRevID = new AtomicReference<RevIDInfo>(new RevIDInfo(null, false));
        mSessionID = new AtomicReference<String>();

        // Metadata is fixed here from the constructor arguments and runtimeConfig; later config
        // changes do not reach event fields.
        mExtraFields = buildExtraFields(appName, environment, appVersionMinor, appVersionMajor, userIdentifier,
                runtimeConfig);
        mPartialCpuData = buildPartialCpuData(runtimeConfig);
        mSharedPrefs = sharedPrefs;
        mAnalyticsRecordStream = analyticsRecordStream;
        mAnalyticsStreamName = analyticsStreamName;

        mAppName = appName;
        mEnvironment = environment;
        mRevIDEnabled = revIDEnabled;
        // Taken from runtimeConfig's "userIdentifier", not from the userIdentifier argument, which
        // only feeds the p_eng "tu" field.
        mut_userId = ConfigUtil.getString(runtimeConfig, "userIdentifier");       // Is updated based on messages
        mPPSRecordStream = ppsRecordStream;
        mPPSStreamName = ppsStreamName;
        mPPSAppName = ppsAppName;
        mSessionIDBaseAddress = sessionIDBaseAddress;

        mRuntimeConfig = CollectionUtil.shallowClone(runtimeConfig);
    }

    // ===============
    // Lifecycle Calls
    // ===============

    @Override
    public void init(IAnalyticsCallback callback) {
        // Stored before the message is posted, so the start-session handling can call onInit on
        // it.
        mCallback = callback;
        // ARG1_APP_START makes handleMessage resolve identifiers and log the one-time start
        // events.
        sendMessage(obtainMessage(MESSAGE_START_SESSION, ARG1_APP_START, 0));
    }

    @Override
    public void destroy() {
        sendMessage(obtainMessage(MESSAGE_DESTROY));
    }

    @Override
    public void onResume() {
        mLog.i("LIFECYCLE.RESUME");
        // A resume reuses the ids resolved at app start and only opens a new session.
        sendMessage(obtainMessage(MESSAGE_START_SESSION, ARG1_APP_RESUME, 0));
    }

    @Override
    public void onPause() {
        mLog.i("LIFECYCLE.PAUSE");
        // The handler logs SESSION_STOP, cancels the periodic messages, flushes and clears the
        // session id.
        sendEmptyMessage(MESSAGE_STOP_SESSION);
    }

    @Deprecated
    @Override
    public void stopSession() {
        // Sessions end only through onPause, which posts MESSAGE_STOP_SESSION; a direct call fails
        // at once.
        throw new Error("Should not be called directly");
    }

    // ===========
    // Log methods
    // ===========

    @Override
    public void logEvent(String t, String st1, String st2, String st3, Long v, Long l, Map<String, ?> json) {
        // The JSON, including ts, is built here on the caller's thread, so the timestamp is the
        // call time; the handler only closes and saves it.
        sendMessage(obtainMessage(MESSAGE_LOG_EVT_EVENT, beginJsonEvent("evt", t, st1, st2, st3, v, l, json)));
    }

    @Override
    public void trackRevenueInUsd(double usdInDollars, String st1, String st2, String st3, Map<String, ?> json) {
        // Revenue goes in v as the cents value from Conversion.usdToCents, with no name and no l;
        // the handler flushes right after saving it.
        sendMessage(obtainMessage(MESSAGE_LOG_MTU_EVENT, beginJsonEvent("mtu", null, st1, st2, st3,
                Conversion.usdToCents(usdInDollars), null, json)));
    }

    @Override
    public void logCpuEvent(Map<String, ?> cpuStats) {
        // The map goes to the handler unchanged and becomes the json_data of a "cpu" event,
        // followed by a flush.
        sendMessage(obtainMessage(MESSAGE_LOG_CPU_EVENT, cpuStats));
    }

    // ===============
    // Analytics Calls
    // ===============

    @Override
    public void setUserIdentifier(String userIdentifier) {
        mLog.i("ID.USER.SET", "userID", userIdentifier);
        // Work is done only if the new id differs from the current one, as checked in the handler.
        sendMessage(obtainMessage(MESSAGE_SET_USER_ID, userIdentifier));
    }

    // =====================
    // Persistent Store Calls
    // =====================

    @Override
    public void internal_updatePSValue(String userID, boolean isDeviceValue, String type, String c,
            String schemaVersion, String json, String updateMode) {

        // The event body is built now; an empty userID is replaced in the handler by the user id
        // current at that time.
        JSONStringer baseJson = beginUpdatePSValue(isDeviceValue, type, c, schemaVersion, json, updateMode);
        PSValueUpdate update = new PSValueUpdate(baseJson, userID, isDeviceValue);
        sendMessage(obtainMessage(MESSAGE_PPS_UPDATE_VALUE, update));
    }

    @Override
    public void internal_setRevID(String revID, boolean synced) {
        // The synced flag travels as arg1 (1 or 0) and the id as obj.
        sendMessage(obtainMessage(MESSAGE_SET_REVID, synced ? 1 : 0, 0, revID));
    }

    // ======================
    // Parameter Getter Calls
    // ======================

    @Override
    public String getAnalyticsDeviceIdentifier() {
        // Null until the first app start has been handled, and null if no id source was available.
        return mDeviceId.get();
    }

    @Override
    public String getAnalyticsApplicationName() {
        return mAppName;
    }

    @Override
    public String getAnalyticsEnvironment() {
        return mEnvironment;
    }

    @Override
    public String getRevenueIdentifier() {
        RevIDInfo info = mRevID.get();
        // Null when revids are disabled and none has been set.
        return info != null ? info.id : null;
    }

    @Override
    public String getSessionIdentifier() {
        return mSessionID.get();
    }

    // ================
    // Message Handling
    // ================

    @Override
    public void handleMessage(Message msg) {
        // Each branch runs on the looper thread, so the mut_ fields and preferences need no
        // locking here.
        if (msg.what == MESSAGE_START_SESSION) {
            boolean appStart = msg.arg1 == ARG1_APP_START;

            // The old session id is cleared so events logged before the new fetch returns carry no
            // sess_id.
            mut_appForeground = true;
            mSessionID.set(null);

            if (appStart) {
                // Advertising id info is looked up only on app start; on failure the previous
                // fields stay unset.
                AnalyticsData.AdvertisingIdInfo googleAdIdInfo = AnalyticsData.getAdvertisingIdInfo(mApplicationContext);
                if (googleAdIdInfo != null) {
                    mGoogleAdvertisingId = upperCase(googleAdIdInfo.advertisingId);
                    mAdTrackingLimited = googleAdIdInfo.adTrackingLimited;
                }
                // Both ids are upper-cased so stored ids and checksums keep one case.
                String androidId = upperCase(AnalyticsData.getAndroidId(mApplicationContext));
                mAndroidId = androidId;

                // generate deviceId
                DeviceIdInfo idInfo = getDeviceId(mSharedPrefs, mGoogleAdvertisingId, androidId,
                        UUID.randomUUID().toString());
                // getDeviceId prefers a verified stored id, then the advertising id, Android id or
                // a fresh UUID, and stores the result.
                String deviceId = idInfo.deviceId;
                mDeviceId.set(deviceId);

                String revId = null;
                boolean revIdSynced = false;
                // The revid is derived from the device id just resolved, so it must follow
                // getDeviceId.
                if (mRevIDEnabled) {
                    RevIDInfo revIdInfo = getRevID(mSharedPrefs, deviceId, androidId);
                    mRevID.set(revIdInfo);
                    revId = revIdInfo.id;
                    revIdSynced = revIdInfo.synced;
                }

                mLog.i("LIFECYCLE.INIT.ID", "s", deviceId, "source", idInfo.source, "revID", revId, "synced",
                        revIdSynced, "gaid", mGoogleAdvertisingId, "androidID", mAndroidId);
                // The callback gets the resolved ids and the rev SDK version from assets, which is
                // "" when the asset cannot be read.
                mCallback.onInit(deviceId, idInfo.source, revId, getRevSDKVersion(mApplicationContext));

                // Runs before the segmentation values so the last-launch timestamp is already
                // stored when it is reported.
                unsync_doAppStart();

                // Device-level PPS values are sent on every app start; player-level ones only when
                // a user id exists.
                unsync_logDefaultSegmentationValues(mut_userId, mRuntimeConfig);

                // Sent even when the user id is null, so the callback always hears the starting
                // user id.
                mCallback.onUserIdChanged(mut_userId, revId);
            }

            // SESSION_START is logged on both start and resume, with the cached Android and
            // advertising ids.
            unsync_doLogEvent("evt", "SESSION_START", "APP", "SESSION_START", null, null, null,
                    buildSessionStartData(mAndroidId, mGoogleAdvertisingId, mAdTrackingLimited));
            // Logs the first "pgr" event, schedules the next one and flushes.
            unsync_heartbeat();
            // Fetches a session id now and schedules repeats every SESSION_ID_PERIOD_MS.
            unsync_sessionIDStart(getAnalyticsDeviceIdentifier());
        } else if (msg.what == MESSAGE_STOP_SESSION) {
            // The stop event is saved while the session id is still set, then flushed, before the
            // id is cleared.
            unsync_doStopSession();
            unsync_flushNow();
            mSessionID.set(null);
            // The stop request passes true, so the fetch thread does not post a new session id
            // back.
            unsync_sessionID(getAnalyticsDeviceIdentifier(), true);
            // Cleared last so a session id that arrives afterwards is dropped by the
            // SET_SESSION_ID branch.
            mut_appForeground = false;
        } else if (msg.what == MESSAGE_LOG_EVT_EVENT) {
            unsync_endJsonEventAndLog(mAnalyticsRecordStream, mAnalyticsStreamName, (JSONStringer) msg.obj);
        } else if (msg.what == MESSAGE_PPS_UPDATE_VALUE) {
            PSValueUpdate update = (PSValueUpdate) msg.obj;
            // An empty id in the update falls back to the current user id.
            String userID = !TextUtils.isEmpty(update.userID) ? update.userID : mut_userId;
            // This check only logs an error; the record is saved either way.
            unsync_assertCanUpdatePSValue(userID, update.isDeviceValue, update.json);
            unsync_endJsonEventAndLog(mPPSRecordStream, mPPSStreamName, update.json, userID);
            // PPS records are flushed at once rather than waiting for the next heartbeat.
            mPPSRecordStream.flush();

        } else if (msg.what == MESSAGE_LOG_MTU_EVENT) {
            unsync_endJsonEventAndLog(mAnalyticsRecordStream, mAnalyticsStreamName, (JSONStringer) msg.obj);
            // Revenue is flushed straight away rather than waiting for the next heartbeat.
            unsync_flushNow();
        } else if (msg.what == MESSAGE_HEARTBEAT) {
            unsync_heartbeat();
        } else if (msg.what == MESSAGE_SESSION_ID) {
            unsync_sessionIDStart(getAnalyticsDeviceIdentifier());
        } else if (msg.what == MESSAGE_SET_SESSION_ID) {
            // Drops ids that arrive after onPause or before any session start.
            if (!mut_appForeground) {
                return;
            }

            String sessionId = (String) msg.obj;
            // getAndSet stores the new id first; an equal id only skips the log line.
            if (TextUtils.equals(sessionId, mSessionID.getAndSet(sessionId))) {
                return;
            }

            mLog.i("ID.SESSION.SET", "sessionID", sessionId);
        } else if (msg.what == MESSAGE_SET_REVID) {
            String revId = (String) msg.obj;
            boolean synced = msg.arg1 != 0;
            // An empty revid is refused before anything is stored.
            if (TextUtils.isEmpty(revId)) {
                mLog.e("ID.REVID.ERROR", "e", "revID can't be empty");
                return;
            }

            // Update in-memory ID and store
            RevIDInfo oldRevIDInfo = mRevID.getAndSet(new RevIDInfo(revId, synced));
            // The id is stored even when it equals the old one, so a changed synced flag is still
            // persisted.
            writeRevID(mSharedPrefs, revId, synced, mAndroidId);

            mLog.i("ID.REVID.SET", "revID", revId, "synced", synced);

            // Same id means no orphan and no need to resend segmentation values.
            if (TextUtils.equals(revId, oldRevIDInfo.id)) {
                // no change
                return;
            }

            // Report orphan
            if (!TextUtils.isEmpty(oldRevIDInfo.id) && !oldRevIDInfo.synced && synced) {
                mLog.i("ID.REVID.ORPHAN", "revID", revId, "oldRevID", oldRevIDInfo.id);
                unsync_doLogEvent("evt", null, "SDK", "ORPHAN_REVID", null, null, null,
                        Collections.<String, Object>singletonMap("revid", oldRevIDInfo.id));
            }

            // Update PPS Values
            unsync_logDefaultSegmentationValues(mut_userId, mRuntimeConfig);
        } else if (msg.what == MESSAGE_DESTROY) {
            // Only forwards to the callback; pending messages and delayed work are left in the
            // queue.
            mCallback.onDestroy();
        } else if (msg.what == MESSAGE_SET_USER_ID) {
            String newUserId = (String) msg.obj;
            String oldUserId = mut_userId;

            // The field is updated even when unchanged, so it always holds the latest value.
            mut_userId = newUserId;

            // On a real change the callback and the segmentation values both follow the new id.
            if (!TextUtils.equals(newUserId, oldUserId)) {
                mCallback.onUserIdChanged(mut_userId, getRevenueIdentifier());
                unsync_logDefaultSegmentationValues(newUserId, mRuntimeConfig);
            }
        } else if (msg.what == MESSAGE_LOG_CPU_EVENT) {
            // The map posted by logCpuEvent, carried as obj.
            Map<String, Object> cpuStats = (Map<String, Object>) msg.obj;
            unsync_doLogEvent("cpu", null, "SDK", null, null, null, null, cpuStats);
            unsync_flushNow();
        } else {
            // Any what value not handled above lands here.
            mLog.e("ASYNC.MESSAGE.ERROR", "m", "Unknown message", "v", msg.what);
        }
    }

    // =========
    // Utilities
    // =========

    private static String[] flatten(Map<String, String> map) {
        // Lays pairs out as key, value, key, value: {a=1, b=2} gives [a, 1, b, 2], in the map's
        // iteration order.
        String[] flat = new String[2 * map.size()];

        int i = 0;
        for (Map.Entry<String, String> e : map.entrySet()) {
            flat[i++] = e.getKey();
            flat[i++] = e.getValue();
        }

        return flat;
    }

    private static String upperCase(String s) {
        // Locale.ENGLISH keeps casing the same whatever the device locale; null stays null.
        return s != null ? s.toUpperCase(Locale.ENGLISH) : null;
    }

    // =============
    // Field helpers
    // =============

    private static DeviceIdInfo getDeviceId(SharedPreferences sharedPreferences, String googleAdvertisingId,
            String androidId, String uuid) {

        // A stored id counts only if its checksum matches for the current Android id.
        String deviceId = readAnalyticsDeviceIdentifier(sharedPreferences, androidId);
        if (!isEmptyDeviceId(deviceId)) {
            // The stored id is upper-cased again and returned without being written back.
            return new DeviceIdInfo(upperCase(deviceId), "sharedPreferences");
        }

        String source;
        // The first non-empty source wins: advertising id, then Android id, then the UUID.
        if (!isEmptyDeviceId(googleAdvertisingId)) {
            deviceId = googleAdvertisingId;
            source = "googleAdvertisingID";
        } else if (!isEmptyDeviceId(androidId)) {
            deviceId = androidId;
            source = "androidID";
        } else if (!isEmptyDeviceId(uuid)) {
            // The prefix marks UUID-based ids; for example "UUID-1a2b" becomes "UUID-1A2B" after
            // upper-casing.
            deviceId = "UUID-" + uuid;
            source = "uuid";
        } else {
            // Only reached if the UUID is empty; storing null then removes both preference keys.
            deviceId = null;
            source = "none";
        }

        deviceId = upperCase(deviceId);
        // The new id is stored with its checksum, so the next start takes the shared-preferences
        // path.
        writeAnalyticsDeviceIdentifier(sharedPreferences, deviceId, androidId);

        return new DeviceIdInfo(deviceId, source);
    }

    @NonNull
    private static RevIDInfo getRevID(SharedPreferences sharedPreferences, String deviceId, String androidId) {

        // retrieve existing revId
        RevIDInfo info = readRevID(sharedPreferences, androidId);

        // A stored revid is kept only when its checksum is valid and the id is non-empty.
        if (info != null && !TextUtils.isEmpty(info.id)) {
            return info;
        }

        // generate and store new revId
        info = new RevIDInfo(String.format(Locale.ENGLISH, "%s_%d", deviceId, timestampSec()), false);
        // A new revid is device id plus epoch seconds, for example "ABC" at 1000 gives "ABC_1000",
        // stored as not synced.
        writeRevID(sharedPreferences, info.id, info.synced, androidId);

        return info;
    }

    private static boolean isEmptyDeviceId(String deviceId) {
        // Strings made only of '-' and '0' count as empty, for example "00-00", as does null.
        return deviceId == null || deviceId.replaceAll("[-0]", "").length() == 0;
    }

// ---------------------------------------
// Persistent Storage of Analytics Data ID
// ---------------------------------------

    private static final String SPKEY_APP_INSTALLED = "appinstalled";
    private static final String SPKEY_DEVICE_ID = "analyticsDeviceIdentifier";
    /**
     * Stores the checksum that readAnalyticsDeviceIdentifier checks before trusting the stored id.
     */
    private static final String SPKEY_DEVICE_ID_CHECKSUM = "analyticsDeviceIdentifierCheck";

    // Key for the HMAC checksums of the stored identifiers
    private static final String PWD_CRYPTO_CHECKSUM = SPKEY_APP_INSTALLED;

    /**
     * Ties the checksum to the Android id: value "ABC" with Android id "123" signs "ABC123"; with
     * null it signs "ABC".
     */
    private static String analyticsDeviceIdentifierVerifyString(String value, String androidId) {
        return value + (androidId != null ? androidId : "");
    }

    private static String readAnalyticsDeviceIdentifier(SharedPreferences sp, String androidId) {

        final String value = sp.getString(SPKEY_DEVICE_ID, null);
        final String signature = sp.getString(SPKEY_DEVICE_ID_CHECKSUM, null);

        // A missing id or a missing checksum makes the stored value unusable.
        if (value == null || signature == null) {
            return null;
        }

        String signed = analyticsDeviceIdentifierVerifyString(value, androidId);
        String newSignature = hmacSHA256(signed, PWD_CRYPTO_CHECKSUM);

        // Compared ignoring case; a mismatch, such as after an Android id change, makes
        // getDeviceId derive a new id.
        if (!newSignature.equalsIgnoreCase(signature)) {
            return null;
        }

        return value;
    }

    private static void writeAnalyticsDeviceIdentifier(SharedPreferences sp, String value, String androidId) {
        SharedPreferences.Editor edit = sp.edit();

        // A null id clears both keys, so nothing half-written remains.
        if (value == null) {
            edit.remove(SPKEY_DEVICE_ID).remove(SPKEY_DEVICE_ID_CHECKSUM);
        } else {
            String signed = analyticsDeviceIdentifierVerifyString(value, androidId);
            String signature = hmacSHA256(signed, PWD_CRYPTO_CHECKSUM);
            edit.putString(SPKEY_DEVICE_ID, value).putString(SPKEY_DEVICE_ID_CHECKSUM, signature);
        }

        // apply writes asynchronously; the in-memory preference values change at once.
        edit.apply();
    }

// ---------------------
// Persistent Storage of RevID
// ---------------------

    private static final String SPKEY_REVID = "revid";
    private static final String SPKEY_REVID_SYNCED = "revidSynced";
    /**
     * Revid, synced flag and checksum are written and removed together.
     */
    private static final String SPKEY_REVID_CHECKSUM = "revidChecksum";

    private static String revIDVerifyString(String id, boolean synced, String androidId) {
        // The synced flag is signed too, so changing it alone fails the check: "ABC_1000", false,
        // "123" gives "ABC_1000-false-123".
        return String.format("%s-%s-%s", id, synced, androidId != null ? androidId : "");
    }

    private static RevIDInfo readRevID(SharedPreferences sp, String androidId) {
        final String value = sp.getString(SPKEY_REVID, null);
        // A missing flag reads as false, which matches how unsynced ids are signed.
        final boolean synced = sp.getBoolean(SPKEY_REVID_SYNCED, false);
        final String signature = sp.getString(SPKEY_REVID_CHECKSUM, null);

        if (value == null || signature == null) {
            return null;
        }

        String signed = revIDVerifyString(value, synced, androidId);
        String newSignature = hmacSHA256(signed, PWD_CRYPTO_CHECKSUM);

        // On a mismatch the caller treats the revid as absent and getRevID creates a new one.
        if (!newSignature.equalsIgnoreCase(signature)) {
            return null;
        }

        return new RevIDInfo(value, synced);
    }

    private static void writeRevID(SharedPreferences sp, String id, boolean synced, String androidId) {
        SharedPreferences.Editor edit = sp.edit();

        if (id == null) {
            // Removing all three keys leaves readRevID returning null.
            edit.remove(SPKEY_REVID).remove(SPKEY_REVID_CHECKSUM).remove(SPKEY_REVID_SYNCED);
        } else {
            String signed = revIDVerifyString(id, synced, androidId);
            String signature = hmacSHA256(signed, PWD_CRYPTO_CHECKSUM);
            edit.putString(SPKEY_REVID, id).putBoolean(SPKEY_REVID_SYNCED, synced)
                    .putString(SPKEY_REVID_CHECKSUM, signature);
        }

        edit.apply();
    }

// ----------------------
// Misc crypto primitives
// ----------------------

    private static String hmacSHA256(String signed, String key) {
        // Both key and message are encoded as UTF-8 before hashing.
        byte[] keyData = key.getBytes(Charset.forName("UTF-8"));
        byte[] signedData = signed.getBytes(Charset.forName("UTF-8"));
        // 32 bytes is the length of a SHA-256 HMAC.
        byte[] checksumData = new byte[32];

        try {
            Crypto.hmacSHA256(signedData, 0, signedData.length, keyData, checksumData, 0);
        } catch (InvalidKeyException | NoSuchAlgorithmException | ShortBufferException e) {
            // Crypto failures become unchecked exceptions through Common.propagate.
            throw Common.propagate(e);
        } finally {
            // The byte copies are zeroed whether or not hashing succeeded.
            Arrays.fill(keyData, (byte) 0);
            Arrays.fill(signedData, (byte) 0);
        }

        // Upper-cased so written checksums share one case with the stored ids.
        return upperCase(Common.printBytes(checksumData, 0, 32));
    }

    // --------
    // Metadata
    // --------

    private static Map<String, String[]> buildExtraFields(String appName, String environment, String appVersionMinor,
            String appVersionMajor, String userIdentifier, Map<String, Object> runtimeConfig) {
        // Empty values are skipped, so events carry only fields that have a value.
        Map<String, String> baseFields = CollectionUtil.createMap();

        CollectionUtil.putIfNotEmpty(baseFields, "kt_v", ConfigUtil.getString(runtimeConfig, "sdkVersion"));
        CollectionUtil.putIfNotEmpty(baseFields, "v_maj", ConfigUtil.getString(runtimeConfig, "applicationVersion"));
        CollectionUtil.putIfNotEmpty(baseFields, "v_min", appVersionMinor);
        CollectionUtil.putIfNotEmpty(baseFields, "v_rev", ConfigUtil.getString(runtimeConfig, "applicationVersionCode"));
        CollectionUtil.putIfNotEmpty(baseFields, "game_name", appName);
        CollectionUtil.putIfNotEmpty(baseFields, "env", environment);

        Map<String, String[]> metaFields = CollectionUtil.createMap();

        // These four event types share the same base metadata.
        for (String type : new String[]{"apa", "evt", "mtu", "pgr"}) {
            metaFields.put(type, flatten(baseFields));
        }

        // Cpu events get the base fields plus device and carrier details.
        Map<String, String> cpuFields = CollectionUtil.shallowClone(baseFields);
        CollectionUtil.putIfNotEmpty(cpuFields, "os", ConfigUtil.getString(runtimeConfig, "osVersion"));
        CollectionUtil.putIfNotEmpty(cpuFields, "d", ConfigUtil.getString(runtimeConfig, "deviceModel"));
        CollectionUtil.putIfNotEmpty(cpuFields, "m", ConfigUtil.getString(runtimeConfig, "deviceManufacturer"));
        CollectionUtil.putIfNotEmpty(cpuFields, "c", ConfigUtil.getString(runtimeConfig, "carrierName"));

        metaFields.put("cpu", flatten(cpuFields));

        // p_eng events get only these four keys, none of the base fields.
        Map<String, String> pEngFields = CollectionUtil.createMap();

        CollectionUtil.putIfNotEmpty(pEngFields, "os", appVersionMajor);
        CollectionUtil.putIfNotEmpty(pEngFields, "game_name", appName);
        CollectionUtil.putIfNotEmpty(pEngFields, "env", environment);
        CollectionUtil.putIfNotEmpty(pEngFields, "tu", userIdentifier);

        metaFields.put("p_eng", flatten(pEngFields));

        return metaFields;
    }

    private static Map<String, Object> buildPartialCpuData(Map<String, Object> runtimeConfig) {
        Map<String, Object> obj = CollectionUtil.createMap();

        CollectionUtil.putIfNotEmpty(obj, "p", ConfigUtil.getString(runtimeConfig, "deviceName"));

        Long tier = ConfigUtil.getNullableLong(runtimeConfig, "deviceTier", null);
        // Tier keys are added only when a tier is configured, and the fallback details only when
        // the fallback flag is also set.
        if (tier != null) {
            obj.put("tier", tier);

            boolean fallback = ConfigUtil.getBoolean(runtimeConfig, "deviceTierFallback");
            if (fallback) {
                obj.put("tierfb", 1);
                CollectionUtil.putIfNotEmpty(obj, "gpuv", ConfigUtil.getString(runtimeConfig, "gpuDeviceVendor"));
                CollectionUtil.putIfNotEmpty(obj, "gpur", ConfigUtil.getString(runtimeConfig, "gpuDeviceName"));
                CollectionUtil.putIfNotNull(obj, "cores", ConfigUtil.getNullableLong(runtimeConfig, "cpuCoreCount", null));
            }
        }

        CollectionUtil.putIfNotEmpty(obj, "ln", ConfigUtil.getString(runtimeConfig, "localeLanguageCode"));

        // Joins the list with commas: ["arm64-v8a", "x86"] gives "arm64-v8a,x86"; an empty list
        // adds no "abi" key.
        List<Object> abis = ConfigUtil.getList(runtimeConfig, "supportedABIs");
        if (abis != null) {
            StringBuilder sb = new StringBuilder();
            boolean first = true;
            for (Object o : abis) {
                if (!first) {
                    sb.append(",");
                }

                first = false;
                sb.append(o.toString());
            }

            CollectionUtil.putIfNotEmpty(obj, "abi", sb.toString());
        }
        return obj;
    }

    /**
     * Builds the json_data of SESSION_START; empty ids are left out.
     */
    private static Map<String, Object> buildSessionStartData(String androidId, String googleAdId, Boolean optOut) {
        Map<String, Object> target = CollectionUtil.createMap();

        CollectionUtil.putIfNotEmpty(target, "idfa", googleAdId);
        CollectionUtil.putIfNotEmpty(target, "android_id", androidId);

        // opt_out appears only when ad tracking is limited; false or unknown adds nothing.
        if (optOut != null && optOut) {
            target.put("opt_out", 1);
        }

        return target;
    }

    // --------------------------
    // Misc TS-safe util function
    // --------------------------

    private static long timestampSec() {
        // Whole seconds, truncated; every event ts and stored timestamp uses this unit.
        return System.currentTimeMillis() / 1000L;
    }

    // ----------
    // HTTP utils
    // ----------

    private static String readBodyAsString(URLConnection connection) throws IOException {
        // Reads the whole response body into a string.
        return IOUtils.toString(new BufferedInputStream(connection.getInputStream()));
    }

    private static void configureConnection(HttpURLConnection connection) {
        connection.setUseCaches(false);
        connection.setAllowUserInteraction(false);
        // Connect and read each time out after 60 seconds.
        connection.setConnectTimeout(60 * 1000);
        connection.setReadTimeout(60 * 1000);
    }

    // ---------
    // URLs
    // ---------

    private URL buildSessionIDURL(String deviceID) {
        // App name and device id are URL-encoded, so characters like '/' in them stay inside their
        // path segment.
        try {
            String url = String.format("%s/v1/sessions/games/%s/devices/%s", mSessionIDBaseAddress,
                    URLEncoder.encode(mPPSAppName, "UTF-8"), URLEncoder.encode(deviceID, "UTF-8"));
            return new URL(url);
        } catch (UnsupportedEncodingException | MalformedURLException e) {
            throw Common.propagate(e);
        }
    }

    // ----------------------
    // Persistent-store calls
    // ----------------------

    private JSONStringer beginUpdatePSValue(boolean isDeviceValue, String type, String c, String schemaVersion,
            String json, String updateMode) {
        // DPS marks device-scoped values, PPS player-scoped ones.
        String memType = isDeviceValue ? "DPS" : "PPS";
        try {
            // Maps the update onto event fields: type as n, DPS or PPS as st1, "UPDATE" as st2,
            // PPS app name as st3, the value string as v and the schema as l.
            JSONStringer baseJson = beginJsonEvent("p_eng", type, memType, "UPDATE", mPPSAppName, json, schemaVersion,
                    null);
            CollectionUtil.putIfNotEmpty(baseJson, "su", updateMode);
            CollectionUtil.putIfNotEmpty(baseJson, "c", c);

            return baseJson;
        } catch (JSONException e) {
            throw Common.propagate(e);
        }
    }

    /**
     * Only logs when the needed id is missing; the caller still saves the record.
     */
    private void unsync_assertCanUpdatePSValue(String userID, boolean isDeviceValue, JSONStringer json) {
        if (!isDeviceValue) {
            if (TextUtils.isEmpty(userID)) {
                mLog.e("PPS.UPDATE.ERROR", "m", "user ID is empty", "v", json.toString());
            }
        } else {
            if (TextUtils.isEmpty(getAnalyticsDeviceIdentifier())) {
                mLog.e("DPS.UPDATE.ERROR", "m", "s is empty", "v", json.toString());
            }
        }
    }

    private void unsync_doUpdatePSValue(String userID, boolean isDeviceValue, String type, String c,
            String schemaVersion, String json, String updateMode) {
        // Same steps as the PPS message branch, but run inline on the handler thread and without a
        // flush.
        JSONStringer value = beginUpdatePSValue(isDeviceValue, type, c, schemaVersion, json, updateMode);
        unsync_assertCanUpdatePSValue(userID, isDeviceValue, value);
        unsync_endJsonEventAndLog(mPPSRecordStream, mPPSStreamName, value, userID);
    }

    // ---------------
    // Logging helpers
    // ---------------

    private void unsync_doAppStart() {
        boolean appInstalled = false;
        try {
            // getBoolean throws ClassCastException when the key holds another type; the flag is
            // then treated as false.
            appInstalled = mSharedPrefs.getBoolean(SPKEY_APP_INSTALLED, false);
        } catch (RuntimeException e) {
            mLog.e("LIFECYCLE.INIT.ERROR", "m", "bad-boolean-property", "k", SPKEY_APP_INSTALLED, "e", e);
        }

        // "apa" is logged once per install, then the flag is set so later starts skip it.
        if (!appInstalled) {
            unsync_doLogEvent("apa", null, null, null, null, null, null, null);
            mSharedPrefs.edit().putBoolean(SPKEY_APP_INSTALLED, true).apply();
        }

        // Log CPU specs
        {
            // Cloned so the ad ids do not go into the shared partial data.
            Map<String, Object> cpuData = CollectionUtil.shallowClone(mPartialCpuData);
            CollectionUtil.putIfNotEmpty(cpuData, "idfa", mGoogleAdvertisingId);
            CollectionUtil.putIfNotEmpty(cpuData, "android_id", mAndroidId);
            unsync_doLogEvent("cpu", null, null, null, null, null, null, cpuData);
        }

        unsync_doLogEvent("evt", "APP_START", "APP", "APP_START", null, null, null, null);
        // Runs on its own thread; the response is not read back into events.
        unsync_logGeoInfoAsync(mGeoLookUpUrl);
        // Must follow the start events so this launch's time is stored before the segmentation
        // values read it.
        unsync_cacheLaunchTime();
    }

    private void unsync_doStopSession() {
        unsync_doLogEvent("evt", "SESSION_STOP", "APP", "SESSION_STOP", null, null, null, null);
        // Both periodic messages stop until the next session start schedules them again.
        removeMessages(MESSAGE_HEARTBEAT);
        removeMessages(MESSAGE_SESSION_ID);
    }

    private JSONStringer beginJsonEvent(String eventType, String t, String st1, String st2, String st3, Object v,
            Object l, Map<String, ?> json) {
        try {
            long ts = timestampSec();

            // The object is left open; unsync_endJsonEvent adds the id fields and closes it.
            JSONStringer js = new JSONStringer().object();

            js.key("ts").value(ts);

            CollectionUtil.putIfNotEmpty(js, "event_type", eventType);
            CollectionUtil.putIfNotEmpty(js, "n", t);

            CollectionUtil.putIfNotEmpty(js, "st1", st1);
            CollectionUtil.putIfNotEmpty(js, "st2", st2);
            CollectionUtil.putIfNotEmpty(js, "st3", st3);

            // String values are skipped when empty, other values only when null.
            if (v instanceof String) {
                CollectionUtil.putIfNotEmpty(js, "v", (String) v);
            } else {
                CollectionUtil.putIfNotNull(js, "v", v);
            }

            if (l instanceof String) {
                CollectionUtil.putIfNotEmpty(js, "l", (String) l);
            } else {
                CollectionUtil.putIfNotNull(js, "l", l);
            }

            // json_data is written only when the map has entries.
            if (json != null && !CollectionUtil.isEmpty(json)) {
                js.key("json_data");
                CollectionUtil.writeSanitizedMap(js, json);
            }

            // eventType must be a key from buildExtraFields (apa, evt, mtu, pgr, cpu or p_eng),
            // otherwise fields is null and the loop throws.
            String[] fields = mExtraFields.get(eventType);
            for (int i = 0, n = fields.length; i < n; i += 2) {
                js.key(fields[i]).value(fields[i + 1]);
            }

            return js;
        } catch (JSONException e) {
            throw Common.propagate(e);
        }
    }

    /**
     * Ids are read at save time, so an event built on the caller thread gets the ids current when
     * handled.
     */
    private void unsync_endJsonEvent(JSONStringer json, String userID) throws JSONException {
        CollectionUtil.putIfNotEmpty(json, "s", getAnalyticsDeviceIdentifier());
        CollectionUtil.putIfNotEmpty(json, "revid", getRevenueIdentifier());
        CollectionUtil.putIfNotEmpty(json, "uid", userID);
        CollectionUtil.putIfNotEmpty(json, "sess_id", getSessionIdentifier());

        // After this the stringer is complete and toString yields the whole object.
        json.endObject();
    }

    private void unsync_endJsonEventAndLog(IRecordStream recordStream, String streamName, JSONStringer json) {
        // The default user is the current mut_userId; the PPS path passes its own resolved id.
        unsync_endJsonEventAndLog(recordStream, streamName, json, mut_userId);
    }

    private void unsync_endJsonEventAndLog(IRecordStream recordStream, String streamName, JSONStringer json,
            String userID) {
        String text;

        try {
            unsync_endJsonEvent(json, userID);
            text = json.toString();
        } catch (JSONException e) {
            throw Common.propagate(e);
        }

        // Only the finished text is saved; sending happens on the next flush.
        recordStream.saveRecord(streamName, text);
    }

    // Should only be called in the worker
    private void unsync_doLogEvent(String eventType, String t, String st1, String st2, String st3,
            Long v, Long l, Map<String, ?> json) {
        // Builds and saves in one step; only for the handler thread, since it reads the mut_ user
        // id.
        JSONStringer data = beginJsonEvent(eventType, t, st1, st2, st3, v, l, json);
        unsync_endJsonEventAndLog(mAnalyticsRecordStream, mAnalyticsStreamName, data);
    }

    // -----------------------------
    // Geo informaton logging helper
    // -----------------------------

    private void unsync_logGeoInfoAsync(URL lookUpUrl) {
        // Ids are read on the handler thread before the request thread starts.
        String identifier = getAnalyticsDeviceIdentifier();
        String revId = getRevenueIdentifier();

        // Each non-empty value becomes a query parameter; empty ones are left out of the URL.
        Uri.Builder builder = Uri.parse(lookUpUrl.toString()).buildUpon();

        if (!TextUtils.isEmpty(identifier)) {
            builder.appendQueryParameter("s", identifier);
        }
        if (!TextUtils.isEmpty(mut_userId)) {
            builder.appendQueryParameter("playerId", mut_userId);
        }
        if (!TextUtils.isEmpty(mAppName)) {
            builder.appendQueryParameter("gameName", mAppName);
        }
        if (!TextUtils.isEmpty(revId)) {
            builder.appendQueryParameter("revId", revId);
        }
        if (!TextUtils.isEmpty(mPPSAppName)) {
            builder.appendQueryParameter("gameId", mPPSAppName);
        }

        final URL url;

        try {
            // A URL that cannot be parsed is thrown as unchecked on the handler thread.
            url = new URL(builder.build().toString());
        } catch (MalformedURLException e) {
            throw Common.propagate(e);
        }

        // Use separate thread to read response; and ignore it
        final Thread t = new Thread() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) url.openConnection();
                    configureConnection(connection);

                    connection.connect();

                    // The body is read only to complete the request and is then discarded.
                    readBodyAsString(connection);
                    mLog.i("HTTP.GEO_PUBLISH.OK", "url", url);
                } catch (IOException e) {
                    mLog.e("HTTP.GEO_PUBLISH.ERROR", "url", url, "e", e);
                } finally {
                    if (connection != null) {
                        // The connection is released on success and on error.
                        connection.disconnect();
                    }
                }
            }
        };

        // The thread is not joined; the handler carries on at once.
        t.start();
    }

    // -----------
    // SessionID
    // -----------

    private void unsync_sessionID(final String deviceID, final boolean cleanSessionID) {
        // Fetch the session ID on a separate thread
        final Thread t = new Thread() {
            @Override
            public void run() {

                // Built on the fetch thread from the device id given when the thread was made.
                URL sessionIDUrl = buildSessionIDURL(deviceID);
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) sessionIDUrl.openConnection();
                    configureConnection(connection);

                    connection.connect();

                    int status = connection.getResponseCode();
                    // Anything other than 200 is logged and no session id is set.
                    if (status != HttpURLConnection.HTTP_OK) {
                        mLog.e("HTTP.GET_SESSION.ERROR", "url", sessionIDUrl, "e", "status: " + status);
                        return;
                    }

                    String text = readBodyAsString(connection);
                    Map<String, Object> map = CollectionUtil.parseJsonObject(text);

                    // The body's status.code must be 2000 for the response to count as a success.
                    long errorCode = ConfigUtil.getLong(map, "status.code");
                    if (errorCode != 2000) {
                        String errorMessage = ConfigUtil.getString(map, "status.errorMessage");
                        mLog.e("HTTP.GET_SESSION.ERROR", "url", sessionIDUrl, "status.code", errorCode, "e",
                                errorMessage);
                        return;
                    }

                    mLog.v("HTTP.GET_SESSION.OK", "url", sessionIDUrl);

                    // On session stop the request is made but its session id is not applied.
                    if (!cleanSessionID) {
                        String sessionID = ConfigUtil.getString(map, "data.sessionId");
                        // Posted back so mSessionID changes on the handler thread, where the
                        // foreground check runs.
                        sendMessage(obtainMessage(MESSAGE_SET_SESSION_ID, sessionID));
                    }
                } catch (IOException | JSONException e) {
                    mLog.e("HTTP.GET_SESSION.ERROR", "url", sessionIDUrl, "e", e);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        };

        t.start();
    }

    private void unsync_scheduleHeartbeat() {
        // Removing first keeps at most one pending heartbeat.
        removeMessages(MESSAGE_HEARTBEAT);
        sendEmptyMessageDelayed(MESSAGE_HEARTBEAT, HEARTBEAT_PERIOD_MS);
    }

    private void unsync_heartbeat() {
        // "pgr" carries only metadata and ids; it is followed by a reschedule and a flush.
        unsync_doLogEvent("pgr", null, null, null, null, null, null, null);
        unsync_scheduleHeartbeat();
        unsync_flushNow();
    }

    private void unsync_flushNow() {
        // Both streams are flushed, PPS first.
        mPPSRecordStream.flush();
        mAnalyticsRecordStream.flush();
    }

    private void unsync_sessionIDStart(String deviceID) {
        unsync_sessionID(deviceID, false);
        // Keeps one pending fetch, repeating every SESSION_ID_PERIOD_MS until session stop.
        removeMessages(MESSAGE_SESSION_ID);
        sendEmptyMessageDelayed(MESSAGE_SESSION_ID, SESSION_ID_PERIOD_MS);
    }

    private void unsync_logDefaultSegmentationValues(String userId, Map<String, Object> runtimeConfig) {
        boolean hasUserId = !TextUtils.isEmpty(userId);
        // Log default values

        // Log device-dependent PPS values
        unsync_doUpdatePSValue(userId, true, "deviceMake", null, "string",
                ConfigUtil.getString(runtimeConfig, "deviceManufacturer"), "upsert");
        // Device values are sent with the user id too but checked against the device id; values
        // are upserted.
        unsync_doUpdatePSValue(userId, true, "deviceModel", null, "string",
                ConfigUtil.getString(runtimeConfig, "deviceModel"), "upsert");
        unsync_doUpdatePSValue(userId, true, "deviceOS", null, "string",
                ConfigUtil.getString(runtimeConfig, "osVersion"), "upsert");
        unsync_doUpdatePSValue(userId, true, "deviceCarrier", null, "string",
                ConfigUtil.getString(runtimeConfig, "carrierName"), "upsert");
        unsync_doUpdatePSValue(userId, true, "deviceAppVersion", null, "version",
                ConfigUtil.getString(runtimeConfig, "applicationVersion"), "upsert");

        // Log player-dependent PPS values
        if (hasUserId) {
            // The player-level app version is skipped without a user id, since PPS updates need
            // one.
            unsync_doUpdatePSValue(userId, false, "AppVersion", null, "version",
                    ConfigUtil.getString(runtimeConfig, "applicationVersion"), "upsert");
        }

        // "insert" mode is used here, unlike the other values, which are upserted.
        Long firstInstallTime = getFirstInstallTime();
        if (firstInstallTime != null)
            unsync_doUpdatePSValue(userId, true, "deviceInstallTimestamp", null, "timestamp",
                    String.valueOf(firstInstallTime), "insert");

        // Skipped when no launch has been recorded in preferences.
        Long lastLaunchTime = unsync_getLastLaunchTime();
        if (lastLaunchTime != null) {
            unsync_doUpdatePSValue(userId, true, "deviceLastLaunchTimestamp", null, "timestamp",
                    String.valueOf(lastLaunchTime), "upsert");
        }

        // Flushed here because unsync_doUpdatePSValue does not flush.
        mPPSRecordStream.flush();
    }

    private Long getFirstInstallTime() {
        try {
            PackageManager pm = mApplicationContext.getPackageManager();
            PackageInfo info = pm.getPackageInfo(mApplicationContext.getPackageName(), 0);
            // firstInstallTime is in milliseconds and is turned into seconds to match the other
            // timestamps.
            return info.firstInstallTime / 1000;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package info is missing, null skips the install timestamp.
            return null;
        }
    }

    private Long unsync_getLastLaunchTime() {
        // contains separates "never stored" (null) from a stored value.
        return mSharedPrefs.contains(SPKEY_LAST_LAUNCH_TIMESTAMP) ?
                Long.valueOf(mSharedPrefs.getLong(SPKEY_LAST_LAUNCH_TIMESTAMP, 0)) : null;
    }

    private void unsync_cacheLaunchTime() {
        long timestampSec = timestampSec();
        mSharedPrefs.edit().putLong(SPKEY_LAST_LAUNCH_TIMESTAMP, timestampSec).apply();
    }

    private String getRevSDKVersion(Context context) {
        String version = "";
        try {
            Properties properties = new Properties();
            AssetManager assetManager = context.getAssets();
            // try-with-resources closes the asset stream even if loading fails.
            try (InputStream inputStream = assetManager.open("revsdk.properties")) {
                properties.load(inputStream);
            }
            // getProperty gives null when the key is missing, and that null is returned.
            version = properties.getProperty("revSDKVersion");
        } catch (IOException ignore) {
        }

        // Returns "" when the asset is missing or unreadable.
        return version;
    }

    // ==============
    // Nested Helpers
    // ==============

    private static class PSValueUpdate {
        /**
         * Carries a PPS or DPS update from the caller thread to the handler; the JSON is still
         * open here.
         */
        public final JSONStringer json;
        public final String userID;
        public final boolean isDeviceValue;

        public PSValueUpdate(JSONStringer json, String userID, boolean isDeviceValue) {
            this.json = json;
            this.userID = userID;
            this.isDeviceValue = isDeviceValue;
        }
    }

    /**
     * Revid with its synced flag, as signed and stored in preferences.
     */
    private static class RevIDInfo {
        public final String id;
        public final boolean synced;

        public RevIDInfo(String id, boolean synced) {
            this.id = id;
            this.synced = synced;
        }
    }

    /**
     * Device id with the name of the source it came from, reported in logs and to onInit.
     */
    private static class DeviceIdInfo {
        public final String deviceId;
        public final String source;

        public DeviceIdInfo(String deviceId, String source) {
            this.deviceId = deviceId;
            this.source = source;
        }
    }
}
