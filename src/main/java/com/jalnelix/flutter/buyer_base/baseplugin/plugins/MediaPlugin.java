/*
 * Connects the Flutter channel "wdb_send_media" to the CreativeFacade singleton, which does the
 * media work: configuring and starting a creation flow, picking, editing, previewing, deleting,
 * reordering and covering assets, keeping drafts, and publishing. Each incoming call first
 * resolves a Context and turns the arguments into a Map, then dispatches on the method name to a
 * handler that replies through the SafeResult. Handlers that open native screens reply later from
 * an AssetsCallback; all others reply before returning. Lists of assets always go back to Dart as
 * lists of maps built by AssetsUtils. Upload replies at once, then pushes progress, success and
 * failure events to Dart through the static channel.
 */
package com.jalnelix.flutter.buyer_base.baseplugin.plugins;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSON;
import com.jalnelix.android.lib.media.CreativeConfig;
import com.jalnelix.android.lib.media.CreativeFacade;
import com.jalnelix.android.lib.media.base.AssetInterface;
import com.jalnelix.android.lib.media.base.WDMediaAssetType;
import com.jalnelix.android.lib.media.base.operation.DeleteOperation;
import com.jalnelix.android.lib.media.base.operation.EditOperation;
import com.jalnelix.android.lib.media.base.operation.PreviewOperation;
import com.jalnelix.android.lib.media.base.operation.SelectCoverOperation;
import com.jalnelix.android.lib.media.base.ut.SessionUTUtil;
import com.jalnelix.android.lib.media.callback.AssetsCallback;
import com.jalnelix.android.lib.media.callback.UploadCallback;
import com.jalnelix.android.lib.media.state.params.ExtraCropModeParams;
import com.jalnelix.android.lib.media.upload.bean.UploadedAsset;
import com.jalnelix.android.lib.media.util.AssetsUtils;
import com.jalnelix.android.lib.ut.WDUT;
import com.jalnelix.android.wdb.business.common.util.ScreenAdaptUtil;
import com.jalnelix.flutter.hybridrouter.HybridRouter;
import com.jalnelix.flutter.hybridrouter.page.FlutterPageHost;

