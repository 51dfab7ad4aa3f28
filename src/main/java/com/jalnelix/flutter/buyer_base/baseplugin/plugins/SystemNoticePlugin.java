/*
 * Answers two notification calls from Flutter on the "wdb_system_notice" channel, whose JSON codec
 * delivers arguments as a JSONObject. Both paths need HybridRouter's current page. checkNoticeOpen
 * reports whether notifications are enabled for that page's context, and openNoticePage opens
 * PushTipDialogActivity with text taken from the call. Unlike the sibling plugins, this one keeps
 * its channel in an instance field.
 */
package com.jalnelix.flutter.buyer_base.baseplugin.plugins;

import com.fenvolin.qualator.buyer.push.PushTipDialogActivity;
import com.jalnelix.android.wdb.business.tool.NotificationsUtils;
import com.jalnelix.flutter.hybridrouter.HybridRouter;
import com.jalnelix.flutter.hybridrouter.page.FlutterPageHost;

import brirozo.base.SafeFlutterPlugin;
import brirozo.base.SafeMethodCallHandler;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.JSONMethodCodec;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.json.JSONObject;

/**
 * 系统通知开关
 */
public class SystemNoticePlugin extends SafeFlutterPlugin {

    MethodChannel channel = null;

    @Override
    public void onSafeAttachedToEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "wdb_system_notice", JSONMethodCodec.INSTANCE);
        channel.setMethodCallHandler(this);
    }


    @Override
    public void onSafeDetachedFromEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        channel = null;
    }

    @Override
    protected void onSafeMethodCall(MethodCall call, SafeMethodCallHandler.SafeResult result) throws Exception {
        switch (call.method) {
            case "checkNoticeOpen": {
                replyNoticeEnabled(result);
                break;
            }
            case "openNoticePage": {
                showNoticeDialog(result, (JSONObject) call.arguments);
                break;
            }
        }
    }

    private void replyNoticeEnabled(SafeMethodCallHandler.SafeResult result) {
        FlutterPageHost pageHost = HybridRouter.getInstance().getCurrentPage();
        // With no current page the reply is false, so Flutter cannot tell "no page" apart from
        // "notifications off".
        if (pageHost == null) {
            result.success(false);
            return;
        }
        result.success(NotificationsUtils.isNotificationEnabled(pageHost.getContext()));
    }

    private void showNoticeDialog(SafeMethodCallHandler.SafeResult result, JSONObject params) {
        FlutterPageHost pageHost = HybridRouter.getInstance().getCurrentPage();
        // Here a missing page is reported as an error with code "-1" rather than as a value.
        if (pageHost == null) {
            result.error("-1", "没有有效的页面 openNoticePage", null);
            return;
        }
        // optString yields an empty string for an absent key, so message and dialogType are never
        // null.
        String message = params.optString("message");
        String dialogType = params.optString("type");
        PushTipDialogActivity.showNow(message, pageHost.getContext(), dialogType);
        result.success(null);
    }
}
