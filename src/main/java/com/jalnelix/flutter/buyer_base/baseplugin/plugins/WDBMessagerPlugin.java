/*
 * Connects Flutter to WDMessager over wdb_messager_channel. postMessage builds a WDMessage from a
 * route, a value optionally converted to a named Java class through fastjson, and extras, then
 * posts it. addObserver registers one MessagerSubscriber per route that forwards each received
 * message back to Flutter as a JSON string, and removeObserver unregisters it. Subscribers are
 * kept per instance and all are unregistered on detach, while the channel is a static field.
 */
package com.jalnelix.flutter.buyer_base.baseplugin.plugins;

import com.alibaba.fastjson.JSON;
import com.jalnelix.android.messager.WDMessager;
import com.jalnelix.android.messager.core.WDMessage;
import com.jalnelix.android.messager_annotation.ThreadMode;

import brirozo.base.SafeFlutterPlugin;
import brirozo.base.SafeMethodCallHandler;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WDBMessagerPlugin extends SafeFlutterPlugin {

    /**
     * addObserver registers it under the method name onMessageReceived with ThreadMode.MAIN, so
     * that method must keep its name and its single WDMessage parameter.
     */
    public static class MessagerSubscriber implements Serializable {
        private final MethodChannel channel;

        public MessagerSubscriber(MethodChannel channel) {
            this.channel = channel;
        }

        public void onMessageReceived(WDMessage message) {
            // Flutter receives the message as a fastjson string, not as a map.
            String json = JSON.toJSONString(message);
            channel.invokeMethod("onMessageReceived", json);
        }
    }

    private static MethodChannel channel;

    /**
     * Maps each route to its subscriber, so this instance holds at most one subscriber per route.
     */
    private Map<String, MessagerSubscriber> subscribers = new HashMap<>();

    @Override
    public void onSafeAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
        channel = new MethodChannel(binding.getBinaryMessenger(), "wdb_messager_channel");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onSafeDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        // Unregisters every subscriber before the channel is dropped, since each subscriber holds
        // a channel to the detaching engine.
        for (Map.Entry<String, MessagerSubscriber> entry : subscribers.entrySet()) {
            WDMessager.getInstance().unregister(entry.getValue(), entry.getKey());
        }
        subscribers.clear();
        channel = null;
    }

    @Override
    protected void onSafeMethodCall(MethodCall call, SafeMethodCallHandler.SafeResult result) throws Exception {
        switch (call.method) {
            case "postMessage": {
                Map<String, Object> params = (Map<String, Object>) call.arguments;
                String route = (String) params.get("route");
                Object value = params.get("value");
                String nativeClass = (String) params.get("nativeClass");
                String nativeArrayClass = (String) params.get("nativeArrayClass");
                // Runs before the message is built, so a conversion failure throws out of the
                // handler and nothing is posted.
                value = convertValue(value, nativeClass, nativeArrayClass);
                Map<String, Object> extra = (Map<String, Object>) params.get("extras");
                WDMessage.Builder builder = WDMessage.builder().route(route).value(value);
                if (extra != null) {
                    for (String key : extra.keySet()) {
                        builder.extra(key, extra.get(key));
                    }
                }
                WDMessage message = builder.build();
                WDMessager.getInstance().post(message);
                result.success(null);
            }
            break;
            case "addObserver": {
                Map<String, Object> params = (Map<String, Object>) call.arguments;
                String route = (String) params.get("route");
                // A repeated addObserver for the same route succeeds without registering a second
                // subscriber.
                if (subscribers.containsKey(route)) {
                    result.success(null);
                } else {
                    // Captures the static channel as it is at this moment.
                    MessagerSubscriber subscriber = new MessagerSubscriber(channel);
                    try {
                        // A failed registration is answered as an error and the route is not
                        // recorded, so a later addObserver tries again.
                        WDMessager.getInstance().registerIfAbsent(subscriber, route, ThreadMode.MAIN, "onMessageReceived", WDMessage.class);
                    } catch (Throwable ex) {
                        result.error("-1", ex.getMessage(), null);
                        return;
                    }
                    subscribers.put(route, subscriber);
                    result.success(null);
                }
            }
            break;
            case "removeObserver": {
                Map<String, Object> params = (Map<String, Object>) call.arguments;
                String route = (String) params.get("route");
                // Removing a route that has no subscriber still answers success.
                MessagerSubscriber subscriber = subscribers.get(route);
                if (subscriber != null) {
                    WDMessager.getInstance().unregister(subscriber, route);
                    subscribers.remove(route);
                }
                result.success(null);
            }
            break;
            default: {
                result.notImplemented();
            }
            break;
        }
    }

    /**
     * nativeClass takes precedence over nativeArrayClass, and with neither the value passes
     * through unchanged. A String is parsed as JSON, while a Map (or a List for arrays) is first
     * serialized and then parsed, e.g. a map {"id": 1} with nativeClass naming a class with an id
     * field becomes that class with id 1. An unknown class name throws from Class.forName.
     */
    private Object convertValue(Object value, String nativeClass, String nativeArrayClass) throws Exception {
        if (nativeClass != null) {
            Class clazz = Class.forName(nativeClass);
            if (value instanceof String) {
                value = JSON.parseObject((String) value, clazz);
            } else if (value instanceof Map) {
                value = JSON.parseObject(JSON.toJSONString(value), clazz);
            } else {
                // Any other value type throws, so postMessage fails instead of posting an
                // unconverted value.
                throw new IllegalAccessException("Unsupport value type: " + value.getClass());
            }
        } else if (nativeArrayClass != null) {
            Class clazz = Class.forName(nativeArrayClass);
            if (value instanceof String) {
                value = JSON.parseArray((String) value, clazz);
            } else if (value instanceof List) {
                value = JSON.parseArray(JSON.toJSONString(value), clazz);
            } else {
                throw new IllegalAccessException("Unsupport value type: " + value.getClass());
            }
        }
        return value;
    }

}
