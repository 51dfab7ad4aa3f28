/*
 * Opens a Flutter page and calls the business method channels as Dart would, checking replies,
 * files, preferences and the activities the plugins start. invoke() is used where a reply may come
 * later, after an activity result or background work. It idles the main looper once and returns a
 * one-slot box that holds PENDING until the reply lands, with errors stored as "error:<code>".
 * Picker tests feed results back through the page's shadow, after which the box holds the answer.
 * Remote calls are served by handlers registered on ThorManager, and login goes through WdLogin,
 * both set up within the test that needs them.
 */
package com.jalnelix.flutter.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenvolin.qualator.buyer.AppHarness;
import com.jalnelix.android.lib.video.base.VideoRouteHelper;
import com.jalnelix.android.lib.vdynamic.VDynamic;
import com.jalnelix.android.lib.vdynamic.route.config.FlutterRouteConfig;
import com.jalnelix.android.wdb.business.common.group.collect.SyveVanControlCenter;
import com.jalnelix.android.wdb.debug.WDBDebug;
import com.jalnelix.android.wdb.flutter.business.FollowFlutterFragment;
import com.jalnelix.android.wdb.flutter.business.PersonalFlutterFragment;
import com.jalnelix.android.wdb.follow.frament.FollowEmptyFragment;
import com.jalnelix.android.lib.protocol.thor.ThorManager;
import com.jalnelix.android.wdb.wdbupdate.WdUpdateFacade;
import com.jalnelix.flutter.buyer_base.page.WDBBriroZoActivity;
import com.jalnelix.flutter.buyer_base.page.WDBBriroZoFragment;
import com.jalnelix.login.WdLogin;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.FlutterException;
import io.flutter.plugin.common.JSONMethodCodec;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodCodec;
import io.flutter.plugin.common.StandardMethodCodec;

/** The app starts, a Flutter page opens, Dart calls the business channels. */
@RunWith(RobolectricTestRunner.class)
public class BusinessPluginsTest {
    /**
     * Compared by identity (==) in the polling loops, so only a box that no reply has written to
     * matches it.
     */
    private static final Object PENDING = "pending";
    private WDBBriroZoActivity page;
    private Context app;

    @Before
    public void openPage() {
        page = AppHarness.openPage().get();
        app = RuntimeEnvironment.getApplication();
    }

