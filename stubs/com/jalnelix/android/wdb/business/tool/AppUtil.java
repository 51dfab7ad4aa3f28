// Stand-in for the company's app-context utility: holds the Application the app hands over at start.
package com.jalnelix.android.wdb.business.tool;

import android.app.Application;
import android.content.Context;

import com.jalnelix.android.lib.ut.core.manager.AppStatusManager;

public class AppUtil {
    private static Application application;

    /** Called by the host Application in onCreate. */
    public static void init(Application app) {
        application = app;
        AppStatusManager.getInstance();
    }

    public static Context getAppContext() {
        return getApplication();
    }

    /** The running Application: the framework's current one (a new one per Robolectric test), else the one given to init. */
    public static Application getApplication() {
        try {
            Object current = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            if (current instanceof Application) {
                return (Application) current;
            }
        } catch (Throwable ignored) {
        }
        return application;
    }
}
