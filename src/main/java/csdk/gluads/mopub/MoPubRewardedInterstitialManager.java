/*
 * Adapts MoPub's rewarded-video SDK to the IAdvertising interface and reports each load, show,
 * click, close and reward to a swappable listener as PlacementEvent or Reward callbacks. Each load
 * or show first maps a placement name to an ad unit id, with mDefaultAdId passed as the fallback,
 * and then does its SDK work on the UI thread. MoPub callbacks carry only the ad unit id, so load
 * and show record which placement last used each id, and the single RewardedVideoListener looks
 * the placement back up from those maps. show picks one of MoPub's available rewards, stores it
 * per placement, and later show callbacks attach its label and amount as event data.
 */
package csdk.gluads.mopub;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.mopub.common.MediationSettings;
import com.mopub.common.MoPub;
import com.mopub.common.MoPubReward;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubRewardedVideoListener;
import com.mopub.mobileads.MoPubRewardedVideoManager;
import com.mopub.mobileads.MoPubRewardedVideos;

import csdk.gluads.CustomSettings;
import csdk.gluads.DebugSettings;
import csdk.gluads.IAdvertising;
import csdk.gluads.IAdvertisingListener;
import csdk.gluads.KillSwitch;
import csdk.gluads.PlacementEvent;
import csdk.gluads.Reward;
import csdk.gluads.impl.NullAdvertisingListener;
import csdk.gluads.util.Common;
import csdk.gluads.util.ConfigUtil;
import csdk.gluads.util.log.YLogger;
import csdk.gluads.util.log.YLoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

public class MoPubRewardedInterstitialManager implements IAdvertising {
  private final YLogger mLog = YLoggerFactory.getLogger(getClass());

  private final Activity mActivity;
  /**
   * Never holds null: NullAdvertisingListener fills in when no listener is set, so every callback
   * can call get() without a null check.
   */
  private final AtomicReference<IAdvertisingListener> mListener;
  private final Map<String, String> mPlacementToAdUnitId;
  private final String mDefaultAdId;
  /**
   * setUserIdentifier stores an empty id as null, and load refuses to request an ad while this is
   * null or empty.
   */
  private final AtomicReference<String> mUserIdentifier;

  /**
   * Maps an ad unit id to the placement of the latest load request for it. If two placements share
   * an id, the later request overwrites the entry, and callbacks report that placement. No code
   * here removes entries.
   */
  private Map<String, String> mLoadRequestAdUnitIdToPlacement;
  /**
   * Same as the load map, but written by show and read by the show, click, close and completion
   * callbacks.
   */
  private Map<String, String> mShowRequestAdUnitIdToPlacement;

  /**
   * Holds the MoPub reward chosen at show time for each placement; placementToRewardData turns it
   * into event data.
   */
  private Map<String, MoPubReward> mPlacementToMoPubReward;
  /**
   * Rewards configured by the app, keyed by placement. Replacement and reads lock on this map, so
   * getReward sees either the old set or the new set, never the empty gap between clear and
   * putAll.
   */
  private final Map<String, Reward> mPlacementToGluReward;

  public MoPubRewardedInterstitialManager(
    Callable<Activity> activityProvider,
    Map<String, String> placementToAdUnitId,
    String defaultAdId,
    String userIdentifier,
    KillSwitch killSwitch,
    DebugSettings debug,
    CustomSettings custom,
    Map<String, Reward> placementToReward
  ) {
    // The activity is resolved once here, and every MoPub lifecycle call in this class uses this
    // same instance.
    mActivity = Common.call(activityProvider);

    mListener = new AtomicReference<>(NullAdvertisingListener.INSTANCE);

    mPlacementToAdUnitId = Common.createMap();
    mPlacementToAdUnitId.putAll(placementToAdUnitId);
    mDefaultAdId = defaultAdId;

    mUserIdentifier = new AtomicReference<>(userIdentifier);

    mLoadRequestAdUnitIdToPlacement = Collections.synchronizedMap(Common.createMap());
    mShowRequestAdUnitIdToPlacement = Collections.synchronizedMap(Common.createMap());

    mPlacementToMoPubReward = Collections.synchronizedMap(Common.createMap());
    mPlacementToGluReward = new ConcurrentHashMap<>();
    synchronized (mPlacementToGluReward) {
      mPlacementToGluReward.putAll(placementToReward);
    }

    // The listener setter is static, so callbacks go to the manager that registered most recently;
    // destroy clears it with null.
    MoPubRewardedVideos.setRewardedVideoListener(new RewardedVideoListener());
  }

