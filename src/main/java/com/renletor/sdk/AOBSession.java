package com.renletor.sdk;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.UUID;

/**
 * Tracks one play session across every activity of the application, and runs itself as the monitor
 * thread that ends a session left paused too long.
 */
class AOBSession implements Runnable, Application.ActivityLifecycleCallbacks {
    
    Activity activity;
    
    static final int STOPPED=0, STARTED=1, PAUSED=2;
    int state=STOPPED;
    
    String id;
    
    // MonitorThread maintains timers even when scrolling.  
    Thread monitor;
    
    // The Play session starts when it's first shown, timers
    // pause when it's not visible and resume when it is, and
    // it ends when it's closed or has been out of view too long.
    double pauseTime, pauseDuration, startTime;
    
    boolean shouldFinishAob;
    
    AOBSession(Activity activity) { 
        this.activity = activity;
        activity.getApplication().registerActivityLifecycleCallbacks(this);
    }
    
    void configure(Activity activity) {
        // Ends the current session and reports it, then starts a fresh one for the new activity.
        stop();
        this.activity = activity;
        start();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onActivityStarted(Activity activity) {}

    @Override
    public void onActivityResumed(Activity activity) {
        this.activity = activity;
        start();        
        if(shouldFinishAob && activity==AOB.adUnitActivity) {
            shouldFinishAob=false;
            AOB.controller.closeAd(true);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {}

    @Override
    public void onActivityStopped(Activity activity) {
        // A stop from an activity that is no longer tracked is ignored. This happens when a newer
        // activity resumed first and replaced this.activity.
        if(this.activity==activity) pause();
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityDestroyed(Activity activity) {}

    
    synchronized void pause() {
        if(state != STARTED)
            return;
        state = PAUSED;
        pauseTime = AOB.time();
    }
    
    
    // State machine monitor to periodically:
    // - cleanup when and if we're paused too long,
    // - recheck the server for playlist updates.
    @Override public void run()  {
        while(true) {
            AOB.sleep(10 /*seconds*/);
            if(AOB.isDisabled)
                return;
            
            if(AOB.isPossiblyMissingData && AOBNetwork.isConnected()) {
                AOB.isPossiblyMissingData = false;
                AOB.refreshPlaylist();
            }                
            
            synchronized(this) {
                // After 60 seconds paused, the session ends. Clearing monitor first lets the next
                // start() spawn a new thread, since this one returns.
                if(state==PAUSED && AOB.time() - pauseTime >= 60.0 /*seconds*/) {
                    monitor = null; // Let the next start() create a new monitor thread.
                    stop();
                    return;
                }
            }
            
            if(AOB.time() - AOB.lastPlaylistRefreshTime >= AOB.playlistRefreshInterval) {
                AOB.lastPlaylistRefreshTime = AOB.time();
                AOB.refreshPlaylist();
            }            
        }
    }

    // Start recording playtime.
    synchronized void start() {
        if(AOB.logTrace()) AOB.logTrace("AOBSession start()");
        if(AOB.isInitialized && AOB.mediaFolder != null) {
            if(!AOB.mediaFolder.exists())
                AOBResourceManager.onMissingMedia();
        }
        
        switch(state) {
            case STARTED: return;
            // Paused time accumulates across pauses: paused at 100, resumed at 130 adds 30.
            case PAUSED: pauseDuration += AOB.time()-pauseTime; break;
            case STOPPED: startTime = AOB.time(); break;
        }
        state = STARTED;
        if(monitor == null) {
            monitor = new Thread(this);
            monitor.start();
        }
        pauseTime = 0;
        
        // A new id is issued on every resume from pause, and startTime is kept.
        id = UUID.randomUUID().toString().toUpperCase();
        
        // Initialization may not yet be done if session start
        // was triggered by an activity resume.
        if(AOB.isInitialized) 
            AOBReportingManager.reportSessionStart(id, startTime);
    }

    
    // Stop recording playtime.
    synchronized void stop() {
        double endTime = AOB.time();
        switch(state) {
        case STARTED: break;
        // The trailing pause is excluded. For example, start 0, a 10-second pause, then pause at
        // 90 and stop at 150 reports 90-0-10 = 80.
        case PAUSED: endTime = pauseTime; break;
        case STOPPED: return;
        }
        state = STOPPED;        
        if(AOB.isInitialized)
            AOBReportingManager.reportSessionStop(id, startTime, endTime - startTime - pauseDuration);
        pauseDuration = 0;
    }
}
