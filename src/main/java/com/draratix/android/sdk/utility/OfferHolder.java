/*
 * Keeps one shared instance holding the last response, a shown flag, the waiting listeners, extra
 * key-value information, the rewards and at most one request in flight. requestOffers either
 * answers from the held response on a later main-thread turn, or queues the listener and, unless a
 * request is already running, sends one built from getProperties, the required information and the
 * rewards. Success replaces the held response and answers every queued listener; failure passes
 * the code to them; cancel only clears the running request. reset drops all of this and detaches a
 * running request.
 */
package com.draratix.android.sdk.utility;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.e.a.a.HttpResult;
import com.draratix.android.sdk.DraraTixHelper;
import com.draratix.android.sdk.DraraTixReward;
import com.draratix.android.sdk.api.data.Offer;
import com.draratix.android.sdk.api.data.OffersAvailableResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

/**
 * Holds the offers the server gave for this user and asks it for new ones. The held response is
 * handed to later requests until it has been used up (offersHaveBeenShown); a view asking again
 * after recreation (requestedBefore) gets the held response either way. Each listener hears once,
 * on the main thread.
 */
public class OfferHolder {
	private static final String TAG = OfferHolder.class.getSimpleName();

	public interface OnOffersAvailableResponseReceivedListener {
		void onOffersAvailable(OffersAvailableResponse response);

		void onNoOffersAvailable(OffersAvailableResponse response);

		void onError(int errorCode);
	}

	private static OfferHolder _instance = null;

	private final Handler _mainThread = new Handler(Looper.getMainLooper());
	private final List<OnOffersAvailableResponseReceivedListener> _listeners = new ArrayList<OnOffersAvailableResponseReceivedListener>();
	/**
	 * Insertion ordered, so pairs go out in the order keys were first added; adding a key again
	 * replaces its value in place.
	 */
	private final LinkedHashMap<String, String> _requiredInformation = new LinkedHashMap<String, String>();
	private OffersAvailableResponse _currentOffers = null;
	/**
	 * False after each successful response and set by offersHaveBeenShown; while a response is
	 * held it decides whether a new request is needed.
	 */
	private boolean _offersShown = false;
	private List<DraraTixReward> _currentRewards = null;
	/**
	 * Non-null exactly while a request is in flight; every callback and reset clear it.
	 */
	private ApiRequestHandler<OffersAvailableResponse> _request = null;

	/**
	 * Created on first use and never replaced; reset clears its state instead.
	 */
	public static synchronized OfferHolder getInstance() {
		if (_instance == null) {
			_instance = new OfferHolder();
		}
		return _instance;
	}

	public void requestOffers(OnOffersAvailableResponseReceivedListener listener, boolean requestedBefore) {
		requestOffers(listener, requestedBefore, null);
	}

	public void requestOffers(final OnOffersAvailableResponseReceivedListener listener, boolean requestedBefore, List<DraraTixReward> rewards) {
		// A null list keeps the rewards from an earlier call.
		if (rewards != null) {
			_currentRewards = rewards;
		}
		// Example: once a response arrives, the next request is answered from it; after
		// offersHaveBeenShown a request goes to the server, while one with requestedBefore true
		// still gets the old response.
		if (_currentOffers != null && (requestedBefore || !_offersShown)) {
			// Captured now, so a response that replaces the held one before the post runs does not
			// change what this listener gets.
			final OffersAvailableResponse held = _currentOffers;
			_listeners.add(listener);
			_mainThread.post(new Runnable() {
				@Override
				public void run() {
					// remove succeeds only if nothing took the listener meanwhile, such as
					// unregisterForOffers or a finishing request's takeListeners, so it is never
					// answered twice.
					if (_listeners.remove(listener)) {
						deliver(listener, held);
					}
				}
			});
			return;
		}
		_listeners.add(listener);
		if (_request != null) {
			return; // the request in flight answers this listener too
		}
		// getProperties returns a new list each call, so the pairs added below do not leak into
		// later requests.
		ArrayList<BasicNameValuePair> pairs = getProperties();
		for (Map.Entry<String, String> entry : _requiredInformation.entrySet()) {
			pairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
		}
		List<DraraTixReward> currentRewards = getCurrentRewards();
		if (currentRewards != null) {
			for (DraraTixReward reward : currentRewards) {
				// Each reward adds four pairs with the same bracketed names, so two rewards add
				// eight pairs.
				pairs.add(new BasicNameValuePair("rewards[][id]", Integer.toString(reward.getRewardId())));
				pairs.add(new BasicNameValuePair("rewards[][value]", Float.toString(reward.getValueInDollars())));
				pairs.add(new BasicNameValuePair("rewards[][max]", Integer.toString(reward.getMaxQuanity())));
				pairs.add(new BasicNameValuePair("rewards[][title]", reward.getTitle()));
			}
		}
		// DraraTixHelper must be initialized here: its context is read without a null check.
		_request = ApiHelper.getInstance(DraraTixHelper.getInstance().getContext()).offersAvailable(pairs,
				new ApiHelper.OnComplete<OffersAvailableResponse>() {
					@Override
					public void onSuccess(OffersAvailableResponse response, HttpResult msg, ApiRequestHandler<OffersAvailableResponse> handler) {
						_request = null;
						_currentOffers = response;
						_offersShown = false;
						DraraTixViewUtilities.preloadRequiredImages(response);
						// The queue is copied and cleared before delivery, so a listener that asks
						// again from its callback is queued for the next round instead of this
						// loop.
						for (OnOffersAvailableResponseReceivedListener waiting : takeListeners()) {
							deliver(waiting, response);
						}
					}

					@Override
					public void onFailure(int failCode, String msg, ApiRequestHandler<OffersAvailableResponse> handler) {
						_request = null;
						Log.v(TAG, "Offers request failed: " + failCode + " " + msg);
						for (OnOffersAvailableResponseReceivedListener waiting : takeListeners()) {
							waiting.onError(failCode);
						}
					}

					@Override
					public void onCancel(ApiRequestHandler<OffersAvailableResponse> handler) {
						// A cancel answers no one; queued listeners stay queued until a later
						// request finishes.
						_request = null;
					}
				});
	}

