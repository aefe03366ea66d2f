/*
 * Public entry points of the SDK, each forwarding to the internal AOB class. Calls that run SDK
 * work catch RuntimeException, log it and disable the SDK, returning false instead of passing the
 * exception to the host app. Once disabled, the show, readiness, resume and playlist-listener
 * calls return false or do nothing, and showPresentation also returns false while AOB.session is
 * null.
 */
package com.renletor.sdk;

import android.app.Activity;
import android.graphics.Canvas;

public class RenleTor {

    public static String version() {
		return "1.0.6";
	}
    
    public static int versionCode() {
        return 45; 
    }

    // Return string of possible identifying attributes of this build.
    public static String versionAttributes() {
        // The separator starts empty so the first attribute gets no leading comma; later ones
        // would be joined with commas.
        String result = "";
        String separator = "";
        
        if(isLoggingEnabled()) {
            result += separator + "logging";
            if(result.length() > 0) separator = ",";
        }
        
        // A logging build returns "[logging]".
        if(result.length() == 0) return result; // Non-logging builds return "". 
        else return "[" + result + "]";
    }    
    
    // Return true if library was built with logging enabled.
    public static boolean isLoggingEnabled() {
        // Logging builds are those compiled with LOG_LEVEL 3.
        return AOB.LOG_LEVEL == 3;
    }
    
    public static void init(Activity mainActivity, String appKey, String... zoneIds) {
        RenleTorInitArgs args = new RenleTorInitArgs(mainActivity, appKey);
        for(int i=0;i<zoneIds.length;i++)
            args.addZoneId(zoneIds[i]);
        init(args);
    }
    
    public static void init(RenleTorInitArgs args) { 
        try {
            // A failure during configuration disables the SDK instead of reaching the app.
            AOB.configure(args);
        } catch (RuntimeException e) {
            AOB.logError(e.toString());
            e.printStackTrace();
            AOB.disable();
        }        
    }
    
    static void disable() {
         AOB.disable();
    }
    
    public static boolean isDisabled() {
         return AOB.isDisabled;
    }
    
    // If ad units are not loaded, use this for a custom loading screen.
    // Respond to taps by calling resume(). 
    public static void drawLoadingScreen(Canvas canvas) { 
        AOB.drawLoadingScreen(canvas);
    }
    
    public static void setCustomImpressionData(String key, boolean value) {

        // The table is created by whichever setter runs first and shared by all four.
        if(AOB.customImpressionData == null)
            AOB.customImpressionData = JValue.table();
        
        AOB.customImpressionData.set(key, value);
    }

    public static void setCustomImpressionData(String key, double value) {
        if(AOB.customImpressionData == null)
            AOB.customImpressionData = JValue.table();
        
        AOB.customImpressionData.set(key, value);
    }
    
    public static void setCustomImpressionData(String key, String value) {
        if(AOB.customImpressionData == null)
            AOB.customImpressionData = JValue.table();
        
        AOB.customImpressionData.set(key, value);
    }
    
    public static void setCustomImpressionDataWithJSON(String key, String json) {
        if(AOB.customImpressionData == null)
            AOB.customImpressionData = JValue.table();
        
        // Stores the parsed JSON value under the key, not the text.
        AOB.customImpressionData.set(key, JValue.parse(json));
    }
    
    public static void setPlaylistListener(RenleTorPlaylistListener listener) {
         if(AOB.isDisabled) return;
        
        AOB.playlistListener = listener;
        // Before a session exists the listener is only stored.
        if(AOB.session != null)
            AOB.updatePlaylistListener();
    }

    // Returns true if able, false if resources were not ready.
    public static boolean showPresentation(RenleTorPresentationArgs args) { 
         // Before init there is no session to report to: refused without disabling the SDK.
         if(AOB.isDisabled || AOB.session == null) return false;
    	try {
    	    return AOB.show(args);
    	} catch (RuntimeException e) {
    		AOB.logError(e.toString());
    		e.printStackTrace();
    		AOB.disable();
    		return false;
    	}
    }
    
    public static boolean showPresentation(String zoneId) { 
         if(AOB.isDisabled) return false;
        // The delegate repeats the disabled check and adds the session check.
        return showPresentation(new RenleTorPresentationArgs(zoneId));
    }

    public static boolean showPresentation(String zoneId, RenleTorPresentationListener callback) {
         if(AOB.isDisabled) return false;
        return showPresentation(new RenleTorPresentationArgs(zoneId, callback));
    }
    
    // Return whether the zone can be shown now. If so, keep the next
    // playlist refresh at least 15 seconds away.
    public static boolean isZoneReady(String zoneId) {
        if(AOB.isDisabled) return false;
    	try {
            if(!AOB.isZoneReady(zoneId))
                return false;
    	    
            // Worked example with interval 300, last refresh at 1000 and now 1290: 1290+15-1000 is
            // 305, at least 300, so last becomes 1005 and the session monitor's check (now - last
            // >= 300) first passes at 1305, 15 s later.
            if(AOB.time() + 15.0 /*seconds*/ - AOB.lastPlaylistRefreshTime 
                    >= AOB.playlistRefreshInterval) {
                AOB.lastPlaylistRefreshTime = AOB.time() + 15.0 
                    - AOB.playlistRefreshInterval;
            }
            return true;
    	} catch (RuntimeException e) {
    		AOB.logError(e.toString());
    		e.printStackTrace();
    		AOB.disable();
    		return false;
    	}
    }

    public static boolean resume() {
         if(AOB.isDisabled) return false;
        try {
    	    return AOB.resume();
        } catch (RuntimeException e) {
            AOB.logError(e.toString());
            e.printStackTrace();
            AOB.disable();
            return false;
        }
    }
}
