/*
 * Uploads local images or a video chosen in Flutter through WDBUploadAgent on the
 * "wdb_native_upload_plugin" channel. Attaching stores the application context that both uploads
 * need. Arguments arrive as maps from the standard codec, and each upload answers asynchronously
 * with a map whose path2Url entry links local paths to uploaded URLs.
 */
package com.jalnelix.flutter.buyer_base.baseplugin.plugins;

import android.content.Context;

import com.fenvolin.qualator.buyer.upload.WDBUploadAgent;

import brirozo.base.SafeFlutterPlugin;
import brirozo.base.SafeMethodCallHandler;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UploadPlugin extends SafeFlutterPlugin {

  static private MethodChannel channel = null;

  /**
   * Assigned only in onSafeAttachedToEngine and not cleared on detach, so uploads rely on attach
   * having run first.
   */
  private Context context = null;

  @Override
  public void onSafeAttachedToEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
    channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "wdb_native_upload_plugin");
    channel.setMethodCallHandler(this);
    context = flutterPluginBinding.getApplicationContext();
  }

  @Override
  public void onSafeDetachedFromEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
    channel = null;
  }

  @Override
  protected void onSafeMethodCall(MethodCall call, final SafeMethodCallHandler.SafeResult result) throws Exception {
    switch (call.method) {
      case "uploadImage": {
        // scope is passed to the agent as the business type. filePathList holds path strings, each
        // turned into a File in the same order, and an empty list is passed on as an empty batch.
        HashMap<String, Object> params = (HashMap<String, Object>) call.arguments;
        String bizType = (String) params.get("scope");
        List<String> filePathList = (List<String>) params.get("filePathList");
        List<File> uploadFileList = new ArrayList<>();
        for (String filePath : filePathList) {
          uploadFileList.add(new File(filePath));
        }
        // 5 * 1024 * 1024 is 5,242,880, the byte size passed along with the compressed batch.
        WDBUploadAgent.uploadImageBatchWithCompress(context, bizType, 5 * 1024 * 1024, uploadFileList, new WDBUploadAgent.Callback<List<String>>() {

          @Override
          public void onSuccess(List<String> urls, Map<String, String> path2UrlMap) {
            sendUploadImagesResult(urls, path2UrlMap);
          }

          public void sendUploadImagesResult(List<String> urls, Map<String, String> path2UrlMap) {
            Map<String, Object> ret = new HashMap<>();
            ret.put("path2Url", path2UrlMap);
            // Only the path-to-URL map goes back to Flutter; the urls list is not forwarded.
            result.success(ret);
          }

          @Override
          public void onError(int errorCode, String errorMsg) {
            // Image failures become channel errors with the numeric code as a string, so 413
            // becomes "413".
            result.error(errorCode + "", errorMsg, null);
          }
        }, null);
        break;
      }
      case "uploadVideo": {
        HashMap<String, Object> params = (HashMap<String, Object>) call.arguments;
        String bizType = (String) params.get("scope");
        String filePath = (String) params.get("filePath");
        WDBUploadAgent.uploadVideo(context, bizType, new File(filePath), new WDBUploadAgent.Callback<String>() {
          @Override
          public void onSuccess(String url, Map<String, String> path2UrlMap) {
            sendUploadVideoResult(url, path2UrlMap);
          }

          public void sendUploadVideoResult(String url, Map<String, String> path2UrlMap) {
            Map<String, Object> ret = new HashMap<>();
            ret.put("path2Url", path2UrlMap);
            result.success(ret);
          }

          @Override
          public void onError(int errorCode, String errorMsg) {
            // Video failures are instead answered through success, with errorMessage joining code
            // and text: 413 and "too large" give "413:too large".
            Map<String, Object> ret = new HashMap<>();
            ret.put("errorMessage", errorCode + ":" + errorMsg);
            result.success(ret);
          }
        }, null);
        break;
      }
      default: {
        result.notImplemented();
      }
    }
  }

}
