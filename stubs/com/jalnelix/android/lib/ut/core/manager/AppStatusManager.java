// Stand-in for the analytics library's app-status manager: tells foreground/background from the activity lifecycle.
package com.jalnelix.android.lib.ut.core.manager;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.jalnelix.android.wdb.business.tool.AppUtil;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppStatusManager {

    public interface AppStatusCallback {
        /** First activity started (app came to the foreground). */
        void onApplicationForeground();

        /** Last activity stopped (app went to the background). */
        void onApplicationBackground();

        /** An activity of the app resumed while none was resumed. */
        void onForeground();

        /** The resumed activity paused and no other is resumed. */
        void onBackground();
    }

    private static final AppStatusManager INSTANCE = new AppStatusManager();

    private final List<AppStatusCallback> callbacks = new CopyOnWriteArrayList<>();
    private Application attached;
    private int started;
    private int resumed;

    public static AppStatusManager getInstance() {
        INSTANCE.attach(AppUtil.getApplication());
        return INSTANCE;
    }

    public void addAppStatusCallback(AppStatusCallback callback) {
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    private synchronized void attach(Application app) {
        if (app == null || app == attached) {
            return;
        }
        attached = app;
        started = 0;
        resumed = 0;
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity a, Bundle b) { }
            @Override public void onActivityStarted(Activity a) {
                if (attached == app && started++ == 0) {
                    for (AppStatusCallback c : callbacks) c.onApplicationForeground();
                }
            }
            @Override public void onActivityResumed(Activity a) {
                if (attached == app && resumed++ == 0) {
                    for (AppStatusCallback c : callbacks) c.onForeground();
                }
            }
            @Override public void onActivityPaused(Activity a) {
                if (attached == app && resumed > 0 && --resumed == 0) {
                    for (AppStatusCallback c : callbacks) c.onBackground();
                }
            }
            @Override public void onActivityStopped(Activity a) {
                if (attached == app && started > 0 && --started == 0) {
                    for (AppStatusCallback c : callbacks) c.onApplicationBackground();
                }
            }
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            @Override public void onActivityDestroyed(Activity a) { }
        });
    }
}
