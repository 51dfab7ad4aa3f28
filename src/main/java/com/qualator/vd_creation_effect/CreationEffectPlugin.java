/*
 * Flutter plugin that passes one engine attachment on to two bundled plugins. On attach it adds
 * both to the engine's plugin registry, then calls onSafeAttachedToEngine on each with the same
 * binding; on detach it calls onSafeDetachedFromEngine on both in the same order.
 */
package com.qualator.vd_creation_effect;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.FlutterPlugin;

public class CreationEffectPlugin implements FlutterPlugin {

    /**
     * Both instances are created with this object, so every attach and detach works on the same
     * pair.
     */
    brirozo.creationeffect.CreationEffectPlugin effectPlugin = new brirozo.creationeffect.CreationEffectPlugin();
    brirozo.creationmusic.CreationMusicPlugin musicPlugin = new brirozo.creationmusic.CreationMusicPlugin();

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        FlutterEngine flutterEngine = binding.getFlutterEngine();
        flutterEngine.getPlugins().add(effectPlugin);
        flutterEngine.getPlugins().add(musicPlugin);

        effectPlugin.onSafeAttachedToEngine(binding);
        musicPlugin.onSafeAttachedToEngine(binding);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        effectPlugin.onSafeDetachedFromEngine(binding);
        musicPlugin.onSafeDetachedFromEngine(binding);
    }
}
