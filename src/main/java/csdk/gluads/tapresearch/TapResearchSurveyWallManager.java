/*
 * Adapts the TapResearch survey SDK to the IAdvertising interface, so that app placement names
 * drive survey-wall loading and showing. Each app placement resolves to a TapResearch placement
 * id, with the default id as fallback. load asks the SDK to initialise that placement, and the
 * placement listener caches the ready TRPlacement in a concurrent map that isLoaded and show then
 * read. Outcomes reach the current listener as surveyWall PlacementEvents carrying a fixed extra
 * map that names the network. setUserIdentifier, which internal_setGemsData also reaches, must
 * have stored an id before load proceeds, and it captures revId and sessionId values that load may
 * forward as custom parameters.
 */
package csdk.gluads.tapresearch;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.tapr.sdk.PlacementCustomParameters;
import com.tapr.sdk.PlacementListener;
import com.tapr.sdk.SurveyListener;
import com.tapr.sdk.TRPlacement;
import com.tapr.sdk.TapResearch;

import csdk.gluads.GemsDataUtil;
import csdk.gluads.IAdvertising;
import csdk.gluads.IAdvertisingListener;
import csdk.gluads.LoadingScreen;
import csdk.gluads.PlacementEvent;
import csdk.gluads.PrivacyStatus;
import csdk.gluads.Reward;
import csdk.gluads.impl.NullAdvertisingListener;
import csdk.gluads.util.AdvertisingUtil;
import csdk.gluads.util.Common;
import csdk.gluads.util.log.YLogger;
import csdk.gluads.util.log.YLoggerFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

public class TapResearchSurveyWallManager implements IAdvertising {

    private static final String SESSION_ID_KEY_NAME = "sessionId";
    /**
     * The same value has two spellings: "revId" is read from the parsed user-ID data, and "revid"
     * is the key sent to TapResearch in placement custom parameters.
     */
    private static final String REV_ID_KEY_NAME_CLIENT = "revId";
    private static final String REV_ID_KEY_NAME_SERVER = "revid";
    private final YLogger mLog = YLoggerFactory.getLogger(this.getClass());
    /**
     * Never holds null, because setAdvertisingListener and destroy substitute the null listener,
     * so every event call can dereference it directly.
     */
    private final AtomicReference<IAdvertisingListener> mListener = new AtomicReference<IAdvertisingListener>(NullAdvertisingListener.INSTANCE);
    /**
     * Set only by setUserIdentifier and cleared to null on an empty id; load refuses to run while
     * it is empty.
     */
    private final AtomicReference<String> mUserIdentifier = new AtomicReference<String>(null);
    /**
     * revId and sessionId keep their last non-null values, even when a later user id lacks them or
     * is empty.
     */
    private final AtomicReference<String> mRevId = new AtomicReference<String>(null);
    private final AtomicReference<String> mSessionId = new AtomicReference<String>(null);
    private final Map<String, String> mPlacementToTRPlacementId = Common.createMap();
    /**
     * Keyed by the SDK's placement identifier. onPlacementReady fills it, and load removes the
     * entry before re-initialising.
     */
    private final ConcurrentHashMap<String, TRPlacement> mTRPlacementMapping;
    private final String mDefaultPlacementId;
    private final LoadingScreen mLoadingScreen;
    private final Context mApplicationContext;
    private final boolean mKeepExtraDataInLoadCall;
    private final Map<String, Object> mSdkExtra;
    /**
     * Not final because the constructor overrides it when extra data travels in the load call.
     */
    private boolean mKeepExtraDataFromUserID;

    public TapResearchSurveyWallManager(final Callable<Activity> pActivity, final Map<String, String> pPlacementToTRPlacementId, final String pDefaultPlacementId, final LoadingScreen pLoadingScreen, final boolean pKeepExtraDataFromUserID, final boolean pKeepExtraDataInLoadCall) {
        this.mPlacementToTRPlacementId.putAll(pPlacementToTRPlacementId);
        this.mTRPlacementMapping = new ConcurrentHashMap<String, TRPlacement>();
        this.mSdkExtra = Common.createMap();
        this.mSdkExtra.put("mediationNetwork", "tapResearch");
        this.mDefaultPlacementId = pDefaultPlacementId;
        this.mLoadingScreen = pLoadingScreen;
        // Resolves the activity supplier once and keeps only its application context, which show
        // later uses for the network broadcast.
        this.mApplicationContext = Common.call(pActivity).getApplicationContext();
        this.mKeepExtraDataFromUserID = pKeepExtraDataFromUserID;
        this.mKeepExtraDataInLoadCall = pKeepExtraDataInLoadCall;
        // The two modes exclude each other. With both flags true, revId and sessionId are stripped
        // from the user id and sent instead as load-time parameters.
        if (this.mKeepExtraDataInLoadCall) {
            this.mKeepExtraDataFromUserID = false;
        }
    }

