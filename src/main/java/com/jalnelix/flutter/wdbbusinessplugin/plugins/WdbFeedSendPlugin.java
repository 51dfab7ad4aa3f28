/*
 * Bridges Flutter calls on the "wdb_feed_send" channel to native pages for picking goods, picking
 * a tag, previewing images and choosing a video. Each action first looks up the current page host
 * and packs the Flutter arguments into a Bundle or Intent. It then registers a callback with the
 * host to get a request code, and starts the native page with that code. When that page returns, a
 * static handle*Result method turns the returned Intent extras back into plain maps, lists or
 * strings and completes the pending result. A cancelled return, or one without the expected extra,
 * completes with null instead of an error.
 */
package com.jalnelix.flutter.wdbbusinessplugin.plugins;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalnelix.android.lib.video.base.VideoRouteHelper;
import com.jalnelix.android.wdb.route.RouteUtils;
import com.jalnelix.flutter.hybridrouter.HybridRouter;
import com.jalnelix.flutter.hybridrouter.page.FlutterPageHost;

import brirozo.base.SafeMethodCallHandler;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Feed选品&选标签插件
 */
public class WdbFeedSendPlugin extends SafeMethodCallHandler implements FlutterPlugin {

    /**
     * Set in onAttachedToEngine and cleared on detach; registerWith uses its own local channel, so
     * this field stays null on that path.
     */
    MethodChannel channel;

    /**
     * Registration entry for the older Registrar API, creating a fresh plugin instance bound to
     * the same channel name.
     */
    public static void registerWith(PluginRegistry.Registrar registrar) {
        final MethodChannel channel = new MethodChannel(registrar.messenger(), "wdb_feed_send");
        channel.setMethodCallHandler(new WdbFeedSendPlugin());
    }


    @Override
    protected void onSafeMethodCall(MethodCall call, SafeResult result) throws Exception {
        // Each case forwards its named arguments; "position" is unboxed into an int, so a missing
        // position throws NullPointerException before previewImages runs.
        switch (call.method) {
            //选品
            case "selectItem":
                // Expects a list of maps with the keys itemId, price, name and itemMainPic; the
                // generic types are not checked at runtime.
                selectGoods(call.argument("shopItems"), result);
                break;
            //选标签
            case "selectTag":
                selectTag(call.argument("tag"), result);
                break;
            case "toPreImage":
                previewImages(call.argument("images"), call.argument("position"), result);
                break;
            case "addVideo":
                addVideo(result);
                break;
            default:
                break;
        }
    }

    /**
     * 选择商品
     */
    private void selectGoods(List<Map<String, String>> items, SafeResult result) {
        FlutterPageHost flutterPageHost = HybridRouter.getInstance().getCurrentPage();
        if (flutterPageHost == null) {
            result.error("-1", "没有有效的页面", null);
            return;
        }
        Bundle bundle = null;
        Log.i("WdbFeedSendPlugin", "items is " + items);
        // A null or empty list leaves the bundle null, so the picker opens with nothing
        // preselected.
        if (null != items && !items.isEmpty()) {
            bundle = new Bundle();
            JSONObject jsonObject = new JSONObject();
            JSONArray jsonArray = new JSONArray();
            // Renames keys for the native page, e.g. {itemId:"12", price:"9.9", name:"Cup"}
            // becomes {"itemId":"12","showPrice":"9.9","itemName":"Cup"} inside {"items":[...]}.
            for (Map<String, String> item : items) {
                JSONObject o = new JSONObject();
                o.put("itemId", item.get("itemId"));
                o.put("showPrice", item.get("price"));
                o.put("itemName", item.get("name"));
                o.put("itemMainPic", item.get("itemMainPic"));
                jsonArray.add(o);
            }
            jsonObject.put("items", jsonArray);
            // Sent as a JSON string under "checkedList", the same extra handleGoodsResult reads
            // back.
            bundle.putString("checkedList", jsonObject.toJSONString());
            Log.i("WdbFeedSendPlugin", "item text is " + jsonObject.toJSONString());
        }

        // The request code must exist before routing because it is passed to the route call; the
        // lambda keeps the pending result until the page returns.
        int requestCode = flutterPageHost.generateRequestCodeByCallback((reqCode, resCode, resultIntent) -> {
            handleGoodsResult(result, reqCode, resCode, resultIntent);
        });
        // Fragment hosts route through the fragment. Other hosts route only when their context is
        // an Activity; otherwise nothing is routed and the call fails with "-1".
        if (flutterPageHost instanceof Fragment) {
            RouteUtils.route((Fragment) flutterPageHost, RouteUtils.getRouteURL("select_goods_link"), null, null, bundle, requestCode);
        } else if (flutterPageHost.getContext() instanceof Activity) {
            RouteUtils.route(flutterPageHost.getContext(), RouteUtils.getRouteURL("select_goods_link"), null, null, bundle, requestCode);
        } else {
            result.error("-1", "没有有效的页面", null);
        }
    }

