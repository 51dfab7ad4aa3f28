/*
 * Forwards API requests from Flutter to ThorManager over the "wdb_native_thor_channel" JSON
 * channel and reports the environment value. The two api methods build a ThorBuilder from the JSON
 * arguments and convert the nested request object into a map with FlutterBundleUtil. They run it
 * asynchronously and answer later from the callback with a map of status fields. Failed requests
 * are still answered through success with isSuccess set to false, so Dart reads both outcomes from
 * the same map shape. Malformed arguments produce a channel error instead.
 */
package com.jalnelix.flutter.buyer_base.baseplugin.plugins;

import com.jalnelix.android.lib.protocol.thor.ThorBuilder;
import com.jalnelix.android.lib.protocol.thor.ThorCallback;
import com.jalnelix.android.lib.protocol.thor.ThorException;
import com.jalnelix.android.lib.protocol.thor.ThorManager;
import com.jalnelix.android.lib.protocol.thor.ThorStatus;

import brirozo.base.FlutterBundleUtil;
import brirozo.base.SafeFlutterPlugin;
import brirozo.base.SafeMethodCallHandler;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.JSONMethodCodec;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ThorPlugin extends SafeFlutterPlugin {

    /**
     * Static, so a later attach replaces the channel for every instance and detach clears it.
     */
    private static MethodChannel channel = null;

    @Override
    protected void onSafeMethodCall(MethodCall call, final SafeMethodCallHandler.SafeResult result) {
        switch (call.method) {
            // ThorPre.api differs from Thor.api only in that it also takes host from the
            // arguments.
            case "ThorPre.api": {
                JSONObject arguments = (JSONObject) call.arguments;
                try {
                    // getString throws JSONException when host, scope, name or version is missing,
                    // which jumps to the catch below before any request is sent. encrypt is
                    // optional and defaults to false.
                    ThorBuilder thorBuilder = ThorBuilder.newThorBuilder()
                            .setCallbackOnUI(true)
                            .setHost(arguments.getString("host"))
                            .setScope(arguments.getString("scope"))
                            .setName(arguments.getString("name"))
                            .setVersion(arguments.getString("version"))
                            .setEncrypt(arguments.optBoolean("encrypt"));

                    // 设置参数
                    JSONObject request = arguments.getJSONObject("request");
                    // request must be a JSON object; a missing or non-object value also throws
                    // JSONException.
                    Map<String, Object> requestMap = FlutterBundleUtil.fromJson(request);
                    thorBuilder.setRequest(requestMap);

                    // The call returns at once and result is answered later inside the callback,
                    // which is why the result parameter is declared final.
                    ThorManager.getInstance().executeAPIAsync(thorBuilder, new ThorCallback<String>() {
                        @Override
                        public void onSuccess(ThorStatus status, Object object) {
                            // The response body is cast to String to match the
                            // ThorCallback<String> type.
                            sendThorResult(status, (String) object);
                        }

                        @Override
                        public void onFailure(final ThorException exp) {
                            // For example, an exception with code 500 yields a map with code 500
                            // and isSuccess false, plus subCode, message, description and traceId,
                            // and no data key.
                            final Map<String, Object> ret = new HashMap<>();
                            ret.put("code", exp.getCode());
                            ret.put("isSuccess", false);
                            ret.put("subCode", exp.getSubCode());
                            ret.put("message", exp.getMessage());
                            ret.put("description", exp.getDescription());
                            ret.put("traceId", exp.getTraceId());
                            result.success(ret);
                        }

                        public void sendThorResult(final ThorStatus status, final String data) {
                            final Map<String, Object> ret = new HashMap<>();
                            ret.put("code", status.getCode());
                            ret.put("isSuccess", true);
                            ret.put("subCode", status.getSubCode());
                            ret.put("message", status.getMessage());
                            ret.put("description", status.getDescription());
                            ret.put("traceId", status.getTraceId());
                            // Only the success map carries data, which holds the raw response
                            // string.
                            ret.put("data", data);
                            result.success(ret);
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Argument errors reach Dart as code "-1", with no status map.
                    result.error("-1", "Thor args parse failure", null);
                }
                break;
            }
            case "Thor.api": {
                JSONObject arguments = (JSONObject) call.arguments;

                try {
                    // Same flow as ThorPre.api, except that no host is set on the builder.
                    ThorBuilder thorBuilder = ThorBuilder.newThorBuilder()
                            .setCallbackOnUI(true)
                            .setScope(arguments.getString("scope"))
                            .setName(arguments.getString("name"))
                            .setVersion(arguments.getString("version"))
                            .setEncrypt(arguments.optBoolean("encrypt"));
                    // 设置参数
                    JSONObject request = arguments.getJSONObject("request");
                    Map<String, Object> requestMap = FlutterBundleUtil.fromJson(request);
                    thorBuilder.setRequest(requestMap);

                    ThorManager.getInstance().executeAPIAsync(thorBuilder, new ThorCallback<String>() {
                        @Override
                        public void onSuccess(ThorStatus status, Object object) {
                            sendThorResult(status, (String) object);
                        }

                        @Override
                        public void onFailure(final ThorException exp) {
                            final Map<String, Object> ret = new HashMap<>();
                            ret.put("code", exp.getCode());
                            ret.put("isSuccess", false);
                            ret.put("subCode", exp.getSubCode());
                            ret.put("message", exp.getMessage());
                            ret.put("description", exp.getDescription());
                            ret.put("traceId", exp.getTraceId());
                            result.success(ret);
                        }

                        public void sendThorResult(final ThorStatus status, final String data) {
                            final Map<String, Object> ret = new HashMap<>();
                            ret.put("code", status.getCode());
                            ret.put("isSuccess", true);
                            ret.put("subCode", status.getSubCode());
                            ret.put("message", status.getMessage());
                            ret.put("description", status.getDescription());
                            ret.put("traceId", status.getTraceId());
                            ret.put("data", data);
                            result.success(ret);
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                    result.error("-1", "Thor args parse failure", null);
                }
                break;
            }
            case "Thor.env": {
                try {
                    result.success(ThorManager.getInstance().getEnv());
                } catch (Exception e) {
                    e.printStackTrace();
                    // If reading the environment throws, the fixed value 2 is reported instead, so
                    // Dart still gets a reply.
                    result.success(2);
                }
                break;
            }
            default: {
                // Unknown method names get notImplemented, which Flutter surfaces on the Dart side
                // as a MissingPluginException.
                result.notImplemented();
                break;
            }
        }
    }

    @Override
    public void onSafeAttachedToEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        // The JSON codec is what makes call.arguments a JSONObject in the cases above; a different
        // codec would break those casts.
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "wdb_native_thor_channel", JSONMethodCodec.INSTANCE);
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onSafeDetachedFromEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        channel = null;
    }
}
