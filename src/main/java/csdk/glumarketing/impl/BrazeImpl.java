/*
 * Bridges the marketing interfaces to the Appboy (Braze) SDK. init builds the SDK configuration,
 * opens the first session and registers this object as the in-app message listener. After that,
 * the other methods fetch the current user from the SDK singleton and set attributes, aliases,
 * subscriptions, events and purchases on it, and most user setters return early when no current
 * user exists. Language, consent flags, aliases and the email digest are cached in the shared
 * preferences so that repeated identical values are not resent. setUserID clears that cache when
 * the user changes and carries over only hasConsent.
 */
package csdk.glumarketing.impl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.appboy.Appboy;
import com.appboy.AppboyUser;
import com.appboy.IAppboyNavigator;
import com.appboy.configuration.AppboyConfig;
import com.appboy.enums.Gender;
import com.appboy.enums.Month;
import com.appboy.enums.NotificationSubscriptionType;
import com.appboy.models.IInAppMessage;
import com.appboy.models.outgoing.AppboyProperties;
import com.appboy.models.outgoing.FacebookUser;
import com.appboy.models.outgoing.TwitterUser;
import com.appboy.support.AppboyLogger;
import com.appboy.ui.AppboyNavigator;
import com.appboy.ui.actions.NewsfeedAction;
import com.appboy.ui.actions.UriAction;
import com.appboy.ui.activities.AppboyContentCardsActivity;
import com.appboy.ui.inappmessage.AppboyInAppMessageManager;
import com.appboy.ui.inappmessage.InAppMessageOperation;
import com.appboy.ui.inappmessage.listeners.AppboyDefaultInAppMessageManagerListener;

import csdk.glumarketing.IMarketing;
import csdk.glumarketing.IMarketingListener;
import csdk.glumarketing.eventbus.IMarketingInternalCallback;
import csdk.glumarketing.util.Common;
import csdk.glumarketing.util.ConfigUtil;
import csdk.glumarketing.util.SharedPreferencesUtil;
import csdk.glumarketing.util.log.YLogger;
import csdk.glumarketing.util.log.YLoggerFactory;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Extends the default in-app message listener so that beforeInAppMessageDisplayed can report each
 * message to the marketing listener and then keep the default display decision.
 */
public class BrazeImpl extends AppboyDefaultInAppMessageManagerListener implements IMarketing, IMarketingInternal {
    final private YLogger mLog = YLoggerFactory.getLogger(getClass());
    /**
     * Preferences key under which the email digest is cached, so the cache holds the digest of the
     * email rather than the email text.
     */
    private static final String HASH_KEY = "##HASH##";

    final private Activity mActivity;
    final private Context mContext;
    final private String mApiKey;
    final private String mApiEndpoint;
    final private String mFcmSenderID;
    /**
     * Backing store for SharedPreferencesUtil, used as the cache that suppresses resending values
     * already sent for the current user.
     */
    final private SharedPreferences mSharedPreferences;
    final private boolean mIsDebug;
    private DynamicLinkImpl mDynamicLink;
    /**
     * Starts as NullMarketingListener.INSTANCE, so beforeInAppMessageDisplayed can call it without
     * a null check before setMarketingListener is called.
     */
    private IMarketingListener mListener;

    /**
     * Stores configuration only; the SDK itself is configured later in init, so init has to run
     * before the other methods.
     */
    public BrazeImpl(Activity activity, String apiKey, String apiEndpoint, String fcmSenderID, SharedPreferences sharedPreferences, boolean isDebug) {
        mActivity = activity;
        mContext = activity.getApplicationContext();
        mApiKey = apiKey;
        mApiEndpoint = apiEndpoint;
        mFcmSenderID = fcmSenderID;
        mSharedPreferences = sharedPreferences;
        mIsDebug = isDebug;
        mDynamicLink = null;
        mListener = NullMarketingListener.INSTANCE;
    }

