// Stand-in for the dynamic-config library's protocol fetcher: answers a page key with its route url (without flutter-path when the page is downgraded).
package com.jalnelix.android.lib.vdynamic.route.fetcher;

import android.net.Uri;

import com.jalnelix.android.lib.vdynamic.VDynamic;
import com.jalnelix.android.lib.vdynamic.config.DynamicConfigManager;

public class ProtocolFetcher {
    private static final String FLUTTER_PATH = "flutter-path";

    /** The page's route url from the route table, or null for an unknown key. */
    public String getProtocol(String pageKey) {
        String url = DynamicConfigManager.INSTANCE.getPageUrl(pageKey);
        if (url == null || !VDynamic.INSTANCE.getRouteConfig().getFlutterRouteConfig().isPageDowngraded(pageKey)) {
            return url;
        }
        Uri uri = Uri.parse(url);
        Uri.Builder builder = uri.buildUpon().clearQuery();
        for (String name : uri.getQueryParameterNames()) {
            if (!FLUTTER_PATH.equals(name)) {
                for (String value : uri.getQueryParameters(name)) {
                    builder.appendQueryParameter(name, value);
                }
            }
        }
        return builder.build().toString();
    }
}
