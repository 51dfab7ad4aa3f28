// Stands in for the follow module's FollowUserConfigManaer: a VIP user sees the dynamic badge once;
// the vip flag (set by the account module) and the "shown" mark live in SharedPreferences.
package com.jalnelix.android.wdb.follow.util;

import android.content.Context;
import android.content.SharedPreferences;

public class FollowUserConfigManaer {
    private static final String PREFS = "follow_user_config";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** True the first time it is asked for a VIP user; later calls give false. */
    public static boolean isVipAndFirstShow(Context context) {
        SharedPreferences prefs = prefs(context);
        if (!prefs.getBoolean("vip", false) || prefs.getBoolean("badge_shown", false)) {
            return false;
        }
        prefs.edit().putBoolean("badge_shown", true).apply();
        return true;
    }
}
