/*
 * Sets the status bar style of the current Flutter page over "wdb_statusbar_channel" with the JSON
 * codec. "statusBarStyle" maps lightStyle true to setDarkThemeTranslucent and false or absent to
 * setLightThemeTranslucent, both with a transparent colour, and always replies true. Other method
 * names get notImplemented.
 */
package com.jalnelix.flutter.buyer_base.baseplugin.plugins;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;

import androidx.annotation.NonNull;

import com.jalnelix.android.wdb.business.tool.WDBStatusBarUtils;
import com.jalnelix.flutter.hybridrouter.HybridRouter;
import com.jalnelix.flutter.hybridrouter.page.FlutterPageHost;

import brirozo.base.SafeFlutterPlugin;
import brirozo.base.SafeMethodCallHandler.SafeResult;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.JSONMethodCodec;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.json.JSONObject;

/**
 * <p>StatusBar插件</p>
 *
 * <ul>
 *     <li>
 *         statusBarStyle: bool statusBarStyle(Map)
 *         <ul>
 *             <li>参数：{"lightStyle": bool}</li>
 *             <li>返回：true</li>
 *         </ul>
 *     </li>
 * </ul>
 * */
public class StatusBarPlugin extends SafeFlutterPlugin {

    /**
     * Static and replaced on each attach; set to null on detach.
     */
    private static MethodChannel channel;

            @Override
            protected void onSafeMethodCall(@NonNull MethodCall call, @NonNull SafeResult result) throws Exception {
                switch (call.method) {
                    case "statusBarStyle":
                        FlutterPageHost pageHost = HybridRouter.getInstance().getCurrentPage();
                        // Without a current page or page context nothing changes, yet true is
                        // still returned.
                        if (pageHost != null && pageHost.getContext() != null) {
                            JSONObject params = (JSONObject) call.arguments;
                            Context context = pageHost.getContext();
                            // optBoolean gives false when the key is absent, which selects
                            // setLightThemeTranslucent.
                            boolean lightStyle = params.optBoolean("lightStyle");
                            if (lightStyle) {
                                // The page context is cast to Activity, so the page must be hosted
                                // by an Activity for the style call to run.
                                WDBStatusBarUtils.setDarkThemeTranslucent((Activity) context, Color.TRANSPARENT);
                            } else {
                                WDBStatusBarUtils.setLightThemeTranslucent((Activity) context, Color.TRANSPARENT);
                            }
                        }
                        // The reply is true whether or not a style was applied.
                        result.success(true);
                        break;
                     default:
                         // Any method other than "statusBarStyle" is reported back to Dart as not
                         // implemented.
                         result.notImplemented();
            }
        }

    @Override
    public void onSafeAttachedToEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        channel = new MethodChannel(binding.getBinaryMessenger(), "wdb_statusbar_channel", JSONMethodCodec.INSTANCE);
        channel.setMethodCallHandler(this);
    }

            @Override
            public void onSafeDetachedFromEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
                channel = null;
            }
}
