/*
 * Reports "adcolony" as the creative network name for advanced bidding and returns the fixed token
 * "1" whatever the context.
 */
package com.mopub.mobileads;

import android.content.Context;

import com.mopub.common.MoPubAdvancedBidder;

public class AdColonyAdvancedBidder implements MoPubAdvancedBidder {

    @Override
    public String getCreativeNetworkName() {
        return "adcolony";
    }

    @Override
    public String getToken(Context context) {
        return "1";
    }
}
