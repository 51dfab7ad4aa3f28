package com.jalnelix.flutter.vd_texture;

import android.view.Surface;

import brirozo.surface.BaseResDraw;

import io.flutter.view.TextureRegistry;

/**
 * Wraps a Flutter SurfaceTextureEntry; subclasses supply the Surface an image is drawn onto and
 * handle its release.
 */
public abstract class BaseTexture {

    protected TextureRegistry.SurfaceTextureEntry entry;

    public BaseTexture(TextureRegistry.SurfaceTextureEntry entry) {
        this.entry = entry;
    }

    /**
     * Returns the id of the Flutter texture, or 0 when there is no entry.
     */
    public long getTextureId() {
        if (entry == null) {
            return 0;
        }
        return entry.id();
    }

    public abstract void setImage(BaseResDraw drawer, String fit);

    public abstract Surface getSurface();

    public abstract void release();
}
