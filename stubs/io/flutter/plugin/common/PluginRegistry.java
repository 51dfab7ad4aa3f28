// Stand-in for the Flutter embedding's v1 PluginRegistry (registrars and the new-intent listener).
package io.flutter.plugin.common;

import android.content.Context;
import android.content.Intent;

import io.flutter.view.TextureRegistry;

/** Implemented over a v2 engine by io.flutter.embedding.engine.plugins.shim.ShimPluginRegistry. */
public interface PluginRegistry {
    /** Each key may be asked for once per registry. */
    Registrar registrarFor(String pluginKey);

    /** True once registrarFor(pluginKey) was called. */
    boolean hasPlugin(String pluginKey);

    interface Registrar {
        Context context();

        BinaryMessenger messenger();

        TextureRegistry textures();

        String lookupKeyForAsset(String asset);

        String lookupKeyForAsset(String asset, String packageName);
    }

    interface NewIntentListener {
        boolean onNewIntent(Intent intent);
    }
}
