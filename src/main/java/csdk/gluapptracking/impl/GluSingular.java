/*
 * Adapts the tracking interface to the Singular SDK: the constructor stores credentials and
 * options, init starts the SDK, and later calls map events, revenue, push tokens, a custom user id
 * and ad revenue onto Singular's static methods. Event names on the exclusion list, which always
 * includes two virtual-currency events, are dropped before reaching the SDK. Pause and resume are
 * forwarded only on API levels below 14, and privacy updates are ignored.
 */
package csdk.gluapptracking.impl;

import android.content.Context;
import android.os.Build;

import com.singular.sdk.Singular;
import com.singular.sdk.SingularConfig;

import csdk.gluapptracking.IGluAppTracking;
import csdk.gluapptracking.PrivacyStatus;
import csdk.gluapptracking.eventbus.IAppTrackingInternalCallback;
import csdk.gluapptracking.util.JsonUtil;
import csdk.gluapptracking.util.log.YLogger;
import csdk.gluapptracking.util.log.YLoggerFactory;
import csdk.gluapptracking.util.log.YLoggers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GluSingular implements IGluAppTracking, IGluAppTrackingInternal {
    public GluSingular(Context context, String apiKey, String apiSecret, boolean isDebug, boolean sendRevID, String notificationService, List<Object> eventExclusionList, boolean shouldLogAdRevenue){
        // The secret is replaced by a placeholder in this log line.
        YLoggers.ctor(mLog, context, apiKey, "***", isDebug);

        // Only the application context is kept, so a passed Activity is not held.
        mApplicationContext = context.getApplicationContext();
        mApiKey = apiKey;
        mApiSecret = apiSecret;
        mIsDebug = isDebug;
        mSendRevID = sendRevID;
        mNotificationService = notificationService;
        mEventExclusionList = eventExclusionList;

        // If an event exclusion list is not provided, let's instantiate one so we can start adding to it.
        if (mEventExclusionList == null) {
            // When a list is supplied, it is the caller's own list that gets the two platform
            // entries appended.
            mEventExclusionList = new ArrayList<>();
        }

        // Add platform event exclusion list.
        mEventExclusionList.add("spend_virtual_currency");
        mEventExclusionList.add("earn_virtual_currency");

        mShouldLogAdRevenue = shouldLogAdRevenue;
    }

    @Override
    public void init(IAppTrackingInternalCallback callback) {
        SingularConfig config = new SingularConfig(mApiKey, mApiSecret);

        // Debug mode turns on SDK logging with the log level value 3.
        if(mIsDebug){
            config.enableLogging = true;
            config.logLevel = 3;
        }

        Singular.init(mApplicationContext, config);

        // Reports completion synchronously with a fixed string; the callback is not stored.
        callback.onInit("2.2.0-2fcda18");
    }

    @Override
    public void destroy() {
        // nothing to do
    }

    @Override
    public void trackRevenueInUsd(String productId, double priceInUSD, Map<String, Object> extra) {
        YLoggers.method(mLog, productId, priceInUSD, extra);

        // A caller-supplied map is changed in place, gaining iap_pack when missing. Example:
        // productId sku1 with extra {} sends {iap_pack: sku1}, while extra {iap_pack: x} keeps x.
        if (extra == null) {
            extra = new HashMap<>();
        }

        if (!extra.containsKey("iap_pack")) {
            extra.put("iap_pack", productId);
        }

        Singular.revenue("USD", priceInUSD, extra);
    }

    private boolean excludeEvent(String eventName) {
        if (mEventExclusionList != null) {
            final int size = mEventExclusionList.size();
            for (int i = 0; i < size; ++i) {
                if (((String)(mEventExclusionList.get(i))).equals(eventName)) {
                    return true;
                }
            }

            return false;
        }

        return false;
    }

    @Override
    public void logEvent(String eventName) {
        if (excludeEvent(eventName)) {
            return;
        }

        YLoggers.method(mLog, eventName);

        Singular.event(eventName);
    }

    @Override
    public void logEvent(String eventName, Map<String, Object> data) {
        if (excludeEvent(eventName)) {
            return;
        }

        YLoggers.method(mLog, eventName, data);

        try {
            // Data goes through a JSON string into a JSONObject; on JSONException the error is
            // logged and the event is not sent.
            final String payload = JsonUtil.toJson(data);

            Singular.eventJSON(eventName, new JSONObject(payload));

        } catch (JSONException e) {
            mLog.e("LOG.EVENT.ERROR","singular",null,"m","error logging event with extra data");
        }
    }

    @Override
    public void onPause() {
        // API level 14 introduced Application activity lifecycle callbacks; on newer devices these
        // methods forward nothing.
        if (Build.VERSION.SDK_INT < 14) {
            Singular.onActivityPaused();
        }
    }

    @Override
    public void onResume() {
        if (Build.VERSION.SDK_INT < 14) {
            Singular.onActivityResumed();
        }
    }

    @Override
    public void setPushToken(final String pushToken) {
        YLoggers.method(mLog, pushToken);

        // Tokens are dropped when the service is neither fcm nor gcm (case ignored);
        // mNotificationService must be non-null here.
        if (isFcm()) {
            Singular.setFCMDeviceToken(pushToken);
        } else if (isGcm()) {
            Singular.setGCMDeviceToken(pushToken);
        }
    }

    @Override
    public void internal_SetRevID(String revId) {
        // With id sending off, an empty string is set in place of the id.
        if (mSendRevID) {
            YLoggers.method(mLog, revId);

            Singular.setCustomUserId(revId);
        }
        else {
            Singular.setCustomUserId("");
        }
    }

    @Override
    public void internal_logAdRevenueInUSD(final double adRevenue) {
        // Ad revenue goes out as custom revenue named glu_ad_revenue in USD; debug mode logs
        // either the value or that it is disabled.
        if (mShouldLogAdRevenue) {
            if (mIsDebug) {
                mLog.d("SINGULAR.AD.REVENUE", null, null, "v", adRevenue);
            }
            Singular.customRevenue("glu_ad_revenue", "USD", adRevenue);
        }
        else {
            if (mIsDebug) {
                mLog.d("SINGULAR.AD.REVENUE", null, null,"disabled",true);
            }
        }
    }

    @Override
    public void internal_updatePrivacyStatus(PrivacyStatus privacyStatus) {
    }

    private boolean isFcm() {
        return mNotificationService.equalsIgnoreCase("fcm");
    }

    private boolean isGcm() {
        return mNotificationService.equalsIgnoreCase("gcm");
    }

    private final YLogger mLog = YLoggerFactory.getLogger(getClass());
    private final Context mApplicationContext;
    private final String mApiKey;
    private final String mApiSecret;
    private final boolean mIsDebug;
    private final boolean mSendRevID;
    private final String mNotificationService;
    private List<Object> mEventExclusionList;
    private final boolean mShouldLogAdRevenue;
}
