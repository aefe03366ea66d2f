package com.draratix.android.sdk.utility;

public class DraraTixProperties {
	public final static boolean debug = false;
	// The base url; the system property "draratix.baseUrl" points the SDK at another server.
	public static final String baseUrl = System.getProperty("draratix.baseUrl", "http://live.sdk-host.example/");
	public static final String version = "17"; // The mobile sdk version

}
