// Stand-in for the company's status-bar utility: makes the status bar translucent and sets its icon colour through window flags.
package com.jalnelix.android.wdb.business.tool;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class WDBStatusBarUtils {

    /** Dark page behind the bar: light (white) status-bar icons, bar coloured {@code color}. */
    public static void setDarkThemeTranslucent(Activity activity, int color) {
        apply(activity, color, false);
    }

    /** Light page behind the bar: dark status-bar icons, bar coloured {@code color}. */
    public static void setLightThemeTranslucent(Activity activity, int color) {
        apply(activity, color, true);
    }

    /** As {@link #setLightThemeTranslucent(Activity, int)}; before M (no dark icons) the bar gets {@code colorBeforeM} instead. */
    public static void setLightThemeTranslucent(Activity activity, int color, int colorBeforeM) {
        apply(activity, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? color : colorBeforeM, true);
    }

    private static void apply(Activity activity, int color, boolean darkIcons) {
        if (activity == null || activity.getWindow() == null) {
            return;
        }
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        View decor = window.getDecorView();
        int flags = decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags = darkIcons ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decor.setSystemUiVisibility(flags);
        window.setStatusBarColor(color);
    }
}
