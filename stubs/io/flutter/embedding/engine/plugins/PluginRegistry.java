// Stand-in for the Flutter embedding's v2 plugin PluginRegistry: in-process, no engine.
package io.flutter.embedding.engine.plugins;

import java.util.Set;

public interface PluginRegistry {
    /** Skips a plugin whose class was already added. */
    void add(FlutterPlugin plugin);

    void add(Set<FlutterPlugin> plugins);

    boolean has(Class<? extends FlutterPlugin> pluginClass);

    FlutterPlugin get(Class<? extends FlutterPlugin> pluginClass);

    void remove(Class<? extends FlutterPlugin> pluginClass);

    void removeAll();
}
