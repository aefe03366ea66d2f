/*
 * Fans each tracking call out to every registered handler, so callers talk to one object while
 * several backends receive the same event, revenue, push token or id. Construction copies the
 * handler map and keeps the privacy-status action list. init passes the shared internal callback
 * to each handler, then starts a lifecycle listener that turns application resume and pause into
 * onResume and onPause on all handlers. Privacy updates skip the handlers and go only to the
 * action list, and init must run before destroy, which tears down handlers, callback and listener.
 */
package csdk.gluapptracking.impl;

import android.app.Activity;
import android.app.Application;

import csdk.gluapptracking.IGluAppTracking;
import csdk.gluapptracking.PrivacyStatus;
import csdk.gluapptracking.eventbus.IAppTrackingInternalCallback;
import csdk.gluapptracking.util.Common;
import csdk.gluapptracking.util.GluActivityLifecycleCallbacks;
import csdk.gluapptracking.util.IAction1;
import csdk.gluapptracking.util.IAction2;

import java.util.List;
import java.util.Map;

public class AppTrackingImpl implements IGluAppTracking {
    public AppTrackingImpl(final Application application, final Map<String, IGluAppTracking> handlers, final List<IAction1<PrivacyStatus>> privacyStatusUpdateHandlers) {
        // Entries are copied into this object's own map, so the caller can change its map
        // afterwards without changing the handler set; the privacy list below is kept by reference
        // instead, so later changes to it are seen here.
        mHandlers.putAll(handlers);
        mPrivacyStatusUpdateHandlers = privacyStatusUpdateHandlers;
        mApplication = application;
    }

    public void init(final IAppTrackingInternalCallback callback) {
        // Every handler must also implement IGluAppTrackingInternal, since the cast throws
        // ClassCastException otherwise.
        for (IGluAppTracking _h : mHandlers.values()) {
            ((IGluAppTrackingInternal)_h).init(callback);
        }

        mCallback = callback;

        // Created only after all handlers hold the callback; callback names other than the two
        // matched here are ignored.
        mActivityLifeCycleCallbacks = new GluActivityLifecycleCallbacks(mApplication, new IAction2<String, Activity>() {
            @Override public void apply(String callback, Activity activity) {
                if ("onApplicationResumed".equals(callback)) {
                    AppTrackingImpl.this.onResume();
                } else if ("onApplicationPaused".equals(callback)) {
                    AppTrackingImpl.this.onPause();
                }
            }
        });
    }

    @Override
    public void destroy() {
        for (IGluAppTracking _h : mHandlers.values()) {
            _h.destroy();
        }

        // With the map empty, any call forwarded after destroy reaches no handler.
        mHandlers.clear();

        IAppTrackingInternalCallback c = mCallback;
        if (c != null) {
            c.onDestroy();
        }

        // This field is set only in init, so destroy depends on init having run first.
        mActivityLifeCycleCallbacks.destroy();
        mActivityLifeCycleCallbacks = null;
        mApplication = null;
    }

    @Override
    public void trackRevenueInUsd(String productId, double priceInUSD, Map<String, Object> extra) {
        for (IGluAppTracking _h : mHandlers.values()) {
            _h.trackRevenueInUsd(productId, priceInUSD, extra);
        }
    }

    @Override
    public void logEvent(String eventName) {
        for (IGluAppTracking _h : mHandlers.values()) {
            _h.logEvent(eventName);
        }
    }

    @Override
    public void logEvent(String eventName, Map<String, Object> data) {
        for (IGluAppTracking _h : mHandlers.values()) {
            _h.logEvent(eventName, data);
        }
    }

    @Override
    public void onPause() {
        for (IGluAppTracking _h : mHandlers.values()) {
            _h.onPause();
        }
    }

    @Override
    public void onResume() {
        for (IGluAppTracking _h : mHandlers.values()) {
            _h.onResume();
        }
    }

    @Override
    public void setPushToken(String pushToken) {
        for (IGluAppTracking _h : mHandlers.values()) {
            _h.setPushToken(pushToken);
        }
    }

    @Override
    public void internal_SetRevID(String revId) {
        for (IGluAppTracking _h : mHandlers.values()) {
            _h.internal_SetRevID(revId);
        }
    }

    @Override
    public void internal_updatePrivacyStatus(PrivacyStatus privacyStatus) {
        // Privacy status goes to these actions rather than to the handlers' own
        // internal_updatePrivacyStatus; null entries are skipped.
        for (IAction1<PrivacyStatus> _h : mPrivacyStatusUpdateHandlers) {
            if (_h != null) {
                _h.apply(privacyStatus);
            }
        }
    }

    @Override
    public void internal_logAdRevenueInUSD(double adRevenue) {
        for (IGluAppTracking _h : mHandlers.values()) {
            _h.internal_logAdRevenueInUSD(adRevenue);
        }
    }

    private final Map<String, IGluAppTracking> mHandlers = Common.createMap();
    private final List<IAction1<PrivacyStatus>> mPrivacyStatusUpdateHandlers;
    private IAppTrackingInternalCallback mCallback;
    private GluActivityLifecycleCallbacks mActivityLifeCycleCallbacks;
    private Application mApplication;
}
