/*
 * Robolectric tests that drive the device, error, common, image and JS-bridge plugins over their
 * method channels the way Dart would, through the app harness, and check what each one does on the
 * Android side. A fresh Application and an opened page come from the @Before step, so every test
 * starts from the same state. The static helpers waitFor, send, received and firstJson are also
 * imported by LoginMediaPluginsTest. waitFor pumps the main looper while background work finishes.
 * send fires a call without waiting for its reply. received and firstJson read back the calls the
 * platform made to Dart.
 */
package com.jalnelix.flutter.buyer_base.baseplugin.plugins;

import static com.fenvolin.qualator.buyer.AppHarness.call;
import static com.fenvolin.qualator.buyer.AppHarness.callJson;
import static com.fenvolin.qualator.buyer.AppHarness.dart;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.fenvolin.compat.permission.PermissionDelegateActivity;
import com.fenvolin.qualator.buyer.AppHarness;
import com.jalnelix.android.lib.vdynamic.VDynamic;
import com.jalnelix.lib.emojimanager.util.EmoticonUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.FlutterException;
import io.flutter.plugin.common.JSONMethodCodec;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodCodec;
import io.flutter.plugin.common.StandardMethodCodec;

/** The device, error, common, image-byte and JS-bridge plugins, played from Dart. */
@RunWith(RobolectricTestRunner.class)
public class BasePluginsATest {
    /**
     * Reset before every test; the tests read its application flags, use it for the emoticon base
     * path and take its shadow to find the activities it started.
     */
    private Application app;

    @Before
    public void openPage() {
        app = RuntimeEnvironment.getApplication();
        // The channel calls in every test rely on this page being open, because opening it is what
        // registers the plugins.
        AppHarness.openPage();
    }

    /** Runs the main looper (and waits for background work) until the condition holds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Checks the condition first, so a condition that already holds returns at once. Otherwise
        // it does at most 500 rounds, about five seconds of sleeping. Each round idles the main
        // looper so that tasks posted back from background threads run, then sleeps so those
        // threads can make progress.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Checks the condition once more after the loop, so running out of rounds fails with
        // "timed out" instead of returning quietly.
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Dart calls without waiting for the reply (for methods that answer later or never). */
    static void send(MethodCodec codec, String channel, String method, Object args) {
        // All three outcomes are dropped, so a caller can only check side effects such as toasts
        // or calls back to Dart, never the reply itself.
        dart().dartInvoke(channel, codec, method, args, new MethodChannel.Result() {
            @Override public void success(Object o) { }
            @Override public void error(String c, String m, Object d) { }
            @Override public void notImplemented() { }
        });
    }

    /** The arguments of the calls the platform sent to Dart on the channel, as "method arguments". */
    static List<String> received(String channel, MethodCodec codec) {
        List<String> out = new ArrayList<>();
        for (MethodCall c : dart().dartReceivedCalls(channel, codec)) {
            // Joins the method and the toString of its arguments with a space, so null arguments
            // show up as the text "null". LoginMediaPluginsTest relies on this when it looks for
            // "onLogout null".
            out.add(c.method + " " + c.arguments);
        }
        return out;
    }

    /** The JSON arguments of the first call of this method the platform sent to Dart on the channel. */
    static JSONObject firstJson(String channel, String method) {
        for (MethodCall c : dart().dartReceivedCalls(channel, JSONMethodCodec.INSTANCE)) {
            // Only the earliest matching call counts. The cast needs the JSON codec to have
            // decoded the arguments as a JSON object.
            if (c.method.equals(method)) return (JSONObject) c.arguments;
        }
        // The message lists every call received on the channel, so a failure shows what came back
        // instead.
        throw new AssertionError("no " + method + " in " + received(channel, JSONMethodCodec.INSTANCE));
    }

