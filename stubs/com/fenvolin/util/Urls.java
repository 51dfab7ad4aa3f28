// Stands in for the company util library's Urls: builds scheme://host/path?query#fragment.
package com.fenvolin.util;

import android.net.Uri;

import java.util.Map;

public class Urls {
    public static String generateUrl(String scheme, String host, String path, Map<String, String> params, String fragment) {
        Uri.Builder builder = new Uri.Builder().scheme(scheme).authority(host).path(path);
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                builder.appendQueryParameter(e.getKey(), e.getValue());
            }
        }
        if (fragment != null) {
            builder.fragment(fragment);
        }
        return builder.build().toString();
    }
}
