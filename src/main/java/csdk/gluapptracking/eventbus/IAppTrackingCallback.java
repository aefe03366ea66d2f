/*
 * Two lifecycle hooks, implemented by GluAppTrackingEventHandler to announce start-up and
 * unsubscribe.
 */
package csdk.gluapptracking.eventbus;

public interface IAppTrackingCallback
{
	void onInit(String version);
	void onDestroy();
}