    @Test
    public void debugFlagRefreshRateAndEmoticonConfig() throws Exception {
        // Works the expected value out from the application's own FLAG_DEBUGGABLE bit, so the
        // assertion follows the test manifest and not a fixed constant.
        boolean debuggable = (app.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        assertEquals(debuggable, callJson("wdb_native_debug_channel", "isAppDebug", null));
        // The refresh rate comes back as a Double and is compared with a tolerance of 0.01.
        assertEquals(60.0, (Double) call("wdb_fps_plugin", "getRefreshRate", null), 0.01);

        // Before any emoticon file exists, the channel answers with an empty string and not a JSON
        // object.
        assertEquals("", call("wdb_native_emoji_channel", "getEmoticonConfig", null));
        File dir = new File(EmoticonUtil.Emoticon.getBaseFilePath(app), "emoticon");
        dir.mkdirs();
        File smile = new File(dir, "smile.png");
        // Writes a one-byte smile.png into the emoticon folder. The next config maps the bracketed
        // base name "[smile]" to that file's absolute path.
        Files.write(smile.toPath(), new byte[]{1});
        JSONObject config = new JSONObject((String) call("wdb_native_emoji_channel", "getEmoticonConfig", null));
        assertEquals(smile.getAbsolutePath(), config.getString("[smile]"));
    }

    @Test
    public void dartErrorsReportAndDowngradeOnlyOnBuildErrors() {
        // The downgrade depends on triggerSource. With the integer 1 the error is only reported.
        // With the string "3" the page named in pageInfo is downgraded.
        Map<String, Object> detail = new HashMap<>();
        detail.put("type", "StateError");
        detail.put("error", "bad state");
        detail.put("stack", "#0 main");
        detail.put("triggerSource", 1);
        detail.put("ignorePageDown", false);
        detail.put("pageInfo", Map.of("key", "wdb/feed_detail"));
        assertNull(call("wdb_error_plugin", "onDartError", Map.of("detail", detail)));
        // Reads the downgraded pages from the route config after the report, to check that the
        // first report left the page alone.
        Map<String, ?> downgraded = VDynamic.INSTANCE.getRouteConfig().getFlutterRouteConfig().getDowngradedPages();
        assertFalse(downgraded.containsKey("wdb/feed_detail"));

        // Reuses the same detail map and changes only triggerSource, so it is the only field that
        // differs between the two reports.
        detail.put("triggerSource", "3");
        assertNull(call("wdb_error_plugin", "onDartError", Map.of("detail", detail)));
        assertTrue(VDynamic.INSTANCE.getRouteConfig().getFlutterRouteConfig().isPageDowngraded("wdb/feed_detail"));
    }

    @Test
    public void commonToastAndSaveImage() throws Exception {
        // The toast text is passed as the bare argument, not in a map, and the call answers null.
        assertNull(call("wdb_native_common_channel", "toast", "hello"));
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        // A non-string imageUrl reaches Dart as an error, which the harness call throws as
        // FlutterException. doMainTabAnimation fails the same way.
        assertThrows(FlutterException.class, () -> call("wdb_native_common_channel", "saveImage", Map.of("imageUrl", 3)));
        assertThrows(FlutterException.class, () -> call("wdb_native_common_channel", "doMainTabAnimation", Map.of("disappear", true)));

        File image = File.createTempFile("photo", ".png");
        Files.write(image.toPath(), new byte[]{7, 8, 9});
        Map<String, Object> args = Map.of("imageUrl", Uri.fromFile(image).toString());
        // The expected copy has the temp file's name and sits in the public Pictures folder.
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), image.getName());
        // Without the storage permission the user is asked: a refusal shows the tip and saves nothing.
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Answers null right away, before the permission is decided. The save only goes on after
        // answerPermission below.
        assertNull(call("wdb_native_common_channel", "saveImage", args));
        answerPermission(storage, PackageManager.PERMISSION_DENIED);
        assertEquals("已禁止使用存储权限，如需正常使用请到设置中更改", ShadowToast.getTextOfLatestToast());
        // After a denial the target file must not exist.
        assertFalse(saved.exists());

