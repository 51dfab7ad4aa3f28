/*
 * Registers a Flutter plugin that answers the buyer_assemble method channel, adds a
 * MediaTemplatePlugin to the same engine, and registers a platform view factory for live cards.
 * Channel calls arrive in onSafeMethodCall, where the one handled method asks
 * FollowLocalVideoHelper for the path it maps to the vid argument, using the context of the page
 * that HybridRouter reports as current.
 */
package com.jalnelix.flutter.buyer_assemble;

import com.jalnelix.android.wdb.follow.util.FollowLocalVideoHelper;
import com.jalnelix.flutter.buyer_assemble.view.LiveCardViewFactory;
import com.jalnelix.flutter.hybridrouter.HybridRouter;
import com.jalnelix.flutter.hybridrouter.page.FlutterPageHost;

import brirozo.base.SafeMethodCallHandler;
import brirozo.mediatemplate.MediaTemplatePlugin;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class BuyerAssemblePlugin extends SafeMethodCallHandler implements FlutterPlugin {
    @Override
    protected void onSafeMethodCall(MethodCall call, final SafeResult result) {
        switch (call.method) {
            case "getLocalVideoPathByVideoId":
                String vid = call.argument("vid");
                // With no current page there is no context to search with, so the reply is null
                // instead of a path.
                FlutterPageHost pageHost = HybridRouter.getInstance().getCurrentPage();
                result.success(pageHost != null
                        ? FollowLocalVideoHelper.getLocalVideoPathByVideoId(pageHost.getContext(), vid)
                        : null);
                break;
            default :
                break;
        }
    }

    @Override
    public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
        // The channel name must match the one the Dart side opens; a separate instance of this
        // class handles its calls.
        MethodChannel methodChannel = new MethodChannel
                (flutterPluginBinding.getBinaryMessenger(), "buyer_assemble");
        methodChannel.setMethodCallHandler(new BuyerAssemblePlugin());

        flutterPluginBinding.getFlutterEngine().getPlugins().add(new MediaTemplatePlugin());
        // native直播间卡片 android view and channel
        flutterPluginBinding.getPlatformViewRegistry()
            .registerViewFactory("buyer_assemble/live_card_view",
                    new LiveCardViewFactory(flutterPluginBinding.getBinaryMessenger()));

    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
    }
}
