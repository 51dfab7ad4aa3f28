/*
 * Receives a map from Flutter on a basic message channel and routes the current hybrid page to an
 * image preview screen. The screen gets the image list, the start index, the source rectangles and
 * an optional JSON string. The channel lives in a static field that is set when the plugin
 * attaches to an engine and cleared on detach. The reply object is captured in a request-code
 * callback, so Flutter is answered only after the preview screen returns a result, not from
 * onMessage itself.
 */
package brirozo.plugins;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.jalnelix.android.wdb.route.RouteUtils;
import com.jalnelix.flutter.hybridrouter.HybridRouter;
import com.jalnelix.flutter.hybridrouter.page.FlutterPageHost;

import brirozo.base.SafeFlutterPlugin;
import brirozo.base.SafeMethodCallHandler;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.StandardMessageCodec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ImagePreviewPlugin extends SafeFlutterPlugin implements BasicMessageChannel.MessageHandler<HashMap> {


    /**
     * Static, so a later attach to another engine replaces the channel held here for every
     * instance.
     */
    private static BasicMessageChannel messageChannel;

    @Override
    public void onMessage(@Nullable HashMap hashMap, @NonNull BasicMessageChannel.Reply<HashMap> reply) {
        scanImages(hashMap, reply);
    }

    /**
     * This plugin does all its work on the message channel, so the base class's method-call entry
     * point does nothing here.
     */
    @Override
    protected void onSafeMethodCall(MethodCall methodCall, SafeMethodCallHandler.SafeResult safeResult) throws Exception {

    }

    @Override
    public void onSafeAttachedToEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {

        // The channel name and codec must match the Dart side; StandardMessageCodec decodes the
        // Dart map into the HashMap that onMessage receives.
        messageChannel = new BasicMessageChannel<>(binding.getBinaryMessenger(),
                "dev.flutter.pigeon.CommonApi.scanImages", new StandardMessageCodec());
        messageChannel.setMessageHandler(this);
    }

    @Override
    public void onSafeDetachedFromEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        messageChannel = null;
    }

    public void scanImages(HashMap arg, BasicMessageChannel.Reply<HashMap> reply) {
        showImagePreview(arg, reply);
    }




    private void showImagePreview(HashMap param ,BasicMessageChannel.Reply<HashMap> reply) {
        // Expected keys are imgs (URL list), index (start position), rects (rectangles), and
        // flutterJson (string). A missing index makes the int unboxing throw.
        List<String> list = (List<String>) param.get("imgs");
        int index =(int) param.get("index");
        List<Rect> rects = (List<Rect>) param.get("rects");
        String flutterJson = (String)param.get("flutterJson");

        // One map serves both the no-page path and the preview callback: errors go under key -1
        // and returned urls under result.
        final HashMap map = new HashMap();
        FlutterPageHost flutterPageHost = HybridRouter.getInstance().getCurrentPage();
        // Without a current page there is nothing to route from, so Flutter is answered at once
        // with an error under key -1.
        if(flutterPageHost == null){
            map.put("-1","没有有效的页面 WDBCommon");
            reply.reply(map);
            return;
        }
        Bundle bundle = null;
        // Image extras are added only for a non-empty list; with no images but a JSON string, the
        // bundle is created in the next block instead.
        if (list != null && !list.isEmpty()) {
             bundle = new Bundle();
            bundle.putStringArrayList("listUrl", (ArrayList<String>) list);
            bundle.putInt("position", index);
            bundle.putParcelableArrayList("rects",   (ArrayList<? extends Parcelable>) rects);

        }
        // The JSON string is sent even when there are no images, so the bundle is created here if
        // the image branch skipped it.
        if(!TextUtils.isEmpty(flutterJson)){
            if (bundle == null) {
                bundle = new Bundle();
            }
            bundle.putString("flutter",flutterJson);
        }
        // Registers a callback under a generated request code. When the preview screen finishes,
        // onPreviewResult fills the map first and only then is the map sent as the reply, so the
        // Dart call waits until the screen closes.
        int request = flutterPageHost.generateRequestCodeByCallback(( requestCode,  resultCode,  data)->{onPreviewResult(map,requestCode,resultCode,data); reply.reply(map); });
        // A fragment host starts the route itself so the result comes back through it; otherwise
        // the host's context is used when it is an activity.
        if (flutterPageHost instanceof Fragment) {
            RouteUtils.route((Fragment) flutterPageHost, RouteUtils.getRouteURL("feed_image_preview"), null,null, bundle, request);
        }else if(flutterPageHost.getContext() instanceof Activity){
            RouteUtils.route(flutterPageHost.getContext(),RouteUtils.getRouteURL("feed_image_preview"), null,null, bundle, request);
        }
    }


    /**
     * Records the returned urls under "result" only for RESULT_OK with a "urls" extra. Every other
     * outcome is stored under key "-1".
     */
    private static void onPreviewResult(HashMap map,int requestCode, int resultCode, @Nullable Intent data) {
        if (data != null && data.hasExtra("urls") && resultCode == Activity.RESULT_OK) {
            try {
                Log.i("WdbFeedSendPlugin", "the result is  __" + data.getStringArrayListExtra("urls") + "__");
                map.put("result",data.getStringArrayListExtra("urls"));
            } catch (Throwable throwable) {
                throwable.printStackTrace();
                map.put("-1",throwable.getMessage());
            }
        }else{
            map.put("-1","参数错误");
        }
    }

}
