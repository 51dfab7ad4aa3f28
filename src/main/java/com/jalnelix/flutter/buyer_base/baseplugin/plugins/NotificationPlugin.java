/*
 * Turns Flutter calls into Android local broadcasts. A postNotification call on
 * wdb_native_broadcast_channel becomes an Intent whose action is the given name, with the object
 * and info maps flattened into its extras, sent through LocalBroadcastManager within the app's own
 * package. Every call is answered with success, including unknown methods and failed sends,
 * because sendNotification catches its own exceptions. The channel sits in a static field that
 * attach replaces and detach clears.
 */
package com.jalnelix.flutter.buyer_base.baseplugin.plugins;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalnelix.android.wdb.business.tool.AppUtil;

import brirozo.base.SafeFlutterPlugin;
import brirozo.base.SafeMethodCallHandler;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

public class NotificationPlugin extends SafeFlutterPlugin {

    private static MethodChannel channel;

    @Override
    public void onSafeAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
        // Static, so the most recently attached instance owns the field, and a detach of any
        // instance clears it.
        channel = new MethodChannel(binding.getBinaryMessenger(), "wdb_native_broadcast_channel");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onSafeDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        channel = null;
    }

    @Override
    protected void onSafeMethodCall(MethodCall call, SafeMethodCallHandler.SafeResult result) throws Exception {
        switch (call.method) {
            case "postNotification": {
                // Arguments absent from the call arrive as null, and toBundle turns a null map
                // into an empty Bundle.
                sendNotification(call.<String>argument("name"), call.<Map<String,Object>>argument("object"), call.<Map<String,Object>>argument("info"), result);
                result.success(null);
            }
            break;
            default: {
                result.success(null);
            }
            break;
        }
    }

    private void sendNotification(String name, Map<String, Object> obj, Map<String, Object> info, SafeMethodCallHandler.SafeResult result) {
        try {
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(AppUtil.getAppContext());
            Intent intent = new Intent();
            intent.setAction(name);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Limits the broadcast to this app's own package.
            intent.setPackage(AppUtil.getAppContext().getPackageName());
            Bundle bundle = new Bundle();
            // info is added after obj, so a key present in both ends up with info's value.
            bundle.putAll(toBundle(obj));
            bundle.putAll(toBundle(info));
            intent.putExtras(bundle);
            localBroadcastManager.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies entries whose values are String, Boolean, Double, Integer or Long into typed Bundle
     * entries and logs and drops any other type, e.g. {"a": 1, "b": [2]} gives a Bundle holding
     * only the int a = 1.
     */
    private Bundle toBundle(Map<String, Object> args) {
        Bundle resultBundle = new Bundle();
        // Null or empty input gives an empty Bundle rather than null, so callers can pass the
        // result straight to putAll.
        if (args == null || args.isEmpty()) {
            return resultBundle;
        }

        for (Map.Entry<String, Object> entry : args.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof String) {
                resultBundle.putString(entry.getKey(), (String) value);
            } else if (value instanceof Boolean) {
                resultBundle.putBoolean(entry.getKey(), (Boolean) value);
            } else if (value instanceof Double) {
                resultBundle.putDouble(entry.getKey(), (Double) value);
            } else if (value instanceof Integer) {
                resultBundle.putInt(entry.getKey(), (Integer) value);
            } else if (value instanceof Long) {
                resultBundle.putLong(entry.getKey(), (Long) value);
            } else if (value.getClass() == int.class) {
                resultBundle.putInt(entry.getKey(), (Integer) value);
            } else if (value.getClass() == boolean.class) {
                resultBundle.putBoolean(entry.getKey(), (Boolean) value);
            } else if (value.getClass() == double.class) {
                resultBundle.putDouble(entry.getKey(), (Double) value);
            } else if (value.getClass() == long.class) {
                resultBundle.putLong(entry.getKey(), (Long) value);
            }  else {
                //else skip
                Log.e("NotificationPlugin", "unsupport type");
            }
        }

        return resultBundle;
    }
}
