/*
 * A marketing implementation that does nothing: every method returns at once without storing or
 * sending anything, so it can be used in place of BrazeImpl through the same two interfaces.
 */
package csdk.glumarketing.impl;

import csdk.glumarketing.IMarketing;
import csdk.glumarketing.IMarketingListener;
import csdk.glumarketing.eventbus.IMarketingInternalCallback;

import java.util.Map;

public class DummyMarketing implements IMarketing, IMarketingInternal {
    /**
     * The callback is never invoked.
     */
    @Override public void init(IMarketingInternalCallback callback) { }
    @Override public void onActivityResume() { }
    @Override public void onActivityPause() { }
    @Override public void onDestroy() { }
    @Override public void onApplicationPause() { }
    @Override public void onApplicationResume() { }
    @Override public void setUserID(String userID) { }
    @Override public void flushData() { }
    @Override public void logEvent(String eventName, Map<String, Object> extra) { }
    @Override public void logInAppPurchaseInUsd(String productId, Double price, Map<String, Object> extras) { }
    @Override public void setAlias(String name, String value) { }
    @Override public void setEmail(String email) { }
    @Override public void setUserSocialData(Map<String, Object> data, String socialNetwork) { }
    @Override public void setUserAttribute(String key, Boolean value) { }
    @Override public void setUserAttribute(String key, Double value) { }
    @Override public void setUserAttribute(String key, Long value) { }
    @Override public void setUserAttribute(String key, String value) { }
    @Override public void setUserAttribute(String key, String[] value) { }
    @Override public void setSubscriptionStatus(String channel, String status) { }
    @Override public void showContentCards(String entryPoint) { }
    @Override public void requestContentCardsRefresh() { }
    /**
     * Always reports zero unviewed content cards.
     */
    @Override public long getContentCardUnviewedCount() { return 0; }
    /**
     * The listener is discarded, so no in-app message callbacks ever reach it.
     */
    @Override public void setMarketingListener(IMarketingListener listener) { }
}