  @Override
  public boolean isLoaded(
    @NonNull String unitId,
    @NonNull final String placement,
    @Nullable Map<String, Object> cachedData
  ) {
    // unitId and cachedData are ignored. The result is true only when an ad unit id resolves and
    // MoPub already holds a ready video for it.
    final String adUnitId = Common.get(mPlacementToAdUnitId, placement, mDefaultAdId);
    return adUnitId != null && MoPubRewardedVideos.hasRewardedVideo(adUnitId);
  }

  @Override
  public void load(
    @NonNull String unitId,
    @NonNull final String placement,
    @Nullable final Map<String, Object> placementData
  ) {
    final String placementId = Common.get(mPlacementToAdUnitId, placement, mDefaultAdId);
    // With no ad unit id, a loadStarted event carrying the error is sent at once and MoPub is
    // never called.
    if (TextUtils.isEmpty(placementId)) {
      Exception error = new IllegalArgumentException("No mapping for " + placement + ".");
      mLog.e("REWARDED_INTERSTITIAL.LOAD.ERROR", "n", placement, "l", "moPub", "e", error);

      mListener.get().onPlacementEvent(new PlacementEvent(
        "rewardedInterstitial", placement, "loadStarted", error, null
      ));
    } else {
      // The readiness check and the load run on the UI thread, so events may reach the listener
      // after load has returned.
      Common.runOnUIThread(new Runnable() {
        @Override
        public void run() {
          // A cached video is reported as loadFinished straight away. No request is made and the
          // load map is not written.
          if (MoPubRewardedVideos.hasRewardedVideo(placementId)) {
            mLog.d("REWARDED_INTERSTITIAL.LOAD.OK", "n", placement, "l", "moPub");

            mListener.get().onPlacementEvent(new PlacementEvent(
              "rewardedInterstitial", placement, "loadFinished", null, null
            ));
          } else {
            String userId = mUserIdentifier.get();
            // Both null and "" end here, because setUserIdentifier turns "" into null.
            if (TextUtils.isEmpty(userId)) {
              Exception error = new IllegalArgumentException("UserId is empty.");
              mLog.e("REWARDED_INTERSTITIAL.LOAD.ERROR", "n", placement, "l", "moPub", "e", error);

              mListener.get().onPlacementEvent(new PlacementEvent(
                "rewardedInterstitial", placement, "loadStarted", error, null
              ));
            } else {
              // Must be recorded before loadRewardedVideo so that the success or failure callback
              // can map the ad unit id back to this placement.
              mLoadRequestAdUnitIdToPlacement.put(placementId, placement);

              mListener.get().onPlacementEvent(new PlacementEvent(
                "rewardedInterstitial", placement, "loadStarted", null, null
              ));

              String keywords = Common.get(placementData, "keywords");
              // Keywords come first and the user id last; the two middle arguments are left null.
              MoPubRewardedVideoManager.RequestParameters parameters = new MoPubRewardedVideoManager.RequestParameters(
                keywords,
                null,
                null,
                userId
              );

              MoPubRewardedVideos.loadRewardedVideo(placementId, parameters);
            }
          }
        }
      });
    }
  }

  @Override
  public void discard(
    @NonNull String unitId,
    @NonNull String placement,
    @Nullable Map<String, Object> placementData
  ) {
    // no implementation
  }

