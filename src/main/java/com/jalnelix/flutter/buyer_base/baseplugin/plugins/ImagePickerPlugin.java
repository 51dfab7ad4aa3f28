/*
 * Bridges the Flutter method channel "wdb_img_picker" to the native media picker. Calls named
 * "selectPhoto" and "selectVideo" go to pickPhotos and pickVideos, and any other name gets
 * notImplemented. Each pick method reads optional arguments and packs crop settings as JSON into
 * an extras map. It then ends and restarts the shared CreativeFacade create flow with a business
 * config, and opens asset selection on the current HybridRouter page. The asynchronous callback
 * closes the flow again and answers the pending call with a converted list, an error, or null on
 * cancel.
 */
package com.jalnelix.flutter.buyer_base.baseplugin.plugins;

import com.alibaba.fastjson.JSON;
import com.jalnelix.android.lib.media.CreativeFacade;
import com.jalnelix.android.lib.media.base.AssetInterface;
import com.jalnelix.android.lib.media.base.WDMediaAssetType;
import com.jalnelix.android.lib.media.callback.AssetsCallback;
import com.jalnelix.android.lib.media.state.params.ExtraCropModeParams;
import com.jalnelix.android.lib.media.util.AssetsUtils;
import com.jalnelix.flutter.hybridrouter.HybridRouter;
import com.jalnelix.flutter.hybridrouter.page.FlutterPageHost;

