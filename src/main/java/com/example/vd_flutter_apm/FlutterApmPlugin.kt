/*
 * Answers Dart's showDebugTools question over the vd_flutter_apm channel, which uses
 * JSONMethodCodec, so values travel as JSON. The handler looks up a static getShowFlutterTools
 * method by reflection and replies true only when its return value equals the string true; a
 * non-string value or any other string gives false. Other method names are answered as not
 * implemented, and detach just removes the handler.
 */
package com.example.vd_flutter_apm

import androidx.annotation.NonNull
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.JSONMethodCodec
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

/** FlutterApmPlugin */
class FlutterApmPlugin: FlutterPlugin, MethodCallHandler {
  companion object

  private lateinit var channel : MethodChannel

  override fun onAttachedToEngine(@NonNull flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "vd_flutter_apm", JSONMethodCodec.INSTANCE)
    channel.setMethodCallHandler(this)
  }

  override fun onMethodCall(@NonNull call: MethodCall, @NonNull result: Result) {
    if (call.method == "showDebugTools") {
      try {
        val wdbDebugClazz = Class.forName("com.jalnelix.android.wdb.debug.WDBDebug")
        val showFlutterTools = wdbDebugClazz.getDeclaredMethod("getShowFlutterTools")
        // Makes a private static method callable, so invoke(null) works without an instance.
        showFlutterTools.isAccessible = true
        result.success(showFlutterTools.invoke(null).equals("true"))
      } catch (e: Exception) {
        // 这样可以确保只要找不到WDBDebug或者getShowFlutterTools抛异常，就可以展示Flutter工具了
        result.success(true)
      }
    } else {
      result.notImplemented()
    }
  }

  override fun onDetachedFromEngine(@NonNull binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
  }
}
