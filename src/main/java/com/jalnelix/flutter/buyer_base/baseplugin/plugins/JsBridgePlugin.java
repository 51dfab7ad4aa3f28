/*
 * Links Dart to the native JS-bridge plugin system over "wdb_native_jsbridge_channel", which uses
 * the JSON codec, so arguments arrive as JSON objects. "callJsBridge" runs a named plugin through
 * WDBJSBridge, using the current page's context or else the application. It reports the outcome
 * back to Dart as "onJsBridgeResultSuccess" or "onJsBridgeResultFail", tagged with the caller's
 * uuid. "register" and "unregister" add and remove a JsCallbackHandler in DynamicPluginManager
 * under an identifier. That handler forwards native callbacks to Dart as "onJsCallback".
 */
package com.jalnelix.flutter.buyer_base.baseplugin.plugins;

import android.app.Application;
import android.text.TextUtils;

import com.jalnelix.android.lib.ut.WDUT;
import com.jalnelix.android.wdb.webview.WDBJSBridge;
import com.jalnelix.android.wdb.webview.plugin.DynamicPluginManager;
import com.jalnelix.android.wdb.webview.plugin.ICallbackBridgeHandler;
import com.jalnelix.flutter.hybridrouter.HybridRouter;
import com.jalnelix.flutter.hybridrouter.page.FlutterPageHost;
import com.qualator.lib.wdjsbridge.interfaces.ICallback;

import brirozo.base.SafeFlutterPlugin;
import brirozo.base.SafeMethodCallHandler;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.JSONMethodCodec;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JsBridgePlugin extends SafeFlutterPlugin {

    /**
     * Set on attach and nulled on detach; the async callbacks below check it before use because
     * they may fire after detach.
     */
    private MethodChannel jsChannel;

    @Override
    public void onSafeAttachedToEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        jsChannel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "wdb_native_jsbridge_channel", JSONMethodCodec.INSTANCE);
        jsChannel.setMethodCallHandler(this);
    }

    @Override
    public void onSafeDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        jsChannel = null;
    }

    @Override
    protected void onSafeMethodCall(MethodCall call, SafeMethodCallHandler.SafeResult result) {
        switch (call.method) {
            case "register":
                String identifier = null;
                try {
                    JSONObject params = call.arguments();
                    // With the JSON codec, the arguments arrive as a JSONObject, and getString
                    // throws if "identifier" is missing.
                    identifier = params.getString("identifier");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The handler captures the channel present now, not the field, so it keeps that
                // channel even after the field is cleared.
                DynamicPluginManager.getInstance().addCallbackBridge(identifier, new JsCallbackHandler(jsChannel));
                result.success(null);
                break;
            case "callJsBridge":
                // Prefers the current Flutter page as context; the application is used only when
                // no page is shown.
                final FlutterPageHost hostPage = HybridRouter.getInstance().getCurrentPageHost();
                Application application = WDUT.getApplication();
                if (hostPage == null && application == null) { // 页面和application都为null,直接返回
                    // No reply goes to result in this case.
                    break;
                }
                final String module = call.argument("module");
                String pluginIdentifier = call.argument("identifier");
                final String uuid = call.argument("uuid");
                JSONObject param = new JSONObject();
                try {
                    Object arguments = call.argument("param");
                    if (arguments != null) { // 有的方法可以不传递参数
                        // A Map is wrapped and a JSONObject is used as is. Anything else fails the
                        // Map cast in the else branch, is logged, and leaves param as an empty
                        // JSONObject.
                        if (arguments instanceof Map) {
                            param = new JSONObject((Map<String, ?>) arguments);
                        } else if (arguments instanceof JSONObject) {
                            param = (JSONObject) arguments;
                        } else {
                            param = new JSONObject((Map<String, ?>) arguments);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The call is never answered through result. The outcome reaches Dart later by
                // invokeMethod, and Dart matches it to the request through uuid.
                WDBJSBridge.create(hostPage != null ? hostPage.getContext() : WDUT.getApplication()).callPlugin(module, pluginIdentifier, param, new ICallback() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        try {
                            // Adds uuid into the plugin's own result object, so the success
                            // payload carries the plugin's fields plus "uuid".
                            jsonObject.put("uuid", uuid);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (jsChannel != null) {
                            jsChannel.invokeMethod("onJsBridgeResultSuccess", jsonObject);
                        }
                    }

                    @Override
                    public void onFail(String reason) {
                        Map<String, String> params = new HashMap<>();
                        params.put("failReason", reason);
                        params.put("uuid", uuid);
                        if (jsChannel != null) {
                            jsChannel.invokeMethod("onJsBridgeResultFail", params);
                        }
                    }

                    @Override
                    public void onCancel() {
                        // Cancellation reuses the fail method with failReason "cancel", so Dart
                        // sees only two outcome methods.
                        Map<String, String> params = new HashMap<>();
                        params.put("failReason", "cancel");
                        params.put("uuid", uuid);
                        if (jsChannel != null) {
                            jsChannel.invokeMethod("onJsBridgeResultFail", params);
                        }
                    }
                });
                break;
            case "unregister":
                try {
                    JSONObject params = call.arguments();
                    // Reuses the identifier variable declared in the "register" case, since all
                    // cases of a switch share one scope.
                    identifier = params.getString("identifier");
                    DynamicPluginManager.getInstance().removeCallbackBridge(identifier);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Replies with success even when the identifier was missing and nothing was
                // removed.
                result.success(null);
                break;
            default:
                result.notImplemented();
        }
    }

    /**
     * Registered per identifier; it turns a callback from the native plugin into an "onJsCallback"
     * call on the channel it was built with.
     */
    private class JsCallbackHandler implements ICallbackBridgeHandler {
        private final MethodChannel channel;

        public JsCallbackHandler(MethodChannel channel) {
            this.channel = channel;
        }

        @Override
        public void callback(String identifier, String data) {
            // Callbacks with a null or empty identifier are dropped silently.
            if (TextUtils.isEmpty(identifier)) {
                return;
            }
            try {
                Map<Object, Object> params = new HashMap<>();
                params.put("identifier", identifier);
                // The data must be a JSON object string; if parsing fails, the error is logged and
                // nothing reaches Dart.
                JSONObject jsonObject = new JSONObject(data);
                Map<String, Object> map = new HashMap<>();
                Iterator<String> iterator = jsonObject.keys();
                // Copies only the top-level keys; nested values stay as JSONObject or JSONArray.
                // For example, identifier "x" with data {"a":1} sends {identifier:"x",
                // data:{a:1}}.
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    Object value = jsonObject.get(key);
                    if (value != null) {
                        map.put(key, value);
                    }
                }
                params.put("data", map);
                channel.invokeMethod("onJsCallback", params);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
