/*
 * Relays media publishing progress and its final outcome from Dart to the CreativeFacade singleton
 * over the wdb_media_process channel. onSafeMethodCall maps each method name to a helper. Each
 * helper reads optional values from the argument map with defaults, calls the facade and replies
 * true. Success and failure details travel to the facade as extras on a new Intent.
 */
package com.jalnelix.flutter.buyer_base.baseplugin.plugins;

import android.content.Intent;

import com.jalnelix.android.lib.media.CreativeFacade;

import brirozo.base.SafeFlutterPlugin;
import brirozo.base.SafeMethodCallHandler;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public class MediaProcessPlugin extends SafeFlutterPlugin {

  private static MethodChannel channel;

  @Override
  public void onSafeAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
    channel = new MethodChannel(binding.getBinaryMessenger(), "wdb_media_process");
    channel.setMethodCallHandler(this);

  }

  @Override
  public void onSafeDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
    channel = null;
  }

  @Override
  public void onSafeMethodCall(MethodCall call, SafeMethodCallHandler.SafeResult result)
      throws Exception {
    // Arguments that are not a Map, including null, are replaced by an empty map, so every helper
    // sees only its defaults.
    Object args = call.arguments;
    Map<String, Object> arguments = new HashMap<>();
    if (args instanceof Map) arguments = (Map<String, Object>) args;
    switch (call.method) {
      case "showProcess":
        updateProgress(arguments, result);
        break;
      case "hideProcess":
        hideProcess(arguments, result);
        break;
      case "showSuccess":
        publishSuccess(arguments, result);
        break;
      case "showFail":
        publishFailure(arguments, result);
        break;
    }
  }

  /**
   * 更新进度
   */
  private void updateProgress(Map<String, Object> arguments,
                              SafeMethodCallHandler.SafeResult result) {

    // progress is 0 when the key is absent. The thumbnail path becomes "" when missing or not a
    // String, and the same rule covers every String argument below.
    int progress = arguments.containsKey("progress") ? (int) arguments.get("progress") : 0;
    String thumbnailFilePath = arguments.get("thumbnailFilePath") instanceof String
                      ? (String) arguments.get("thumbnailFilePath")
                      : "";
    CreativeFacade.getInstance().updatePublishProgress(progress, thumbnailFilePath);
    result.success(true);

  }

  /**
   * 隐藏进度
   */
  private void hideProcess(Map<String, Object> arguments,
                           SafeMethodCallHandler.SafeResult result) {

    CreativeFacade.getInstance().hidePublishProgress();
    result.success(true);

  }

  /**
   * 发布成功
   */
  private void publishSuccess(Map<String, Object> arguments,
                              SafeMethodCallHandler.SafeResult result) {

    CreativeFacade creativeFacade = CreativeFacade.getInstance();
    // Dart's jumpUrl is passed on under the extra name feedUrl.
    String feedUrl = arguments.get("jumpUrl") instanceof String
                     ? (String) arguments.get("jumpUrl")
                     : "";
    String thumbnailFilePath = arguments.get("thumbnailFilePath") instanceof String
                      ? (String) arguments.get("thumbnailFilePath")
                      : "";
    Intent data = new Intent();
    data.putExtra("feedUrl", feedUrl);
    data.putExtra("thumbnailFilePath", thumbnailFilePath);
    creativeFacade.publishResult(true, data);
    result.success(true);

  }

  /**
   * 发布失败
   */
  private void publishFailure(Map<String, Object> arguments,
                              SafeMethodCallHandler.SafeResult result) {

    CreativeFacade creativeFacade = CreativeFacade.getInstance();
    String thumbnailFilePath = arguments.get("thumbnailFilePath") instanceof String
                      ? (String) arguments.get("thumbnailFilePath")
                      : "";
    // failCode is -1 when the key is absent; the facade gets it together with the message and
    // thumbnail path, with the result flag false.
    int failCode = arguments.containsKey("failCode") ? (int) arguments.get("failCode") : -1;
    String failMsg = arguments.get("failMessage") instanceof String
                     ? (String) arguments.get("failMessage")
                     : "";
    Intent data = new Intent();
    data.putExtra("thumbnailFilePath", thumbnailFilePath);
    data.putExtra("failMessage", failMsg);
    data.putExtra("failCode", failCode);
    creativeFacade.publishResult(false, data);
    result.success(true);

  }

}
