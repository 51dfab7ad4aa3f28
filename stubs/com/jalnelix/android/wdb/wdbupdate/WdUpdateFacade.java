// Stands in for the update library's WdUpdateFacade: compares the installed versionCode with the
// latest one configured in SharedPreferences ("wd_update"/"latest_version_code"); answers 2 (update
// available) or 0 (none) on the main looper; with auto-popup on, an available update is "shown"
// (recorded in the same prefs as "popup_version_code").
package com.jalnelix.android.wdb.wdbupdate;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;

import com.jalnelix.android.wdb.business.tool.AppUtil;

public class WdUpdateFacade {
    private static final int UPDATE_NONE = 0;
    private static final int UPDATE_AVAILABLE = 2;

    private static IUpdatePlugInListener listener;
    private static boolean autoPopup = true;

    public static void setUpdatePlugInListener(IUpdatePlugInListener l) {
        listener = l;
    }

    public static void setUpdateAutoPopup(boolean popup) {
        autoPopup = popup;
    }

    public static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("wd_update", Context.MODE_PRIVATE);
    }

    public static void updateManual() {
        final Context context = AppUtil.getAppContext();
        long installed;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            installed = info.getLongVersionCode();
        } catch (Exception e) {
            installed = 0;
        }
        long latest = prefs(context).getLong("latest_version_code", 0);
        final int code = latest > installed ? UPDATE_AVAILABLE : UPDATE_NONE;
        if (code == UPDATE_AVAILABLE && autoPopup) {
            prefs(context).edit().putLong("popup_version_code", latest).apply();
        }
        final IUpdatePlugInListener l = listener;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (l != null) {
                l.onUpdateReturn(code);
            }
        });
    }
}
