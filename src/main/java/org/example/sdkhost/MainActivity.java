package org.example.sdkhost;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ea.eadp.foundation.ApplicationLifecycle;
import com.ea.eadp.notifications.NotificationService;
import com.helpshift.ForegroundMonitor;
import com.helpshift.HSService;
import com.renletor.sdk.RenleTor;

import csdk.glumarketing.GluMarketingUrlRouter;
import csdk.glumarketing.eventbus.GluMarketingCrossPromoHost;

import java.util.Arrays;

/** The app's start: the launcher screen that creates and starts the SDKs that need a host. */
public class MainActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ApplicationLifecycle.init(getApplication());
		NotificationService.getInstance().init(this);
		ForegroundMonitor.register(getApplication());
		startService(new Intent(this, HSService.class));
		RenleTor.init(this, getString(R.string.renletor_app_key), getResources().getStringArray(R.array.renletor_zones));
		GluMarketingUrlRouter.setInternalDisabled(false);
		GluMarketingUrlRouter.init(false, Arrays.asList(getResources().getStringArray(R.array.url_router_allow_list)),
				this, new GluMarketingCrossPromoHost());
	}
}
