/*
 * Turns tracking calls into Firebase events by handing the event name and data to the shared
 * internal callback, which does the publishing. Events whose name is on the exclusion list are
 * dropped before logging, and revenue becomes a trackRevenue event with price and sku parameters.
 * init must run before any logEvent, since the callback is only set there; the lifecycle, token,
 * id and privacy methods do nothing.
 */
package csdk.gluapptracking.impl;

import csdk.gluapptracking.IGluAppTracking;
import csdk.gluapptracking.PrivacyStatus;
import csdk.gluapptracking.eventbus.IAppTrackingInternalCallback;
import csdk.gluapptracking.util.Common;
import csdk.gluapptracking.util.log.YLogger;
import csdk.gluapptracking.util.log.YLoggerFactory;
import csdk.gluapptracking.util.log.YLoggers;

import java.util.List;
import java.util.Map;

public class GluFirebase implements IGluAppTracking, IGluAppTrackingInternal {
    public GluFirebase(List<Object> eventExclusionList) {
        mEventExclusionList = eventExclusionList;
    }

    @Override
    public void init(IAppTrackingInternalCallback callback) {
        mCallback = callback;
    }

    @Override
    public void destroy() {
        // nothing to do
    }

    @Override
    public void trackRevenueInUsd(String productId, double priceInUSD, Map<String, Object> extra) {
        YLoggers.method(mLog, productId, priceInUSD, extra);

        final Map<String, Object> args = Common.createMap();

        args.put("price", priceInUSD);

        // A null product id is sent as sku anonymous. Example: trackRevenueInUsd(null, 1.99,
        // {price: 5, level: 3}) publishes trackRevenue with price 1.99, sku anonymous and level 3.
        final String pid = productId == null ? "anonymous" : productId;
        args.put("sku", pid);

        // extra data is added unless it would overwrite "price" or "sku"
        if (extra != null) {
            for (String key : extra.keySet()) {
                if (!args.containsKey(key)) {
                    args.put(key, extra.get(key));
                }
            }
        }

        final String eventName = "trackRevenue";

        // Sent through logEvent, so an exclusion entry of trackRevenue suppresses revenue events
        // too.
        logEvent(eventName, args);
    }

    @Override
    public void logEvent(String eventName) {
        if (excludeEvent(eventName)) {
            return;
        }

        YLoggers.method(mLog, eventName);
        // Events without data are published with a null parameter map.
        mCallback.publishFirebaseEvent(eventName, null);
    }

    @Override
    public void logEvent(String eventName, Map<String, Object> data) {
        if (excludeEvent(eventName)) {
            return;
        }

        YLoggers.method(mLog, eventName, data);

        mCallback.publishFirebaseEvent(eventName, data);
    }

    @Override
    public void internal_logAdRevenueInUSD(final double adRevenue) {
    }

    @Override
    public void internal_SetRevID(String revId) {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void setPushToken(String pushToken) {
    }

    @Override
    public void internal_updatePrivacyStatus(PrivacyStatus privacyStatus) {
    }

    // Checks whether an event is in the exclusion list and should be suppressed
    private boolean excludeEvent(String eventName) {
        if (mEventExclusionList != null) {
            final int size = mEventExclusionList.size();
            for (int i = 0; i < size; ++i) {
                // Entries must be non-null Strings; matching is exact and case-sensitive, and a
                // null event name never matches.
                if (( (String) (mEventExclusionList.get(i)) ).equals(eventName)) {
                    return true;
                }
            }

            return false;
        }

        return false;
    }

    private final YLogger mLog = YLoggerFactory.getLogger(getClass());

    private IAppTrackingInternalCallback mCallback;
    private final List<Object> mEventExclusionList;
}
