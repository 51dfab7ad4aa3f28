/*
 * Attaches the app's plugin set to one engine. registerWith creates a fresh instance of each
 * listed plugin class and adds it to the given engine's registry, in the order written.
 */
package io.flutter.plugins;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Adds each plugin package's plugin to a new engine. The engine calls it by reflection.
 */
@Keep
public final class GeneratedPluginRegistrant {
  /**
   * Adding to the registry attaches each plugin to the engine, so its channels exist once this
   * call returns.
   */
  public static void registerWith(@NonNull FlutterEngine flutterEngine) {
    flutterEngine.getPlugins().add(new com.jalnelix.flutter.buyer_base.BuyerBasePlugin());
    flutterEngine.getPlugins().add(new com.jalnelix.flutter.vd_texture.VdTexturePlugin());
    flutterEngine.getPlugins().add(new com.jalnelix.flutter.u3rd_ad.vad_3rd.VadPlugin());
    flutterEngine.getPlugins().add(new brirozo.player.VideoPlayerPlugin());
    flutterEngine.getPlugins().add(new com.qualator.vd_creation_effect.VdCreationEffectPlugin());
    flutterEngine.getPlugins().add(new com.jalnelix.flutter.buyer_assemble.BuyerAssemblePlugin());
    flutterEngine.getPlugins().add(new com.jalnelix.flutter.buyer_setting.BuyerSettingPlugin());
    flutterEngine.getPlugins().add(new com.example.buyer_recycle.BuyerRecyclePlugin());
    flutterEngine.getPlugins().add(new com.example.vd_flutter_apm.FlutterApmPlugin());
  }
}