    /** Dart's call whose reply may come later: [0] holds the reply, "error:<code>", or PENDING. */
    static Object[] invoke(String channel, MethodCodec codec, String method, Object args) {
        // The box is returned after one idle. A reply that comes later still lands in it, because
        // the Result writes into the same array.
        Object[] box = {PENDING};
        AppHarness.dart().dartInvoke(channel, codec, method, args, new MethodChannel.Result() {
            public void success(Object o) { box[0] = o; }
            public void error(String code, String msg, Object details) { box[0] = "error:" + code; }
            // Mapped to NOT_IMPLEMENTED so it compares like the answer from AppHarness.call.
            public void notImplemented() { box[0] = DartExecutor.NOT_IMPLEMENTED; }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return box;
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        // Keys sit at even positions and values at odd ones. A repeated key keeps its last value.
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /**
     * Creates any missing parent directories and writes bytes zero bytes, replacing an existing
     * file.
     */
    static void write(File file, int bytes) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) { out.write(new byte[bytes]); }
    }

    @Test
    public void settingsCacheUpdateFeedbackClipboard() throws Exception {
        // 3072 bytes go to image_cache and 10 each to two other places. getCacheSize answers 3072,
        // so only image_cache is counted, yet cleanCache is expected to remove all three.
        write(new File(app.getCacheDir(), "image_cache/a.jpg"), 3072);
        write(new File(app.getFilesDir(), "cache_banner"), 10);
        File second = new File(app.getExternalFilesDir(null), "WDBuyer/second/x");
        write(second, 10);
        assertEquals(3072L, ((Number) AppHarness.call("wd_buyer_settings", "getCacheSize", null)).longValue());
        assertNull(AppHarness.call("wd_buyer_settings", "cleanCache", null));
        assertEquals(0L, ((Number) AppHarness.call("wd_buyer_settings", "getCacheSize", null)).longValue());
        assertFalse(new File(app.getFilesDir(), "cache_banner").exists() || second.exists());

        // hasUpdate turns true once latest_version_code is stored as 1000, and requestUpdate then
        // copies 1000 into popup_version_code.
        assertEquals(false, invoke("wd_buyer_settings", StandardMethodCodec.INSTANCE, "hasUpdate", null)[0]);
        WdUpdateFacade.prefs(app).edit().putLong("latest_version_code", 1000).commit();
        assertEquals(true, invoke("wd_buyer_settings", StandardMethodCodec.INSTANCE, "hasUpdate", null)[0]);
        assertNull(invoke("wd_buyer_settings", StandardMethodCodec.INSTANCE, "requestUpdate", null)[0]);
        assertEquals(1000L, WdUpdateFacade.prefs(app).getLong("popup_version_code", 0));

        Object[] feedback = invoke("wd_buyer_settings", StandardMethodCodec.INSTANCE, "getFeedbackInfo", null);
        // The reply comes from a background request. The loop waits up to 100 times 20 ms, so 2 s,
        // for the box to leave PENDING.
        for (int i = 0; i < 100 && feedback[0] == PENDING; i++) Thread.sleep(20);
        assertEquals("error:-1", feedback[0]); // the request fails: no such API is served yet
        // The handler answers -3, and the reply expected for it is an unread count of 0.
        ThorManager.getInstance().registerHandler("houtu", "feedback.unreadFeedbackCount", "1.0", req -> -3);
        feedback = invoke("wd_buyer_settings", StandardMethodCodec.INSTANCE, "getFeedbackInfo", null);
        for (int i = 0; i < 100 && feedback[0] == PENDING; i++) Thread.sleep(20);
        assertEquals(map("unReadMessageCount", 0), feedback[0]);

        // Clipboard reading starts enabled, and changeClipboardState with open false turns it off.
        assertEquals(true, AppHarness.call("wd_buyer_settings", "readClipboardEnable", null));
        AppHarness.call("wd_buyer_settings", "changeClipboardState", map("open", false));
        assertEquals(false, AppHarness.call("wd_buyer_settings", "readClipboardEnable", null));
        assertEquals("0", AppHarness.call("wd_buyer_settings", "getBuildNumber", null));
        invoke("wd_buyer_settings", StandardMethodCodec.INSTANCE, "toDebug", null);
        assertEquals(WDBDebug.ACTION_DEBUG, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        // An unknown method reaches notImplemented, which AppHarness.call reports as
        // DartExecutor.NOT_IMPLEMENTED.
        assertEquals(DartExecutor.NOT_IMPLEMENTED, AppHarness.call("wd_buyer_settings", "nope", null));
    }

    @Test
    public void notifySwitches() {
        // setNotifyVoiceStatus takes a bare boolean, not a map. Shake is never set here and is
        // expected to read true.
        assertNull(AppHarness.call("wd_buyer_settings_notify", "setNotifyVoiceStatus", false));
        assertEquals(map("status", false), AppHarness.call("wd_buyer_settings_notify", "getNotifyVoiceStatus", null));
        assertEquals(map("status", true), AppHarness.call("wd_buyer_settings_notify", "getNotifyShakeStatus", null));
    }

    @Test
    public void feedSendPickersAnswerFromTheirResults() {
        ShadowActivity shadow = shadowOf(page);
        // selectItem starts the goods picker for a result and stays PENDING until the page
        // receives that result.
        Object[] items = invoke("wdb_feed_send", StandardMethodCodec.INSTANCE, "selectItem",
                map("shopItems", Arrays.asList(map("itemId", "7", "price", "9.9", "name", "Tea", "itemMainPic", "p.jpg"))));
        ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
        assertEquals("/select_goods_link", picker.intent.getData().getPath());
        // The picker gets the items as JSON under other keys: price becomes showPrice and name
        // becomes itemName.
        String checked = picker.intent.getStringExtra("checkedList");
        assertTrue(checked, checked.contains("\"showPrice\":\"9.9\"") && checked.contains("\"itemName\":\"Tea\""));
        assertEquals(PENDING, items[0]);
        // Sending checkedList back unchanged gives Dart its own keys again, so the renaming is
        // undone on the way back.
        shadow.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("checkedList", checked));
        assertEquals(Arrays.asList(map("itemId", "7", "price", "9.9", "name", "Tea", "itemMainPic", "p.jpg")), items[0]);

        Object[] tag = invoke("wdb_feed_send", StandardMethodCodec.INSTANCE, "selectTag", map("tag", "old"));
        picker = shadow.getNextStartedActivityForResult();
        assertEquals("{\"tag\":\"old\"}", picker.intent.getStringExtra("tag"));
        // A cancelled tag picker answers null.
        shadow.receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertEquals(null, tag[0]);

        Object[] video = invoke("wdb_feed_send", StandardMethodCodec.INSTANCE, "addVideo", null);
        picker = shadow.getNextStartedActivityForResult();
        assertEquals(VideoRouteHelper.ACTION_GALLERY, picker.intent.getAction());
        // The gallery's cover_url and videoUrl come back as thumbnail and url.
        shadow.receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra("data", "{\"cover_url\":\"c.jpg\",\"vid\":\"v1\",\"videoUrl\":\"u.mp4\"}"));
        assertEquals("c.jpg", ((Map<?, ?>) video[0]).get("thumbnail"));
        assertEquals("u.mp4", ((Map<?, ?>) video[0]).get("url"));
    }

