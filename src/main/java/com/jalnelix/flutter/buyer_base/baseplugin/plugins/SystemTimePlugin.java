/*
 * Exposes three Android clocks to Flutter over the "wdb_native_system_time_channel" JSON channel.
 * Each reply helper first requires a current HybridRouter page and returns error "-1" naming the
 * method when there is none. Otherwise it sends the clock reading in milliseconds as a decimal
 * string, so 86400000 becomes "86400000".
 */
package com.jalnelix.flutter.buyer_base.baseplugin.plugins;

import android.os.SystemClock;

import com.jalnelix.flutter.hybridrouter.HybridRouter;
import com.jalnelix.flutter.hybridrouter.page.FlutterPageHost;

import brirozo.base.SafeFlutterPlugin;
import brirozo.base.SafeMethodCallHandler;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.JSONMethodCodec;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class SystemTimePlugin extends SafeFlutterPlugin {

    private static MethodChannel channel = null;

    @Override
    public void onSafeAttachedToEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "wdb_native_system_time_channel", JSONMethodCodec.INSTANCE);
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onSafeDetachedFromEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        channel = null;
    }

    @Override
    protected void onSafeMethodCall(MethodCall call, SafeMethodCallHandler.SafeResult result) throws Exception {
        switch (call.method) {
            case "elapsedRealtime": {
                replyElapsedRealtime(result);
                break;
            }
            case "currentTimeMillis": {
                replyCurrentTimeMillis(result);
                break;
            }
            case "uptimeMillis": {
                replyUptimeMillis(result);
                break;
            }
        }
    }

    /**
     * 返回系统开机到现在的时间
     *
     * @param result result
     */
    private void replyElapsedRealtime(SafeMethodCallHandler.SafeResult result) {
        // The page is only checked for presence; the clock reading does not depend on it.
        FlutterPageHost pageHost = HybridRouter.getInstance().getCurrentPage();
        if (pageHost == null) {
            result.error("-1", "没有有效的页面 elapsedRealtime", null);
            return;
        }
        // SystemClock.elapsedRealtime keeps counting through deep sleep, which sets it apart from
        // uptimeMillis below.
        result.success(String.valueOf(SystemClock.elapsedRealtime()));
    }

    /**
     * 返回系统开机到现在的时间
     * (排除深度休眠的时间，不排除正常休眠的计时)
     *
     * @param result result
     */
    private void replyUptimeMillis(SafeMethodCallHandler.SafeResult result) {
        FlutterPageHost pageHost = HybridRouter.getInstance().getCurrentPage();
        if (pageHost == null) {
            result.error("-1", "没有有效的页面 uptimeMillis", null);
            return;
        }
        // Like elapsedRealtime, this clock restarts at boot, so values from different boots cannot
        // be compared.
        result.success(String.valueOf(SystemClock.uptimeMillis()));
    }

    /**
     * 返回当前系统时间
     *
     * @param result result
     */
    private void replyCurrentTimeMillis(SafeMethodCallHandler.SafeResult result) {
        FlutterPageHost pageHost = HybridRouter.getInstance().getCurrentPage();
        if (pageHost == null) {
            result.error("-1", "没有有效的页面 currentTimeMillis", null);
            return;
        }
        // Unlike the two boot-based clocks, this wall-clock value follows the device's time
        // setting and can jump backwards or forwards.
        result.success(String.valueOf(System.currentTimeMillis()));
    }
}
