package com.helpshift;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.helpshift.util.Poller;
import com.helpshift.util.PollerHandlers;

import java.util.Iterator;
import java.util.List;

/**
 * A service that is used to carry out resource-heavy tasks on a background thread.
 */
public final class HSService extends Service {
	/** The object that will do the work.*/
	private Dispatcher dispatcher = null;
	
	/**
	 * Only used on API 14 and above.
	 */
	private ForegroundMonitor processMonitor = null;
	
	/** Tracks whether polling has already been started.*/
	private Boolean started;
	
	/** A poller that checks for updates after regular intervals.*/
	private static Poller poller = null;
	
    // A binder that the other classes can use to communicate with this service.
    private final IBinder binder = new LocalBinder();

    /**
     * A {@link Binder} implementation that other components can make use of to refer to this {@link Service}.
     */
    public class LocalBinder extends Binder {
    }
    
    /**
     * The handler of the poller's ticks.
     */
    private Handler handler = new Handler() {
    	// Handler() binds to the looper of the thread that constructed the service, so every tick
    	// is handled there.
    	@Override
		public void handleMessage(Message msg) {
    		// If the app isn't in foreground do not make any network calls.
    		if (!isAppInForeground()) {
    			// Clearing started lets the next foreground tick poll once immediately; stopSelf
    			// leads to onDestroy, which stops the poller.
    			started = false;
    			HSService.this.stopSelf();
    			return;
    		}
    		
    		// If the poller is not already running,
    		if (!started && poller != null) {
    			// Start it once the first time.
    			poller.pollNow();
    		}
			started = true;
			
			Handler configHandler = PollerHandlers.create(HSService.this, poller);
			Handler popupHandler = new Handler();
			dispatcher.fetchUpdates(configHandler, popupHandler);
								
		}
	};
    
    private boolean isAppInForeground() {
		// From API 14 onwards the stored foreground state is used.
    	if(Build.VERSION.SDK_INT >= 14){
    		// The monitor is fetched once and kept; the foreground state itself is read through
    		// the static call.
    		if(processMonitor == null){
    			processMonitor = ForegroundMonitor.getInstance();
    		}
    		return ForegroundMonitor.isAppInForeground();
    	}
    	
    	// Below API 14, the app counts as foreground only if a process named after the package has
    	// foreground importance; a null list gives false.
    	ActivityManager am = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            Iterator<ActivityManager.RunningAppProcessInfo> i = processes.iterator();
            while (i.hasNext()) {
                ActivityManager.RunningAppProcessInfo info = i.next();
                if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && info.processName.equals(this.getPackageName())) {
                    return true;
                }
            }
        }
        return false;
	}

	/**
     * {@inheritDoc}
     * Will be invoked when the service is called via an Intent.
     */
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		
		if (dispatcher == null) {
			dispatcher = new Dispatcher(this);
		}
		
		// Set before the poller starts, so handleMessage never unboxes a null started.
		if (started == null) {
			started = true;
		}
		
		// Poll regularly for updates till this service is killed.
		if (poller == null) {
			// poller is static, so one poller serves all instances until onDestroy clears it.
			poller = new Poller(handler, 5, true, this);
			poller.start();
		}

        // Do not recreate the service after it has been killed.
        return Service.START_NOT_STICKY;
    }

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		if (poller != null) {
			poller.stop();
			// Clearing it lets the next onStartCommand create and start a fresh poller.
			poller = null;
		}
		super.onDestroy();
	}
	
	/**
	 * Triggers an immediate poll if the poller is running.
	 */
	public static void pollNow() {
		// Does nothing before the first start or after onDestroy.
		if (poller != null) {
			poller.pollNow();
		}
	}
	

}
