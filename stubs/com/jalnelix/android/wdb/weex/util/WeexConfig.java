// Stands in for the company Weex container's WeexConfig.
package com.jalnelix.android.wdb.weex.util;

/** Joins the Weex base url and a page path. */
public class WeexConfig {
    private static final String BASE_URL = "https://weex.example.com/";

    public static String getTotalUrl(String path) {
        return BASE_URL + (path.startsWith("/") ? path.substring(1) : path);
    }
}
