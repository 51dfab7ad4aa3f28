// Stand-in for the maker's material library (materialbox): a music material resolved to a local file.
package com.jalnelix.android.lib.media.materialbox.model;

public class MusicMaterial {
    private final String path;

    public MusicMaterial(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
