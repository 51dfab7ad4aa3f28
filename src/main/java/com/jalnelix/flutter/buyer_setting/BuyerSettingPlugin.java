/*
 * A Flutter plugin that registers the two settings channels when it is attached to an engine; its
 * own onMethodCall answers every call as not implemented.
 */
package com.jalnelix.flutter.buyer_setting;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class BuyerSettingPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        result.notImplemented();
    }

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
        // Both handlers receive the binding's messenger and application context.
        BuyerSettingsHandler.register(binding);
        NotifySettingHandler.register(binding);
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
    }
}
