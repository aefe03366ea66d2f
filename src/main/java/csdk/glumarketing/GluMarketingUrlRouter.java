/*
 * Activity that receives incoming links, and a static facade over one process-wide UrlHandler.
 * init creates that handler, and release drops it. Every other static method forwards to the
 * handler only when it exists, and otherwise does nothing or returns null or false. Two static
 * flags gate the activity path (onCreate) and the external path (handleCreateExternal). Both start
 * true, so both paths stay off until the setters clear them.
 */
package csdk.glumarketing;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import csdk.glumarketing.eventbus.GluMarketingCrossPromoHost;
import csdk.glumarketing.util.ConfigUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class GluMarketingUrlRouter extends Activity
{
    /**
     * Both gates default to disabled, so links are ignored until setInternalDisabled or
     * setExternalDisabled is called with false.
     */
    private static boolean internalDisabled = true;
    private static boolean externalDisabled = true;
    /**
     * This is null before init and after release, which turns each forwarding method below into a
     * no-op.
     */
    private static UrlHandler handler = null;

    /**
     * init replaces any earlier handler and then passes the activity to the cross-promo host's
     * updateParams.
     */
    public static void init(boolean modePinpoint, List allowList, final Activity activity, GluMarketingCrossPromoHost gluMarketing)
    {
        handler = new UrlHandler(modePinpoint, allowList, activity, gluMarketing);
        gluMarketing.updateParams(activity);
    }

    public static void release()
    {
        handler = null;
    }

    public static void setExternalDisabled(boolean val)
    {
        externalDisabled = val;
    }

    public static void setInternalDisabled(boolean val)
    {
        internalDisabled = val;
    }

    /**
     * Note the argument order: the value comes first and the key second.
     */
    public static void setQuery(String value, String key)
    {
        if (handler != null) handler.setQuery(value, key);
    }

    public static ConcurrentHashMap<String, Object> getQueryParams()
    {
        if (handler != null) return handler.getQueryParams();
        else return null;
    }

    public static void setCustomData(String customParam)
    {
        if (handler != null) { handler.setCustomData(customParam);};
    }

    /**
     * This returns null when there is no handler or no link, which callers treat as nothing to
     * open.
     */
    private static Uri handleCreate(Uri link)
    {
        if (handler != null && link != null) return handler.handle(link);
        else return null;
    }

    /**
     * When the internal path is enabled, the incoming intent's data URI is handed to the handler,
     * and any URI it returns is opened with ACTION_VIEW. finish runs on every path, so the
     * activity never stays open past onCreate.
     */
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (!internalDisabled)
        {
            Intent intent = getIntent();
            Uri link = null;
            if (intent != null) link = intent.getData();
            link = handleCreate(link);
            if (link != null)
            {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, link);
                browserIntent.setData(link);
                startActivity(browserIntent);
            };
        };
        finish();
    }

    public static Uri handleCreateExternal(Uri link)
    {
        // The external path shares handleCreate with the activity but is gated by its own flag.
        if (externalDisabled == true) return null;
        else return handleCreate(link);
    }

    public static void openUrl(Uri toOpen)
    {
        if (handler != null) handler.openUrl(toOpen);
    }

    public static boolean isPackageAvailable(String packageName)
    {
        // The package name and handler are checked first, so a null name or missing handler gives
        // false without reaching the handler.
        return (packageName != null && handler != null && handler.isPackageAvailable(packageName));
    }

    public static Uri makeUrl(Map<String, Object> gluMarketingInfo, boolean debug, String customData)
    {
        return (handler != null) ? handler.makeUrl(gluMarketingInfo, debug, customData) : null;
    }

    /**
     * This overload builds the URL from config alone and never touches the handler. "prefix"
     * becomes the https authority, "path" the path, and each "firebaseLink" entry a query
     * parameter. Without a prefix it returns null.
     */
    public static Uri makeUrl(Map<String, Object> gluMarketingInfo, Map<String, Object> deeplinkInfo, boolean debug, String customData) {
        String prefix = ConfigUtil.getString(gluMarketingInfo, "prefix", null);
        if (prefix != null) {
            Uri.Builder builder = new Uri.Builder();
            builder.scheme("https");
            builder.authority(prefix);

            String path = ConfigUtil.getString(gluMarketingInfo, "path", null);
            if (path != null) {
                builder.path(path);
            }
            Map<String, Object> query = ConfigUtil.getMap(gluMarketingInfo, "firebaseLink", null);
            if (query != null) {
                Set<Map.Entry<String, Object>> entries = query.entrySet();
                for (Map.Entry<String, Object> entry : entries) {
                    String value = entry.getValue().toString();
                    String key = entry.getKey();

                    // Only the "link" entry is rewritten, and only when deeplinkInfo is given.
                    // customData is appended first as "customDataCrossPromo", then every
                    // deeplinkInfo entry, and the rebuilt link becomes the value of one outer
                    // parameter.
                    if (deeplinkInfo != null && key.equals("link")) {
                        Uri.Builder linkBuilder = Uri.parse(value).buildUpon();
                        if (customData != null && !customData.isEmpty()) {

                            try {
                                linkBuilder.appendQueryParameter("customDataCrossPromo", URLEncoder.encode(customData, "UTF-8"));
                            } catch (UnsupportedEncodingException e) {
                                Log.d("URLROUTER.makeUrl", "makeUrl: not able to encode custom data");
                            }
                        }
                        for (Map.Entry<String, Object> deeplinkEntry : deeplinkInfo.entrySet()) {
                            linkBuilder.appendQueryParameter(deeplinkEntry.getKey(), deeplinkEntry.getValue().toString());
                        }
                        value = linkBuilder.build().toString();
                    }

                    builder.appendQueryParameter(key, value);
                }
            }

            // Either the argument or a true "debug" key adds d=1. For example, debug=false with
            // "debug": true still adds it.
            if (debug || ConfigUtil.getBoolean(gluMarketingInfo, "debug", false)) {
                builder.appendQueryParameter("d", "1");
            }

            return builder.build();
        }

        return null;
    }
}