  @Override
  public void show(
    @NonNull String unitId,
    @NonNull final String placement,
    @Nullable final Map<String, Object> placementData
  ) {
    // Mirrors load: an unmapped placement gets a showStarted event with an error and no SDK call.
    final String placementId = Common.get(mPlacementToAdUnitId, placement, mDefaultAdId);
    if (TextUtils.isEmpty(placementId)) {
      Exception error = new IllegalArgumentException("No mapping for " + placement + ".");
      mLog.e("REWARDED_INTERSTITIAL.SHOW.ERROR", "n", placement, "l", "moPub", "e", error);

      mListener.get().onPlacementEvent(new PlacementEvent(
        "rewardedInterstitial", placement, "showStarted", error, null
      ));
    } else {
      Common.runOnUIThread(new Runnable() {
        @Override
        public void run() {
          // Reward selection runs only when a video is ready; otherwise the else branch reports
          // showStarted with a "Not ready" error.
          if (MoPubRewardedVideos.hasRewardedVideo(placementId)) {
            List<MoPubReward> rewards = new ArrayList<>(MoPubRewardedVideos.getAvailableRewards(placementId));
            String label = ConfigUtil.getString(placementData, "reward");
            // The amount is read only when the key is present. For placementData
            // {"reward":"coins","amount":50} the label is "coins" and the amount is 50L; without
            // "amount" it is null and matches any amount.
            Long amount = ConfigUtil.getObject(placementData, "amount") != null ? Long.valueOf(ConfigUtil.getLong(placementData, "amount")) : null;
            MoPubReward reward = findReward(rewards, placement, label, amount);

            // With no matching reward nothing is shown. Every available reward is logged as an n/v
            // map to help explain the miss, then showStarted is sent with an error.
            if (reward == null) {
              Exception error = new Exception("No reward");
              List<Map<String, Object>> rewardsData = new ArrayList<>();
              for (MoPubReward moPubReward : rewards) {
                rewardsData.add(mapFromReward(moPubReward));
              }
              mLog.e("REWARDED_INTERSTITIAL.SHOW.ERROR", "n", placement, "l", "moPub", "rewards", rewardsData, "e", error);

              mListener.get().onPlacementEvent(new PlacementEvent(
                "rewardedInterstitial", placement, "showStarted", error, null
              ));
            } else {
              mLog.d("REWARDED_INTERSTITIAL.SHOW", "n", placement, "l", "moPub", "reward", mapFromReward(reward));
              // Both entries are written before showRewardedVideo so the start, click and close
              // callbacks can find the placement and its reward.
              mShowRequestAdUnitIdToPlacement.put(placementId, placement);
              mPlacementToMoPubReward.put(placement, reward);

              // The reward must be selected before the show call so MoPub grants that reward for
              // this playback.
              MoPubRewardedVideos.selectReward(placementId, reward);
              MoPubRewardedVideos.showRewardedVideo(placementId);
            }
          } else {
            Exception error = new IllegalStateException("Not ready");
            mLog.e("REWARDED_INTERSTITIAL.SHOW.ERROR", "n", placement, "l", "moPub", "e", error);

            mListener.get().onPlacementEvent(new PlacementEvent(
              "rewardedInterstitial", placement, "showStarted", error, null
            ));
          }
        }
      });
    }
  }

  @Override
  public void internal_updateGDPRConsent(boolean isAnonimous, boolean isAutomatic) {
    // no implementation
  }

  @Override
  public void internal_updateRewardList(@NonNull Map<String, Reward> reward) {
    // The whole set is replaced rather than merged, so placements missing from the new map lose
    // their reward.
    synchronized (mPlacementToGluReward) {
      mPlacementToGluReward.clear();
      mPlacementToGluReward.putAll(reward);
    }
  }

  @Override
  public void onAdvertisementClick(
    @NonNull String unitId,
    @NonNull String placement,
    @Nullable Map<String, Object> placementData
  ) {
    // no implementation
  }

  @Override
  public void onAdvertisementImpression(
    @NonNull String unitId,
    @NonNull String placement,
    @Nullable Map<String, Object> placementData
  ) {
    // no implementation
  }

  @Override
  public void setAdvertisingListener(@Nullable IAdvertisingListener listener) {
    // A null listener becomes the no-op instance, which keeps the never-null rule on mListener.
    mListener.set(listener == null ? NullAdvertisingListener.INSTANCE : listener);
  }

  @Override
  public void destroy() {
    // The listener is detached first so that no events arrive during or after teardown. After that
    // come pause, stop and destroy, in that order.
    mListener.set(NullAdvertisingListener.INSTANCE);
    MoPubRewardedVideos.setRewardedVideoListener(null);
    onPause();
    MoPub.onStop(mActivity);
    MoPub.onDestroy(mActivity);
  }

  @Override
  public void onPause() {
    MoPub.onPause(mActivity);
  }

  @Override
  public void onResume() {
    MoPub.onResume(mActivity);
  }

  @Override
  public void setCustomProperties(@Nullable Map<String, Object> customProperties) {
    // no implementation
  }

  @Override
  public void setUserIdentifier(
    @Nullable final String userIdentifier,
    @Nullable Map<String, Object> options
  ) {

    mLog.d("REWARDED_INTERSTITIAL.SET.USERID", "v", userIdentifier, "l", "moPub");
    mUserIdentifier.set(TextUtils.isEmpty(userIdentifier) ? null : userIdentifier);
  }