    /**
     * Reverses the key renaming from selectGoods. It answers only on RESULT_OK with a
     * "checkedList" extra, otherwise null. A missing "items" array or item field throws on
     * toString, which is caught and reported as error "-1".
     */
    private static void handleGoodsResult(SafeResult result, int reqCode, int resCode, Intent data) {
        if (null != data && data.hasExtra("checkedList") && resCode == Activity.RESULT_OK) {
            try {
                Log.i("WdbFeedSendPlugin", "the result is  __" + data.getStringExtra("checkedList") + "__");
                List<Map<String, Object>> resultData = new ArrayList<>();
                String text = data.getStringExtra("checkedList");
                JSONObject jsonObject = JSONObject.parseObject(text);
                JSONArray jsonArray = jsonObject.getJSONArray("items");
                for (int i = 0; i < jsonArray.size(); i++) {
                    JSONObject o = (JSONObject) jsonArray.get(i);
                    // Sized for the four keys copied per item.
                    Map<String, Object> individualItem = new HashMap<>(4);
                    individualItem.put("itemId", o.get("itemId").toString());
                    individualItem.put("price", o.get("showPrice").toString());
                    individualItem.put("name", o.get("itemName").toString());
                    individualItem.put("itemMainPic", o.get("itemMainPic").toString());
                    resultData.add(individualItem);
                }
                Log.i("WdbFeedSendPlugin", "the result class is  " + resultData);
                result.success(resultData);
            } catch (Throwable tr) {
                tr.printStackTrace();
                result.error("-1", tr.getMessage(), null);
            }
        } else {
            result.success(null);
        }
    }

    /**
     * 选择标签
     */
    private void selectTag(String tag, SafeResult result) {
        FlutterPageHost flutterPageHost = HybridRouter.getInstance().getCurrentPage();
        if (flutterPageHost == null) {
            result.error("-1", "没有有效的页面", null);
            return;
        }
        Bundle bundle = null;
        // A non-empty tag is wrapped as {"tag": value}; e.g. "sale" is sent as the string
        // {"tag":"sale"} under the extra "tag".
        if (!TextUtils.isEmpty(tag)) {
            bundle = new Bundle();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("tag", tag);
            bundle.putString("tag", jsonObject.toJSONString());
        }

        int requestCode = flutterPageHost.generateRequestCodeByCallback((reqCode, resCode, resultIntent) -> {
            handleTagResult(result, reqCode, resCode, resultIntent);
        });
        if (flutterPageHost instanceof Fragment) {
            RouteUtils.route((Fragment) flutterPageHost, RouteUtils.getRouteURL("select_tags"), null, null, bundle, requestCode);
        } else if (flutterPageHost.getContext() instanceof Activity) {
            RouteUtils.route(flutterPageHost.getContext(), RouteUtils.getRouteURL("select_tags"), null, null, bundle, requestCode);
        } else {
            result.error("-1", "没有有效的页面", null);
        }
    }

    /**
     * Unwraps the tag page's reply: an extra {"tag":"sale"} yields "sale". If the extra does not
     * parse to an object holding "tag", the NullPointerException is caught and returned as error
     * "-1".
     */
    private static void handleTagResult(SafeResult result, int reqCode, int resCode, Intent data) {
        if (null != data && data.hasExtra("tag") && resCode == Activity.RESULT_OK) {
            try {
                String text = data.getStringExtra("tag");
                JSONObject jsonObject = JSONObject.parseObject(text);
                result.success(jsonObject.get("tag").toString());
            } catch (Throwable tr) {
                tr.printStackTrace();
                result.error("-1", tr.getMessage(), null);
            }
        } else {
            result.success(null);
        }
    }

