// Stand-in for the Flutter embedding's TextureRegistry: in-process, no engine.
package io.flutter.view;

import android.graphics.SurfaceTexture;

/** The engine's registry is FlutterEngine.getRenderer(); tests look entries up there by id. */
public interface TextureRegistry {
    SurfaceTextureEntry createSurfaceTexture();

    interface SurfaceTextureEntry {
        /** A real android.graphics.SurfaceTexture (detached from any GL context). */
        SurfaceTexture surfaceTexture();

        /** Increasing, starting at 0. */
        long id();

        void release();
    }
}
