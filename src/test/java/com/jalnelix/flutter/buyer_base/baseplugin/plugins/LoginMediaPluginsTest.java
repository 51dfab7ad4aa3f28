/*
 * Robolectric tests for the login channel, the image picker, the media-sending session and the
 * publish-progress channel, each driven from Dart's side through the app harness. The helpers
 * later, answer and login handle calls whose replies come back asynchronously. later keeps the
 * reply slot "pending" until a result arrives. answer waits on that slot with
 * BasePluginsATest.waitFor. The login test reads the calls the platform made back to Dart through
 * BasePluginsATest's firstJson and received. The media tests write files into the gallery folder
 * first, because the picker and selectMedia read from that folder.
 */
package com.jalnelix.flutter.buyer_base.baseplugin.plugins;

import static com.fenvolin.qualator.buyer.AppHarness.call;
import static com.fenvolin.qualator.buyer.AppHarness.callJson;
import static com.fenvolin.qualator.buyer.AppHarness.dart;
import static com.jalnelix.flutter.buyer_base.baseplugin.plugins.BasePluginsATest.firstJson;
import static com.jalnelix.flutter.buyer_base.baseplugin.plugins.BasePluginsATest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.fenvolin.qualator.buyer.AppHarness;
import com.jalnelix.android.lib.media.CreativeFacade;
import com.jalnelix.flutter.buyer_base.page.WDBBriroZoActivity;
import com.jalnelix.login.LoginActivity;
import com.jalnelix.login.WdLogin;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.JSONMethodCodec;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodCodec;
import io.flutter.plugin.common.StandardMethodCodec;

/** The login bridge, the media picker, media creation and publish progress. */
@RunWith(RobolectricTestRunner.class)
public class LoginMediaPluginsTest {
    /**
     * This channel uses the JSON codec everywhere, both through callJson and through login.
     */
    private static final String LOGIN = "wdb_native_login_channel";
    private Application app;
    /**
     * The page opened before each test. loginPageAnswersWhenItReturns uses it as the activity that
     * starts the login form and receives its result.
     */
    private WDBBriroZoActivity page;

    @Before
    public void openPage() {
        app = RuntimeEnvironment.getApplication();
        page = AppHarness.openPage().get();
    }

    /** Dart's call whose reply comes later: [0] becomes the value, or the "code:message" of an error. */
    static Object[] later(MethodCodec codec, String channel, String method, Object args) {
        // A one-element array so the anonymous Result can write into it. "pending" means no reply
        // has arrived yet.
        Object[] reply = {"pending"};
        dart().dartInvoke(channel, codec, method, args, new MethodChannel.Result() {
            @Override public void success(Object o) { reply[0] = o; }
            // An error is stored as code and message joined by a colon. For example, code "20010"
            // becomes "20010:" followed by the message.
            @Override public void error(String c, String m, Object d) { reply[0] = c + ":" + m; }
            @Override public void notImplemented() { reply[0] = "notImplemented"; }
        });
        return reply;
    }

    static Object answer(MethodCodec codec, String channel, String method, Object args) throws Exception {
        // Sends the call, then blocks through waitFor until the slot leaves "pending". If no reply
        // comes within waitFor's rounds, the test fails as timed out.
        Object[] reply = later(codec, channel, method, args);
        waitFor(() -> !"pending".equals(reply[0]));
        return reply[0];
    }

    static Object login(String method, Object args) throws Exception {
        // Every login call goes over the JSON codec on LOGIN and waits for the reply.
        return answer(JSONMethodCodec.INSTANCE, LOGIN, method, args);
    }

