/*
 * Answers "getConfig" over "wdb_weex_plugin" with the full URL that the Weex config builds for a
 * given path. A null or empty path gets an empty string.
 */
package com.jalnelix.flutter.buyer_base.baseplugin.plugins;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.jalnelix.android.wdb.weex.util.WeexConfig;

import brirozo.base.SafeFlutterPlugin;
import brirozo.base.SafeMethodCallHandler.SafeResult;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class WeexConfigPlugin extends SafeFlutterPlugin {
    private static MethodChannel channel;

    @Override
    public void onSafeAttachedToEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        channel = new MethodChannel(binding.getBinaryMessenger(), "wdb_weex_plugin");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onSafeDetachedFromEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        // Clears the messenger's handler for the channel name before dropping the reference, so
        // messages on that name no longer reach this plugin after detach.
        binding.getBinaryMessenger().setMessageHandler("wdb_weex_plugin", null);
        channel = null;
    }

    @Override
    protected void onSafeMethodCall(@NonNull MethodCall call, @NonNull SafeResult result) {
        switch (call.method) {
            case "getConfig":
                String path = call.argument("path");
                if (TextUtils.isEmpty(path)) {
                    result.success("");
                } else {
                    // Whatever getTotalUrl returns for the path is passed to Dart unchanged.
                    result.success(WeexConfig.getTotalUrl(path));
                }
                break;
            default:
                result.notImplemented();
                break;
        }
    }
}
