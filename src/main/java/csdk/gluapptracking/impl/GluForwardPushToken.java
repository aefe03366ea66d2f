/*
 * Forwards a push token to the shared internal callback's publishPushToken and ignores every other
 * tracking call. setPushToken needs init to have stored the callback first.
 */
package csdk.gluapptracking.impl;

import csdk.gluapptracking.IGluAppTracking;
import csdk.gluapptracking.PrivacyStatus;
import csdk.gluapptracking.eventbus.IAppTrackingInternalCallback;

import java.util.Map;

public class GluForwardPushToken implements IGluAppTracking, IGluAppTrackingInternal {

    @Override
    public void init(IAppTrackingInternalCallback callback) {
        mCallback = callback;
    }

    @Override
    public void destroy() {
    }

    @Override
    public void trackRevenueInUsd(String productId, double priceInUSD, Map<String, Object> extra) {
    }

    @Override
    public void logEvent(String eventName) {
    }

    @Override
    public void logEvent(String eventName, Map<String, Object> data) {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void setPushToken(String pushToken) {
        // The token is passed on as given, with no filtering or checks here.
        mCallback.publishPushToken(pushToken);
    }

    @Override
    public void internal_SetRevID(String ignored) {
    }

    @Override
    public void internal_logAdRevenueInUSD(final double adRevenue) {
    }

    @Override
    public void internal_updatePrivacyStatus(PrivacyStatus privacyStatus) {
    }

    private IAppTrackingInternalCallback mCallback;
}
