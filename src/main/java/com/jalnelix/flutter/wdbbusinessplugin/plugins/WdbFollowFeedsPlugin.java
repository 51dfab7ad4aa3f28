/*
 * Connects the "wdb_follow_feeds" Flutter channel to native follow-feed features: publishing,
 * sharing, feed detail, image preview, a multi-item dialog, full-screen video, a badge check,
 * collecting a shop and video preloading. The channel uses the JSON method codec, so map arguments
 * arrive as org.json JSONObject and are checked with instanceof before use. The channel is kept in
 * a static field so the static notify methods can push events to Flutter from native code; they do
 * nothing while no channel exists. Most cases answer null right after starting a page, while
 * toFeedDetail and collectShop answer later from callbacks.
 */
package com.jalnelix.flutter.wdbbusinessplugin.plugins;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.collection.ArrayMap;
import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.fenvolin.nav.Nav;
import com.fenvolin.util.Urls;
import com.jalnelix.android.lib.protocol.thor.ThorCallback;
import com.jalnelix.android.lib.protocol.thor.ThorException;
import com.jalnelix.android.lib.protocol.thor.ThorStatus;
import com.jalnelix.android.lib.vdplayer.exo.PreloadManager;
import com.jalnelix.android.wdb.business.common.group.collect.SyveVanControlCenter;
import com.jalnelix.android.wdb.business.common.group.collect.bean.MoveClassifyResponse;
import com.jalnelix.android.wdb.business.common.group.collect.bean.UpdateShopToClassifyRequest;
import com.jalnelix.android.wdb.follow.frament.FeedMultipleItemDialogFragment;
import com.jalnelix.android.wdb.follow.util.FollowShareHelper;
import com.jalnelix.android.wdb.follow.util.FollowUserConfigManaer;
import com.jalnelix.android.wdb.route.RouteUtils;
import com.jalnelix.flutter.hybridrouter.HybridRouter;
import com.jalnelix.flutter.hybridrouter.page.FlutterPageHost;
import com.jalnelix.login.WdLogin;
import com.qualator.configcenter.ConfigCenter;

