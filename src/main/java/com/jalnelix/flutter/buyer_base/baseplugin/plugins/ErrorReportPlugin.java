/*
 * Receives Dart errors from Flutter over "wdb_error_plugin" and forwards them to the CrashReport
 * library. For "onDartError" it unpacks the "detail" map and flattens the page info into a
 * string-to-string extra map. It then turns the numeric trigger source into a label and reports
 * the error unless it was seen before. For build errors on pages not marked to be ignored, it
 * updates the route config's Flutter downgrade entry for that page. Each handled call answers
 * null.
 */
package com.jalnelix.flutter.buyer_base.baseplugin.plugins;

import android.content.Context;

import androidx.annotation.NonNull;

import com.tencent.bugly.crashreport.CrashReport;
import com.jalnelix.android.lib.vdynamic.VDynamic;
import com.jalnelix.android.lib.vdynamic.route.config.FlutterRouteConfig;

import brirozo.base.SafeFlutterPlugin;
import brirozo.base.SafeMethodCallHandler.SafeResult;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ErrorReportPlugin extends SafeFlutterPlugin {

    private static MethodChannel channel;
    private Context context;

    @Override
    public void onSafeAttachedToEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        channel = new MethodChannel(binding.getBinaryMessenger(), "wdb_error_plugin");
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
            case "onDartError": {
                // Expects a map holding a "detail" map; type, error and stack are passed on even
                // when null.
                HashMap arguments = (HashMap) call.arguments;
                HashMap detail = (HashMap) arguments.get("detail");
                String type = (String) detail.get("type");
                String error = (String) detail.get("error");
                String stack = (String) detail.get("stack");
                // Concatenating with "" turns any value into text, so the integer 3 and the string
                // "3" both match below; a missing value becomes "null".
                String triggerSource = detail.get("triggerSource") + "";
                Boolean isAppearBefore = (Boolean) detail.get("isAppearBefore");
                Boolean ignorePageDown = (Boolean) detail.get("ignorePageDown");
                HashMap pageInfoMap = (HashMap) detail.get("pageInfo");
                // pageKey stays null when no page info was sent, and it is passed on as null to
                // the downgrade update.
                String pageKey = pageInfoMap == null ? null : (String) pageInfoMap.get("key");
                Map<String, String> extInfo = new HashMap<>();
                // pageInfoMap 放入 extInfo
                if (pageInfoMap != null) {
                    Set<String> pageMapKeys = pageInfoMap.keySet();
                    for (String pageMapKey : pageMapKeys) {
                        Object value = pageInfoMap.get(pageMapKey);
                        if (value instanceof String) {
                            extInfo.put(pageMapKey, (String) value);
                        } else {
                            // Non-string values are kept through toString and nulls become an
                            // empty string; for example, an Integer 12 is stored as "12".
                            extInfo.put(pageMapKey, value == null ? "" : value.toString());
                        }
                    }
                }
                // Maps "1", "2" and "3" to readable labels. Any other source is reported as its
                // raw text, such as "7" or "null".
                String triggerDesc;
                if ("1".equals(triggerSource)) {
                    triggerDesc = "zoneError";
                } else if ("2".equals(triggerSource)) {
                    triggerDesc = "frameworkError";
                } else if ("3".equals(triggerSource)) {
                    triggerDesc = "buildError";
                } else {
                    triggerDesc = triggerSource;
                }
                extInfo.put("triggerSource", triggerDesc);
                // Reporting runs before any downgrade, so a build error is still reported when its
                // page is downgraded.
                reportError(type, error, stack, extInfo, isAppearBefore);
                // 编译期间错误上报Bugly以后就做降级到客户端
                if ("3".equals(triggerSource) && !ignorePageDown) {
                    VDynamic.INSTANCE.getRouteConfig().getFlutterRouteConfig().updateFlutterDowngradeConfig(FlutterRouteConfig.FlutterError.DART, pageKey);
                }
                result.success(null);
                break;
            }
            default:
                result.notImplemented();
                break;
        }
    }

    /**
     * Returns early only when isAppearBefore is TRUE; null or false still reports. The post passes
     * the fixed value 5 and swallows any Throwable, so a reporting failure never stops the channel
     * reply.
     */
    private static void reportError(String type, String error, String stack, Map<String, String> exInfo, Boolean isAppearBefore) {
        if (isAppearBefore == Boolean.TRUE) {
            return;
        }
        try {
            CrashReport.postException(5, type, error, stack, exInfo);
        } catch (Throwable ignored) {
        }
    }
}
