/*
 * Bridges a Flutter method channel to a native goods picker and back. A "selectItem" call turns
 * the Flutter item list into a JSON bundle, registers a result callback on the current hybrid
 * page, and routes to the "select_goods_link" page with that request code. The Flutter reply is
 * deferred until the picker returns, when handleSelectResult turns its JSON back into maps. Field
 * names differ between the two sides, so both directions rename them.
 */
package com.jalnelix.flutter.buyer_publish;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalnelix.android.wdb.route.RouteUtils;
import com.jalnelix.flutter.hybridrouter.HybridRouter;
import com.jalnelix.flutter.hybridrouter.page.FlutterPageHost;

import brirozo.base.SafeMethodCallHandler;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WdbFeedSendPlugin extends SafeMethodCallHandler {
    /**
     * Creates the "wdb_feed_send" channel on the given messenger and attaches a new handler; a
     * second call on the same messenger replaces the earlier handler.
     */
    public static void register(BinaryMessenger binaryMessenger) {
        MethodChannel methodChannel = new MethodChannel(binaryMessenger, "wdb_feed_send");
        methodChannel.setMethodCallHandler(new WdbFeedSendPlugin());
    }

    @Override
    protected void onSafeMethodCall(MethodCall methodCall, final SafeResult result) throws Exception {
        // Only "selectItem" is handled; any other method name gets no reply from this method.
        switch (methodCall.method) {
            case "selectItem":
                // Expected to be a list of string maps with keys itemId, price, name and
                // itemMainPic; null or empty means nothing is preselected.
                List<Map<String, String>> items = methodCall.argument("shopItems");
                routeToSelectGoods(items, result);
                break;
        }
    }

    private void routeToSelectGoods(List<Map<String, String>> items, final SafeResult result) {
        FlutterPageHost currentPage = HybridRouter.getInstance().getCurrentPage();
        if (currentPage == null) {
            // With no current page there is nothing to start the picker from, so the call fails at
            // once with code "-1".
            result.error("-1", "没有有效的页面", null);
            return;
        }

        Log.i("WdbFeedSendPlugin", "items is " + items);

        // The bundle stays null when there is nothing to preselect, so the route carries no
        // extras.
        Bundle bundle = null;
        if (items != null && !items.isEmpty()) {
            bundle = new Bundle();
            JSONObject checked = new JSONObject();
            JSONArray checkedItems = new JSONArray();
            for (Map<String, String> item : items) {
                JSONObject checkedItem = new JSONObject();
                // Keys are renamed for the picker: price becomes showPrice and name becomes
                // itemName, e.g. {price: "9.9", name: "Cup"} becomes {showPrice: "9.9", itemName:
                // "Cup"}; itemId and itemMainPic keep their names.
                checkedItem.put("itemId", item.get("itemId"));
                checkedItem.put("showPrice", item.get("price"));
                checkedItem.put("itemName", item.get("name"));
                checkedItem.put("itemMainPic",item.get("itemMainPic"));
                checkedItems.add(checkedItem);
            }
            checked.put("items", checkedItems);
            bundle.putString("checkedList", checked.toJSONString());

            Log.i("WdbFeedSendPlugin", "item text is " + checked.toJSONString());
        }
        // The request code ties the page's activity result to this callback, which completes the
        // same SafeResult later.
        int request = currentPage.generateRequestCodeByCallback(
                (requestCode, resultCode, data) -> handleSelectResult(result, requestCode, resultCode, data));

        // A Fragment page starts the route itself; otherwise the page's context is used, and only
        // when it is an Activity.
        if (currentPage instanceof Fragment) {
            RouteUtils.route((Fragment) currentPage, RouteUtils.getRouteURL("select_goods_link"), null, null, bundle, request);
        } else {
            if (currentPage.getContext() instanceof Activity) {
                RouteUtils.route(currentPage.getContext(), RouteUtils.getRouteURL("select_goods_link"), null, null, bundle, request);
            }
        }
    }

    /**
     * Answers the deferred call. Only RESULT_OK with a "checkedList" extra produces items; a
     * cancel or a missing extra replies null. Each entry needs all four fields, because a missing
     * one makes toString throw and the whole reply becomes error "-1".
     */
    private static void handleSelectResult(SafeResult result, int requestCode, int resultCode, Intent data) {
        if (data != null && data.hasExtra("checkedList") && resultCode == Activity.RESULT_OK) {
            try {
                Log.i("WdbFeedSendPlugin", "the result is  __" + data.getStringExtra("checkedList") + "__");
                List<Map<String, String>> resultItems = new ArrayList<>();
                JSONArray items = JSONObject.parseObject(data.getStringExtra("checkedList")).getJSONArray("items");
                for (int i = 0; i < items.size(); i++) {
                    JSONObject jsonObject = (JSONObject) items.get(i);
                    Map<String, String> item = new HashMap<>(4);
                    item.put("itemId", jsonObject.get("itemId").toString());
                    item.put("price", jsonObject.get("showPrice").toString());
                    item.put("name", jsonObject.get("itemName").toString());
                    item.put("itemMainPic",jsonObject.get("itemMainPic").toString());
                    resultItems.add(item);
                }

                Log.i("WdbFeedSendPlugin", "the result class is  " + resultItems);
                result.success(resultItems);

            } catch (Throwable throwable) {
                throwable.printStackTrace();
                result.error("-1", throwable.getMessage(), null);
            }

        } else {
            result.success(null);
        }
    }
}