import brirozo.base.SafeMethodCallHandler;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.JSONMethodCodec;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class WdbFollowFeedsPlugin extends SafeMethodCallHandler implements FlutterPlugin {

    /**
     * Static and shared by every instance; whichever registration or attach ran last owns it.
     */
    private static MethodChannel sChannel;
    /**
     * Latches true in onAppIsInitMsg and is never reset here, so Flutter can ask for it later
     * through "nativeHasInitialized" if it missed the event.
     */
    private static boolean isNativeHomeInit; // 首页是否初始化完毕

    public static void registerWith(PluginRegistry.Registrar registrar) {
        sChannel = new MethodChannel(registrar.messenger(), "wdb_follow_feeds", JSONMethodCodec.INSTANCE);
        sChannel.setMethodCallHandler(new WdbFollowFeedsPlugin());
    }

    /**
     * Asks the Flutter side to refresh through "tabClicked" with refresh=true; does nothing when
     * no channel is attached.
     */
    public static void onTabClicked() {
        if (sChannel == null) {
            return;
        }
        Map<Object, Object> params = new HashMap<>();
        params.put("refresh", true);
        sChannel.invokeMethod("tabClicked", params);
    }

    public static void onAppIsInitMsg() {
        // Set before the channel check so the state is kept even when the event cannot be sent
        // yet.
        isNativeHomeInit = true;
        if (sChannel == null) {
            return;
        }
        sChannel.invokeMethod("appHasInitialized", null);
    }

    /**
     * Reuses the "tabClicked" method but adds groupId "0" and the logged-in seller id as
     * topShopId, so one Flutter handler serves both a tab tap and a refresh after publishing.
     */
    public static void onSendFeedSuccess() {
        if (sChannel == null) {
            return;
        }
        Map<Object, Object> params = new HashMap<>();
        params.put("refresh", true);
        params.put("groupId", "0");
        params.put("topShopId", WdLogin.getInstance().getSellerId());

        sChannel.invokeMethod("tabClicked", params);
    }

    @Override
    protected void onSafeMethodCall(MethodCall call, SafeResult result) throws Exception {
        // With the JSON codec a map argument is a JSONObject; any other shape makes the cases
        // below skip their argument handling.
        Object args = call.arguments;
        switch (call.method) {
            // Both method names open the same publish page; a non-object argument leaves the map
            // null.
            case "postFollowDynamic":
            case "showDynamicDialog":
                Map<String, String> map = null;
                if (args instanceof JSONObject) {
                    map = parseJSONObjToMap((JSONObject) args);
                }
                // Builds the target URL from fixed parts plus the map parsed from the arguments.
                String targetUrl = Urls.generateUrl("weidianbuyer", "wdb", "/new_dynamic_publish", map, null);
                FlutterPageHost flutterPageHost = HybridRouter.getInstance().getCurrentPage();
                if (flutterPageHost != null) {
                    // Without a current page nothing opens, yet the call still answers null.
                    Nav.from(flutterPageHost.getContext()).toUri(targetUrl);
                }
                result.success(null);
                break;
            case "shareFeed":
                if (args instanceof JSONObject) {
                    FlutterPageHost host = HybridRouter.getInstance().getCurrentPage();
                    if (host != null) {
                        FollowShareHelper.share(host.getContext(), (JSONObject) args);
                    }
                }
                result.success(null);
                break;
            case "toFeedDetail": // 去动态详情页面
                if (args instanceof JSONObject) {
                    // Re-parses the org.json text with fastjson into a String map, then adds
                    // flutter=true before it goes into the route URL.
                    HashMap<String, String> data = JSON.parseObject(args.toString(), new TypeReference<HashMap<String, String>>() {
                    });
                    data.put("flutter", "true");
                    FlutterPageHost host = HybridRouter.getInstance().getCurrentPage();
                    if (host != null) {
                        // On RESULT_OK with extras, every extra of the returned Intent is copied
                        // into a map for Flutter; any other return answers null.
                        int requestCode = host.generateRequestCodeByCallback((reqCode, resCode, resultIntent) -> {
                            if (resCode == Activity.RESULT_OK && resultIntent != null && resultIntent.getExtras() != null) {
                                // Left raw because extras hold mixed value types.
                                HashMap extras = new HashMap();
                                Set<String> keys = resultIntent.getExtras().keySet();
                                for (String key : keys) {
                                    extras.put(key, resultIntent.getExtras().get(key));
                                }
                                result.success(extras);
                            } else {
                                result.success(null);
                            }
                        });
                        // Fragment hosts are routed through the fragment itself and other hosts
                        // through their Context. A null Context opens nothing and answers null.
                        if (host instanceof Fragment) {
                            RouteUtils.route((Fragment) host, RouteUtils.getRouteURL("feed_comment_detail", data), requestCode);
                        } else {
                            Context ctx = host.getContext();
                            if (ctx != null) {
                                RouteUtils.route(ctx, RouteUtils.getRouteURL("feed_comment_detail", data), requestCode);
                            } else {
                                result.success(null);
                            }
                        }
                    } else {
                        result.success(null);
                    }
                }
                break;
            case "toFeedImagePreview": // 跳到图片预览页面
                if (args instanceof JSONObject) {
                    Bundle data = new Bundle();
                    // The whole argument object is forwarded as one JSON string under "flutter".
                    data.putString("flutter", ((JSONObject) args).toString());
                    FlutterPageHost host = HybridRouter.getInstance().getCurrentPage();
                    if (host != null) {
                        Context ctx = host.getContext();
                        if (ctx != null) {
                            RouteUtils.route(ctx, RouteUtils.getRouteURL("feed_image_preview"), data);
                        }
                    }
                }
                result.success(null);
                break;
            case "toFeedMultipleItemDialog": // 跳转到动态多目录弹窗列表
                if (args instanceof JSONObject) {
                    Bundle data = new Bundle();
                    data.putString("flutter", ((JSONObject) args).toString());
                    FlutterPageHost host = HybridRouter.getInstance().getCurrentPage();
                    if (host != null) {
                        Context ctx = host.getContext();
                        // The dialog gets the same argument bundle and is shown with the host's
                        // context.
                        FeedMultipleItemDialogFragment dialogFragment = FeedMultipleItemDialogFragment.newIntance(data);
                        dialogFragment.show(ctx);
                    }
                }
                result.success(null);
                break;
            case "toFeedFullVideo": // 跳到全屏播放页面
                // Only the nested "feeds" object is forwarded; optJSONObject gives null when it is
                // missing or not an object, and then nothing opens.
                JSONObject feeds = args instanceof JSONObject ? ((JSONObject) args).optJSONObject("feeds") : null;
                if (feeds != null) {
                    Bundle data = new Bundle();
                    data.putString("flutter", feeds.toString());
                    FlutterPageHost host = HybridRouter.getInstance().getCurrentPage();
                    if (host != null) {
                        Context ctx = host.getContext();
                        if (ctx != null) {
                            RouteUtils.route(ctx, RouteUtils.getRouteURL("full_item_video"), data);
                        }
                    }
                }
                result.success(null);
                break;
            case "showDynamicBadge":
                FlutterPageHost pageHost = HybridRouter.getInstance().getCurrentPage();
                // Answers false when no page is current.
                result.success(pageHost == null ? false : FollowUserConfigManaer.isVipAndFirstShow(pageHost.getContext()));
                break;
            case "nativeHasInitialized": // 告诉页面app是否初始化完毕
                result.success(isNativeHomeInit);
                break;
            case "collectShop": // 收藏店铺
                if (args instanceof JSONObject) {
                    // optString returns "" for a missing key, so a missing or empty id answers
                    // null without any request.
                    String shopId = ((JSONObject) args).optString("shopId");
                    if (shopId == null || shopId.length() <= 0) {
                        result.success(null);
                    } else {
                        FlutterPageHost host = HybridRouter.getInstance().getCurrentPage();
                        if (host != null) {
                            // Login is checked only after an id and a page are present; a
                            // logged-out user gets error "not login" and no request is sent.
                            if (!WdLogin.getInstance().isLogin()) {
                                result.error("-1", "not login", null);
                                return;
                            }
                            UpdateShopToClassifyRequest request = new UpdateShopToClassifyRequest();
                            request.shopId = shopId;
                            // The result is completed asynchronously by this callback; on failure
                            // the exception is passed as the error details.
                            SyveVanControlCenter.getInstance().collectShop(request, new ThorCallback<MoveClassifyResponse>() {
                                @Override
                                public void onSuccess(ThorStatus thorStatus, MoveClassifyResponse resp) {
                                    result.success(null);
                                }

                                @Override
                                public void onFailure(ThorException e) {
                                    result.error("-1", e.getMessage(), e);
                                }
                            });
                            // The callback owns the answer, so the case ends here without
                            // answering.
                            break;
                        } else {
                            result.success(null);
                        }
                    }
                }
                break;
            case "preLoadVideo":
                pageHost = HybridRouter.getInstance().getCurrentPage();
                if (args instanceof JSONObject) {
                    try {
                        String videoUrl = ((JSONObject) args).optString("videoUrl");
                        if (pageHost != null) {
                            Context ctx = pageHost.getContext();
                            // Reads the "wdbVideoCache" config synchronously; preloading runs only
                            // when its "preload" flag is true, and getBooleanValue treats a
                            // missing flag as false.
                            com.alibaba.fastjson.JSONObject videoCache = ConfigCenter.getInstance()
                                    .getConfigSync(ctx, "wdbVideoCache", com.alibaba.fastjson.JSONObject.class);
                            if (videoCache.getBooleanValue("preload")) {
                                PreloadManager.preload(ctx, videoUrl);
                            }
                        }
                    } catch (Exception e) {
                        // Any exception, including a null config object, is printed and ignored;
                        // the call still answers null.
                        e.printStackTrace();
                    }
                }
                result.success(null);
                break;
            default:
                // Unknown method names get notImplemented, unlike the feed-send plugin.
                result.notImplemented();
        }
    }

    /**
     * Copies every key whose optString value is non-empty, trimmed; e.g. {"title":" Hi ","tag":""}
     * becomes {title:"Hi"}. Null input returns null.
     */
    private static ArrayMap<String, String> parseJSONObjToMap(JSONObject object) {
        if (object == null) {
            return null;
        }
        ArrayMap<String, String> map = new ArrayMap<>();
        Iterator<String> iterator = object.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            String value = object.optString(key);
            if (!TextUtils.isEmpty(value)) {
                map.put(key, value.trim());
            }
        }
        return map;
    }

    private void cleanFlutterCompressImage(Context context) {
        try {
            File compressDir = new File(context.getExternalCacheDir(), "flutter_compress");
            if (compressDir.exists()) {
                File[] files = compressDir.listFiles();
                if (files != null && files.length > 0) {
                    for (File file : files) {
                        if (!file.delete()) {
                            file.deleteOnExit();
                        }
                    }
                }
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        // Same name and JSON codec as registerWith, so both registration paths decode arguments
        // the same way.
        sChannel = new MethodChannel(binding.getBinaryMessenger(), "wdb_follow_feeds", JSONMethodCodec.INSTANCE);
        sChannel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        // Dropping the static reference turns the notify methods into no-ops until the plugin is
        // attached again.
        sChannel = null;
    }
}
