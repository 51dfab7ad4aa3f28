/*
 * Answers the Flutter "isAppDebug" call on a JSON-codec channel with whether the running app is
 * built debuggable. The channel and the application context are set on engine attach. The first
 * call reads the flag from the app's ApplicationInfo and caches it in an instance field for later
 * calls.
 */
package com.jalnelix.flutter.buyer_base.baseplugin.plugins;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import androidx.annotation.NonNull;

import brirozo.base.SafeFlutterPlugin;
import brirozo.base.SafeMethodCallHandler.SafeResult;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.JSONMethodCodec;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class AppDebugPlugin extends SafeFlutterPlugin {
    private static MethodChannel channel;
    private Context context;

    /**
     * Stays null until a lookup succeeds. When ApplicationInfo is unavailable the call answers
     * false and nothing is cached, so the next call tries again.
     */
    private Boolean debuggable = null;

    private static final String METHOD_APP_DEBUG = "isAppDebug";

    @Override
    public void onSafeAttachedToEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        channel = new MethodChannel(binding.getBinaryMessenger(), "wdb_native_debug_channel", JSONMethodCodec.INSTANCE);
        channel.setMethodCallHandler(this);
        context = binding.getApplicationContext();
    }

    @Override
    public void onSafeDetachedFromEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        // 释放channel
        channel = null;
    }

    @Override
    protected void onSafeMethodCall(@NonNull MethodCall call, @NonNull SafeResult result) {
        switch (call.method) {
            case METHOD_APP_DEBUG:
                result.success(isDebuggable());
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    private boolean isDebuggable() {
        if (debuggable == null) {
            ApplicationInfo applicationInfo = context.getApplicationInfo();
            if (applicationInfo == null) {
                return false;
            }
            // Masks the FLAG_DEBUGGABLE bit out of the flags; any non-zero result counts as
            // debuggable.
            debuggable = (applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        }
        return debuggable;
    }
}
