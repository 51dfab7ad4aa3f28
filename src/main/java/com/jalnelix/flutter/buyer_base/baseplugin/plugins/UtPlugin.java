/*
 * Passes analytics calls from Flutter to WDUT over the "wdb_native_ut_channel" JSON channel:
 * custom events, click events, the CUID lookup and the previous page name. Each handled case
 * answers at once. Optional fields go through the opt* getters, so missing keys become empty
 * strings, -1, true or null instead of exceptions.
 */
package com.jalnelix.flutter.buyer_base.baseplugin.plugins;

import android.text.TextUtils;

import com.jalnelix.android.lib.ut.WDUT;
import com.jalnelix.android.lib.ut.api.UTEventInfo;
import com.jalnelix.android.lib.ut.bean.Page;
import com.jalnelix.android.lib.ut.core.ReportType;

import brirozo.base.SafeFlutterPlugin;
import brirozo.base.SafeMethodCallHandler;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.JSONMethodCodec;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.json.JSONObject;

public class UtPlugin extends SafeFlutterPlugin {
    private static MethodChannel channel = null;

    @Override
    public void onSafeAttachedToEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "wdb_native_ut_channel", JSONMethodCodec.INSTANCE);
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onSafeDetachedFromEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        channel = null;
    }

    @Override
    protected void onSafeMethodCall(MethodCall call, SafeMethodCallHandler.SafeResult result) {
        switch (call.method) {
            case "trackEvent": {
                JSONObject params = (JSONObject) call.arguments;
                // eventId defaults to -1 and success to true when absent; args is null when it is
                // missing or not an object.
                UTEventInfo.Builder builder = UTEventInfo.newBuilder()
                        .setEventId(params.optInt("eventId", -1))
                        .setArg1(params.optString("arg1"))
                        .setArg2(params.optString("arg2"))
                        .setArg3(params.optString("arg3"))
                        .setArgs(params.optJSONObject("args"))
                        .setSuccess(params.optBoolean("success", true))
                        .setModule(params.optString("module"));
                String page = params.optString("page");
                // An empty or missing page falls back to WDUT's current page.
                builder.setPage(TextUtils.isEmpty(page) ? WDUT.getCurPage() : page);
                int policy = params.optInt("policy", -1);
                // Only policy 0 requests immediate reporting. -1 (absent) or any other value
                // leaves the builder's report type as it was.
                if (policy == 0) {
                    builder.setReportType(ReportType.IMMEDIATELY);
                }
                WDUT.trackEvent(builder.build());
                result.success(null);
                break;
            }
            case "trackClickEvent": {
                JSONObject params = (JSONObject) call.arguments;
                // value, properties and module are passed positionally in this order, and missing
                // strings arrive as empty strings.
                WDUT.trackClickEvent(
                        params.optString("value"),
                        params.optJSONObject("properties"),
                        params.optString("module")
                );
                result.success(null);
                break;
            }
            case "getCUID": {
                try {
                    // Any exception from the synchronous lookup turns into a null reply instead of
                    // a channel error.
                    result.success(WDUT.getCUIDSync());
                } catch (Exception e) {
                    result.success(null);
                }
                break;
            }
            case "getPrePageName": {
                Page page = WDUT.getCurrentPageObject();
                // With no current page object the reply is null; the early return keeps the result
                // from being answered twice.
                if (page != null) {
                    result.success(page.getPrePage());
                    return;
                }
                result.success(null);
                break;
            }
            default:
                result.notImplemented();
                break;
        }
    }
}
