// Stand-in for the Flutter embedding's ShimPluginRegistry: v1 registrars over a v2 FlutterEngine, in-process.
package io.flutter.embedding.engine.plugins.shim;

import android.app.Activity;
import android.content.Context;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.PluginRegistry;
import io.flutter.plugin.platform.PlatformViewRegistry;
import io.flutter.view.TextureRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registrars share the engine's messenger, textures, platform views and assets. The activity and
 * the listeners come from one ActivityAware plugin added to the engine (shared by every shim on it).
 */
public class ShimPluginRegistry implements PluginRegistry {
    private final Map<String, Object> published = new HashMap<>();
    private final Aggregate aggregate;

    public ShimPluginRegistry(FlutterEngine engine) {
        if (!engine.getPlugins().has(Aggregate.class)) {
            engine.getPlugins().add(new Aggregate());
        }
        aggregate = (Aggregate) engine.getPlugins().get(Aggregate.class);
    }

    @Override
    public Registrar registrarFor(String pluginKey) {
        if (published.containsKey(pluginKey)) {
            throw new IllegalStateException("Plugin key " + pluginKey + " is already in use");
        }
        published.put(pluginKey, null);
        ShimRegistrar registrar = new ShimRegistrar(pluginKey);
        aggregate.registrars.add(registrar);
        return registrar;
    }

    @Override
    public boolean hasPlugin(String pluginKey) {
        return published.containsKey(pluginKey);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T valuePublishedByPlugin(String pluginKey) {
        return (T) published.get(pluginKey);
    }

    private static final class Aggregate implements FlutterPlugin, ActivityAware {
        final List<ShimRegistrar> registrars = new ArrayList<>();
        FlutterPluginBinding binding;
        ActivityPluginBinding activityBinding;

        @Override
        public void onAttachedToEngine(FlutterPluginBinding binding) {
            this.binding = binding;
        }

        @Override
        public void onDetachedFromEngine(FlutterPluginBinding binding) {
        }

        @Override
        public void onAttachedToActivity(ActivityPluginBinding binding) {
            activityBinding = binding;
            for (ShimRegistrar registrar : registrars) {
                registrar.addListenersTo(binding);
            }
        }

        @Override
        public void onDetachedFromActivityForConfigChanges() {
            onDetachedFromActivity();
        }

        @Override
        public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
            onAttachedToActivity(binding);
        }

        @Override
        public void onDetachedFromActivity() {
            if (activityBinding != null) {
                for (ShimRegistrar registrar : registrars) {
                    registrar.removeListenersFrom(activityBinding);
                }
            }
            activityBinding = null;
        }
    }

    private final class ShimRegistrar implements Registrar {
        private final String pluginKey;
        private final List<NewIntentListener> newIntentListeners = new ArrayList<>();
        private final List<ActivityResultListener> activityResultListeners = new ArrayList<>();
        private final List<RequestPermissionsResultListener> permissionListeners = new ArrayList<>();

        ShimRegistrar(String pluginKey) {
            this.pluginKey = pluginKey;
        }

        @Override
        public Activity activity() {
            return aggregate.activityBinding == null ? null : aggregate.activityBinding.getActivity();
        }

        @Override
        public Context context() {
            return aggregate.binding.getApplicationContext();
        }

        @Override
        public Context activeContext() {
            Activity activity = activity();
            return activity != null ? activity : context();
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
        public PlatformViewRegistry platformViewRegistry() {
            return aggregate.binding.getPlatformViewRegistry();
        }

        @Override
        public String lookupKeyForAsset(String asset) {
            return aggregate.binding.getFlutterAssets().getAssetFilePathByName(asset);
        }

        @Override
        public String lookupKeyForAsset(String asset, String packageName) {
            return aggregate.binding.getFlutterAssets().getAssetFilePathByName(asset, packageName);
        }

        @Override
        public Registrar publish(Object value) {
            published.put(pluginKey, value);
            return this;
        }

        @Override
        public Registrar addRequestPermissionsResultListener(RequestPermissionsResultListener listener) {
            permissionListeners.add(listener);
            if (aggregate.activityBinding != null) {
                aggregate.activityBinding.addRequestPermissionsResultListener(listener);
            }
            return this;
        }

        @Override
        public Registrar addActivityResultListener(ActivityResultListener listener) {
            activityResultListeners.add(listener);
            if (aggregate.activityBinding != null) {
                aggregate.activityBinding.addActivityResultListener(listener);
            }
            return this;
        }

        @Override
        public Registrar addNewIntentListener(NewIntentListener listener) {
            newIntentListeners.add(listener);
            if (aggregate.activityBinding != null) {
                aggregate.activityBinding.addOnNewIntentListener(listener);
            }
            return this;
        }

        void addListenersTo(ActivityPluginBinding binding) {
            newIntentListeners.forEach(binding::addOnNewIntentListener);
            activityResultListeners.forEach(binding::addActivityResultListener);
            permissionListeners.forEach(binding::addRequestPermissionsResultListener);
        }

        void removeListenersFrom(ActivityPluginBinding binding) {
            newIntentListeners.forEach(binding::removeOnNewIntentListener);
            activityResultListeners.forEach(binding::removeActivityResultListener);
            permissionListeners.forEach(binding::removeRequestPermissionsResultListener);
        }
    }
}
