package csdk.glumarketing.eventbus;

import android.app.Activity;

import csdk.glumarketing.GluMarketingUrlRouter;

/**
 * The cross-promotion side of the URL router: it gives the router the app's own parameters,
 * which go onto every link the router opens or makes.
 */
public class GluMarketingCrossPromoHost
{
    public void updateParams(Activity activity)
    {
        GluMarketingUrlRouter.setQuery(activity.getPackageName(), "appID");
    }
}
