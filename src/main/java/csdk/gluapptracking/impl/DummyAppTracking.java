package csdk.gluapptracking.impl;

import csdk.gluapptracking.IGluAppTracking;
import csdk.gluapptracking.PrivacyStatus;
import csdk.gluapptracking.eventbus.IAppTrackingInternalCallback;

import java.util.Map;

/**
 * Accepts every call and discards it. It keeps no callback, so nothing is ever published or sent.
 */
public class DummyAppTracking implements IGluAppTracking, IGluAppTrackingInternal {
    @Override
    public void init(IAppTrackingInternalCallback callback) {
        // nothing to do
    }

    @Override
    public void destroy() {
        // nothing to do
    }

    @Override
    public void trackRevenueInUsd(String productId, double priceInUSD, Map<String, Object> extra) {
        // dummy implementation: nothing to do
    }

    @Override
    public void logEvent(String eventName) {
        // dummy implementation: nothing to do
    }

    @Override
    public void logEvent(String eventName, Map<String, Object> data) {
        // dummy implementation: nothing to do
    }

    @Override
    public void onPause() {
        // dummy implementation: nothing to do
    }

    @Override
    public void onResume() {
        // dummy implementation: nothing to do
    }

    @Override
    public void setPushToken(String pushToken) {
        // dummy implementation: nothing to do
    }

    @Override
    public void internal_SetRevID(String revId) {
    }

    @Override
    public void internal_updatePrivacyStatus(PrivacyStatus privacyStatus) {
    }

    @Override
    public void internal_logAdRevenueInUSD(final double adRevenue) {
    }
}