    /**
     * Matching is case-sensitive: "optedOut" and "unsubscribed" both map to UNSUBSCRIBED, while
     * "OptedIn", an empty or null string, or any other text all give null, which
     * setSubscriptionStatus treats as unsupported.
     */
    private static NotificationSubscriptionType convertSubscriptionStatusToBrazeType(String type) {
        NotificationSubscriptionType brazeType = null;
        if (TextUtils.isEmpty(type))
            return brazeType;

        if (TextUtils.equals(type, "optedIn"))
            brazeType = NotificationSubscriptionType.OPTED_IN;
        else if (TextUtils.equals(type, "subscribed"))
            brazeType = NotificationSubscriptionType.SUBSCRIBED;
        else if (TextUtils.equals(type, "optedOut") || TextUtils.equals(type, "unsubscribed"))
            brazeType = NotificationSubscriptionType.UNSUBSCRIBED;

        return brazeType;
    }

    /**
     * The argument must be non-null because it is used at once; it is told to accept deep links
     * whose host is one of the three listed values.
     */
    public void setDynamicLinkImpl(DynamicLinkImpl dynamicLink) {
        mDynamicLink = dynamicLink;
        mDynamicLink.whitelistDeepLinks(new HashMap<String, List<String>>() {{
            put("host", Arrays.asList(
                "purchaseIAP",
                "showConsent",
                "showOfferwall"));
        }});
    }

    @Override
    public void init(final IMarketingInternalCallback callback) {
        // Navigator that delegates to the default Appboy news feed and URI actions
        AppboyNavigator.setAppboyNavigator(new IAppboyNavigator() {
            @Override
            public void gotoNewsFeed(final Context context, final NewsfeedAction newsfeedAction) {
                AppboyNavigator.executeNewsFeedAction(context, newsfeedAction);
            }

            @Override
            public void gotoUri(final Context context, final UriAction uriAction) {
                AppboyNavigator.executeUriAction(context, uriAction);
            }
        });

        // The builder is filled in completely before build, because the resulting config is passed
        // to Appboy.configure only once.
        AppboyConfig.Builder config = new AppboyConfig.Builder();
        config.setApiKey(mApiKey);
        // An empty or null endpoint falls back to the fixed default host.
        config.setCustomEndpoint(TextUtils.isEmpty(mApiEndpoint) ? "sdk.iad-03.braze.com" : mApiEndpoint);
        // The Firebase Cloud Messaging settings are applied only when a sender ID was given;
        // otherwise push registration is left at the SDK default.
        if (!TextUtils.isEmpty(mFcmSenderID)) {
            config.setIsFirebaseCloudMessagingRegistrationEnabled(true);
            config.setFirebaseCloudMessagingSenderIdKey(mFcmSenderID);
            config.setHandlePushDeepLinksAutomatically(true);
        }
        AppboyConfig appboyConfig = config.build();
        if (mIsDebug)
            AppboyLogger.setLogLevel(Log.VERBOSE);

        // configure has to come before the in-app manager calls and onApplicationResume, which all
        // go through getBrazeSdk.
        Appboy.configure(mContext, appboyConfig);
        AppboyInAppMessageManager.getInstance().ensureSubscribedToInAppMessageEvents(mContext);
        AppboyInAppMessageManager.getInstance().setCustomInAppMessageManagerListener(this);
        // Opens the first session right away and registers the in-app manager for the current
        // activity, the same work the resume callback does.
        onApplicationResume();
        // Logs an empty ID when the SDK has no current user.
        final String id = getBrazeUser() != null ? getBrazeUser().getUserId() : "";
        mLog.d("BRAZE", "USER_ID", null, "id", id);

        // Local broadcast that lets receivers in the same app learn that the SDK has been
        // configured.
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("com.nordanix.intent.action.BRAZE_INIT"));

