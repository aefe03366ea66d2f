package com.draratix.android.sdk;

import android.content.Context;

import com.draratix.android.sdk.api.data.OffersAvailableResponse;
import com.draratix.android.sdk.utility.DraraTixViewUtilities;
import com.draratix.android.sdk.utility.OfferHolder;

import java.util.List;

/**
 * Prepares and shows an offer presentation.
 */
public class DraraTixPresentation
{
	private boolean _canDisplay;
	private boolean _enabled = true;
	private List<DraraTixReward> _rewards;
	
	public DraraTixPresentation()
	{
		_rewards = null;
	}
	
	public boolean isEnabled()
	{
		return _enabled;
	}

	/**
	 * Request offers for this presentation. The presentation can only be shown
	 * once offers are available; the given listener receives the outcome.
	 */
	public void prepare(final OfferHolder.OnOffersAvailableResponseReceivedListener listener)
	{
		OfferHolder.getInstance().requestOffers(new OfferHolder.OnOffersAvailableResponseReceivedListener()
		{
			@Override
			public void onNoOffersAvailable(OffersAvailableResponse response)
			{
				OfferHolder.getInstance().unregisterForOffers(this);
				_canDisplay = false;
				listener.onNoOffersAvailable(response);
			}
			
			@Override
			public void onError(int errorCode)
			{
				OfferHolder.getInstance().unregisterForOffers(this);
				_canDisplay = false;
				listener.onError(errorCode);
			}
			
			@Override
			public void onOffersAvailable(OffersAvailableResponse response)
			{
				OfferHolder.getInstance().unregisterForOffers(this);
				_canDisplay = true;
				listener.onOffersAvailable(response);
			}
		}, false, _rewards);
	}
	
	public void setEnabled(boolean enabled)
	{
		_enabled = enabled;
	}
	
	/**
	 * Set the rewards associated with the presentation.
	 */
	public void setRewards(List<DraraTixReward> rewards)
	{ _rewards = rewards; }
	
	/**
	 * Show the presentation if it was prepared successfully and is enabled.
	 */
	public void show(Context context)
	{
		if (_canDisplay && _enabled)
		{
			_enabled = false;
			DraraTixHelper.presentationsToEnable.add(this);
			DraraTixViewUtilities.handleTransition(context, null);
		}
	}
}
