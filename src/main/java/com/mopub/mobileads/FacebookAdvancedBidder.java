/*
 * Supplies the Facebook bidder token and the creative network name "facebook" to MoPub advanced
 * bidding.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.support.annotation.NonNull;

import com.facebook.ads.BidderTokenProvider;
import com.mopub.common.MoPubAdvancedBidder;

public class FacebookAdvancedBidder implements MoPubAdvancedBidder {
    @Override
    public String getToken(@NonNull Context context) {
        return BidderTokenProvider.getBidderToken(context);
    }


    @Override
    public String getCreativeNetworkName() {
        return "facebook";
    }
}
