/*
 * Static helpers for the Braze integration. One removes the image URL entry from a notification
 * intent's "extra" bundle; the other reads the Google Play advertising ID and the
 * limit-ad-tracking flag into a small value holder, and returns null when the lookup fails.
 */
package csdk.glumarketing.impl;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

public class BrazeUtil {

    public static Bundle getNotificationExtras(Intent intent) {
        if (null == intent) {
            return null;
        }
        // The bundle returned by the intent is changed in place. A null intent or a missing
        // "extra" bundle gives null.
        final Bundle extra = intent.getBundleExtra("extra");
        if (null != extra) {
            extra.remove("appboy_image_url");
        }

        return extra;
    }

    private static boolean hasGooglePlayServices() {
        return true;
    }

    /**
     * Immutable holder that carries both advertising values as one result out of the background
     * lookup.
     */
    public static class AdvertisingIdInfo {
        final public String advertisingId;
        final public boolean adTrackingLimited;

        public AdvertisingIdInfo(String advertisingId, boolean adTrackingLimited) {
            this.advertisingId = advertisingId;
            this.adTrackingLimited = adTrackingLimited;
        }
    }

    public static AdvertisingIdInfo getAdvertisingIdInfo(Context context) {
        if (!hasGooglePlayServices())
            return null;

        try {
            // Blocking call, which is why BrazeImpl.init runs it on its own thread. Any exception
            // is caught and turned into null, so callers must check for null.
            final AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            return new AdvertisingIdInfo(adInfo.getId(), adInfo.isLimitAdTrackingEnabled());
        } catch (Exception ignore) {
            return null;
        }
    }

}
