// Stand-in for the maker's material library (materialbox): an effect material resolved to a local file.
package com.jalnelix.android.lib.media.materialbox.model;

public class FilterMaterial {
    private final String resourcePath;

    public FilterMaterial(String resourcePath) {
        this.resourcePath = resourcePath;
    }

    public String getResourcePath() {
        return resourcePath;
    }
}