    @Override
    public boolean isLoaded(final String pTag, final String pPlacement, final Map<String, Object> pPayload) {
        // An unmapped app placement falls back to the default TapResearch id.
        final String TRPlacementId = Common.get(this.mPlacementToTRPlacementId, pPlacement, this.mDefaultPlacementId);
        final TRPlacement trPlacement = Common.get(this.mTRPlacementMapping, TRPlacementId);
        // Reports ready only when a placement has been cached and the SDK still says its wall is
        // available.
        return trPlacement != null && trPlacement.isSurveyWallAvailable();
    }

    @Override
    public void load(final String pTag, final String pPlacement, final Map<String, Object> pPayload) {
        this.mLog.d("SURVEY_WALL.LOAD", "l", "tapResearch", "placement", pPlacement);
        final String TRPlacementId = Common.get(this.mPlacementToTRPlacementId, pPlacement, this.mDefaultPlacementId);
        // Without an id, failure is reported as an errored loadStarted and the SDK is never
        // called.
        if (TextUtils.isEmpty(TRPlacementId)) {
            final IllegalArgumentException e = new IllegalArgumentException("No mapping for " + pPlacement);
            this.mLog.e("SURVEY_WALL.LOAD.ERROR", "l", "tapResearch", "placement", pPlacement, "e", e);
            this.mListener.get().onPlacementEvent(new PlacementEvent("surveyWall", pPlacement, "loadStarted", e, this.mSdkExtra));
            return;
        }
        if (TextUtils.isEmpty(this.mUserIdentifier.get())) {
            final IllegalArgumentException e = new IllegalArgumentException("UserId is empty.");
            this.mLog.e("SURVEY_WALL.LOAD.ERROR", "l", "tapResearch", "placement", pPlacement, "e", e);
            this.mListener.get().onPlacementEvent(new PlacementEvent("surveyWall", pPlacement, "loadStarted", e, this.mSdkExtra));
            return;
        }
        // An already available wall short-circuits to loadFinished, with no preceding loadStarted
        // event.
        if (this.isLoaded(pTag, pPlacement, pPayload)) {
            this.mLog.d("SURVEY_WALL.LOAD.OK", "n", pPlacement, "l", "tapResearch");
            this.mListener.get().onPlacementEvent(new PlacementEvent("surveyWall", pPlacement, "loadFinished", null, this.mSdkExtra));
            return;
        }
        // Dropping the cached placement makes isLoaded report false until the SDK answers this new
        // request.
        this.mTRPlacementMapping.remove(TRPlacementId);
        this.mListener.get().onPlacementEvent(new PlacementEvent("surveyWall", pPlacement, "loadStarted", null, this.mSdkExtra));
        // Only non-empty values are sent. For example, revId "abc" with no sessionId yields the
        // parameter map {revid=abc}.
        if (mKeepExtraDataInLoadCall) {
            Map<String, String> params = new HashMap<String, String>();
            final String revId = mRevId.get();
            final String sessionId = mSessionId.get();
            if (!TextUtils.isEmpty(revId))
                params.put(REV_ID_KEY_NAME_SERVER, revId);
            if (!TextUtils.isEmpty(sessionId))
                params.put(SESSION_ID_KEY_NAME, sessionId);
            PlacementCustomParameters pcp = PlacementCustomParameters.fromMap(params);
            TapResearch.getInstance().initPlacement(TRPlacementId, pcp, new TapResearchPlacementListener(pPlacement));
        } else {
            TapResearch.getInstance().initPlacement(TRPlacementId, new TapResearchPlacementListener(pPlacement));
        }
    }