        // AdvertisingIdClient makes a blocking call that must not run on the main thread, so the
        // lookup happens on its own thread; a null result means no advertising ID is set.
        new Thread() {
            @Override
            public void run() {
                final BrazeUtil.AdvertisingIdInfo advertisingIdInfo = BrazeUtil.getAdvertisingIdInfo(mContext);
                if (advertisingIdInfo != null) {
                    getBrazeSdk().setGoogleAdvertisingId(advertisingIdInfo.advertisingId, advertisingIdInfo.adTrackingLimited);
                }
            }
        }.start();
    }

    @Override
    public InAppMessageOperation beforeInAppMessageDisplayed(IInAppMessage inAppMessage) {

        // The listener gets "message" every time and "extra" only when the message carries extras.
        Map<String, Object> intentExtras = Common.createMap();
        intentExtras.put("message", inAppMessage.getMessage());
        if (inAppMessage.getExtras() != null)
            intentExtras.put("extra", inAppMessage.getExtras());

        mListener.onInAppMessageShow(intentExtras);

        // Returning the superclass result keeps the default decision about whether and when the
        // message is shown.
        return super.beforeInAppMessageDisplayed(inAppMessage);
    }

    @Override
    public void onActivityResume() {

    }

    @Override
    public void onActivityPause() {

    }

    @Override
    public void onDestroy() {
        // Destruction is handled like an application pause, so the session is closed and the
        // in-app manager unregistered.
        onApplicationPause();
    }

    @Override
    public void onApplicationPause() {
        // Closes the SDK session for the activity; unregistering the in-app manager is posted
        // through Common.runOnUIThread so that it runs on the UI thread whatever thread calls
        // pause.
        getBrazeSdk().closeSession(mActivity);
        Common.runOnUIThread(
                new Runnable() {
                    @Override
                    public void run() {
                        AppboyInAppMessageManager.getInstance().unregisterInAppMessageManager(mActivity);
                    }
                }
        );
    }

    @Override
    public void onApplicationResume() {
        // Mirror of onApplicationPause: opens the session, then registers the in-app manager on
        // the UI thread.
        getBrazeSdk().openSession(mActivity);
        Common.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                AppboyInAppMessageManager.getInstance().registerInAppMessageManager(mActivity);
            }
        });
    }

    @Override
    public void flushData() {
        getBrazeSdk().requestImmediateDataFlush();
    }

    @Override
    public void setUserSocialData(Map<String, Object> data, String socialNetwork) {
        mLog.d("BRAZE", "SET", "SOCIAL.DATA", "network", socialNetwork, "data", data);

        // A null or empty network name is rejected before the user lookup; after that, "facebook"
        // and "twitter" are matched ignoring case, and any other name is logged as unsupported.
        if (TextUtils.isEmpty(socialNetwork)) {
            mLog.e("BRAZE", "SET", "SOCIAL.DATA", "e", "social network is null or empty.");
            return;
        }

        if (getBrazeUser() == null) {
            mLog.e("BRAZE", "USER", null, "e", "Braze user is not created.");
            return;
        }

        // Fields missing from the map are read through ConfigUtil; gender goes through
        // convertGenderToBrazeType, so an absent or unknown gender becomes UNKNOWN, and the
        // Twitter branch reads numeric fields with getInteger.
        if (socialNetwork.equalsIgnoreCase("facebook"))
            getBrazeUser().setFacebookData(new FacebookUser(  ConfigUtil.getString(data, "id")
                                                            , ConfigUtil.getString(data, "first_name")
                                                            , ConfigUtil.getString(data, "last_name")
                                                            , ConfigUtil.getString(data , "email")
                                                            , null
                                                            , null
                                                            , convertGenderToBrazeType(ConfigUtil.getString(data , "gender"))
                                                            , null
                                                            , null
                                                            , ConfigUtil.getString(data, "birthday")));

        else if (socialNetwork.equalsIgnoreCase("twitter"))
            getBrazeUser().setTwitterData(new TwitterUser(   ConfigUtil.getInteger(data , "id")
                                                           , ConfigUtil.getString(data, "screen_name")
                                                           , ConfigUtil.getString(data, "name")
                                                           , ConfigUtil.getString(data, "description")
                                                           , ConfigUtil.getInteger(data, "followers_count")
                                                           , ConfigUtil.getInteger(data, "friends_count")
                                                           , ConfigUtil.getInteger(data, "statuses_count")
                                                           , ConfigUtil.getString(data, "profile_image_url")));
        else
            mLog.e("BRAZE", "SET", "SOCIAL.DATA", "e", "Unsupported social network.");
    }

    @Override
    public void setSubscriptionStatus(String channel, String status) {
        mLog.d("BRAZE", "UPDATE", "SUBSCRIPTION", "channel", channel, "status", status);
        // The status is converted before the user check, so an unsupported status is reported even
        // when no user exists.
        final NotificationSubscriptionType subscriptionStatus = convertSubscriptionStatusToBrazeType(status);
        if (subscriptionStatus == null) {
            mLog.e("BRAZE", "UPDATE", "SUBSCRIPTION", "v", "failed", "m", "unsupported status message");
            return;
        }

        if (getBrazeUser() == null) {
            mLog.e("BRAZE", "USER", null, "e", "Braze user is not created.");
            return;
        }

        // Channel names are compared exactly and each check is independent; any other channel does
        // nothing and logs nothing after the debug line.
        if (TextUtils.equals(channel, "email")) {
            getBrazeUser().setEmailNotificationSubscriptionType(subscriptionStatus);
            // Flushes right away so the subscription change is sent without waiting for the next
            // automatic flush.
            flushData();
        }

        if (TextUtils.equals(channel, "pushNotification")) {
            getBrazeUser().setPushNotificationSubscriptionType(subscriptionStatus);
            flushData();
        }
    }

    @Override
    public void logEvent(String eventName, Map<String, Object> extras) {
        mLog.d("BRAZE", "CUSTOM", "EVENT", "eventName", eventName, "extra", extras);
        // An empty or null event name is dropped silently after the debug log.
        if (TextUtils.isEmpty(eventName))
            return;

        getBrazeSdk().logCustomEvent(eventName, getBrazeEventExtras(extras));
    }

    @Override
    public void setUserAttribute(String key, String[] values){
        mLog.d("BRAZE", "SET", "ATTRIBUTE", "key", key, "value", values);
        if (getBrazeUser() == null) {
          mLog.e("BRAZE", "USER", null, "e", "Braze user is not created.");
          return;
        }
        // The whole array is stored as one custom array attribute under the key.
        getBrazeUser().setCustomAttributeArray(key, values);
    }

    @Override
    public void setUserAttribute(String key, String value) {
        mLog.d("BRAZE", "SET", "ATTRIBUTE", "key", key, "value", value);
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value))
            return;

        if (getBrazeUser() == null) {
            mLog.e("BRAZE", "USER", null, "e", "Braze user is not created.");
            return;
        }

        // "language" and "dateOfBirth" go to dedicated setters that use the SDK's own fields;
        // every other key becomes a custom string attribute.
        if (TextUtils.equals(key, "language"))
            setLanguage(value);
        else if (TextUtils.equals(key, "dateOfBirth"))
            setBirthDate(value);
        else
            getBrazeUser().setCustomUserAttribute(key, value);
    }

    @Override
    public void setUserAttribute(String key, Long value) {
        mLog.d("BRAZE", "SET", "ATTRIBUTE", "key", key, "value", value);
        if (TextUtils.isEmpty(key) || value == null)
            return;

        if (getBrazeUser() == null) {
            mLog.e("BRAZE", "USER", null, "e", "Braze user is not created.");
            return;
        }

        getBrazeUser().setCustomUserAttribute(key, value);
    }

    @Override
    public void setUserAttribute(String key, Double value) {
        mLog.d("BRAZE", "SET", "ATTRIBUTE", "key", key, "value", value);
        if (TextUtils.isEmpty(key) || value == null)
            return;

        if (getBrazeUser() == null) {
            mLog.e("BRAZE", "USER", null, "e", "Braze user is not created.");
            return;
        }

        getBrazeUser().setCustomUserAttribute(key, value);
    }

    @Override
    public void setUserAttribute(String key, Boolean value) {
        mLog.d("BRAZE", "SET", "ATTRIBUTE", "key", key, "value", value);
        if (TextUtils.isEmpty(key) || value == null)
            return;

        if (getBrazeUser() == null) {
            mLog.e("BRAZE", "USER", null, "e", "Braze user is not created.");
            return;
        }

        // The consent keys are cached as the strings "true" or "false" and sent only when
        // SharedPreferencesUtil.canSetValue allows it; the cache is written before the attribute
        // is set. Other boolean keys are always sent.
        if (TextUtils.equals(key, "hasConsent") || TextUtils.equals(key, "ccpaOptOut")) {
            final String value_as_string = String.valueOf(value);
            if (SharedPreferencesUtil.canSetValue(mSharedPreferences, key, value_as_string)) {
                SharedPreferencesUtil.cacheValue(mSharedPreferences, key, value_as_string);
                doSetBooleanUserAttribute(key, value);
            }
        } else {
            doSetBooleanUserAttribute(key, value);
        }
    }

    /**
     * Shared by both branches of the Boolean overload; callers have already checked that a current
     * user exists.
     */
    private void doSetBooleanUserAttribute(String key, Boolean value) {

        getBrazeUser().setCustomUserAttribute(key, value);
    }

    private void setLanguage(String value) {
        // The language is sent only when the cache allows this value, and it is cached after it is
        // sent.
        if (SharedPreferencesUtil.canSetValue(mSharedPreferences, "language", value) && getBrazeUser() != null) {
            getBrazeUser().setLanguage(value);
            SharedPreferencesUtil.cacheValue(mSharedPreferences, "language", value);
        }
    }

    private void setBirthDate(String value) {
        if (getBrazeUser() != null) {
            // The pattern is day/month/year: "25/12/1990" gives year 1990, month 11 and day 25,
            // because Calendar.MONTH counts from 0. Parsing is lenient by default, so "31/02/2000"
            // becomes 2 March 2000. A parse error is logged at debug level and nothing is set.
            final SimpleDateFormat iso8601Format = new SimpleDateFormat("dd/MM/yyyy");
            try {
                final Date birthDate = iso8601Format.parse(value);
                Calendar calendar = new GregorianCalendar();
                calendar.setTime(birthDate);

                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH);
                int day = calendar.get(Calendar.DAY_OF_MONTH);
                getBrazeUser().setDateOfBirth(year, Month.getMonth(month), day);
            } catch (Exception e) {
                mLog.d("BRAZE", "SET", "BirthDate", "error", e);
            }
        }
    }

    @Override
    public void logInAppPurchaseInUsd(String productId, Double price, Map<String, Object> extras) {
        mLog.d("BRAZE", "PURCHASE", "EVENT", "productId", productId, "price", price, "extra", extras);
        if (TextUtils.isEmpty(productId) || price == null)
            return;

        // BigDecimal.valueOf goes through Double.toString, so 0.99 becomes exactly 0.99 rather
        // than its binary expansion. The purchase is flushed at once.
        getBrazeSdk().logPurchase(productId, "USD", BigDecimal.valueOf(price), getBrazeEventExtras(extras));
        getBrazeSdk().requestImmediateDataFlush();
    }

    /*
     * Adds an alias to the current user once per cached name/value pair.
     * "GluAnalyticsID" and "RevID" are also stored as custom user attributes.
     */
    public void setAlias(String name, String value) {
        mLog.d("BRAZE", "SET", "ALIAS", "name", name, "value", value);
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(value))
            return;

        if (getBrazeUser() == null) {
            mLog.e("BRAZE", "USER", null, "e", "Braze user is not created.");
            return;
        }

        // The pair is cached before the alias is added; addAlias receives the value as the alias
        // and the name as its label.
        if (SharedPreferencesUtil.canSetValue(mSharedPreferences, name, value)) {
            SharedPreferencesUtil.cacheValue(mSharedPreferences, name, value);
            getBrazeUser().addAlias(value, name);
            if (TextUtils.equals(name, "GluAnalyticsID") ||
                TextUtils.equals(name, "RevID"))
                getBrazeUser().setCustomUserAttribute(name, value);
        }
    }

    public void setEmail(String email) {
        mLog.d("BRAZE", "SET", "EMAIL", "email", email);
        if (TextUtils.isEmpty(email))
            return;

        if (getBrazeUser() == null) {
            mLog.e("BRAZE", "USER", null, "e", "Braze user is not created.");
            return;
        }

        // Only the value returned by Common.sha2 is cached, so the same email is not sent twice,
        // while a different email gives a different digest and is sent.
        final String hash = Common.sha2(email);
        if (SharedPreferencesUtil.canSetValue(mSharedPreferences, HASH_KEY, hash)) {
            SharedPreferencesUtil.cacheValue(mSharedPreferences, HASH_KEY, hash);
            getBrazeUser().setEmail(email);
        }
    }

    @Override
    public void setUserID(String userID) {
        mLog.d("BRAZE", "SET", "USER_ID", "id", userID);
        // Do not call changeUser if the user is already set
        if (getBrazeUser() != null && TextUtils.equals(getBrazeUser().getUserId(), userID)) {
            return;
        }
        // Flush pending data before changing the user
        getBrazeSdk().requestImmediateDataFlush();
        getBrazeSdk().changeUser(userID);
        // hasConsent is read before clearCache wipes it, then reapplied through the Boolean
        // overload, which caches it again for the new user. Boolean.valueOf turns any text other
        // than "true" (ignoring case) into false.
        String hasConsent = SharedPreferencesUtil.getCachedValue(mSharedPreferences, "hasConsent");
        SharedPreferencesUtil.clearCache(mSharedPreferences);
        if (!TextUtils.isEmpty(hasConsent)) {
            setUserAttribute("hasConsent", Boolean.valueOf(hasConsent));
        }
    }

    @Override
    public void showContentCards(String entryPointName) {
        // The content cards activity is started from the stored activity on the UI thread.
        Common.runOnUIThread(new Runnable() {
            public void run() {
                Intent intent = new Intent(mActivity, AppboyContentCardsActivity.class);
                mActivity.startActivity(intent);
            }
        });
    }

    @Override
    public void requestContentCardsRefresh() {
        getBrazeSdk().requestContentCardsRefresh(false);
    }

    @Override
    public long getContentCardUnviewedCount() {
        // Returns the SDK's count as is.
        return getBrazeSdk().getContentCardUnviewedCount();
    }

    public void setMarketingListener(IMarketingListener listener) {
        mListener = listener;
    }

    // private

    private Appboy getBrazeSdk() {
        // Fetches the SDK singleton on every call instead of keeping a reference.
        return Appboy.getInstance(mContext);
    }

    private AppboyUser getBrazeUser() {
        // May return null before a user exists, which is why most setters check it first.
        return getBrazeSdk().getCurrentUser();
    }

    private AppboyProperties getBrazeEventExtras(Map<String, Object> extras) {
        AppboyProperties props = new AppboyProperties();
        if (extras != null) {
            // Only String, Long, Double, Boolean and Date values are passed on
            for (Map.Entry<String, Object> a : extras.entrySet()) {
                final String key = a.getKey();
                Object value = a.getValue();
                // Values of any other type are skipped without a log: an int 5 is boxed as Integer
                // and dropped, while 5L is kept as a Long. null extras give an empty property set.
                if (value instanceof String)
                    props.addProperty(key, (String) value);
                else if (value instanceof Long)
                    props.addProperty(key, (Long) value);
                else if (value instanceof Double)
                    props.addProperty(key, (Double) value);
                else if (value instanceof Boolean)
                    props.addProperty(key, (Boolean) value);
                else if (value instanceof Date)
                    props.addProperty(key, (Date) value);
            }
        }

        return props;
    }

    private Gender convertGenderToBrazeType(String gender) {
        // Matching ignores case; null, empty or any other text such as "other" stays UNKNOWN.
        Gender brazeGender = Gender.UNKNOWN;
        if (TextUtils.isEmpty(gender))
            return  brazeGender;

        if (gender.equalsIgnoreCase("male"))
            brazeGender = Gender.MALE;
        else if (gender.equalsIgnoreCase("female"))
            brazeGender = Gender.FEMALE;

        return brazeGender;
    }

}
