package com.draratix.android.sdk.utility;

public class DraraTixProperties {
	public final static boolean debug = false;
	public static final String baseUrl = "http://live.sdk-host.example/"; // The base url
	public static final String version = "17"; // The mobile sdk version

}
