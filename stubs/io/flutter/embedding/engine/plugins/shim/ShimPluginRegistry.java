// Stand-in for the Flutter embedding's ShimPluginRegistry: v1 registrars over a v2 FlutterEngine, in-process.
package io.flutter.embedding.engine.plugins.shim;

import android.content.Context;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.PluginRegistry;
import io.flutter.view.TextureRegistry;

import java.util.HashSet;
import java.util.Set;

/**
 * Registrars share the engine's messenger, textures and assets, taken from one plugin added to the
 * engine (shared by every shim on it).
 */
public class ShimPluginRegistry implements PluginRegistry {
    private final Set<String> pluginKeys = new HashSet<>();
    private final Aggregate aggregate;

    public ShimPluginRegistry(FlutterEngine engine) {
        if (!engine.getPlugins().has(Aggregate.class)) {
            engine.getPlugins().add(new Aggregate());
        }
        aggregate = (Aggregate) engine.getPlugins().get(Aggregate.class);
    }

    @Override
    public Registrar registrarFor(String pluginKey) {
        if (!pluginKeys.add(pluginKey)) {
            throw new IllegalStateException("Plugin key " + pluginKey + " is already in use");
        }
        return new ShimRegistrar();
    }

    @Override
    public boolean hasPlugin(String pluginKey) {
        return pluginKeys.contains(pluginKey);
    }

    private static final class Aggregate implements FlutterPlugin {
        FlutterPluginBinding binding;

        @Override
        public void onAttachedToEngine(FlutterPluginBinding binding) {
            this.binding = binding;
        }

        /**
         * This stub leaves the body empty. In the Flutter shim, the aggregate also holds every
         * registrar and passes engine detach and activity events on to them. The registrars made
         * here get no such callbacks.
         */
        @Override
        public void onDetachedFromEngine(FlutterPluginBinding binding) {
        }
    }

    private final class ShimRegistrar implements Registrar {
        @Override
        public Context context() {
            return aggregate.binding.getApplicationContext();
        }

        @Override
        public BinaryMessenger messenger() {
            return aggregate.binding.getBinaryMessenger();
        }

        @Override
        public TextureRegistry textures() {
            return aggregate.binding.getTextureRegistry();
        }

        @Override
        public String lookupKeyForAsset(String asset) {
            return aggregate.binding.getFlutterAssets().getAssetFilePathByName(asset);
        }

        @Override
        public String lookupKeyForAsset(String asset, String packageName) {
            return aggregate.binding.getFlutterAssets().getAssetFilePathByName(asset, packageName);
        }
    }
}