	private List<OnOffersAvailableResponseReceivedListener> takeListeners() {
		List<OnOffersAvailableResponseReceivedListener> waiting = new ArrayList<OnOffersAvailableResponseReceivedListener>(_listeners);
		_listeners.clear();
		return waiting;
	}

	/** Offers, or required information to ask for, count as offers available */
	private static void deliver(OnOffersAvailableResponseReceivedListener listener, OffersAvailableResponse response) {
		// Example: an empty offer list with required information still goes to onOffersAvailable;
		// a null list without it goes to onNoOffersAvailable.
		boolean hasOffers = response.getOffersAvailable() != null && response.getOffersAvailable().size() > 0;
		if (hasOffers || response.hasRequiredInformation()) {
			listener.onOffersAvailable(response);
		} else {
			listener.onNoOffersAvailable(response);
		}
	}

	public void unregisterForOffers(OnOffersAvailableResponseReceivedListener listener) {
		_listeners.remove(listener);
	}

	public OffersAvailableResponse getCurrentOffers() {
		return _currentOffers;
	}

	/** The rewards given with the last request, else those set on DraraTixHelper */
	public List<DraraTixReward> getCurrentRewards() {
		// Rewards passed to requestOffers win; the helper's are used only when none were passed
		// and it has at least one, wrapped by Arrays.asList as a list view of that array.
		if (_currentRewards == null && DraraTixHelper.getInstance() != null && DraraTixHelper.getInstance().getRewards().length > 0) {
			return Arrays.asList(DraraTixHelper.getInstance().getRewards());
		}
		return _currentRewards;
	}

	/** The offer as impressions report it: its id, or null for none */
	public String getOfferImpressionString(Offer offer) {
		return offer == null ? null : offer.getId();
	}

	/** The ids every request carries; a new list each call */
	public ArrayList<BasicNameValuePair> getProperties() {
		ArrayList<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
		DraraTixHelper helper = DraraTixHelper.getInstance();
		if (helper != null) {
			pairs.add(new BasicNameValuePair("distributorid", helper.getDistributorId()));
			pairs.add(new BasicNameValuePair("propertyid", helper.getPropertyId()));
			pairs.add(new BasicNameValuePair("uid", helper.getUserId()));
			pairs.add(new BasicNameValuePair("device_id", helper.getDeviceId()));
			pairs.add(new BasicNameValuePair("opt_out", Boolean.toString(helper.isUserOptedOut())));
		}
		return pairs;
	}

	/** Kept and sent with every later offers request */
	public void addToRequiredInformation(String key, String value) {
		_requiredInformation.put(key, value);
	}

	/** The held response is used up: the next request asks the server */
	public void offersHaveBeenShown() {
		_offersShown = true;
	}

	public void reset() {
		// A request in flight is detached and forgotten, so the next requestOffers sends a fresh
		// one.
		if (_request != null) {
			_request.detach(true);
			_request = null;
		}
		_listeners.clear();
		_requiredInformation.clear();
		_currentOffers = null;
		_offersShown = false;
		_currentRewards = null;
	}
}
