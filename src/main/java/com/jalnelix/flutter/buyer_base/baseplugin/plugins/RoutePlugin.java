/*
 * Forwards new intents that reach the host activity to Dart as "onNewRoute" events on the
 * "wdb_route_plugin" channel. Each event has a "url" made of the data URI's host and path, and a
 * "params" map merged from the URI query and the intent extras. The plugin registers itself as a
 * new-intent listener while it is bound to an activity, unregisters on detach, and registers again
 * after a configuration change. Calls that Dart makes on this channel are accepted and ignored.
 */
package com.jalnelix.flutter.buyer_base.baseplugin.plugins;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;

import brirozo.base.SafeFlutterPlugin;
import brirozo.base.SafeMethodCallHandler.SafeResult;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>处理路由相关事件的插件类</p>
 *
 * <ul>
 *     <li>
 *         onNewRoute: void onNewRoute(Map)
 *         <ul>
 *             <li>参数：一个MAP，包含一个URL和一个KV风格的参数列表</li>
 *             <li>返回：void</li>
 *         </ul>
 *     </li>
 * </ul>
 * */
public class RoutePlugin extends SafeFlutterPlugin implements ActivityAware, PluginRegistry.NewIntentListener {

    /**
     * Static and replaced on every engine attach; set to null on detach.
     */
    private static MethodChannel channel;

    @Override
    public void onSafeAttachedToEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        channel = new MethodChannel(binding.getBinaryMessenger(), "wdb_route_plugin");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onSafeDetachedFromEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        channel = null;
    }

    /**
     * Dart-to-native calls on this channel are received but get no reply.
     */
    @Override
    protected void onSafeMethodCall(@NonNull MethodCall call, @NonNull SafeResult result) throws Exception {

    }

    @Override
    public boolean onNewIntent(Intent intent) {
        return notifyNewRoute(intent);
    }

    /**
     * Only intents with a data URI are forwarded; in every case the intent is reported as not
     * handled.
     */
    private boolean notifyNewRoute(Intent intent) {
        Uri data = intent.getData();
        if (data == null) return false;

        // 构造数据
        Map<String, Object> data2flutter = new HashMap<>();
        // URL
        String urlHost = data.getHost() == null ? "" : data.getHost();
        // Host and path are joined with scheme and query left out. For example, host "item" and
        // path "/detail" give "item/detail"; a missing part counts as an empty string.
        String urlPath = data.getPath() == null ? "" : data.getPath();
        data2flutter.put("url", urlHost + urlPath);
        // parameters
        data2flutter.put("params", collectIntentParams(intent));

        channel.invokeMethod("onNewRoute", data2flutter);

        return false;
    }

    /**
     * <p>收集Intent中的参数</p>
     *
     * <p>
     *     从URI的query和Bundle里面获取参数。Bundle里面的优先级高于URI中的。
     * </p>
     * */
    Map<String, Object> collectIntentParams(Intent intent) {
        // Query parameters go in first and extras second, so an extra overrides a query value of
        // the same name. For example, query id=1 and extra id=2 give id=2.
        Map<String, Object> params = new HashMap<>();

        // URI参数
        Uri data = intent.getData();
        if (data != null) {
            for (String name : data.getQueryParameterNames()) {
                // For a repeated query name, getQueryParameter returns only the first value.
                String value = data.getQueryParameter(name);
                if (value == null) continue;
                params.put(name, value);
            }
        }

        // Bundle参数
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String name : extras.keySet()) {
                Object value = extras.get(name);
                // Null extras are skipped, so they never erase a query value; non-null extras keep
                // their original type, such as Integer or Boolean.
                if (value == null) continue;
                params.put(name, value);
            }
        }

        return params;
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        // The binding is kept so that the listener can be removed from the same binding later.
        binding.addOnNewIntentListener(this);
        activityBinding = binding;
    }

    /**
     * A configuration change removes the listener and the reattach adds it again, so only one
     * registration is active at a time.
     */
    @Override
    public void onDetachedFromActivityForConfigChanges() {
        onDetachedFromActivity();
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
        onAttachedToActivity(binding);
    }

    @Override
    public void onDetachedFromActivity() {
        if (activityBinding != null) {
            activityBinding.removeOnNewIntentListener(this);
            activityBinding = null;
        }
    }

    /**
     * Non-null only between onAttachedToActivity and onDetachedFromActivity.
     */
    ActivityPluginBinding activityBinding;
}