  @Override
  public Reward getReward(@NonNull String unitId, @NonNull String placement) {
    // unitId is ignored; lookups are keyed by placement alone.
    synchronized (mPlacementToGluReward) {
      return mPlacementToGluReward.get(placement);
    }
  }

  /**
   * Returns the matching reward with the smallest amount, or null for a null list or no match.
   * Example: with coins/10, coins/5 and gems/1, name "coins" and a null amount, the result is
   * coins/5.
   */
  private static MoPubReward findReward(List<MoPubReward> rewards, String itemName, Number itemAmount) {
    if (rewards == null)
      return null;

    // Picks the matching reward with the smallest amount
    MoPubReward result = null;
    for (MoPubReward reward : rewards) {
      // The strict less-than keeps the earliest of several matches with equal amounts.
      if (matchFilter(reward, itemName, itemAmount) && (result == null || reward.getAmount() < result.getAmount()))
        result = reward;
    }
    return result;
  }

  private static Map<String, Object> mapFromReward(MoPubReward reward) {
    // Short keys: n is the label and v is the amount; show uses this map only for logging.
    Map<String, Object> data = Common.createMap();
    data.put("n", reward.getLabel());
    data.put("v", reward.getAmount());
    return data;
  }

  private static boolean matchFilter(MoPubReward reward, String itemName, Number itemAmount) {
    boolean nameMatch = TextUtils.equals(itemName, reward.getLabel());
    // The label must equal the name exactly, and a null name matches only a null label. The amount
    // is compared through intValue, so 50L matches 50 and 5.9 would truncate to 5. A null amount
    // matches any amount.
    boolean amountMatch = itemAmount == null || itemAmount.intValue() == reward.getAmount();
    return nameMatch && amountMatch;
  }

  /**
   * Priority: an item passed in placementData (APP), then the configured Reward for the placement
   * (SDK), then the only available reward when no amount was given (DEFAULT). In the SDK branch
   * the amount from placementData is ignored. If only an amount is passed and nothing is
   * configured, the result is null even when exactly one reward exists.
   */
  private MoPubReward findReward(List<MoPubReward> rewards, String placement, String item, Number amount) {
    MoPubReward result = null;
    // The first argument is ignored by getReward, so only the placement selects the configured
    // reward.
    Reward reward = getReward("rewardedInterstitial", placement);
    if (item != null) {
      mLog.d("REWARDED_INTERSTITIAL.REWARD", "source", "APP");
      result = findReward(rewards, item, amount);
    } else if (reward != null) {
      mLog.d("REWARDED_INTERSTITIAL.REWARD", "source", "SDK");
      result = findReward(rewards, reward.item, reward.amount);
    } else if (amount == null && rewards.size() == 1) {
      mLog.d("REWARDED_INTERSTITIAL.REWARD", "source", "DEFAULT", "m", "Reward is not passed to the SDK.");
      result = rewards.get(0);
    }
    return result;
  }

  private String adUnitIdToPlacement(Map<String, String> adUnitIdToPlacement, String adUnitId) {
    // Returns null for an id that no load or show recorded, and the events built from it then
    // carry a null placement.
    return adUnitIdToPlacement.get(adUnitId);
  }

  private Map<String, Object> placementToRewardData(String placement) {
    // Gives an empty map when show never chose a reward for this placement, so events still carry
    // data, just without item or amount.
    MoPubReward reward = mPlacementToMoPubReward.get(placement);
    Map<String, Object> data = Common.createMap();
    if (reward != null) {
      data.put("item", reward.getLabel());
      data.put("amount", reward.getAmount());
    }
    return data;
  }

  /**
   * Translates MoPub callbacks back to placements: load callbacks read the load map, and all other
   * callbacks read the show map.
   */
  private class RewardedVideoListener implements MoPubRewardedVideoListener {
    @Override
    public void onRewardedVideoLoadSuccess(@NonNull String adUnitId) {
      String placement = adUnitIdToPlacement(mLoadRequestAdUnitIdToPlacement, adUnitId);
      mLog.d("REWARDED_INTERSTITIAL.LOAD.OK", "n", placement, "l", "moPub");

      mListener.get().onPlacementEvent(new PlacementEvent(
        "rewardedInterstitial", placement, "loadFinished", null, null
      ));
    }

