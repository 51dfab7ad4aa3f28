// Stand-in for the company's route utility: builds page urls from the route table and opens them through Nav.
package com.jalnelix.android.wdb.route;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.fenvolin.nav.Nav;
import com.jalnelix.android.lib.vdynamic.config.DynamicConfigManager;

import java.util.Map;

public class RouteUtils {
    private static final String DEFAULT_PREFIX = "shopclient://wdb/";

    /** The page's route url from the route table, else "shopclient://wdb/" + page. */
    public static String getRouteURL(String page) {
        String url = DynamicConfigManager.INSTANCE.getPageUrl(page);
        return url != null ? url : DEFAULT_PREFIX + page;
    }

    /** As {@link #getRouteURL(String)} with the params appended as query parameters. */
    public static String getRouteURL(String page, Map<String, String> params) {
        return appendParams(getRouteURL(page), params);
    }

    public static boolean route(Context context, String url) {
        return route(context, url, null, null, null, -1);
    }

    public static boolean route(Context context, String url, Bundle extras) {
        return route(context, url, null, null, extras, -1);
    }

    public static boolean route(Context context, String url, int requestCode) {
        return route(context, url, null, null, null, requestCode);
    }

    public static boolean route(Fragment fragment, String url, int requestCode) {
        return route(fragment, url, null, null, null, requestCode);
    }

    /**
     * Opens the url (plus {@code params} as query parameters) with {@code stringExtras} and {@code extras}
     * as Intent extras; for a result when requestCode >= 0. False when no activity handles it.
     */
    public static boolean route(Context context, String url, Map<String, String> params, Map<String, String> stringExtras, Bundle extras, int requestCode) {
        if (context == null) {
            return false;
        }
        return open(Nav.from(context), url, params, stringExtras, extras, requestCode);
    }

    public static boolean route(Fragment fragment, String url, Map<String, String> params, Map<String, String> stringExtras, Bundle extras, int requestCode) {
        if (fragment == null || fragment.getContext() == null) {
            return false;
        }
        return open(Nav.from(fragment), url, params, stringExtras, extras, requestCode);
    }

    private static boolean open(Nav nav, String url, Map<String, String> params, Map<String, String> stringExtras, Bundle extras, int requestCode) {
        if (url == null || url.isEmpty()) {
            return false;
        }
        if (requestCode >= 0) {
            nav.forResult(requestCode);
        }
        if (extras != null) {
            nav.withExtras(extras);
        }
        if (stringExtras != null) {
            Bundle bundle = new Bundle();
            for (Map.Entry<String, String> e : stringExtras.entrySet()) {
                bundle.putString(e.getKey(), e.getValue());
            }
            nav.withExtras(bundle);
        }
        return nav.toUri(appendParams(url, params));
    }

    private static String appendParams(String url, Map<String, String> params) {
        if (params == null || params.isEmpty()) {
            return url;
        }
        Uri.Builder builder = Uri.parse(url).buildUpon();
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (e.getKey() != null && e.getValue() != null) {
                builder.appendQueryParameter(e.getKey(), e.getValue());
            }
        }
        return builder.build().toString();
    }
}
