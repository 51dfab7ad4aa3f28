// Stands in for the follow module's FollowShareHelper: the share SDK is not here, so each share is
// recorded locally (title/url of the feed) in memory.
package com.jalnelix.android.wdb.follow.util;

import android.content.Context;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class FollowShareHelper {
    private static final List<JSONObject> SHARED = new ArrayList<>();

    public static void share(Context context, JSONObject feed) {
        if (context != null && feed != null) {
            SHARED.add(feed);
        }
    }
}