    @Override
    public void onRewardedVideoLoadFailure(@NonNull String adUnitId, @NonNull MoPubErrorCode errorCode) {
      String placement = adUnitIdToPlacement(mLoadRequestAdUnitIdToPlacement, adUnitId);
      // A load failure is sent as loadFinished with an error, not as a separate failure event
      // name.
      Exception error = new Exception("Failed to load ad: " + errorCode.toString());
      mLog.d("REWARDED_INTERSTITIAL.LOAD.ERROR", "n", placement, "l", "moPub");

      mListener.get().onPlacementEvent(new PlacementEvent(
        "rewardedInterstitial", placement, "loadFinished", error, null
      ));
    }

    @Override
    public void onRewardedVideoStarted(@NonNull String adUnitId) {
      String placement = adUnitIdToPlacement(mShowRequestAdUnitIdToPlacement, adUnitId);
      Map<String, Object> data = placementToRewardData(placement);
      mLog.d("REWARDED_INTERSTITIAL.SHOW.START", "n", placement, "l", "moPub");

      mListener.get().onPlacementEvent(new PlacementEvent(
        "rewardedInterstitial", placement, "showStarted", null, data
      ));
    }

    @Override
    public void onRewardedVideoPlaybackError(@NonNull String adUnitId, @NonNull MoPubErrorCode errorCode) {
      String placement = adUnitIdToPlacement(mShowRequestAdUnitIdToPlacement, adUnitId);
      // A playback error ends the show: it is sent as showFinished with an error and no reward
      // data.
      Exception error = new Exception("Failed to show ad: " + errorCode.toString());
      mLog.d("REWARDED_INTERSTITIAL.SHOW.ERROR", "n", placement, "l", "moPub");

      mListener.get().onPlacementEvent(new PlacementEvent(
        "rewardedInterstitial", placement, "showFinished", error, null
      ));
    }

    @Override
    public void onRewardedVideoClicked(@NonNull String adUnitId) {
      String placement = adUnitIdToPlacement(mShowRequestAdUnitIdToPlacement, adUnitId);
      Map<String, Object> data = placementToRewardData(placement);
      mLog.d("REWARDED_INTERSTITIAL.CLICK", "n", placement, "l", "moPub");

      mListener.get().onPlacementEvent(new PlacementEvent(
        "rewardedInterstitial", placement, "clicked", null, data
      ));
    }

    @Override
    public void onRewardedVideoClosed(@NonNull String adUnitId) {
      String placement = adUnitIdToPlacement(mShowRequestAdUnitIdToPlacement, adUnitId);
      Map<String, Object> data = placementToRewardData(placement);
      mLog.d("REWARDED_INTERSTITIAL.SHOW.OK", "n", placement, "l", "moPub");

      // Closing counts as a successful showFinished, and it carries the reward chosen at show
      // time.
      mListener.get().onPlacementEvent(new PlacementEvent(
        "rewardedInterstitial", placement, "showFinished", null, data
      ));

    }

    @Override
    public void onRewardedVideoCompleted(
      @NonNull Set<String> adUnitIds,
      @NonNull MoPubReward reward
    ) {
      // Only the first id in the set's iteration order is used. An empty set yields a null
      // placement, and no reward is granted.
      String placement = adUnitIds.isEmpty()
        ? null
        : adUnitIdToPlacement(mShowRequestAdUnitIdToPlacement, adUnitIds.toArray(new String[adUnitIds.size()])[0]);

      // A reward is granted only when the placement is known and MoPub marks the reward
      // successful.
      if (!TextUtils.isEmpty(placement) && reward.isSuccessful()) {
        // Each grant gets a fresh id from Common.uuid(). Label and amount come from MoPub's
        // completion reward, not from the one stored at show time.
        mListener.get().onRewardReceived(new Reward(
          Common.uuid(),
          placement,
          "rewardedInterstitial",
          reward.getLabel(),
          reward.getAmount()
        ));
      }
    }
  }

  /**
   * Carries the kill switch, debug settings and custom settings as public final fields inside a
   * MoPub MediationSettings object.
   */
  public static final class VideoAdsMediationSettings implements MediationSettings {
    public final KillSwitch killSwitch;
    public final DebugSettings debugSettings;
    public final CustomSettings customSettings;

    public VideoAdsMediationSettings(KillSwitch killSwitch, DebugSettings debugSettings, CustomSettings customSettings) {
      this.killSwitch = killSwitch;
      this.debugSettings = debugSettings;
      this.customSettings = customSettings;
    }
  }
}
