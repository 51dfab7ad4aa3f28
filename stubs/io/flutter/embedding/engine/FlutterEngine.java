// Stand-in for the Flutter embedding's FlutterEngine: in-process, no Dart VM and no rendering.
package io.flutter.embedding.engine;

import android.content.Context;
import android.util.Log;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.renderer.FlutterRenderer;
import io.flutter.plugin.platform.PlatformViewRegistry;

import java.lang.reflect.InvocationTargetException;

/**
 * On creation it calls io.flutter.plugins.GeneratedPluginRegistrant.registerWith(FlutterEngine)
 * by reflection (skipped if the class is missing; a thrown error is logged).
 * For tests: getDartExecutor() plays Dart, getRenderer() holds the textures (lookup by id),
 * getPlatformViewRegistry() holds the platform view factories and created views.
 */
public class FlutterEngine {
    private static final String TAG = "FlutterEngine";

    private final DartExecutor dartExecutor = new DartExecutor();
    private final FlutterRenderer renderer = new FlutterRenderer();
    private final PlatformViewRegistry platformViewRegistry = new PlatformViewRegistry();
    private final FlutterEngineConnectionRegistry pluginRegistry;

    public FlutterEngine(Context context) {
        Context applicationContext = context.getApplicationContext();
        pluginRegistry = new FlutterEngineConnectionRegistry(
                applicationContext != null ? applicationContext : context, this);
        registerGeneratedPlugins();
    }

    private void registerGeneratedPlugins() {
        try {
            Class.forName("io.flutter.plugins.GeneratedPluginRegistrant")
                    .getDeclaredMethod("registerWith", FlutterEngine.class)
                    .invoke(null, this);
        } catch (ClassNotFoundException e) {
            // no generated registrant: nothing to register
        } catch (InvocationTargetException e) {
            Log.e(TAG, "GeneratedPluginRegistrant.registerWith failed", e.getCause());
        } catch (ReflectiveOperationException e) {
            Log.e(TAG, "Could not call GeneratedPluginRegistrant.registerWith", e);
        }
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public FlutterEngineConnectionRegistry getPlugins() {
        return pluginRegistry;
    }

    public FlutterRenderer getRenderer() {
        return renderer;
    }

    public PlatformViewRegistry getPlatformViewRegistry() {
        return platformViewRegistry;
    }
}
