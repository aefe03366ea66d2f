package com.ea.eadp.foundation;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Tracks the app's activities through lifecycle callbacks, so that the SDK knows the resumed
 * activity. getInstance() is null until init() has set it up with the Application.
 */
public class ApplicationLifecycle implements Application.ActivityLifecycleCallbacks {
    private static ApplicationLifecycle sInstance;

    private Application mApplication;
    private Activity mCurrentActivity;

    /**
     * Sets the tracking up once per Application; later calls with the same one do nothing.
     */
    public static synchronized void init(Application application) {
        if (sInstance == null || sInstance.mApplication != application) {
            sInstance = new ApplicationLifecycle();
            sInstance.mApplication = application;
            application.registerActivityLifecycleCallbacks(sInstance);
        }
    }

    public static ApplicationLifecycle getInstance() {
        return sInstance;
    }

    /**
     * The resumed activity, or null while none is
     */
    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        mCurrentActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (mCurrentActivity == activity) {
            mCurrentActivity = null;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
