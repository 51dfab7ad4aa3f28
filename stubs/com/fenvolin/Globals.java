// Stands in for the host app's Globals holder: the running Application.
package com.fenvolin;

import android.app.Application;

import com.jalnelix.android.wdb.business.tool.AppUtil;

public class Globals {
    public static Application getApplication() {
        return (Application) AppUtil.getAppContext().getApplicationContext();
    }
}