    @Test
    public void followFeedsCollectShopNeedsLogin() throws Exception {
        JSONObject shop = new JSONObject().put("shopId", "s1");
        // Without a login, collectShop fails with code -1. After registering and logging in, the
        // same call answers JSON null and the shop id is in the collected set.
        assertEquals("error:-1", invoke("wdb_follow_feeds", JSONMethodCodec.INSTANCE, "collectShop", shop)[0]);
        WdLogin.getInstance().registerUser("13800000000", "pw");
        WdLogin.getInstance().login("13800000000", "pw");
        assertEquals(JSONObject.NULL, invoke("wdb_follow_feeds", JSONMethodCodec.INSTANCE, "collectShop", shop)[0]);
        assertTrue(SyveVanControlCenter.getInstance().getCollectedShops().contains("s1"));
        assertEquals(true, AppHarness.callJson("wdb_follow_feeds", "nativeHasInitialized", null));

        // toFeedDetail opens the detail page for a result, with feedId and flutter=true in its
        // uri. The liked extra of that result comes back in the JSON reply.
        Object[] detail = invoke("wdb_follow_feeds", JSONMethodCodec.INSTANCE, "toFeedDetail", new JSONObject().put("feedId", "f9"));
        ShadowActivity.IntentForResult opened = shadowOf(page).getNextStartedActivityForResult();
        assertEquals("f9", opened.intent.getData().getQueryParameter("feedId"));
        assertEquals("true", opened.intent.getData().getQueryParameter("flutter"));
        shadowOf(page).receiveResult(opened.intent, Activity.RESULT_OK, new Intent().putExtra("liked", "1"));
        assertEquals("1", ((JSONObject) detail[0]).getString("liked"));
    }

    @Test
    public void recycleVersionAndApmTools() {
        assertEquals("Android " + Build.VERSION.RELEASE, AppHarness.call("buyer_recycle", "getPlatformVersion", null));
        // Reads show_flutter_tools from the wdb_debug preferences, and the string "true" turns the
        // answer to true.
        assertEquals(false, AppHarness.callJson("vd_flutter_apm", "showDebugTools", null));
        app.getSharedPreferences("wdb_debug", Context.MODE_PRIVATE).edit().putString("show_flutter_tools", "true").commit();
        assertEquals(true, AppHarness.callJson("vd_flutter_apm", "showDebugTools", null));
    }

    @Test
    public void followFragmentShowsFlutterChildAndRefreshesOnPublish() throws Exception {
        FollowFlutterFragment follow = new FollowFlutterFragment();
        // commitNow and then an idle let the fragment attach its Flutter child before it is
        // inspected.
        page.getSupportFragmentManager().beginTransaction().add(android.R.id.content, follow).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(follow.getAttachFragment() instanceof WDBBriroZoFragment);
        assertTrue(follow.getView().findViewById(com.jalnelix.flutter.buyer_base.R.id.fra_content) != null);

        // Clearing the received messages makes calls.get(0) the one caused by the broadcast.
        AppHarness.dart().dartClearReceived();
        // sendBroadcastSync delivers on this thread, so the tabClicked call with groupId "0" is
        // already recorded when it is read.
        LocalBroadcastManager.getInstance(app).sendBroadcastSync(new Intent("com.android.action.publish.success"));
        List<MethodCall> calls = AppHarness.dart().dartReceivedCalls("wdb_follow_feeds", JSONMethodCodec.INSTANCE);
        assertEquals("tabClicked", calls.get(0).method);
        assertEquals("0", ((JSONObject) calls.get(0).arguments).getString("groupId"));

        // A DART downgrade for follow_feeds makes a new FollowFlutterFragment attach the native
        // empty fragment instead of a Flutter one.
        VDynamic.INSTANCE.getRouteConfig().getFlutterRouteConfig()
                .updateFlutterDowngradeConfig(FlutterRouteConfig.FlutterError.DART, "follow_feeds");
        FollowFlutterFragment nativeFollow = new FollowFlutterFragment();
        page.getSupportFragmentManager().beginTransaction().add(android.R.id.content, nativeFollow).commitNow();
        assertTrue(nativeFollow.getAttachFragment() instanceof FollowEmptyFragment);

        // The user id given here reaches the Flutter route arguments, together with sourceType
        // "2".
        PersonalFlutterFragment personal = new PersonalFlutterFragment("u1", null);
        page.getSupportFragmentManager().beginTransaction().add(android.R.id.content, personal).commitNow();
        personal.setUserVisibleHint(true);
        Map<String, Object> args = ((WDBBriroZoFragment) personal.getAttachFragment()).getStartRouteOptions().getArguments();
        assertEquals("u1", args.get("userId"));
        assertEquals("2", args.get("sourceType"));
    }
}
