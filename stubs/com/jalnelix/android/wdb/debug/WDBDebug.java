// Stands in for the app's debug module WDBDebug (reached by reflection): sends the debug intent (no
// debug page is in this tree), gives the build number (the installed versionCode) and the "show
// Flutter tools" switch kept in SharedPreferences ("wdb_debug"/"show_flutter_tools", "false" unless set).
package com.jalnelix.android.wdb.debug;

import android.content.Context;
import android.content.Intent;

import com.jalnelix.android.wdb.business.tool.AppUtil;

public class WDBDebug {
    public static final String ACTION_DEBUG = "com.jalnelix.android.wdb.debug.OPEN";

    public static void toDebug(Context context) {
        Intent intent = new Intent(ACTION_DEBUG).setPackage(context.getPackageName());
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public static String getBuildNumber() throws Exception {
        Context context = AppUtil.getAppContext();
        return String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).getLongVersionCode());
    }

    public static String getShowFlutterTools() {
        return AppUtil.getAppContext().getSharedPreferences("wdb_debug", Context.MODE_PRIVATE)
                .getString("show_flutter_tools", "false");
    }
}
