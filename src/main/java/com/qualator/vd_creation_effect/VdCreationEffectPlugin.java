/*
 * Bundles two sub-plugins, one for creation effects and one for creation music, behind a single
 * Flutter plugin entry point. Attaching adds both to the engine's plugin registry and then calls
 * their safe attach hooks with the same binding. Detaching calls only their safe detach hooks.
 */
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
        engine.getPlugins().add(effectPlugin);
        engine.getPlugins().add(musicPlugin);
        effectPlugin.onSafeAttachedToEngine(binding);
        musicPlugin.onSafeAttachedToEngine(binding);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        effectPlugin.onSafeDetachedFromEngine(binding);
        musicPlugin.onSafeDetachedFromEngine(binding);
    }

    /**
     * Created once per instance, so attach and detach always act on the same two objects.
     */
    brirozo.creationeffect.CreationEffectPlugin effectPlugin = new brirozo.creationeffect.CreationEffectPlugin();
    brirozo.creationmusic.CreationMusicPlugin musicPlugin = new brirozo.creationmusic.CreationMusicPlugin();
}
