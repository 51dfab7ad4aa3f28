/*
 * Drives each native plugin channel the app's Flutter page registers, as Dart would, and checks
 * both the reply and the native side effect. An activity is started, broadcast, tracked, stored or
 * returned as a value. Each test gets a freshly opened page from the harness in the @Before step.
 * Calls go through AppHarness, either synchronously or through async with a Reply. Calls the
 * platform pushes back to Dart are read with sent and last, which first idle the main looper so
 * queued posts are delivered. waitFor polls for replies that finish on other threads.
 */
package com.jalnelix.flutter.buyer_base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.jalnelix.flutter.buyer_base.baseplugin.plugins.BasePluginsATest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenvolin.qualator.buyer.AppHarness;
import com.fenvolin.qualator.buyer.push.PushTipDialogActivity;
import com.jalnelix.android.lib.protocol.thor.ThorManager;
import com.jalnelix.android.lib.sybeza.SybeZa;
import com.jalnelix.android.lib.ut.WDUT;
import com.jalnelix.android.lib.ut.api.UTEventInfo;
import com.jalnelix.android.lib.ut.core.ReportType;
import com.jalnelix.android.wdb.business.tool.SoundPoolHelper;
import com.jalnelix.android.wdb.share.ShareActivity;
import com.jalnelix.flutter.buyer_base.page.WDBBriroZoActivity;
import com.qualator.configcenter.ConfigCenter;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import io.flutter.plugin.common.JSONMethodCodec;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodCodec;
import io.flutter.plugin.common.StandardMethodCodec;

/** The base plugins BuyerBasePlugin registers, played from Dart's side. */
@RunWith(RobolectricTestRunner.class)
public class BasePluginsTest {
    /**
     * Controller for the page AppHarness opens before each test, used to read its native page id
     * and to drive pause, stop, destroy and new intents.
     */
    private ActivityController<WDBBriroZoActivity> page;

    @Before
    public void open() {
        page = AppHarness.openPage();
        // Robolectric's getNextStartedActivity removes each intent it returns, so looping until
        // null empties the queue of activities started while the page was opening.
        while (nextStarted() != null) {
            // only what the test's own calls start is looked at
        }
    }

    /** A pending Dart call: done once the platform replied. */
    static final class Reply implements MethodChannel.Result {
        /**
         * Set by every callback, including notImplemented, which leaves value and code both null.
         */
        boolean done;
        Object value;
        String code;

        @Override public void success(Object o) { value = o; done = true; }
        /**
         * An error keeps its code in code and its message in value, so tests compare error codes
         * such as "-1" or "404" through code.
         */
        @Override public void error(String c, String m, Object d) { code = c; value = m; done = true; }
        @Override public void notImplemented() { done = true; }
    }

    /**
     * Returns at once with the Reply still pending unless the handler answers on the calling
     * thread. Tests that check code right after this call, without waitFor, rely on that
     * synchronous answer.
     */
    static Reply async(MethodCodec codec, String channel, String method, Object args) {
        Reply r = new Reply();
        AppHarness.dart().dartInvoke(channel, codec, method, args, r);
        return r;
    }

    /**
     * Returns every call the platform sent to Dart on this channel and codec since the page
     * opened, not only new ones. That is why tests compare sizes to show a removed listener sent
     * nothing more.
     */
    static List<MethodCall> sent(String channel, MethodCodec codec) {
        shadowOf(Looper.getMainLooper()).idle();
        return AppHarness.dart().dartReceivedCalls(channel, codec);
    }