    @Test
    public void loginBridgeSignsInUpdatesBindsAndSignsOut() throws Exception {
        WdLogin.getInstance().registerUser("13800000000", "secret");
        // Before any sign-in, isLogin is false and getUserInfo answers null.
        assertEquals(false, callJson(LOGIN, "isLogin", null));
        assertNull(callJson(LOGIN, "getUserInfo", null));
        // A wrong password comes back as an error with code -1. A correct one answers true and
        // then sends onLogin with the user's phone number.
        assertEquals("-1:登录失败", login("loginIn", Map.of("phone", "13800000000", "pwd", "wrong")));
        assertEquals(true, login("loginIn", Map.of("phone", "13800000000", "pwd", "secret")));
        assertEquals("13800000000", firstJson(LOGIN, "onLogin").getJSONObject("userInfo").getString("phoneNumber"));
        assertEquals(WdLogin.getInstance().getAccessToken(), callJson(LOGIN, "getAccessToken", null));

        assertEquals(false, callJson(LOGIN, "isSeller", null));
        // isSeller turns true only after switchShop reports success.
        assertTrue(((JSONObject) login("switchShop", Map.of("shopId", "shop9"))).getBoolean("success"));
        assertEquals(true, callJson(LOGIN, "isSeller", null));
        String oldToken = WdLogin.getInstance().getAccessToken();
        // Keeps the old token so the refreshed one can be shown to differ.
        assertTrue(((JSONObject) login("refreshToken", null)).getBoolean("success"));
        assertNotEquals(oldToken, callJson(LOGIN, "getAccessToken", null));

        // This reply reports the outcome under "isSuccess", while switchShop and refreshToken use
        // "success".
        assertTrue(((JSONObject) login("updateUserInfo", Map.of("name", "Neo", "city", "Hangzhou"))).getBoolean("isSuccess"));
        JSONObject user = (JSONObject) callJson(LOGIN, "getUserInfo", null);
        assertEquals("Neo", user.getString("name"));
        assertEquals("Hangzhou", user.getString("city"));
        // The update is both readable through getUserInfo and pushed to Dart as onUserInfoUpdated.
        assertEquals("Neo", firstJson(LOGIN, "onUserInfoUpdated").getJSONObject("userInfo").getString("name"));

        assertFalse(((JSONObject) login("loadWeChatStatus", null)).getBoolean("isBindWeChat"));
        assertNull(login("bindWx", null));
        JSONObject wx = (JSONObject) login("loadWeChatStatus", null);
        assertTrue(wx.getBoolean("isBindWeChat"));
        // The bound name is "wx_" followed by the phone number used to sign in.
        assertEquals("wx_13800000000", wx.getString("name"));
        // A second bind attempt is rejected with error code 20010 instead of answering null.
        assertEquals("20010:已绑定微信", login("bindWx", null));
        assertEquals(32772, ((JSONObject) login("phoneBindQQ", null)).getInt("bindType"));

        assertNull(login("logout", null));
        assertEquals(false, callJson(LOGIN, "isLogin", null));
        // received formats null arguments as "null", so this checks that onLogout was sent with no
        // arguments.
        assertTrue(BasePluginsATest.received(LOGIN, JSONMethodCodec.INSTANCE).toString().contains("onLogout null"));
    }

    @Test
    public void loginPageAnswersWhenItReturns() throws Exception {
        WdLogin.getInstance().registerUser("13900000000", "pw");
        // Left pending on purpose: the reply only comes once the login page returns its result to
        // the page.
        Object[] reply = later(JSONMethodCodec.INSTANCE, LOGIN, "toLoginPage", null);
        // The channel starts the login form for a result from the opened page. That intent is used
        // to build the form.
        Intent started = shadowOf(page).getNextStartedActivityForResult().intent;
        LoginActivity form = Robolectric.buildActivity(LoginActivity.class, started).setup().get();
        form.getPhoneInput().setText("13900000000");
        form.getPasswordInput().setText("pw");
        form.submit();
        // Submitting the form is not enough; Dart has no answer until the page receives the
        // activity result.
        assertEquals("pending", reply[0]);
        // Passes the form's result intent back to the page. This is what makes the channel answer
        // with the user's info.
        shadowOf(page).receiveResult(started, Activity.RESULT_OK, shadowOf(form).getResultIntent());
        waitFor(() -> reply[0] instanceof JSONObject);
        assertEquals(WdLogin.getInstance().getUserInfo().userId, ((JSONObject) reply[0]).getString("userId"));
    }

    @Test
    public void pickerTakesGalleryFilesUpToTheCount() throws Exception {
        File gallery = CreativeFacade.getGalleryDir(app);
        // Three two-byte files: two images and one video.
        for (String name : new String[]{"a.jpg", "b.png", "c.mp4"}) Files.write(new File(gallery, name).toPath(), new byte[]{1, 2});
        List<?> photos = (List<?>) answer(StandardMethodCodec.INSTANCE, "wdb_img_picker", "selectPhoto", Map.of("maxCount", 1));
        assertEquals(1, photos.size());
        // With maxCount 1 only one item is returned, and it is a.jpg.
        assertEquals(new File(gallery, "a.jpg").getAbsolutePath(), ((Map<?, ?>) photos.get(0)).get("path"));
        // Without arguments both images are returned, while the video is left out.
        assertEquals(2, ((List<?>) answer(StandardMethodCodec.INSTANCE, "wdb_img_picker", "selectPhoto", null)).size());
        assertEquals(1, ((List<?>) answer(StandardMethodCodec.INSTANCE, "wdb_img_picker", "selectVideo", null)).size());
        List<?> videos = (List<?>) answer(StandardMethodCodec.INSTANCE, "wdb_img_picker", "selectVideo", Map.of("withEdit", false));
        assertEquals("video", ((Map<?, ?>) videos.get(0)).get("mediaType"));
        new File(gallery, "c.mp4").delete();
        // Once the only video is gone, selectVideo answers null and not an empty list.
        assertNull(answer(StandardMethodCodec.INSTANCE, "wdb_img_picker", "selectVideo", new HashMap<>()));
    }

