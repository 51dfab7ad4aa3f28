// Stand-in for the company's back-to-main helper: records which activities started a next page and which finished as the last page of their task.
package com.vidan.android.navtomain;

import android.app.Activity;
import android.app.Application;

import com.jalnelix.android.wdb.business.tool.AppUtil;

import java.util.ArrayList;
import java.util.List;

public class ActivityStore {
    private static final List<String> startedNext = new ArrayList<>();
    private static final List<String> taskEnds = new ArrayList<>();
    private static Application owner;

    /** The activity started another page. */
    public static synchronized void recordStartNext(Activity activity) {
        if (activity != null) {
            sync();
            startedNext.add(activity.getClass().getName());
        }
    }

    /** Called when the activity finishes: records it when it was the root of its task, i.e. the app's task ends with it. */
    public static synchronized void detectAppTask(Activity activity) {
        if (activity != null && activity.isTaskRoot()) {
            sync();
            taskEnds.add(activity.getClass().getName());
        }
    }

    private static void sync() {
        Application app = AppUtil.getApplication();
        if (app != owner) {
            owner = app;
            startedNext.clear();
            taskEnds.clear();
        }
    }
}
