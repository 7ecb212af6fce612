package com.sydadex.fastfield.utility;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Registered by GlobalState for every activity of the app. The app counts as visible while at
 * least one of its activities is started and not yet stopped.
 */
public class LifeCycleHandler implements Application.ActivityLifecycleCallbacks {

    private static int started = 0;
    private static int stopped = 0;

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        ++started;
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        ++stopped;
        Utilities.logInfo("LifeCycleHandler", "application is visible: " + (started > stopped));
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    public static boolean isApplicationVisible() {
        return started > stopped;
    }
}
