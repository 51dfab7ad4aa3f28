// Stands in for the search module's SearchCacheAgent: search history kept in SharedPreferences
// ("search_cache"); clearing empties it.
package com.jalnelix.android.wdb.search.util;

import android.content.Context;

public class SearchCacheAgent {
    private static final SearchCacheAgent INSTANCE = new SearchCacheAgent();

    public static SearchCacheAgent getInstance() {
        return INSTANCE;
    }

    public void clearAllCache(Context context) {
        context.getSharedPreferences("search_cache", Context.MODE_PRIVATE).edit().clear().apply();
    }
}
