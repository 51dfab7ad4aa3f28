// Stand-in for the dynamic-config library's config types; the key names a config table.
package com.jalnelix.android.lib.vdynamic.config;

public enum DynamicType {
    Flutter("flutter");

    private final String key;

    DynamicType(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
