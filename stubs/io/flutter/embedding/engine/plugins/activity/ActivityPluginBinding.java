// Stand-in for the Flutter embedding's ActivityPluginBinding: in-process, no engine.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

import io.flutter.plugin.common.PluginRegistry;

/** Listeners are called by FlutterEngineConnectionRegistry.onNewIntent. */
public interface ActivityPluginBinding {
    Activity getActivity();

    void addOnNewIntentListener(PluginRegistry.NewIntentListener listener);

    void removeOnNewIntentListener(PluginRegistry.NewIntentListener listener);
}
