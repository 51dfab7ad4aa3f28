// Stand-in for the Flutter embedding's v1 PluginRegistry (registrars and activity listener interfaces).
package io.flutter.plugin.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import io.flutter.plugin.platform.PlatformViewRegistry;
import io.flutter.view.TextureRegistry;

/** Implemented over a v2 engine by io.flutter.embedding.engine.plugins.shim.ShimPluginRegistry. */
public interface PluginRegistry {
    /** Each key may be asked for once per registry. */
    Registrar registrarFor(String pluginKey);

    /** True once registrarFor(pluginKey) was called. */
    boolean hasPlugin(String pluginKey);

    /** The value given to Registrar.publish, or null. */
    <T> T valuePublishedByPlugin(String pluginKey);

    interface Registrar {
        /** The attached activity, or null. */
        Activity activity();

        Context context();

        /** The activity if attached, else the application context. */
        Context activeContext();

        BinaryMessenger messenger();

        TextureRegistry textures();

        PlatformViewRegistry platformViewRegistry();

        String lookupKeyForAsset(String asset);

        String lookupKeyForAsset(String asset, String packageName);

        Registrar publish(Object value);

        Registrar addRequestPermissionsResultListener(RequestPermissionsResultListener listener);

        Registrar addActivityResultListener(ActivityResultListener listener);

        Registrar addNewIntentListener(NewIntentListener listener);
    }

    interface RequestPermissionsResultListener {
        boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }

    interface ActivityResultListener {
        boolean onActivityResult(int requestCode, int resultCode, Intent data);
    }

    interface NewIntentListener {
        boolean onNewIntent(Intent intent);
    }
}
