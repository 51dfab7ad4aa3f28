/*
 * Registers the feed-send plugin under both Flutter embeddings. The static v1 path hands the
 * registrar to the plugin's own registerWith, and the v2 path adds a new instance to the attaching
 * engine's registry.
 */
package com.jalnelix.flutter.wdbbusinessplugin.plugins;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.PluginRegistry;

/**
 * 业务插件入口: registers WdbFeedSendPlugin ("wdb_feed_send") with v1 registrars and v2 engines.
 */
public class WdbBusinessPlugin implements FlutterPlugin {

    public static void registerWith(PluginRegistry.Registrar registrar) {
        WdbFeedSendPlugin.registerWith(registrar);
    }

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        binding.getFlutterEngine().getPlugins().add(new WdbFeedSendPlugin());
    }

    /**
     * Nothing is released here; the instance added on attach stays in the engine's registry.
     */
    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
    }
}
