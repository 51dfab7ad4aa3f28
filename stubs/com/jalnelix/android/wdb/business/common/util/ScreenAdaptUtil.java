// Stands in for the company ScreenAdaptUtil helper (top-activity lookup).
package com.jalnelix.android.wdb.business.common.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.jalnelix.android.wdb.business.tool.AppUtil;

/**
 * Tracks the last resumed activity with lifecycle callbacks on the application; tracking starts
 * with the first lookup (the activity then current is not known until it resumes again).
 */
public class ScreenAdaptUtil {
    private static Application tracked;
    private static Activity top;

    public static synchronized Activity getTopActivity() {
        Application app = (Application) AppUtil.getAppContext().getApplicationContext();
        if (app != tracked) {
            tracked = app;
            top = null;
            app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override public void onActivityCreated(Activity a, Bundle b) { }
                @Override public void onActivityStarted(Activity a) { }
                @Override public void onActivityResumed(Activity a) { set(a); }
                @Override public void onActivityPaused(Activity a) { }
                @Override public void onActivityStopped(Activity a) { }
                @Override public void onActivitySaveInstanceState(Activity a, Bundle b) { }
                @Override public void onActivityDestroyed(Activity a) { if (top == a) set(null); }
            });
        }
        return top;
    }

    private static synchronized void set(Activity a) {
        top = a;
    }
}