    @Override
    public void show(final String pTag, final String pPlacement, final Map<String, Object> pPayload) {
        this.mLog.d("SURVEY_WALL.SHOW", "l", "tapResearch", "placement", pPlacement);
        final String TRPlacementId = Common.get(this.mPlacementToTRPlacementId, pPlacement, this.mDefaultPlacementId);
        // Each failure path dismisses the loading screen, because show's caller may already have
        // raised it.
        if (TextUtils.isEmpty(TRPlacementId)) {
            mLoadingScreen.dismiss();
            final IllegalArgumentException e = new IllegalArgumentException("No mapping for " + pPlacement);
            this.mLog.e("SURVEY_WALL.SHOW.ERROR", "l", "tapResearch", "placement", pPlacement, "e", e);
            this.mListener.get().onPlacementEvent(new PlacementEvent("surveyWall", pPlacement, "showStarted", e, this.mSdkExtra));
            return;
        }
        // Also covers the case where load never completed or the cached wall has stopped being
        // available.
        if (!this.isLoaded(pTag, pPlacement, pPayload)) {
            mLoadingScreen.dismiss();
            final IllegalArgumentException e = new IllegalArgumentException("Not ready");
            this.mLog.e("SURVEY_WALL.SHOW.ERROR", "l", "tapResearch", "placement", pPlacement, "e", e);
            this.mListener.get().onPlacementEvent(new PlacementEvent("surveyWall", pPlacement, "showStarted", e, this.mSdkExtra));
            return;
        }
        // The loading screen is shown on the UI thread and stays up until
        // TapResearchSurveyListener sees the wall open.
        Common.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                mLoadingScreen.show();
            }
        });
        AdvertisingUtil.broadcastNetworkIntent(this.mApplicationContext, "tapResearch");
        // isLoaded just above confirmed that this entry exists and is available.
        Common.get(this.mTRPlacementMapping, TRPlacementId).showSurveyWall(new TapResearchSurveyListener(pPlacement));
        this.mLog.d("SURVEY_WALL.SHOW.START", "n", pPlacement, "l", "tapResearch");
        // showStarted fires right after the SDK is asked to show. showFinished comes later from
        // the dismissal callback.
        this.mListener.get().onPlacementEvent(new PlacementEvent("surveyWall", pPlacement, "showStarted", null, this.mSdkExtra));
    }

    @Override
    public void discard(final String pTag, final String pPlacement, final Map<String, Object> pPayload) { }

    @Override
    public Reward getReward(final String pTag, final String pPlacement) {
        // No reward is tracked for survey walls.
        return null;
    }

    @Override
    public void setAdvertisingListener(final IAdvertisingListener pAdvertisingListener) {
        this.mListener.set(pAdvertisingListener == null ? NullAdvertisingListener.INSTANCE : pAdvertisingListener);
    }

    @Override
    public void destroy() {
        // Only the listener is detached, and cached placements remain in the map.
        this.mListener.set(NullAdvertisingListener.INSTANCE);
    }

    @Override
    public void onPause() { }

    @Override
    public void onResume() { }

    @Override
    public void setCustomProperties(final Map<String, Object> pParameters) { }

    @Override
    public void setUserIdentifier(String pUserId, Map<String, Object> pPayload) {
        this.mLog.d("SURVEY_WALL.UPDATE.USER_ID", "l", "tapResearch", "userId", pUserId);
        // An empty id clears only the local identifier. The SDK identifier and the stored revId
        // and sessionId are left unchanged.
        if (TextUtils.isEmpty(pUserId)) {
            mUserIdentifier.set(null);
            return;
        }
        // The user id is parsed into key/value data so that revId and sessionId can be picked out.
        final Map<String, Object> data = Common.getMapFromUserID(pUserId);
        final Object revId = data.get(REV_ID_KEY_NAME_CLIENT);
        if (revId != null) {
            mRevId.set(revId.toString());
        }
        final Object sessionId = data.get(SESSION_ID_KEY_NAME);
        if (sessionId != null) {
            mSessionId.set(sessionId.toString());
        }
        // The id is rebuilt without the two extra keys, so TapResearch sees only the remaining
        // data. This happens unless the constructor chose to keep them in the id.
        if (!mKeepExtraDataFromUserID) {
            data.remove(REV_ID_KEY_NAME_CLIENT);
            data.remove(SESSION_ID_KEY_NAME);
            pUserId = Common.getUserIDFromMap(data);
        }
        // The SDK and the local copy receive the same value, possibly stripped, and the local copy
        // later gates load.
        TapResearch.getInstance().setUniqueUserIdentifier(pUserId);
        mUserIdentifier.set(pUserId);
    }

    @Override
    public void internal_updatePrivacyStatus(final PrivacyStatus pPrivacyStatus) { }

    @Override
    public void internal_updateRewardList(final Map<String, Reward> pRewardMap) { }

    @Override
    public void internal_updateCrossPromotion(final String pCampaignIndentifier, final Map<String, Object> pGameIdentifiers) { }

    @Override
    public void internal_updateAdsFrequency(final Map<String, Object> pParameters) { }

    @Override
    public void internal_setGemsData(final String pData, final Map<String, Object> pParameters) {
        this.mLog.d("SURVEY_WALL.UPDATE.GEMSDATA", "l", "tapResearch", "gemsData", pData);
        // Gems data is base64-encoded and then handled exactly like a user id, including the revId
        // and sessionId extraction.
        final String encodedData = GemsDataUtil.base64Encode(pData);
        this.setUserIdentifier(encodedData, null);
    }

    @Override
    public void internal_onNewSession() { }

    @Override
    public void onAdvertisementImpression(final String pTag, final String pPlacement, final Map<String, Object> pPayload) { }

    @Override
    public void onAdvertisementClick(final String pTag, final String pPlacement, final Map<String, Object> pPayload) { }

    /**
     * Receives survey-wall callbacks for one show call and reports them under the app placement
     * name that was shown.
     */
    private class TapResearchSurveyListener implements SurveyListener {
        private final String mAppPlacement;

        TapResearchSurveyListener(final String pAppPlacement) {
            this.mAppPlacement = pAppPlacement;
        }

        @Override
        public void onSurveyWallOpened() {
            // Opening the wall ends the loading state that show started.
            mLoadingScreen.dismiss();
        }

        @Override
        public void onSurveyWallDismissed() {
            // Dismissal is the only point at which showFinished is reported for a shown wall.
            TapResearchSurveyWallManager.this.mListener.get().onPlacementEvent(new PlacementEvent("surveyWall", this.mAppPlacement, "showFinished", null, TapResearchSurveyWallManager.this.mSdkExtra));
        }
    }

    /**
     * Receives the SDK's answer to one initPlacement call and turns it into the loadFinished event
     * for the app placement that asked.
     */
    private class TapResearchPlacementListener implements PlacementListener {
        private final String mAppPlacement;

        TapResearchPlacementListener(final String pAppPlacement) {
            this.mAppPlacement = pAppPlacement;
        }

        @Override
        public void onPlacementReady(final TRPlacement pPlacement) {
            // A placement code of -1 is reported as the SDK not being ready, and nothing is
            // cached.
            if (pPlacement.getPlacementCode() == -1) {
                final Exception e = new Exception("TapResearch SDK Not Ready");
                TapResearchSurveyWallManager.this.mLog.e("SURVEY_WALL.LOAD.ERROR", "l", "tapResearch", "placement", this.mAppPlacement, "e", e);
                TapResearchSurveyWallManager.this.mListener.get().onPlacementEvent(new PlacementEvent("surveyWall", this.mAppPlacement, "loadFinished", e, TapResearchSurveyWallManager.this.mSdkExtra));
                return;
            }
            if (pPlacement.isSurveyWallAvailable()) {
                // The placement is cached under the SDK's own identifier, which is the key that
                // isLoaded and show look up through the mapped id.
                TapResearchSurveyWallManager.this.mTRPlacementMapping.put(pPlacement.getPlacementIdentifier(), pPlacement);
                TapResearchSurveyWallManager.this.mListener.get().onPlacementEvent(new PlacementEvent("surveyWall", this.mAppPlacement, "loadFinished", null, TapResearchSurveyWallManager.this.mSdkExtra));
                return;
            }
            // When the wall is unavailable, the SDK's error message becomes the failure reason for
            // loadFinished.
            final Exception e = new Exception(pPlacement.getPlacementErrorMessage());
            TapResearchSurveyWallManager.this.mLog.e("SURVEY_WALL.LOAD.ERROR", "l", "tapResearch", "placement", this.mAppPlacement, "e", e);
            TapResearchSurveyWallManager.this.mListener.get().onPlacementEvent(new PlacementEvent("surveyWall", this.mAppPlacement, "loadFinished", e, TapResearchSurveyWallManager.this.mSdkExtra));
        }
    }
}
