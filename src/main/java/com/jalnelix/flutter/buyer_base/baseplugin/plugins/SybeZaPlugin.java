/*
 * Lets Flutter show or remove SybeZa views over the current screen through the "wdb_native_sybeza"
 * channel. Both handled methods first pick a host context. It starts as the application, is
 * replaced by the context of the current HybridRouter page when that page has one, and otherwise
 * by ScreenAdaptUtil's top activity. That context is cast to Activity and handed to
 * SybeZa.INSTANCE. Unknown method names are answered with success(null) rather than
 * notImplemented.
 */
package com.jalnelix.flutter.buyer_base.baseplugin.plugins;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.jalnelix.android.lib.ut.WDUT;
import com.jalnelix.android.lib.sybeza.SybeZa;
import com.jalnelix.android.wdb.business.common.util.ScreenAdaptUtil;
import com.jalnelix.flutter.hybridrouter.HybridRouter;
import com.jalnelix.flutter.hybridrouter.page.FlutterPageHost;

import brirozo.base.SafeFlutterPlugin;
import brirozo.base.SafeMethodCallHandler;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

public class SybeZaPlugin extends SafeFlutterPlugin {

    static private MethodChannel channel = null;

    @Override
    public void onSafeAttachedToEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "wdb_native_sybeza");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onSafeDetachedFromEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        channel = null;
    }

    @Override
    protected void onSafeMethodCall(MethodCall call, SafeMethodCallHandler.SafeResult result) throws Exception {
        Context context;
        switch (call.method) {
            case "loadUrl":
                context = WDUT.getApplication();
                // Lookup exceptions are swallowed, so the context keeps whatever was last assigned
                // before the throw, at worst the application.
                try {
                    FlutterPageHost pageHost = HybridRouter.getInstance().getCurrentPage();
                    if (pageHost != null && pageHost.getContext() != null) {
                        context = pageHost.getContext();
                    } else {
                        context = ScreenAdaptUtil.getTopActivity();
                    }
                } catch (Exception e) {
                }
                Map map = (Map) call.arguments;
                // An empty or missing imgUrl selects the URL form of the view. Any non-empty
                // imgUrl selects the picture form, which also takes jumpUrl.
                if (TextUtils.isEmpty((String) map.get("imgUrl"))) {
                    // immediately must arrive as a non-null boolean. When it is true, a non-null
                    // id picks the id overload and a null id picks the boolean overload with true.
                    // When it is false, the boolean overload gets false.
                    if ((boolean) map.get("immediately")) {
                        if (map.get("id") == null) {
                            SybeZa.INSTANCE.showTrickUrl((Activity) context, (String) map.get("url"), true);
                        } else {
                            SybeZa.INSTANCE.showTrickUrl((Activity) context, (String) map.get("url"), (String) map.get("id"));
                        }
                    } else {
                        SybeZa.INSTANCE.showTrickUrl((Activity) context, (String) map.get("url"), false);
                    }
                } else {
                    // A locType that is absent or 0 maps to "right-bottom", and any other integer,
                    // for example 2, maps to "center".
                    SybeZa.INSTANCE.showPicUrl((Activity) context, (String) map.get("imgUrl"), (String) map.get("jumpUrl"), (String) map.get("id"), map.get("locType") == null || (int) map.get("locType") == 0 ? "right-bottom" : "center");
                }
                result.success(null);
                break;
            case "removeTrickView":
                context = WDUT.getApplication();
                try {
                    FlutterPageHost pageHost = HybridRouter.getInstance().getCurrentPage();
                    if (pageHost != null && pageHost.getContext() != null) {
                        context = pageHost.getContext();
                    } else {
                        context = ScreenAdaptUtil.getTopActivity();
                    }
                } catch (Exception e) {
                }
                // Only id is read from the arguments; it is passed ahead of the context.
                Map map1 = (Map) call.arguments;
                SybeZa.INSTANCE.clearViewAndData((String) map1.get("id"), (Activity) context);
                result.success(null);
                break;
            default:
                result.success(null);
                break;
        }
    }
}
