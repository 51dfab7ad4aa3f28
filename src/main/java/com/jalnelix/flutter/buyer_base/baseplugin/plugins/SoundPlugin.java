/*
 * Bridges three sound calls from Flutter on the "wdb_app_sound_plugin" channel to the
 * SoundPoolHelper singleton: it plays a named sound, stores the play-sound switch and reads that
 * switch back. The channel sits in a static field, so the latest attach overwrites it and detach
 * clears it for every instance.
 */
package com.jalnelix.flutter.buyer_base.baseplugin.plugins;

import com.jalnelix.android.wdb.business.tool.AppUtil;
import com.jalnelix.android.wdb.business.tool.SoundPoolHelper;

import brirozo.base.SafeFlutterPlugin;
import brirozo.base.SafeMethodCallHandler;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

public class SoundPlugin extends SafeFlutterPlugin {

  private static MethodChannel channel = null;

  @Override
  public void onSafeAttachedToEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
    channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "wdb_app_sound_plugin");
    channel.setMethodCallHandler(this);
  }

  @Override
  public void onSafeDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
    channel = null;
  }

  @Override
  protected void onSafeMethodCall(MethodCall call, SafeMethodCallHandler.SafeResult result) throws Exception {

    switch (call.method) {
      case "playSound": {
        Map params = (Map) call.arguments;

        // soundType must be present and must spell a VDSoundEnum constant exactly, because valueOf
        // throws IllegalArgumentException for any other name.
        String soundType = params.get("soundType").toString();

        SoundPoolHelper.getInstance().play(
            AppUtil.getAppContext(),
            SoundPoolHelper.VDSoundEnum.valueOf(soundType),
            false
        );

        result.success(null);
        break;
      }

      case "saveCanPlaySound": {
        Map map = (Map) call.arguments;

        // The cast and unboxing require canPlaySound to arrive as a non-null boolean.
        boolean canPlaySound = (boolean) map.get("canPlaySound");

        SoundPoolHelper.getInstance().syncCanPlaySoundSwitch(canPlaySound);

        result.success(null);
        break;
      }

      case "canPlaySound": {
        result.success(SoundPoolHelper.getInstance().loadCanPlaySoundSwitch());
        break;
      }
    }
  }
}
