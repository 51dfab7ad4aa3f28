/*
 * Registers this app's plugin with a Flutter plugin registry at most once per registry, marking it
 * by claiming a registrar under this class's canonical name; registerWithV2 attaches the plugin to
 * an engine through a binding instead.
 */
package io.flutter.plugins;

import brirozo.plugins.FlutterPluginRegistry;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.PluginRegistry;

public class AppPluginRegistrant {
  public static void registerWith(PluginRegistry registry) {
    if (alreadyRegisteredWith(registry)) {
      return;
    }
    FlutterPluginRegistry.registerWith(registry.registrarFor("com.jalnelix.flutter.wdbbusinessplugin.WdbBusinessPlugin"));
  }

  private static boolean alreadyRegisteredWith(PluginRegistry registry) {
    final String key = AppPluginRegistrant.class.getCanonicalName();
    if (registry.hasPlugin(key)) {
      return true;
    }
    // Claiming the key is the mark: later calls on the same registry see hasPlugin true and skip
    // registration.
    registry.registrarFor(key);
    return false;
  }

  public static void registerWithV2(FlutterPlugin.FlutterPluginBinding binding) {
    FlutterPluginRegistry.attachToEngine(binding);
  }
}
