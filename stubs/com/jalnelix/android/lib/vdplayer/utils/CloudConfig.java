// Stand-in for the maker's video player library (vdplayer): remote switches; no server, so defaults hold.
package com.jalnelix.android.lib.vdplayer.utils;

public class CloudConfig {
    private static final CloudConfig INSTANCE = new CloudConfig();

    public static CloudConfig getInstance() {
        return INSTANCE;
    }

    public boolean getBooleanConfig(String key, boolean defaultValue) {
        return defaultValue;
    }
}