        // This time the reply is not awaited. Success is detected by the toast that waitFor polls
        // for.
        send(StandardMethodCodec.INSTANCE, "wdb_native_common_channel", "saveImage", args);
        answerPermission(storage, PackageManager.PERMISSION_GRANTED);
        waitFor(() -> "图片已保存到相册".equals(ShadowToast.getTextOfLatestToast()));
        // The saved copy must hold exactly the three source bytes.
        assertArrayEquals(new byte[]{7, 8, 9}, Files.readAllBytes(saved.toPath()));
    }

    /** The user answers the system dialog that the permission page opened. */
    private void answerPermission(String[] permissions, int answer) {
        // Must run after the call that asks for the permission. It takes the permission page's
        // intent from the activities the application started and builds that page from it.
        Intent asking = shadowOf(app).getNextStartedActivity();
        PermissionDelegateActivity page = Robolectric.buildActivity(PermissionDelegateActivity.class, asking).setup().get();
        // The page must have asked for exactly the listed permissions, in order.
        assertArrayEquals(permissions, shadowOf(page).getLastRequestedPermission().requestedPermissions);
        // Passes request code 1 and the same answer for the single permission.
        page.onRequestPermissionsResult(1, permissions, new int[]{answer});
    }

    @Test
    public void imageBytesStreamWithProgressAndTrafficSwitch() throws Exception {
        assertEquals(false, call("wdb_native_img_channel", "isTrafficSaveEnable", null));
        // The setter takes a bare boolean. The getter before and after shows the switch going from
        // false to true.
        assertNull(call("wdb_native_img_channel", "setTrafficSaveEnable", true));
        assertEquals(true, call("wdb_native_img_channel", "isTrafficSaveEnable", null));

        byte[] bytes = new byte[25600];
        // The byte cast wraps i into the range -128 to 127, so the content repeats every 256
        // bytes. Any lost or reordered chunk then breaks the array comparison.
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) i;
        File image = File.createTempFile("img", ".jpg");
        Files.write(image.toPath(), bytes);
        // This call only names the event stream. The file URL and requestId are given when Dart
        // starts listening on it.
        assertNull(call("wdb_native_img_channel", "fetchImageStream", Map.of("streamName", "img_stream_1")));
        dart().dartListen("img_stream_1", StandardMethodCodec.INSTANCE,
                Map.of("url", Uri.fromFile(image).toString(), "requestId", "r1"));
        // Waits for the end-of-stream marker, so every chunk and progress event has arrived before
        // they are read.
        waitFor(() -> dart().dartEvents("img_stream_1", StandardMethodCodec.INSTANCE).contains(DartExecutor.END_OF_STREAM));

        ByteArrayOutputStream streamed = new ByteArrayOutputStream();
        List<Double> progress = new ArrayList<>();
        // The stream mixes byte[] chunks with Double progress values. The chunks are joined in the
        // order they arrived.
        for (Object event : dart().dartEvents("img_stream_1", StandardMethodCodec.INSTANCE)) {
            if (event instanceof byte[]) streamed.write((byte[]) event);
            else if (event instanceof Double) progress.add((Double) event);
        }
        assertArrayEquals(bytes, streamed.toByteArray());
        assertEquals(100.0, progress.get(progress.size() - 1), 0.001);
        // Progress starts at 5.0 and ends at 100.0.
        assertEquals(5.0, progress.get(0), 0.001);
        // cancelImage takes the bare requestId given when listening began.
        assertNull(call("wdb_native_img_channel", "cancelImage", "r1"));
    }

    @Test
    public void jsBridgeCallsPluginsAndRelaysCallbacks() throws Exception {
        String ch = "wdb_native_jsbridge_channel";
        JSONMethodCodec json = JSONMethodCodec.INSTANCE;
        // Registers the callback identifier "cb1". The event/send bridge call below targets that
        // identifier through its param.
        assertNull(callJson(ch, "register", Map.of("identifier", "cb1")));
        send(json, ch, "callJsBridge", Map.of("module", "event", "identifier", "send", "uuid", "u1",
                "param", Map.of("identifier", "cb1", "data", Map.of("count", 2))));
        // An unknown module fails with the reason "no plugin " followed by module.identifier, here
        // "nope.x", and echoes the uuid "u2".
        send(json, ch, "callJsBridge", Map.of("module", "nope", "identifier", "x", "uuid", "u2"));
        // Three calls are expected: onJsCallback for cb1, plus one success result and one failure
        // result, one for each uuid.
        waitFor(() -> received(ch, json).size() == 3);
        JSONObject callback = firstJson(ch, "onJsCallback");
        assertEquals("cb1", callback.getString("identifier"));
        // The callback carries the param's data map unchanged, for example count 2.
        assertEquals(2, callback.getJSONObject("data").getInt("count"));
        JSONObject success = firstJson(ch, "onJsBridgeResultSuccess");
        assertTrue(success.getBoolean("delivered"));
        assertEquals("u1", success.getString("uuid"));
        JSONObject fail = firstJson(ch, "onJsBridgeResultFail");
        assertEquals("no plugin nope.x", fail.getString("failReason"));
        assertEquals("u2", fail.getString("uuid"));

        // After unregister, the same send call still succeeds but reports delivered as false, and
        // no onJsCallback follows.
        assertNull(callJson(ch, "unregister", Map.of("identifier", "cb1")));
        // Clears the recorded calls so that the size check and firstJson below see only calls made
        // after unregister.
        dart().dartClearReceived();
        send(json, ch, "callJsBridge", Map.of("module", "event", "identifier", "send", "uuid", "u3",
                "param", Map.of("identifier", "cb1")));
        waitFor(() -> received(ch, json).size() == 1);
        assertFalse(firstJson(ch, "onJsBridgeResultSuccess").getBoolean("delivered"));
    }
}
