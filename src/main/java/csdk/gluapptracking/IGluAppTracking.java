/*
 * Operations every app-tracking backend offers: device ID lookup, revenue and event logging, and
 * lifecycle callbacks.
 */
package csdk.gluapptracking;

public interface IGluAppTracking
{
	@Deprecated
	String getAppTrackingDeviceID();

	String internal_getAppTrackingDeviceID(String destination);

	void trackRevenueInUsd(double price);

	void onPause();
	void onResume();
	void destroy();

	void logEvent(String eventName);
	void logAdsEvent(String typeBanner, String adUnit);
}