    /**
     * 预览图片
     *
     * @param imageList 选中图片列表
     * @param position  选中项目
     */
    private void previewImages(List<String> imageList, int position, SafeResult result) {
        FlutterPageHost flutterPageHost = HybridRouter.getInstance().getCurrentPage();
        if (flutterPageHost == null) {
            result.error("-1", "没有有效的页面", null);
            return;
        }
        Bundle bundle = null;
        Log.i("WdbFeedSendPlugin", "imageList is " + imageList);
        if (null != imageList && !imageList.isEmpty()) {
            bundle = new Bundle();
            // The cast requires the decoded list to be an ArrayList; any other List type throws
            // ClassCastException.
            bundle.putStringArrayList("listUrl", (ArrayList<String>) imageList);
            // The position is sent only with a non-empty list; with no list the bundle is null and
            // no position is passed.
            bundle.putInt("position", position);
        }

        int requestCode = flutterPageHost.generateRequestCodeByCallback((reqCode, resCode, resultIntent) -> {
            handleImagesResult(result, reqCode, resCode, resultIntent);
        });
        if (flutterPageHost instanceof Fragment) {
            RouteUtils.route((Fragment) flutterPageHost, RouteUtils.getRouteURL("dynamic_image"), null, null, bundle, requestCode);
        } else if (flutterPageHost.getContext() instanceof Activity) {
            RouteUtils.route(flutterPageHost.getContext(), RouteUtils.getRouteURL("dynamic_image"), null, null, bundle, requestCode);
        } else {
            result.error("-1", "没有有效的页面", null);
        }
    }

    /**
     * Passes the "urls" string list from the preview page straight back, or null when it is absent
     * or the page was not closed with RESULT_OK.
     */
    private static void handleImagesResult(SafeResult result, int reqCode, int resCode, Intent data) {
        if (null != data && data.hasExtra("urls") && resCode == Activity.RESULT_OK) {
            try {
                Log.i("WdbFeedSendPlugin", "the result is  __" + data.getStringArrayListExtra("urls") + "__");
                result.success(data.getStringArrayListExtra("urls"));
            } catch (Throwable tr) {
                tr.printStackTrace();
                result.error("-1", tr.getMessage(), null);
            }
        } else {
            result.success(null);
        }
    }

    /**
     * 添加视频
     */
    private void addVideo(SafeResult result) {
        FlutterPageHost flutterPageHost = HybridRouter.getInstance().getCurrentPage();
        if (flutterPageHost == null) {
            result.error("-1", "没有有效的页面", null);
            return;
        }
        Log.i("WdbFeedSendPlugin", "addVideo");

        // Unlike the other actions, there is no Fragment or Activity branch: the gallery intent is
        // built from the host context and started by the host itself.
        Intent intent = VideoRouteHelper.getInstance().buildGallerIntent(flutterPageHost.getContext());

        int requestCode = flutterPageHost.generateRequestCodeByCallback((reqCode, resCode, resultIntent) -> {
            handleVideoResult(result, reqCode, resCode, resultIntent);
        });
        flutterPageHost.startActivityForResult(intent, requestCode);


    }

    /**
     * Requires RESULT_OK and a non-null "data" string extra holding a JSON object. Fields are
     * renamed for Flutter, e.g. cover_url becomes thumbnail and videoUrl becomes url. fastjson
     * getString gives null for absent keys, so a missing field becomes a null entry, not an error.
     */
    private static void handleVideoResult(SafeResult result, int reqCode, int resCode, Intent data) {
        if (null != data && resCode == Activity.RESULT_OK && data.getStringExtra("data") != null) {
            try {
                String text = data.getStringExtra("data");
                JSONObject jsonObject = JSONObject.parseObject(text);
                Log.i("WdbFeedSendPlugin", "the result is  __" + jsonObject + "__");
                Map<String, Object> media = new HashMap<>();
                media.put("thumbnail", jsonObject.getString("cover_url"));
                media.put("duration", jsonObject.getString("duration"));
                media.put("scope", jsonObject.getString("scope"));
                media.put("size", jsonObject.getString("size"));
                media.put("vid", jsonObject.getString("vid"));
                media.put("url", jsonObject.getString("videoUrl"));
                media.put("videoFilePath", jsonObject.getString("videoFilePath"));
                result.success(media);
            } catch (Throwable tr) {
                tr.printStackTrace();
                result.error("-1", tr.getMessage(), null);
            }
        } else {
            // Logs the result code so cancelled or failed picks can be told apart in logs; Flutter
            // still gets null.
            Log.i("WdbFeedSendPlugin", "unknow error __" + resCode);
            result.success(null);
        }
    }

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        // Same channel name as registerWith, with the default codec, so list and map arguments
        // arrive as Java collections.
        channel = new MethodChannel(binding.getBinaryMessenger(), "wdb_feed_send");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        // The handler is cleared before the reference is dropped so the messenger no longer routes
        // calls to this instance.
        channel.setMethodCallHandler(null);
        channel = null;
    }
}
