/*
 * Keeps the parameters that shape outgoing links and turns an incoming deep link into the link to
 * open. Callers store values with setQuery and setCustomData, and each later handle call reads
 * both. A refused link comes back as null, so the caller decides whether to pass a result to
 * openUrl. makeUrl hands the same query map to GluMarketingUrlRouter.
 */
package csdk.glumarketing;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import csdk.glumarketing.eventbus.GluMarketingCrossPromoHost;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Routes the app's deep links. A link is for this app when it carries its target in the "link"
 * query parameter, as the links from makeUrl do; the target passes when its host, or its start,
 * is on the allow-list. The stored query parameters and the custom data go onto the target.
 */
class UrlHandler
{
    /**
     * Only decides whether a refused link is logged.
     */
    private final boolean modePinpoint;
    private final List allowList;
    private final Activity activity;
    /**
     * ConcurrentHashMap rejects null keys and values, which is why setQuery drops a null key and
     * turns a null value into a removal.
     */
    private final ConcurrentHashMap<String, Object> queryParams = new ConcurrentHashMap<String, Object>();
    private String customData;

    UrlHandler(boolean modePinpoint, List allowList, Activity activity, GluMarketingCrossPromoHost host)
    {
        this.modePinpoint = modePinpoint;
        this.allowList = allowList;
        this.activity = activity;
    }

    void setQuery(String value, String key)
    {
        if (key == null) return;
        if (value == null) queryParams.remove(key);
        else queryParams.put(key, value);
    }

    ConcurrentHashMap<String, Object> getQueryParams()
    {
        return queryParams;
    }

    void setCustomData(String customData)
    {
        this.customData = customData;
    }

    Uri handle(Uri link)
    {
        // Uri.getQueryParameter throws on an opaque URI, so such a link is treated as having no
        // target.
        String target = link.isHierarchical() ? link.getQueryParameter("link") : null;
        if (target == null || !isAllowed(Uri.parse(target)))
        {
            if (modePinpoint) Log.d("URLROUTER.handle", "refused: " + link);
            return null;
        }
        Uri.Builder builder = Uri.parse(target).buildUpon();
        for (Map.Entry<String, Object> entry : queryParams.entrySet())
        {
            // Each stored pair is appended after the target's own query, so a key the target
            // already has appears twice.
            builder.appendQueryParameter(entry.getKey(), entry.getValue().toString());
        }
        if (customData != null && !customData.isEmpty())
        {
            try
            {
                // The value is URL-encoded as UTF-8 before it is appended; the catch exists only
                // because encode declares a checked exception, and every Java platform supports
                // UTF-8.
                builder.appendQueryParameter("customDataCrossPromo", URLEncoder.encode(customData, "UTF-8"));
            }
            catch (UnsupportedEncodingException e)
            {
                Log.d("URLROUTER.handle", "not able to encode custom data");
            }
        }
        return builder.build();
    }

    private boolean isAllowed(Uri target)
    {
        // A target without a scheme is never allowed.
        if (allowList == null || target.getScheme() == null) return false;
        for (Object allowed : allowList)
        {
            String entry = String.valueOf(allowed);
            // An entry passes either as a host compared ignoring case or, when the entry has a
            // scheme of its own, as a prefix of the whole target string.
            if (entry.equalsIgnoreCase(target.getHost())
                    || (Uri.parse(entry).getScheme() != null && target.toString().startsWith(entry))) return true;
        }
        return false;
    }

    void openUrl(Uri toOpen)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW, toOpen);
        // With no activity for the URI, startActivity throws ActivityNotFoundException to the
        // caller.
        activity.startActivity(intent);
    }

    boolean isPackageAvailable(String packageName)
    {
        try
        {
            activity.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return false;
        }
    }

    Uri makeUrl(Map<String, Object> gluMarketingInfo, boolean debug, String customData)
    {
        return GluMarketingUrlRouter.makeUrl(gluMarketingInfo, queryParams, debug, customData);
    }
}
