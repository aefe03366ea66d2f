package org.example.sdkhost;

import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draratix.android.activities.DraraTixActivity;
import com.draratix.android.sdk.DraraTixHelper;
import com.draratix.android.sdk.api.data.Offer;
import com.ea.eadp.foundation.ApplicationLifecycle;
import com.ea.eadp.notifications.NotificationService;
import com.helpshift.ForegroundMonitor;
import com.helpshift.HSService;
import com.renletor.sdk.RenleTor;

import csdk.glumarketing.GluMarketingUrlRouter;
import csdk.glumarketing.eventbus.GluMarketingCrossPromoHost;

import java.util.Arrays;

/**
 * The app's start: the launcher screen that creates and starts the SDKs that need a host. It
 * shows the outcome of the last offer-wall screen, and the offer wall's banner.
 */
public class MainActivity extends DraraTixActivity {
	private TextView status;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout screen = new LinearLayout(this);
		screen.setOrientation(LinearLayout.VERTICAL);
		status = new TextView(this);
		screen.addView(status);
		setContentView(screen);
		ApplicationLifecycle.init(getApplication());
		NotificationService.getInstance().init(this);
		ForegroundMonitor.register(getApplication());
		DraraTixHelper.getInstance(this, getString(R.string.draratix_distributor_id), getString(R.string.draratix_property_id), null);
		// The offer wall's banner: a tap opens the wall, whose outcome comes back to the status text.
		screen.addView(DraraTixHelper.getInstance().createBanner(this));
		RenleTor.init(this, getString(R.string.renletor_app_key), getResources().getStringArray(R.array.renletor_zones));
		GluMarketingUrlRouter.setInternalDisabled(false);
		GluMarketingUrlRouter.init(false, Arrays.asList(getResources().getStringArray(R.array.url_router_allow_list)),
				this, new GluMarketingCrossPromoHost());
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The support desk's service stops itself in the background: each start of the screen starts it again.
		startService(new Intent(this, HSService.class));
	}

	@Override
	public void onOfferCompleted(Offer offer) {
		status.setText("Offer completed" + (offer != null ? ": " + offer.getTitle() : ""));
	}

	@Override
	public void onOfferCancelled(Offer offer) {
		status.setText("Offer cancelled");
	}

	@Override
	public void onNoContentAvailable() {
		status.setText("No offers available");
	}

	@Override
	public void onUserOptedOut() {
		status.setText("Opted out of offers");
	}
}