    static MethodCall last(String channel, MethodCodec codec) {
        List<MethodCall> calls = sent(channel, codec);
        // Null when nothing was sent, otherwise the most recent call; tests then read its method
        // and arguments.
        return calls.isEmpty() ? null : calls.get(calls.size() - 1);
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        // Keys sit at even indexes and values at odd ones, so map("a", 1, "b", 2) gives {a=1,
        // b=2}. An odd-length array throws at kv[i + 1], a non-String key throws a
        // ClassCastException, and a repeated key keeps its later value.
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static boolean isNull(Object o) {
        // The JSON codec decodes a JSON null as JSONObject.NULL rather than Java null, so both
        // count as no value.
        return o == null || JSONObject.NULL.equals(o);
    }

    @Test
    public void pageLifecycleReachesDartAndAnalytics() {
        String id = page.get().getNativePageId();
        // Opening the page already sent onNativePageShow carrying the same native page id that the
        // activity reports.
        MethodCall shown = last("wdb_page_channel", StandardMethodCodec.INSTANCE);
        assertEquals("onNativePageShow", shown.method);
        assertEquals(id, shown.argument("nativePageId"));
        String ch = "wdb_page_channel";
        AppHarness.call(ch, "onPageLifecycleEvent", map("routeId", "r1", "spm", "a.b", "key", "k", "event", 0, "nativePageId", id, "args", map()));
        AppHarness.call(ch, "onPageLifecycleEvent", map("routeId", "r1", "spm", "a.b", "key", "k", "event", 1, "nativePageId", id, "args", map()));
        // After event 1 the current analytics page is the route's spm, here "a.b".
        assertEquals("a.b", WDUT.getCurPage());
        AppHarness.call(ch, "updatePageProperties", map("routeId", "r1", "spm", "a.c", "properties", map("x", "1")));
        assertNotNull(AppHarness.call(ch, "getFragmentName", map("routeId", "r1")));
        // The tracked event uses the spm and properties set by updatePageProperties, "a.c" and
        // x=1, rather than the ones given at the lifecycle event.
        AppHarness.call(ch, "trackPageEvent", null);
        List<UTEventInfo> events = WDUT.getTrackedEvents();
        UTEventInfo pageEvent = events.get(events.size() - 1);
        assertEquals("a.c", pageEvent.getPage());
        assertEquals("1", pageEvent.getArgs().get("x"));
        // A resume without args is still tracked; a destroy whose args lack routeState drops the entry.
        assertNull(AppHarness.call(ch, "onPageLifecycleEvent", map("routeId", "r2", "spm", "a.d", "event", 1, "nativePageId", id)));
        assertEquals("a.d", WDUT.getCurPage());
        assertNull(AppHarness.call(ch, "onPageLifecycleEvent", map("routeId", "r2", "spm", "a.d", "event", 3, "nativePageId", id, "args", map())));
        assertNull(AppHarness.call(ch, "getFragmentName", map("routeId", "r2")));
        // Activity lifecycle is forwarded too: pausing sends onNativePageHide and destroying sends
        // onNativePageDealloc, each as the latest call on the channel.
        page.pause();
        assertEquals("onNativePageHide", last(ch, StandardMethodCodec.INSTANCE).method);
        page.stop().destroy();
        assertEquals("onNativePageDealloc", last(ch, StandardMethodCodec.INSTANCE).method);
    }

    @Test
    public void perPagePreferences() throws Exception {
        String ch = "wdb_shared_preferences";
        // Before init names the pages, a write to page p1 is answered with false.
        assertEquals(false, AppHarness.call(ch, "setString", map("page", "p1", "key", "flutter.s", "value", "v", "commitImmediately", false)));
        assertEquals(true, AppHarness.call(ch, "init", map("pages", Arrays.asList("p1", "p2"))));
        assertEquals(true, AppHarness.call(ch, "setString", map("page", "p1", "key", "flutter.s", "value", "v", "commitImmediately", false)));
        assertEquals(true, AppHarness.call(ch, "setBool", map("page", "p1", "key", "flutter.b", "value", true, "commitImmediately", false)));
        assertEquals(true, AppHarness.call(ch, "setDouble", map("page", "p1", "key", "flutter.d", "value", 1.5, "commitImmediately", false)));
        assertEquals(true, AppHarness.call(ch, "setStringList", map("page", "p1", "key", "flutter.l", "value", Arrays.asList("x", "y"), "commitImmediately", false)));
        // With commitImmediately true the reply comes only after the write is committed, so the
        // test waits for done before reading.
        Reply commit = async(StandardMethodCodec.INSTANCE, ch, "setInt", map("page", "p1", "key", "flutter.i", "value", 7, "commitImmediately", true));
        waitFor(() -> commit.done);
        assertEquals(true, commit.value);
        Map<?, ?> all = (Map<?, ?>) AppHarness.call(ch, "getAll", map("page", "p1"));
        assertEquals("v", all.get("flutter.s"));
        assertEquals(true, all.get("flutter.b"));
        assertEquals(1.5, all.get("flutter.d"));
        // Compared through Number so the check passes whether the codec hands back an Integer or a
        // Long.
        assertEquals(7, ((Number) all.get("flutter.i")).intValue());
        assertEquals(Arrays.asList("x", "y"), all.get("flutter.l"));
        // p2 was initialised but never written, so an empty map shows the values are kept per
        // page.
        assertTrue(((Map<?, ?>) AppHarness.call(ch, "getAll", map("page", "p2"))).isEmpty());
        // A string that would read back as a list is refused.
        Reply refused = async(StandardMethodCodec.INSTANCE, ch, "setString", map("page", "p1", "key", "flutter.z",
                "value", "VGhpcyBpcyB0aGUgcHJlZml4IGZvciBhIGxpc3Qu", "commitImmediately", false));
        // The refusal arrives without waiting, so this error is answered synchronously.
        assertEquals("StorageError", refused.code);
        // Clearing a list that holds one known page and one unknown page still answers true and
        // empties p1. A list of unknown pages only, below, answers false.
        Reply clear = async(StandardMethodCodec.INSTANCE, ch, "clear", map("page", Arrays.asList("p1", "unknown")));
        waitFor(() -> clear.done);
        assertEquals(true, clear.value);
        assertTrue(((Map<?, ?>) AppHarness.call(ch, "getAll", map("page", "p1"))).isEmpty());
        Reply none = async(StandardMethodCodec.INSTANCE, ch, "clear", map("page", Arrays.asList("unknown")));
        waitFor(() -> none.done);
        assertEquals(false, none.value);
    }

    @Test
    public void remoteConfigAndChanges() {
        String ch = "wdb_native_config_channel";
        ConfigCenter.getInstance().setConfig("home_tabs", "a,b");
        // getConfig answers with the current remote value for configName; an unknown name comes
        // back as a JSON null.
        assertEquals("a,b", AppHarness.callJson(ch, "getConfig", map("configName", "home_tabs")));
        assertTrue(isNull(AppHarness.callJson(ch, "getConfig", map("configName", "none"))));
        AppHarness.callJson(ch, "addConfigChangedListener", map("key", "home_tabs"));
        ConfigCenter.getInstance().setConfig("home_tabs", "c");
        // Once a listener is added for the key, each change is pushed to Dart as onConfigChanged
        // with the new value under "value".
        MethodCall changed = last(ch, JSONMethodCodec.INSTANCE);
        assertEquals("onConfigChanged", changed.method);
        assertEquals("c", ((JSONObject) changed.arguments).optString("value"));
        AppHarness.callJson(ch, "removeConfigChangedListener", map("key", "home_tabs"));
        ConfigCenter.getInstance().setConfig("home_tabs", "d");
        // Only the "c" change reached Dart. Nothing was sent for the first setConfig, made before
        // the listener existed, or for "d", made after it was removed.
        assertEquals(1, sent(ch, JSONMethodCodec.INSTANCE).size());
    }

    @Test
    public void postNotificationReachesLocalReceiver() {
        List<Intent> got = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.android.action.publish.success");
        // The receiver's filter requires CATEGORY_DEFAULT, so its single delivery shows the posted
        // intent carries that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(page.get()).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) { got.add(i); }
        }, filter);
        AppHarness.call("wdb_native_broadcast_channel", "postNotification", map("name", "com.android.action.publish.success",
                "object", map("id", 3, "ok", true), "info", map("msg", "hi", "id", 4)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, got.size());
        // Both "object" and "info" become extras. The shared key id reads 4 from info, not 3 from
        // object, so info's values win.
        assertEquals(4, got.get(0).getIntExtra("id", 0));
        assertTrue(got.get(0).getBooleanExtra("ok", false));
        assertEquals("hi", got.get(0).getStringExtra("msg"));
        // The notification channel answers any method with null.
        assertNull(AppHarness.call("wdb_native_notification_channel", "anything", null));
    }

