package com.renletor.sdk;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashMap;

/** RenleTorInitArgs specifies the activity, appKey, and optional zoneIds and other options to be used with RenleTor. 
 */
public class RenleTorInitArgs {
	/** Your main Activity; set this to your Activity, which is usually "this"
	 * @see Activity
	 */
	public Activity activity;
	
	/** 
	 * Your provided appKey string. 
	 */
	public String appKey;
	
	/** (internal use only) */
	public ArrayList<String> zoneIdList = new ArrayList<String>();
	/** (internal use only) */
	public HashMap<String,String> options = new HashMap<String,String>();
	
	/** Constructor for RenleTorInitArgs.
	 * @param activity Your main Activity; "this" in your Activity subclass (most applications have only one) 
	 * @param appKey Your provided appKey string
	 * @param zoneIds Optionally, you can specify your various zone ids as a variable number of arguments
	 */
	public RenleTorInitArgs(Activity activity, String appKey, String ...zoneIds) {
		this.activity = activity;
		this.appKey = appKey;
		
		// The varargs array is null only when a null array is passed explicitly. Ids are appended
		// in the given order.
		if (zoneIds != null) for (String zoneId : zoneIds) {
			addZoneId(zoneId);
		}
	}
	
	/** Optionally, you can specify your various zone ids with this method
	 * @param zoneId Your provided zone Id string
	 * @return Returns the updated initialization arguments, allowing for chaining
	 */
	public RenleTorInitArgs addZoneId(String zoneId) {
		// Duplicates are not removed.
		zoneIdList.add(zoneId);
		return this;
	}
	
	/** optionally, you can specify undocumented options (advanced use only)
	 * @param key The option key
	 * @param value The option value; these are key-value pairs in an internal hashtable 
	 * @return The updated initialization arguments, allowing for chaining
	 */
	public RenleTorInitArgs addOption(String key, String value) {
		// A repeated key replaces the earlier value.
		options.put(key, value);
		return this;
	}
	
	/** (internal use only) */
	public boolean containsOption(String key) {
		return options.containsKey(key);
	}
	
	/** (internal use only) */
	public String getOption(String key) {
		return options.get(key);
	}
	
	/** (internal use only) */
	public String[] zoneIds() {
		// A copy, so changing the array does not change zoneIdList.
		String[] zoneIds = new String[zoneIdList.size()];
		for (int i = 0; i < zoneIds.length; ++i) {
			zoneIds[i] = zoneIdList.get(i);
		}
		return zoneIds;
	}
	
	/**
	 * Constructor for RenleTorInitArgs.
	 * @param activity Your current Activity. Typically "this" within your Activity class
	 * @param appKey Your appKey string
	 */
	public RenleTorInitArgs(Activity activity, String appKey) {
		// This constructor leaves the zone list empty.
		this.activity = activity;
		this.appKey = appKey;
	}
}
