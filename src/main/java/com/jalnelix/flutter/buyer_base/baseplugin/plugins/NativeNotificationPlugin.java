/*
 * Registers the wdb_native_notification_channel method channel and answers every call on it with a
 * null success, whatever the method or arguments.
 */
package com.jalnelix.flutter.buyer_base.baseplugin.plugins;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import brirozo.base.SafeFlutterPlugin;
import brirozo.base.SafeMethodCallHandler;

public class NativeNotificationPlugin extends SafeFlutterPlugin {

    private static MethodChannel channel;

    @Override
    public void onSafeAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
        channel = new MethodChannel(
                binding.getBinaryMessenger(),
                "wdb_native_notification_channel");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onSafeDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        channel = null;
    }

    @Override
    protected void onSafeMethodCall(final MethodCall call, final SafeMethodCallHandler.SafeResult result) throws Exception {
        // Method name and arguments are ignored, so the Dart side never gets notImplemented or an
        // error from this channel.
        result.success(null);
    }
}
