// Stand-in for the dynamic-config library's Flutter route switches: force-downgrade, ignore-error and the pages downgraded after an error, kept in SharedPreferences.
package com.jalnelix.android.lib.vdynamic.route.config;

import android.app.Application;
import android.content.SharedPreferences;

import com.jalnelix.android.wdb.business.tool.AppUtil;

import java.util.HashMap;
import java.util.Map;

public class FlutterRouteConfig {
    public enum FlutterError {
        FRAMEWORK,
        DART
    }

    private static final String KEY_FORCE = "force_downgrade";
    private static final String KEY_IGNORE = "ignore_error";
    private static final String PAGE_PREFIX = "page:";

    public boolean getForceDowngrade() {
        SharedPreferences sp = prefs();
        return sp != null && sp.getBoolean(KEY_FORCE, false);
    }

    public void setForceDowngrade(boolean force) {
        SharedPreferences sp = prefs();
        if (sp != null) sp.edit().putBoolean(KEY_FORCE, force).commit();
    }

    public boolean getIgnoreError() {
        SharedPreferences sp = prefs();
        return sp != null && sp.getBoolean(KEY_IGNORE, false);
    }

    public void setIgnoreError(boolean ignore) {
        SharedPreferences sp = prefs();
        if (sp != null) sp.edit().putBoolean(KEY_IGNORE, ignore).commit();
    }

    /** Records that the page failed with the given error; the page is then downgraded (unless errors are ignored). */
    public void updateFlutterDowngradeConfig(FlutterError error, String pageKey) {
        SharedPreferences sp = prefs();
        if (sp != null && error != null && pageKey != null && !pageKey.isEmpty()) {
            sp.edit().putString(PAGE_PREFIX + pageKey, error.name()).commit();
        }
    }

    /** Flutter pages are used unless downgrade is forced. */
    public boolean isFlutterEnable() {
        return !getForceDowngrade();
    }

    /** True when the page should open its native version: forced, or an error was recorded and errors are not ignored. */
    public boolean isPageDowngraded(String pageKey) {
        return getForceDowngrade() || (!getIgnoreError() && getDowngradedPages().containsKey(pageKey));
    }

    /** Test hook: the pages recorded by updateFlutterDowngradeConfig, with the error of each. */
    public Map<String, FlutterError> getDowngradedPages() {
        Map<String, FlutterError> pages = new HashMap<>();
        SharedPreferences sp = prefs();
        if (sp != null) {
            for (Map.Entry<String, ?> e : sp.getAll().entrySet()) {
                if (e.getKey().startsWith(PAGE_PREFIX)) {
                    pages.put(e.getKey().substring(PAGE_PREFIX.length()), FlutterError.valueOf(String.valueOf(e.getValue())));
                }
            }
        }
        return pages;
    }

    private static SharedPreferences prefs() {
        Application app = AppUtil.getApplication();
        return app == null ? null : app.getSharedPreferences("vdynamic_flutter_route", 0);
    }
}