    @Test
    public void newIntentPushesRoute() {
        // The URI carries from=q in its query while the intent extra sets from=extra.
        page.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("shopclient://wdb/goods/detail?id=3&from=q")).putExtra("from", "extra"));
        MethodCall route = last("wdb_route_plugin", StandardMethodCodec.INSTANCE);
        assertEquals("onNewRoute", route.method);
        // The pushed url drops the scheme and query, keeping host plus path.
        assertEquals("wdb/goods/detail", route.argument("url"));
        // Params merge the query with the intent extras, and the extra overrides the query value,
        // so from is "extra" and id stays "3".
        assertEquals(map("id", "3", "from", "extra"), route.argument("params"));
    }

    @Test
    public void shareRepliesWhenShareScreenFinishes() throws Exception {
        String ch = "wdb_native_share";
        Map<String, Object> args = map("title", "T", "description", "D", "imageUrl", "i", "jumpUrl", "j", "shareType", 1,
                "reportType", "r", "reportID", "id", "utId", "u", "imagePath", "p", "miniProgramPath", "m",
                "miniProgramId", "mi", "withShareTicket", false, "sharePanelType", 0);
        Reply share = async(JSONMethodCodec.INSTANCE, ch, "share", args);
        Intent started = nextStarted();
        assertEquals(ShareActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("T", started.getStringExtra("title"));
        // The share reply stays pending while ShareActivity is open.
        assertFalse(share.done);
        ActivityController<ShareActivity> screen = Robolectric.buildActivity(ShareActivity.class, started).setup();
        screen.get().finish();
        screen.pause().stop().destroy();
        // Finishing and destroying the share screen is what completes the Dart call, with a null
        // result.
        assertTrue(share.done);
        assertTrue(isNull(share.value));

        AppHarness.callJson(ch, "share_panel", map("panelType", 1, "content", map("url", "https://s.example/x", "title", "t")));
        // Panel type 1 starts a screen whose panelList extra contains the given content url.
        assertTrue(nextStarted().getStringExtra("panelList").contains("https://s.example/x"));
        Reply panel2 = async(JSONMethodCodec.INSTANCE, ch, "share_panel", map("panelType", 2));
        // Panel type 2 is rejected synchronously with code "-2".
        assertEquals("-2", panel2.code);

        AppHarness.callJson(ch, "newShare", map("newShareDO", map("itemId", "9")));
        Intent newShare = nextStarted();
        assertEquals(ShareActivity.class.getName(), newShare.getComponent().getClassName());
        // newShareDO is serialised to JSON and placed as a query parameter of the started intent's
        // data URI.
        assertEquals("{\"itemId\":\"9\"}", newShare.getData().getQueryParameter("newShareDO"));
        // Without newShareDO the call fails with code "-1".
        assertEquals("-1", async(JSONMethodCodec.INSTANCE, ch, "newShare", map()).code);
    }

    @Test
    public void soundSwitchGatesPlaying() {
        String ch = "wdb_app_sound_plugin";
        // Every sound actually played is appended to this list, so an unchanged size shows a call
        // was skipped.
        List<SoundPoolHelper.VDSoundEnum> played = SoundPoolHelper.getInstance().played;
        AppHarness.call(ch, "saveCanPlaySound", map("canPlaySound", false));
        assertEquals(false, AppHarness.call(ch, "canPlaySound", null));
        int before = played.size();
        AppHarness.call(ch, "playSound", map("soundType", "MESSAGE"));
        // With the switch off, playSound records nothing.
        assertEquals(before, played.size());
        AppHarness.call(ch, "saveCanPlaySound", map("canPlaySound", true));
        assertEquals(true, AppHarness.call(ch, "canPlaySound", null));
        AppHarness.call(ch, "playSound", map("soundType", "MESSAGE"));
        assertEquals(SoundPoolHelper.VDSoundEnum.MESSAGE, played.get(played.size() - 1));
        Reply unknown = async(StandardMethodCodec.INSTANCE, ch, "playSound", map("soundType", "NOPE"));
        // A soundType that names no VDSoundEnum constant fails with code "-1".
        assertEquals("-1", unknown.code);
    }

    @Test
    public void statusBarStyle() {
        String ch = "wdb_statusbar_channel";
        View decor = page.get().getWindow().getDecorView();
        // lightStyle false sets SYSTEM_UI_FLAG_LIGHT_STATUS_BAR on the decor view, which asks for
        // dark status bar icons. lightStyle true clears it again.
        assertEquals(true, AppHarness.callJson(ch, "statusBarStyle", map("lightStyle", false)));
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);
        AppHarness.callJson(ch, "statusBarStyle", map("lightStyle", true));
        assertEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    @Test
    public void stickyZipDownloadedUnzippedAndDeleted() throws Exception {
        String ch = "wdb_native_sticky_channel";
        File zip = File.createTempFile("sticky", ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // A one-entry archive, so the unpacked folder must contain s/a.txt with the text "hi".
            out.putNextEntry(new ZipEntry("s/a.txt"));
            out.write("hi".getBytes());
        }
        // The call answers null at once; download and unzip finish later and are reported by a
        // call to Dart carrying resourcePath.
        assertNull(AppHarness.call(ch, "downloadAndUnZip", map("zipUrl", zip.toURI().toString(), "version", "3")));
        waitFor(() -> !sent(ch, StandardMethodCodec.INSTANCE).isEmpty());
        String path = last(ch, StandardMethodCodec.INSTANCE).argument("resourcePath");
        assertEquals("hi", new String(Files.readAllBytes(new File(path, "s/a.txt").toPath())));
        AppHarness.call(ch, "deleteOldCacheByPath", map("filePath", zip.getPath()));
        // Deleting by the zip's own path leaves that file in place.
        assertTrue(zip.exists());
        AppHarness.call(ch, "deleteOldCacheByPath", map("filePath", path));
        // Deleting by the returned resourcePath removes the unpacked folder.
        assertFalse(new File(path).exists());
    }

    @Test
    public void overlayViewsShownAndRemoved() {
        String ch = "wdb_native_sybeza";
        Activity activity = page.get();
        // Two request shapes are accepted: a plain url with immediately, or an image with a jump
        // target and a locType.
        AppHarness.call(ch, "loadUrl", map("url", "https://t.example/a", "immediately", true, "id", "t1"));
        AppHarness.call(ch, "loadUrl", map("imgUrl", "https://t.example/p.png", "jumpUrl", "j", "id", "t2", "locType", 1));
        assertEquals("https://t.example/a", SybeZa.INSTANCE.getTricks(activity).get("t1").url);
        // locType 1 is stored as SybeZa.LOC_CENTER.
        assertEquals(SybeZa.LOC_CENTER, SybeZa.INSTANCE.getTricks(activity).get("t2").location);
        AppHarness.call(ch, "removeTrickView", map("id", "t1"));
        // Overlays are kept per activity by id, and removeTrickView drops just that id.
        assertFalse(SybeZa.INSTANCE.getTricks(activity).containsKey("t1"));
    }

    @Test
    public void noticeSwitchAndTipPage() {
        String ch = "wdb_system_notice";
        assertEquals(true, AppHarness.callJson(ch, "checkNoticeOpen", null));
        // The shadowed NotificationManager turns notifications off, and checkNoticeOpen follows it
        // from true to false.
        shadowOf((android.app.NotificationManager) page.get().getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        assertEquals(false, AppHarness.callJson(ch, "checkNoticeOpen", null));
        // openNoticePage starts PushTipDialogActivity carrying the given message as an extra.
        AppHarness.callJson(ch, "openNoticePage", map("message", "turn on", "type", "order"));
        Intent tip = nextStarted();
        assertEquals(PushTipDialogActivity.class.getName(), tip.getComponent().getClassName());
        assertEquals("turn on", tip.getStringExtra("message"));
    }

    @Test
    public void systemSettingsOpened() {
        AppHarness.call("wdb_open_system_setting", "openNetSetting", null);
        // openNetSetting starts the Wi-Fi settings screen.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, nextStarted().getAction());
        AppHarness.call("wdb_open_system_setting", "openSettings", null);
        Intent details = nextStarted();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        // openSettings starts this app's details screen, addressed by a package: URI built from
        // the page's package name.
        assertEquals("package:" + page.get().getPackageName(), details.getDataString());
    }

    @Test
    public void clocks() {
        String ch = "wdb_native_system_time_channel";
        long before = System.currentTimeMillis();
        // Times come back as strings, so each is parsed to a long before comparing.
        long now = Long.parseLong((String) AppHarness.callJson(ch, "currentTimeMillis", null));
        // The wall clock is checked against a window, since it moves while the call runs.
        assertTrue(now >= before && now <= System.currentTimeMillis());
        // Exact equality holds because Robolectric's SystemClock does not advance on its own
        // during the test.
        assertEquals(SystemClock.elapsedRealtime(), Long.parseLong((String) AppHarness.callJson(ch, "elapsedRealtime", null)));
        assertEquals(SystemClock.uptimeMillis(), Long.parseLong((String) AppHarness.callJson(ch, "uptimeMillis", null)));
    }

    @Test
    public void thorGateway() throws Exception {
        String ch = "wdb_native_thor_channel";
        // The handler echoes the request's page number into its JSON answer, so the reply shows
        // the request map reached it.
        ThorManager.getInstance().registerHandler("feed", "list", "1.0",
                req -> "{\"page\":" + req.get("page") + ",\"host\":\"seen\"}");
        Reply api = async(JSONMethodCodec.INSTANCE, ch, "Thor.api", map("scope", "feed", "name", "list", "version", "1.0", "request", map("page", 2)));
        waitFor(() -> api.done);
        JSONObject ok = (JSONObject) api.value;
        assertTrue(ok.getBoolean("isSuccess"));
        // The handler's answer comes back as a string under "data" inside a success object, so it
        // is parsed again.
        assertEquals(2, new JSONObject(ok.getString("data")).getInt("page"));
        Reply pre = async(JSONMethodCodec.INSTANCE, ch, "ThorPre.api", map("host", "h", "scope", "feed", "name", "none", "version", "1.0", "request", map()));
        waitFor(() -> pre.done);
        // With no handler registered for "none", ThorPre.api still replies through success, but
        // with isSuccess false.
        assertFalse(((JSONObject) pre.value).getBoolean("isSuccess"));
        // The request log keeps calls in order, and index 1 is the ThorPre call, which records the
        // host it was given.
        assertEquals("h", ThorManager.getInstance().getRequestLog().get(1).getHost());
        Reply bad = async(JSONMethodCodec.INSTANCE, ch, "Thor.api", map("name", "list"));
        // Missing scope and version makes the call fail synchronously with code "-1".
        assertEquals("-1", bad.code);
        ThorManager.getInstance().setEnv(ThorManager.ENV_PRE);
        // Thor.env reports whatever environment ThorManager is currently set to.
        assertEquals(ThorManager.ENV_PRE, AppHarness.callJson(ch, "Thor.env", null));
    }

    @Test
    public void uploadCopiesAndAnswersUrls() throws Exception {
        String ch = "wdb_native_upload_plugin";
        File img = File.createTempFile("img", ".jpg");
        Files.write(img.toPath(), "jpeg".getBytes());
        Reply up = async(StandardMethodCodec.INSTANCE, ch, "uploadImage", map("scope", "feed", "filePathList", Arrays.asList(img.getPath())));
        waitFor(() -> up.done);
        // The reply maps each given path to a URL under path2Url. Here that URL is a file URI
        // whose file holds the same bytes.
        String url = (String) ((Map<?, ?>) ((Map<?, ?>) up.value).get("path2Url")).get(img.getPath());
        assertEquals("jpeg", new String(Files.readAllBytes(new File(Uri.parse(url).getPath()).toPath())));
        Reply missing = async(StandardMethodCodec.INSTANCE, ch, "uploadImage", map("scope", "feed", "filePathList", Arrays.asList("/no/such.jpg")));
        waitFor(() -> missing.done);
        // A missing image fails the whole call with code "404".
        assertEquals("404", missing.code);
        Reply video = async(StandardMethodCodec.INSTANCE, ch, "uploadVideo", map("scope", "feed", "filePath", "/no/such.mp4"));
        waitFor(() -> video.done);
        // A missing video is instead reported in a success map whose errorMessage begins with
        // "404:".
        assertTrue(((String) ((Map<?, ?>) video.value).get("errorMessage")).startsWith("404:"));
    }

    @Test
    public void analytics() {
        String ch = "wdb_native_ut_channel";
        AppHarness.callJson(ch, "trackEvent", map("eventId", 3001, "arg1", "a", "args", map("k", "v"), "page", "p", "policy", 0));
        List<UTEventInfo> events = WDUT.getTrackedEvents();
        UTEventInfo e = events.get(events.size() - 1);
        assertEquals(3001, e.getEventId());
        assertEquals("p", e.getPage());
        assertEquals("v", e.getArgs().get("k"));
        // Policy 0 maps to ReportType.IMMEDIATELY.
        assertEquals(ReportType.IMMEDIATELY, e.getReportType());
        AppHarness.callJson(ch, "trackClickEvent", map("value", "btn", "module", "m"));
        // trackClickEvent records its value as arg1 of the next tracked event.
        assertEquals("btn", WDUT.getTrackedEvents().get(events.size()).getArg1());
        assertEquals(WDUT.getCUIDSync(), AppHarness.callJson(ch, "getCUID", null));
        String pc = "wdb_page_channel";
        String id = page.get().getNativePageId();
        AppHarness.call(pc, "onPageLifecycleEvent", map("routeId", "r1", "spm", "first", "event", 1, "nativePageId", id, "args", map()));
        AppHarness.call(pc, "onPageLifecycleEvent", map("routeId", "r2", "spm", "second", "event", 1, "nativePageId", id, "args", map()));
        // After two resumes with spm "first" and then "second", the previous page name is "first".
        assertEquals("first", AppHarness.callJson(ch, "getPrePageName", null));
    }

    @Test
    public void messageBus() {
        String ch = "wdb_messager_channel";
        AppHarness.call(ch, "addObserver", map("route", "cart_changed"));
        AppHarness.call(ch, "postMessage", map("route", "cart_changed", "value", "3 items", "extras", map("k", "v")));
        MethodCall got = last(ch, StandardMethodCodec.INSTANCE);
        assertEquals("onMessageReceived", got.method);
        // The message reaches Dart as one JSON string, parsed here with fastjson to read value and
        // extras.
        com.alibaba.fastjson.JSONObject msg = com.alibaba.fastjson.JSON.parseObject((String) got.arguments);
        assertEquals("3 items", msg.getString("value"));
        assertEquals("v", msg.getJSONObject("extras").getString("k"));
        AppHarness.call(ch, "removeObserver", map("route", "cart_changed"));
        AppHarness.call(ch, "postMessage", map("route", "cart_changed", "value", "again"));
        // After removeObserver the second post sends nothing, so only the first message was ever
        // delivered.
        assertEquals(1, sent(ch, StandardMethodCodec.INSTANCE).size());
    }

    @Test
    public void weexUrl() {
        assertEquals("https://weex.example.com/shop/index.js", AppHarness.call("wdb_weex_plugin", "getConfig", map("path", "shop/index.js")));
        // An empty path yields an empty string rather than a bare base URL.
        assertEquals("", AppHarness.call("wdb_weex_plugin", "getConfig", map("path", "")));
    }
}