import brirozo.base.SafeFlutterPlugin;
import brirozo.base.SafeMethodCallHandler;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImagePickerPlugin extends SafeFlutterPlugin {
    MethodChannel channel;

    @Override
    public void onSafeAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
        // Registers this plugin as the handler, so the Dart side must call on the same channel
        // name.
        new MethodChannel(binding.getBinaryMessenger(), "wdb_img_picker").setMethodCallHandler(this);
    }

    @Override
    public void onSafeDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        channel = null;
    }

    @Override
    protected void onSafeMethodCall(MethodCall call, final SafeMethodCallHandler.SafeResult result) throws Exception {
        switch (call.method) {
            case "selectPhoto":
                pickPhotos(call.arguments(), result);
                break;
            case "selectVideo":
                pickVideos(call.arguments(), result);
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    /**
     * Reads optional keys: maxCount (default 9), hasCrop, singleCropMode, singleTabIndex,
     * circleCrop, cropMode and scope (default "follow"); any key that is absent keeps the default
     * of ExtraCropModeParams or of this method.
     */
    private void pickPhotos(Map arguments, final SafeMethodCallHandler.SafeResult result) {

        // The picker needs the current page's Context, so without a page the call fails at once
        // with code "-1" and no flow is started.
        final FlutterPageHost pageHost = HybridRouter.getInstance().getCurrentPage();
        if (pageHost == null) {
            result.error("-1", "没有有效的页面 toSelectPhoto", null);
            return;
        }
        // No arguments at all means every default below applies.
        if (arguments == null) {
            arguments = new HashMap();
        }

        int maxCount = 9;
        if (arguments != null && arguments.get("maxCount") != null) {
            // The cast unboxes, so maxCount must arrive as an Integer; for example {"maxCount": 3}
            // caps both the total and the image count at 3.
            maxCount = (int) arguments.get("maxCount");
        }

        Map extrasMap = new HashMap<>();

        // Only the keys that are present override fields; each value must be a Boolean or an
        // Integer to match its cast.
        ExtraCropModeParams cropParams = new ExtraCropModeParams();
        if (arguments.get("hasCrop") != null) {
            cropParams.setHasCrop((boolean) arguments.get("hasCrop"));
        }
        if (arguments.get("singleCropMode") != null) {
            cropParams.setSingleCropMode((boolean) arguments.get("singleCropMode"));
        }
        if (arguments.get("singleTabIndex") != null) {
            cropParams.setSingleTabIndex((int) arguments.get("singleTabIndex"));
        }
        if (arguments.get("circleCrop") != null) {
            cropParams.setCircleCrop((boolean) arguments.get("circleCrop"));
        }
        if (arguments.get("cropMode") != null) {
            cropParams.setCropMode((int) arguments.get("cropMode"));
        }

        String scope = "follow";
        if (arguments.get("scope") != null) {
            scope = (String) arguments.get("scope");
        }

        // Crop settings reach the picker as a JSON string under "extraCrop".
        extrasMap.put("extraCrop", JSON.toJSONString(cropParams));


        // Ends whatever flow the shared singleton still holds, so the config built below starts a
        // fresh flow.
        CreativeFacade.getInstance().finishCreateFlow();
        CreativeFacade facade = CreativeFacade.getInstance();
        // The total and image counts share one cap, so a photo pick returns at most maxCount
        // images.
        facade.startCreateFlow(facade.createBusinessConfig()
                .setSelectMode(2)
                .setMediaAssetType(WDMediaAssetType.IMAGE)
                .setMaxTotalCount(maxCount)
                .setMaxImageCount(maxCount)
                .setScope(scope));

        // The anonymous callback keeps pageHost and result, so the same page Context is reused for
        // conversion and the original call is answered later.
        facade.addAssets(pageHost.getContext(), WDMediaAssetType.IMAGE, extrasMap, new AssetsCallback() {
            @Override
            public void onResult(List<AssetInterface> list) {
                // Turns the chosen assets into a plain List that can be passed to result.success.
                List mapList = AssetsUtils.covertPickerAssetList(pageHost.getContext(), list);
                // Every callback outcome closes the flow before it answers, and so do the matching
                // lines in pickVideos.
                CreativeFacade.getInstance().finishCreateFlow();
                result.success(mapList);
            }

            @Override
            public void onFailed(int code, String message) {
                CreativeFacade.getInstance().finishCreateFlow();
                // The library's failure code is dropped: Flutter always sees code "-1" with the
                // library message.
                result.error("-1", message, null);
            }

            @Override
            public void onCancel() {
                CreativeFacade.getInstance().finishCreateFlow();
                // A cancel is a success with null, so Dart gets null instead of an exception.
                result.success(null);
            }
        });
    }

    /**
     * Reads only withEdit and scope, and limits the pick to a single video.
     */
    private void pickVideos(Map arguments, final SafeMethodCallHandler.SafeResult result) {

        final FlutterPageHost pageHost = HybridRouter.getInstance().getCurrentPage();
        if (pageHost == null) {
            result.error("-1", "没有有效的页面 toSelectVideo", null);
            return;
        }
        if (arguments == null) {
            arguments = new HashMap();
        }

        Map extrasMap = new HashMap<>();
        // Only an explicit withEdit of false adds crop params with cropping turned off; if the key
        // is absent or true, the extras stay empty and the picker uses its defaults.
        if (arguments.get("withEdit") != null && !((boolean) arguments.get("withEdit"))) {
            ExtraCropModeParams cropParams = new ExtraCropModeParams();
            cropParams.setHasCrop(false);
            extrasMap.put("extraCrop", JSON.toJSONString(cropParams));
        }


        String scope = "follow";
        if (arguments.get("scope") != null) {
            scope = (String) arguments.get("scope");
        }


        CreativeFacade.getInstance().finishCreateFlow();
        CreativeFacade facade = CreativeFacade.getInstance();
        // Both counts are capped at 1, so each call returns at most one video.
        facade.startCreateFlow(facade.createBusinessConfig()
                .setSelectMode(2)
                .setMediaAssetType(WDMediaAssetType.VIDEO)
                .setMaxTotalCount(1)
                .setMaxImageCount(1)
                .setScope(scope));

        facade.addAssets(pageHost.getContext(), WDMediaAssetType.VIDEO, extrasMap, new AssetsCallback() {
            @Override
            public void onResult(List<AssetInterface> list) {
                List mapList = AssetsUtils.covertPickerAssetList(pageHost.getContext(), list);
                CreativeFacade.getInstance().finishCreateFlow();
                result.success(mapList);
            }

            @Override
            public void onFailed(int code, String message) {
                CreativeFacade.getInstance().finishCreateFlow();
                result.error("-1", message, null);
            }

            @Override
            public void onCancel() {
                CreativeFacade.getInstance().finishCreateFlow();
                result.success(null);
            }
        });
    }
}
