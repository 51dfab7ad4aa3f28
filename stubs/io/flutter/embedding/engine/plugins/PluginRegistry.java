// Stand-in for the Flutter embedding's v2 plugin PluginRegistry: in-process, no engine.
package io.flutter.embedding.engine.plugins;

public interface PluginRegistry {
    /** Skips a plugin whose class was already added. */
    void add(FlutterPlugin plugin);

    boolean has(Class<? extends FlutterPlugin> pluginClass);

    FlutterPlugin get(Class<? extends FlutterPlugin> pluginClass);
}
