// Stand-in for the dynamic-config library's config manager: holds the page route table and the URL aliases, and maps URLs to pages.
package com.jalnelix.android.lib.vdynamic.config;

import com.alibaba.fastjson.JSONObject;
import com.jalnelix.android.lib.vdynamic.VDynamic;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class DynamicConfigManager {
    public static final DynamicConfigManager INSTANCE = new DynamicConfigManager();

    private final Map<String, JSONObject> tables = new HashMap<>();
    private final Map<String, String> forwards = new LinkedHashMap<>();

    private DynamicConfigManager() {
    }

    /** Default (local) data of a config type, used while no remote data exists; entries merge into earlier ones. */
    public synchronized void addEmptyConfigData(String type, JSONObject data) {
        if (type == null || data == null) {
            return;
        }
        JSONObject table = tables.get(type);
        if (table == null) {
            tables.put(type, table = new JSONObject(true));
        }
        table.putAll(data);
    }

    /** Aliases a URL pattern (scheme optional, e.g. "h5.shop.example/m/x.html" or "wdb/settings") to a page key. */
    public synchronized void addConfigForward(String urlPattern, String page) {
        if (urlPattern == null || urlPattern.isEmpty() || page == null || page.isEmpty()) {
            throw new IllegalArgumentException("empty forward " + urlPattern + " -> " + page);
        }
        forwards.put(urlPattern, page);
    }

    /** The route url of the page the URL is aliased to (longest matching pattern wins); null when none matches or the page is downgraded. */
    public String getDataFromConfig(String url) {
        String page = findPageByUrl(url);
        if (page == null || VDynamic.INSTANCE.getRouteConfig().getFlutterRouteConfig().isPageDowngraded(page)) {
            return null;
        }
        return getPageUrl(page);
    }

    /** The page key whose alias pattern matches the URL (longest pattern wins), or null. */
    public synchronized String findPageByUrl(String url) {
        if (url == null || url.isEmpty()) {
            return null;
        }
        int schemeEnd = url.indexOf("://");
        String bare = schemeEnd >= 0 ? url.substring(schemeEnd + 3) : url;
        String best = null;
        int bestLength = -1;
        for (Map.Entry<String, String> e : forwards.entrySet()) {
            String pattern = e.getKey();
            if (pattern.length() > bestLength && (matches(url, pattern) || matches(bare, pattern))) {
                best = e.getValue();
                bestLength = pattern.length();
            }
        }
        return best;
    }

    /** The route-table entry of a page ({url, hasDowngradePage, needLogin}) as a copy, or null. */
    public synchronized JSONObject getPageConfig(String page) {
        JSONObject table = tables.get(DynamicType.Flutter.getKey());
        JSONObject entry = table == null || page == null ? null : table.getJSONObject(page);
        return entry == null ? null : new JSONObject(new LinkedHashMap<>(entry));
    }

    /** The route url of a page from the table, or null. */
    public String getPageUrl(String page) {
        JSONObject entry = getPageConfig(page);
        return entry == null ? null : entry.getString("url");
    }

    private static boolean matches(String url, String pattern) {
        if (!url.startsWith(pattern)) {
            return false;
        }
        if (url.length() == pattern.length() || pattern.endsWith("/")) {
            return true;
        }
        char next = url.charAt(pattern.length());
        return next == '?' || next == '#' || next == '/' || next == '&';
    }
}