    @Test
    public void mediaFlowSelectsOrdersDraftsAndUploads() throws Exception {
        File gallery = CreativeFacade.getGalleryDir(app);
        for (String name : new String[]{"a.jpg", "b.jpg"}) Files.write(new File(gallery, name).toPath(), new byte[]{3});
        Map<String, Object> config = new HashMap<>();
        for (String key : new String[]{"videoMinRecTime", "videoMaxRecTime", "videoMinSelectTime", "videoMaxSelectTime",
                "videoMaxClipTime", "videoMinClipTime", "videoLimitSize", "videoMaxBitRate", "videoGifDuration",
                "videoGifFps", "videoGifWidth", "photoMaxNum", "videoMaxNum", "pickerRowCount", "selectMode", "assetMaxNum"}) {
            // Every numeric limit in the start config gets the same value 9.
            config.put(key, 9);
        }
        config.put("showGlobalProgress", false);
        Map<?, ?> started = (Map<?, ?>) call("wdb_send_media", "startProcess", config);
        assertEquals(true, started.get("success"));
        assertNotNull(started.get("mediaSessionId"));
        String ch = "wdb_send_media";
        // Selecting images returns both gallery images.
        assertEquals(2, ((List<?>) answer(StandardMethodCodec.INSTANCE, ch, "selectMedia", Map.of("mediaType", "image"))).size());
        List<?> ordered = (List<?>) call(ch, "orderMedia", Map.of("currentIndex", 0, "newIndex", 1));
        // Moving the item at index 0 to index 1 swaps the two, so b.jpg comes first.
        assertTrue(((Map<?, ?>) ordered.get(0)).get("path").toString().endsWith("b.jpg"));
        assertEquals(true, call(ch, "saveMediaDraft", Map.of("draftId", "d1")));
        // Operation 3 on index 0 leaves one item in the list.
        assertEquals(1, ((List<?>) call(ch, "operateMedia", Map.of("currentIndex", 0, "operation", 3))).size());
        // The draft still has two items. It holds the list as it was when saved, before the
        // operation removed one.
        assertEquals(2, ((List<?>) call(ch, "findMediaDraft", Map.of("draftId", "d1"))).size());

        // uploadMedia answers null at once. The upload then runs while isUploading reports true.
        assertNull(call(ch, "uploadMedia", Map.of("saveVideoToLocal", false)));
        assertEquals(true, call(ch, "isUploading", null));
        // Waits for onUploadSuccess. The progress events must already be among the calls by then.
        waitFor(() -> BasePluginsATest.received(ch, StandardMethodCodec.INSTANCE).toString().contains("onUploadSuccess"));
        String sent = BasePluginsATest.received(ch, StandardMethodCodec.INSTANCE).toString();
        // received prints the map arguments as "{progress=50}", and the whole list is used as the
        // failure message.
        assertTrue(sent, sent.contains("onUploadProcess {progress=50}") && sent.contains("onUploadProcess {progress=100}"));
        // Once the success is sent, the session no longer reports an upload in progress.
        assertEquals(false, call(ch, "isUploading", null));
        assertNull(call(ch, "finishProcess", null));
    }

    @Test
    public void publishProgressReachesTheFacade() {
        CreativeFacade facade = CreativeFacade.getInstance();
        // Every call on this channel answers true. Each effect is checked on the CreativeFacade
        // singleton.
        assertEquals(true, call("wdb_media_process", "showProcess", Map.of("progress", 40, "thumbnailFilePath", "/t.jpg")));
        assertTrue(facade.isPublishProgressShown());
        assertEquals(40, facade.getPublishProgress());
        assertEquals(true, call("wdb_media_process", "showSuccess", Map.of("jumpUrl", "shopclient://wdb/feed")));
        assertEquals(true, facade.getLastPublishSuccess());
        // The jumpUrl from Dart is stored in the last publish data as the "feedUrl" extra.
        assertEquals("shopclient://wdb/feed", facade.getLastPublishData().getStringExtra("feedUrl"));
        assertEquals(true, call("wdb_media_process", "showFail", Map.of("failCode", 5, "failMessage", "net")));
        assertEquals(false, facade.getLastPublishSuccess());
        // Expecting 5 rules out the default 0 that a missing failCode would give.
        assertEquals(5, facade.getLastPublishData().getIntExtra("failCode", 0));
        assertEquals(true, call("wdb_media_process", "hideProcess", null));
        assertFalse(facade.isPublishProgressShown());
    }
}
