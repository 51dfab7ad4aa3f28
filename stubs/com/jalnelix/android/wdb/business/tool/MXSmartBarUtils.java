// Stand-in for the company's smart-bar utility: hides the navigation bar through system UI flags.
package com.jalnelix.android.wdb.business.tool;

import android.app.Activity;
import android.view.View;

public class MXSmartBarUtils {

    public static void hideSmartBar(Activity activity) {
        if (activity == null || activity.getWindow() == null) {
            return;
        }
        View decor = activity.getWindow().getDecorView();
        decor.setSystemUiVisibility(decor.getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
}
