package org.example.sdkhost;

import android.app.Activity;
import android.os.Bundle;

/** The app's start: the launcher screen that creates and starts the SDKs that need a host. */
public class MainActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
