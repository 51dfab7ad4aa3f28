// Stands in for the company Weex container's WeexConfig.
package com.jalnelix.android.wdb.weex.util;

/** Joins the Weex base url (settable) and a page path. */
public class WeexConfig {
    private static String baseUrl = "https://weex.example.com/";

    public static void setBaseUrl(String url) {
        baseUrl = url;
    }

    public static String getTotalUrl(String path) {
        String base = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
        return base + (path.startsWith("/") ? path.substring(1) : path);
    }
}
