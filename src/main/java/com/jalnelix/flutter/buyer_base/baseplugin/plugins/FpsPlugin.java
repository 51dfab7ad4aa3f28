/*
 * Reports the default display's refresh rate to Flutter over "wdb_fps_plugin". It reaches the
 * WindowManager through the application context captured on attach, and that context is dropped
 * again on detach.
 */
package com.jalnelix.flutter.buyer_base.baseplugin.plugins;

import android.content.Context;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import brirozo.base.SafeFlutterPlugin;
import brirozo.base.SafeMethodCallHandler.SafeResult;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class FpsPlugin extends SafeFlutterPlugin {
    private MethodChannel channel;
    private Context context;

    @Override
    public void onSafeAttachedToEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        channel = new MethodChannel(binding.getBinaryMessenger(), "wdb_fps_plugin");
        channel.setMethodCallHandler(this);
        context = binding.getApplicationContext();
    }

    @Override
    public void onSafeDetachedFromEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        channel = null;
        context = null;
    }

    @Override
    protected void onSafeMethodCall(@NonNull MethodCall call, @NonNull SafeResult result) {
        switch (call.method) {
            case "getRefreshRate":
                try {
                    // Any failure, including a call that arrives after detach has cleared the
                    // context, answers null instead of an error. The Dart side must therefore
                    // accept a null rate.
                    WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                    result.success(windowManager.getDefaultDisplay().getRefreshRate());
                } catch (Exception e) {
                    result.success(null);
                }
                break;
            default:
                result.notImplemented();
                break;
        }
    }
}
