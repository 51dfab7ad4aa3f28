package com.qualator.vd_creation_effect;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.FlutterPlugin;

/**
 * VdCreationEffectPlugin
 */
public class VdCreationEffectPlugin implements FlutterPlugin {

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        FlutterEngine engine = binding.getFlutterEngine();
        // Both sub-plugins are registered with the engine and then attached directly with the same
        // binding; detach follows the same order.
        engine.getPlugins().add(creationPlugin);
        engine.getPlugins().add(effectPlugin);
        creationPlugin.onSafeAttachedToEngine(binding);
        effectPlugin.onSafeAttachedToEngine(binding);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        creationPlugin.onSafeDetachedFromEngine(binding);
        effectPlugin.onSafeDetachedFromEngine(binding);
    }

    brirozo.creationeffect.CreationEffectPlugin creationPlugin = new brirozo.creationeffect.CreationEffectPlugin();
    brirozo.creationmusic.CreationMusicPlugin effectPlugin = new brirozo.creationmusic.CreationMusicPlugin();
}