import brirozo.base.SafeFlutterPlugin;
import brirozo.base.SafeMethodCallHandler.SafeResult;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaPlugin extends SafeFlutterPlugin {

    /**
     * Static because the upload callbacks post on it after the call that started the upload has
     * returned. It holds the channel from the latest attach; after a detach it is null and upload
     * events are dropped.
     */
    private static MethodChannel channel;

    /**
     * A second attach replaces the static channel, so upload events go to whichever engine
     * attached last.
     */
    @Override
    public void onSafeAttachedToEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        channel = new MethodChannel(binding.getBinaryMessenger(), "wdb_send_media");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onSafeDetachedFromEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        channel = null;
    }

    /**
     * Every handler receives the same resolved Context and argument map, so handlers can read keys
     * without checking the argument type themselves.
     */
    @Override
    public void onSafeMethodCall(@NonNull MethodCall call, @NonNull SafeResult result) throws Exception {
        // The application context stays in use when the page lookup below throws; otherwise it is
        // replaced by the current Flutter page's context or, failing that, by whatever
        // getTopActivity returns.
        Context context = WDUT.getApplication();
        try {
            FlutterPageHost pageHost = HybridRouter.getInstance().getCurrentPage();
            if (pageHost != null && pageHost.getContext() != null) {
                context = pageHost.getContext();
            } else {
                context = ScreenAdaptUtil.getTopActivity();
            }
        } catch (Exception e) {

        }

        // Null or non-map arguments become an empty map, so a missing key reads as null instead of
        // failing on the map itself.
        Object params = call.arguments;
        Map map = new HashMap();
        if (params instanceof Map) {
            map = (Map) params;
        }

        // Each handler replies on result itself, either before it returns or later from a facade
        // callback.
        switch (call.method) {
            case "findMediaDraft":
                findMediaDraft(context, map, result);
                break;
            case "deleteMediaDraft":
                deleteMediaDraft(map, result);
                break;
            case "saveMediaDraft":
                saveMediaDraft(map, result);
                break;
            case "startProcess":
                startProcess(map, result);
                break;
            case "selectMedia":
                selectMedia(context, map, result);
                break;
            case "operateMedia":
                operateMedia(context, map, result);
                break;
            case "orderMedia":
                orderMedia(context, map, result);
                break;
            case "uploadMedia":
                uploadMedia(context, map, result);
                break;
            case "isUploading":
                isUploading(map, result);
                break;
            case "finishProcess":
                finishProcess(map, result);
                break;
            default:
                break;
        }
    }

    /**
     * Replies with the facade's isPublishing flag as a plain boolean.
     */
    private void isUploading(Map map, SafeResult result) {
        result.success(CreativeFacade.getInstance().isPublishing());
    }

    private void findMediaDraft(Context context, Map map, SafeResult result) {
        // draftId is the shared key for findMediaDraft, deleteMediaDraft and saveMediaDraft; if it
        // is absent, null is passed to the facade.
        String draftKey = (String) map.get("draftId");
        List<AssetInterface> assets = CreativeFacade.getInstance().getDraftAssets(draftKey);
        // The reply is the facade's draft asset list converted to maps by toMapList.
        result.success(toMapList(context, assets));
    }

    private void deleteMediaDraft(Map map, SafeResult result) {
        String draftKey = (String) map.get("draftId");
        CreativeFacade.getInstance().deleteDraftAssets(draftKey);
        // Replies true as soon as the facade call returns; no outcome is read back from it.
        result.success(true);
    }

    private void saveMediaDraft(Map map, SafeResult result) {
        String draftKey = (String) map.get("draftId");
        CreativeFacade.getInstance().saveEditedAssets(draftKey);
        result.success(true);
    }

    /**
     * Builds a fresh business config, applies the Dart options, starts the flow, and forces
     * compression on whatever the caller sends. Each numeric option is unboxed from Integer, so
     * every numeric key must be present with an int value: a missing key throws
     * NullPointerException and a non-int value throws ClassCastException. A value of zero or less
     * keeps the config's own default. For example, videoMaxRecTime 0 leaves the default recording
     * length, while 15 sets it to 15.
     */
    private void startProcess(Map map, SafeResult result) {
        CreativeFacade creativeFacade = CreativeFacade.getInstance();
        CreativeConfig config = creativeFacade.createBusinessConfig();
        //最小录制时长
        int minRecordVideoLength = (Integer) map.get("videoMinRecTime");
        if (minRecordVideoLength > 0) {
            config.setMinRecordVideoLength(minRecordVideoLength);
        }
        //最大录制时长
        int maxRecordVideoLength = (Integer) map.get("videoMaxRecTime");
        if (maxRecordVideoLength > 0) {
            config.setMaxRecordVideoLength(maxRecordVideoLength);
        }
        //最小选择视频时长
        int minSelectVideoDuration = (Integer) map.get("videoMinSelectTime");
        if (minSelectVideoDuration > 0) {
            config.setMinSelectVideoDuration(minSelectVideoDuration);
        }
        //最大选择视频时长
        int maxSelectVideoDuration = (Integer) map.get("videoMaxSelectTime");
        if (maxSelectVideoDuration > 0) {
            config.setMaxSelectVideoDuration(maxSelectVideoDuration);
        }
        //最大剪辑时长
        int maxCutterVideoLength = (Integer) map.get("videoMaxClipTime");
        if (maxCutterVideoLength > 0) {
            config.setMaxCutterVideoLength(maxCutterVideoLength);
        }
        //最小剪辑时长
        int minCutterVideoLength = (Integer) map.get("videoMinClipTime");
        if (minCutterVideoLength > 0) {
            config.setMinCutterVideoLength(minCutterVideoLength);
        }
        //最大视频文件大小限制
        int maxVideoFileSize = (Integer) map.get("videoLimitSize");
        if (maxVideoFileSize > 0) {
            config.setMaxVideoFileSize(maxVideoFileSize);
        }
        //最大视频码率
        int maxVideoBitrate = (Integer) map.get("videoMaxBitRate");
        if (maxVideoBitrate > 0) {
            config.setMaxVideoBitrate(maxVideoBitrate);
        }
        //GIF时长
        int gifDuration = (Integer) map.get("videoGifDuration");
        //GIF帧率
        int gifFps = (Integer) map.get("videoGifFps");
        //GIF宽度
        int gifWidth = (Integer) map.get("videoGifWidth");
        // The GIF settings are applied only when all three are positive. For example, duration 3,
        // fps 10 and width 0 applies none of them. Note that configGif takes fps first, then
        // duration, then width.
        if (gifDuration > 0 && gifFps > 0 && gifWidth > 0) {
            config.configGif(gifFps, gifDuration, gifWidth);
        }
        // 最大图片数量
        int maxImageCount = (Integer) map.get("photoMaxNum");
        if (maxImageCount > 0) {
            config.setMaxImageCount(maxImageCount);
        }
        // 最大视频数量
        int maxVideoCount = (Integer) map.get("videoMaxNum");
        if (maxVideoCount > 0) {
            config.setMaxVideoCount(maxVideoCount);
        }
        // 选择器行数
        int pickerRowCount = (Integer) map.get("pickerRowCount");
        if (pickerRowCount > 0) {
            config.setPickerRowCount(pickerRowCount);
        }
        // 业务组
        if (map.containsKey("uploadScope")) {
            String uploadScope = (String) map.get("uploadScope");
            if (uploadScope != null) {
                config.setScope(uploadScope);
            }
        }
        // 是否显示全局上传进度
        if (map.containsKey("showGlobalProgress")) {
            Boolean showProcessView = (Boolean) map.get("showGlobalProgress");
            if (showProcessView != null) {
                config.setShowProcessView(showProcessView);
            }
        }
        // 选择的模式
        int selectMode = (int) map.get("selectMode");
        if (selectMode > 0) {
            if (selectMode == 1) {
                config.setSelectMode(1);
            } else if (selectMode == 2) {
                config.setSelectMode(2);
            }
        }
        int assetMaxNum = (int) map.get("assetMaxNum");
        if (assetMaxNum > 0) {
            config.setMaxTotalCount(assetMaxNum);
        }
        //开启压缩
        config.setMakeCompress(true);

        // Unlike uploadScope, a present "from" key is passed on even when its value is null.
        if (map.containsKey("from")) {
            String from = (String) map.get("from");
            config.setBusinessFrom(from);
        }

        // The reply map holds the startCreateFlow outcome under "success" and the session id that
        // SessionUTUtil reports after the flow has started.
        boolean success = creativeFacade.startCreateFlow(config);
        Map resultMap = new HashMap();
        resultMap.put("success", success);
        resultMap.put("mediaSessionId", SessionUTUtil.getSessionId());

        result.success(resultMap);
    }

    /**
     * mediaType "image" or "video" picks that type; "default", any other value or an absent key
     * gives DEFAULT. The reply is deferred to the AssetsCallback.
     */
    private void selectMedia(final Context context, Map map, final SafeResult result) {
        CreativeFacade creativeFacade = CreativeFacade.getInstance();
        WDMediaAssetType type = WDMediaAssetType.DEFAULT;

        if (map.containsKey("mediaType")) {
            String mediaType = (String) map.get("mediaType");
            if ("image".equals(mediaType)) {
                type = WDMediaAssetType.IMAGE;
            } else if ("video".equals(mediaType)) {
                type = WDMediaAssetType.VIDEO;
            } else if ("default".equals(mediaType)) {
                type = WDMediaAssetType.DEFAULT;
            }
        }
        // Stays null unless directElection is true, so the facade gets no extras on a normal pick.
        Map extraMap = null;
        // 是否需要直选模式
        if (map.containsKey("directElection")) {
            // A present directElection key must hold a Boolean; a null value throws during
            // unboxing.
            boolean direct = (boolean) map.get("directElection");
            if (direct) {
                // Direct selection passes crop params with hasCrop false, serialized by fastjson
                // under the key "extraCrop".
                extraMap = new HashMap();
                ExtraCropModeParams params = new ExtraCropModeParams();
                params.setHasCrop(false);
                extraMap.put("extraCrop", JSON.toJSONString(params));
            }
        }

        creativeFacade.addAssets(context, type, extraMap, new AssetsCallback() {
            @Override
            public void onResult(List<AssetInterface> list) {
                result.success(toMapList(context, list));
            }

            @Override
            public void onFailed(int code, String message) {
                // The facade's numeric code is sent as a string because channel error codes are
                // strings, for example 5 becomes "5".
                result.error((code + ""), message, null);
            }

            @Override
            public void onCancel() {
                // Cancellation uses the fixed code "-1000", so Dart can tell it apart from a
                // failure code passed on from the facade.
                result.error("-1000", "用户主动取消", null);
            }
        });
    }

    /**
     * currentIndex and operation must both be present ints. The operation code is matched against
     * operationType() from a new instance of each operation class.
     */
    private void operateMedia(final Context context, Map map, final SafeResult result) {
        int currentIndex = (int) map.get("currentIndex"); //媒体资源索引
        int operation = (int) map.get("operation");  //操作类型

        CreativeFacade creativeFacade = CreativeFacade.getInstance();
        // Compression is switched on for the facade's current config before any operation runs, as
        // startProcess does for a new flow.
        creativeFacade.getCurrentConfig().setMakeCompress(true); //开启压缩

        // Only preview and delete fill this list, because they get it back at once.
        List<AssetInterface> assets;
        // Edit and select-cover open native screens and reply from their callbacks with the asset
        // list the facade returns.
        if (operation == (new EditOperation()).operationType()) {  //编辑（编辑完成后，返回当前编辑过的资源）
            creativeFacade.editAsset(context, currentIndex, new AssetsCallback() {
                @Override
                public void onResult(List<AssetInterface> list) {
                    result.success(toMapList(context, list));
                }

                @Override
                public void onFailed(int code, String message) {
                    result.error((code + ""), message, null);
                }

                @Override
                public void onCancel() {
                    result.error("-1000", "用户主动取消", null);
                }
            });
        } else if (operation == (new PreviewOperation()).operationType()) {  //媒体资源预览
            // Preview replies at once with the list that previewAsset returns.
            assets = creativeFacade.previewAsset(context, currentIndex);
            result.success(toMapList(context, assets));
        } else if (operation == (new DeleteOperation()).operationType()) { //媒体资源删除（删除完成后，返回删除后的媒体资源）
            // Delete replies with the list the facade returns after removing the asset at
            // currentIndex.
            assets = creativeFacade.deleteAsset(currentIndex);
            result.success(toMapList(context, assets));
        } else if (operation == (new SelectCoverOperation()).operationType()) { //媒体资源选择封面（选择完成后，返回已选封面的媒体资源）
            creativeFacade.selectCover(context, currentIndex, new AssetsCallback() {
                @Override
                public void onResult(List<AssetInterface> list) {
                    result.success(toMapList(context, list));
                }

                @Override
                public void onFailed(int code, String message) {
                    result.error((code + ""), message, null);
                }

                @Override
                public void onCancel() {
                    result.error("-1000", "用户主动取消", null);
                }
            });
        }
    }

    /**
     * Both indexes must be present ints. The reply is the list that moveAsset returns after moving
     * the asset from currentIndex to newIndex.
     */
    private void orderMedia(final Context context, Map map, final SafeResult result) {
        int currentIndex = (int) map.get("currentIndex");
        int newIndex = (int) map.get("newIndex");

        List<AssetInterface> assets = CreativeFacade.getInstance().moveAsset(currentIndex, newIndex);
        result.success(toMapList(context, assets));
    }

    /**
     * Starts publishing the facade's assets and replies null at once. The outcome arrives later on
     * the channel as "onUploadProcess", "onUploadSuccess" or "onUploadFail".
     */
    private void uploadMedia(final Context context, Map map, final SafeResult result) {
        final CreativeFacade facade = CreativeFacade.getInstance();
        // saveLocal:是否保存到相册
        Boolean saveLocal = (Boolean) map.get("saveVideoToLocal");

        // saveVideoToLocal is passed on as a Boolean object, so an absent key passes null.
        facade.publish(saveLocal, context, new UploadCallback() {
            @Override
            public void onUploadProgress(int progress) {
                // Dart gets progress events only while the global progress view is off and a
                // channel is attached. The facade's progress is updated either way.
                if (!facade.getCurrentConfig().isShowProcessView() && channel != null) {  // 是否显示全局上传进度
                    Map params = new HashMap();
                    params.put("progress", progress);
                    channel.invokeMethod("onUploadProcess", params);
                }
                // 更新上传进度
                facade.updatePublishProgress(progress, "");
            }

            @Override
            public void onUploadSuccess(UploadedAsset uploadedAsset) {
                // Success maps UploadedAsset fields to keys Dart reads: vid to videoId, size to
                // videoSize, cover_url to videoThumbnailUrl and picUrls to imageUrls. After Dart
                // is notified, the facade's static compressed map is cleared; this happens only on
                // success, and the failure path leaves that map as it is.
                Map params = new HashMap();
                params.put("videoId", uploadedAsset.vid);
                params.put("videoSize", uploadedAsset.size);
                params.put("videoThumbnailUrl", uploadedAsset.cover_url);
                params.put("imageUrls", uploadedAsset.picUrls);

                if (channel != null) {
                    channel.invokeMethod("onUploadSuccess", params);
                }
                // 清除图片压缩对应关系
                CreativeFacade.getCompressedMap().clear();
            }

            @Override
            public void onFail(int code, String message) {
                // Failure sends the facade's numeric code unchanged as an int, unlike the string
                // codes used in the synchronous error replies.
                Map params = new HashMap();
                params.put("code", code);
                params.put("message", message);
                Log.i("<> uploadMedia", " onFail ");
                if (channel != null) {
                    channel.invokeMethod("onUploadFail", params);
                }
            }
        });

        result.success(null);  //发布动作立即返回，不等待上传完成
    }

    /**
     * Ends the facade's create flow and replies null.
     */
    private void finishProcess(Map map, SafeResult result) {
        CreativeFacade creativeFacade = CreativeFacade.getInstance();
        creativeFacade.finishCreateFlow();
        result.success(null);
    }

    /**
     * Each asset's map keys come from AssetsUtils.covertAssetList; every asset reply in this
     * plugin goes through here, so it is the single place where the map shape is set.
     */
    private List<Map> toMapList(Context context, List<AssetInterface> assets) {
        return AssetsUtils.covertAssetList(context, assets);
    }

}
