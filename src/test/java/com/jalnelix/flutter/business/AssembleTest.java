/*
 * Checks the buyer_assemble channel's local video lookup and the live card platform view. Each
 * test first opens a Flutter page. Live room data comes from live.index handlers registered with
 * ThorManager and keyed by the request's id, so each test decides the status a card sees. playCard
 * creates a card through the engine's platform view registry as Dart would, sends play, and idles
 * the main looper so the handler's reply is applied before the view is read. The last test
 * addresses each card on the channel name followed by its view id.
 */
package com.jalnelix.flutter.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.fenvolin.qualator.buyer.AppHarness;
import com.jalnelix.android.lib.protocol.thor.ThorManager;
import com.jalnelix.android.wdb.follow.util.FollowLocalVideoHelper;
import com.jalnelix.flutter.buyer_assemble.R;
import com.jalnelix.flutter.buyer_base.page.WDBBriroZoActivity;
import com.jalnelix.flutter.hybridrouter.HybridRouter;
import com.tencent.rtmp.ui.TXCloudVideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.common.StandardMethodCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewRegistry;

/** The assemble channel and the live card platform view. */
@RunWith(RobolectricTestRunner.class)
public class AssembleTest {
    private WDBBriroZoActivity page;

    @Before
    public void openPage() {
        page = AppHarness.openPage().get();
    }

    @Test
    public void localVideoPathAndMediaTemplateJoined() throws Exception {
        // The file is the video id plus .mp4 in the helper's video directory. An id with no file,
        // here v2, answers null.
        File video = new File(FollowLocalVideoHelper.videoDir(page), "v1.mp4");
        video.getParentFile().mkdirs();
        assertTrue(video.createNewFile());
        assertEquals(video.getAbsolutePath(), AppHarness.call("buyer_assemble", "getLocalVideoPathByVideoId", Collections.singletonMap("vid", "v1")));
        assertNull(AppHarness.call("buyer_assemble", "getLocalVideoPathByVideoId", Collections.singletonMap("vid", "v2")));
        assertTrue(AppHarness.dart().platformChannels().contains("wdb_media_create_template_channel"));
    }

    /** Creates the card for a live id, as Dart does, and plays it. */
    private View playCard(int viewId, String liveId) {
        // The creation arguments are encoded with StandardMessageCodec, as they come from Dart.
        PlatformView card = HybridRouter.getInstance().getFlutterEngine().getPlatformViewRegistry().dartCreateView(page,
                "buyer_assemble/live_card_view", viewId, StandardMessageCodec.INSTANCE.encodeMessage(Collections.singletonMap("liveId", liveId)));
        // The reply to play is ignored. Its effect is read from the view after idling.
        AppHarness.dart().dartInvoke("buyer_assemble/wdb_live_platform_view_channel", StandardMethodCodec.INSTANCE, "play", null,
                new io.flutter.plugin.common.MethodChannel.Result() {
                    public void success(Object o) { }
                    public void error(String c, String m, Object d) { }
                    public void notImplemented() { }
                });
        shadowOf(Looper.getMainLooper()).idle();
        return card.getView();
    }

    @Test
    public void liveCardPlaysTheIndexUrlOrShowsTheStatus() {
        Map<String, Object[]> rooms = new HashMap<>();
        // Each row holds liveNewStatus, sugUsePlayUrlType, playurl and flvPlayurl, in the order
        // the handler copies them into liveInfo.
        rooms.put("L100", new Object[]{100, 1, "rtmp://localhost/live/a", "http://localhost/live/a.flv"});
        rooms.put("L150", new Object[]{150, 0, null, null});
        rooms.put("L300", new Object[]{300, 0, null, null});
        ThorManager.getInstance().registerHandler("live", "live.index", "4.0", req -> {
            Object[] r = rooms.get(req.get("id"));
            Map<String, Object> info = new HashMap<>();
            info.put("liveNewStatus", r[0]);
            info.put("sugUsePlayUrlType", r[1]);
            info.put("playurl", r[2]);
            info.put("flvPlayurl", r[3]);
            return Collections.singletonMap("liveInfo", info);
        });

        // L100 has status 100 and type 1. It plays the flv url with playType 1, shows the video
        // and hides the status text.
        View live = playCard(1, "L100");
        TXCloudVideoView video = live.findViewById(R.id.video_view_tx);
        assertEquals("http://localhost/live/a.flv", video.playUrl);
        assertEquals(1, video.playType);
        assertEquals(View.VISIBLE, video.getVisibility());
        assertEquals(View.GONE, live.findViewById(R.id.card_view_text).getVisibility());
        // The first logged request carries the tag Stream_2.
        assertEquals("Stream_2", ThorManager.getInstance().getRequestLog().get(0).getRequest().get("tag"));

        // Statuses 150 and 300 show a status text instead of playing. For 300 the video view is
        // hidden as well.
        assertEquals("主播暂时离开，请稍后", ((TextView) playCard(2, "L150").findViewById(R.id.card_view_text)).getText().toString());
        View ended = playCard(3, "L300");
        assertEquals("直播已结束", ((TextView) ended.findViewById(R.id.card_view_text)).getText().toString());
        assertEquals(View.GONE, ended.findViewById(R.id.video_view_tx).getVisibility());
    }

    @Test
    public void eachCardAnswersOnItsOwnChannelAndPauseStopsAPendingStart() {
        // Every id gets status 100, type 0 and an rtmp url ending in the id, so a played url shows
        // whose request it was.
        ThorManager.getInstance().registerHandler("live", "live.index", "4.0", req -> Collections.singletonMap("liveInfo",
                BusinessPluginsTest.map("liveNewStatus", 100, "sugUsePlayUrlType", 0, "playurl", "rtmp://localhost/live/" + req.get("id"))));
        PlatformViewRegistry views = HybridRouter.getInstance().getFlutterEngine().getPlatformViewRegistry();
        PlatformView first = views.dartCreateView(page, "buyer_assemble/live_card_view", 1,
                StandardMessageCodec.INSTANCE.encodeMessage(Collections.singletonMap("liveId", "A")));
        PlatformView second = views.dartCreateView(page, "buyer_assemble/live_card_view", 2,
                StandardMessageCodec.INSTANCE.encodeMessage(Collections.singletonMap("liveId", "B")));
        String channel = "buyer_assemble/wdb_live_platform_view_channel_";
        TXCloudVideoView firstVideo = first.getView().findViewById(R.id.video_view_tx);
        TXCloudVideoView secondVideo = second.getView().findViewById(R.id.video_view_tx);

        // play on card 1's channel sets only card 1's url.
        assertNull(BusinessPluginsTest.invoke(channel + 1, StandardMethodCodec.INSTANCE, "play", null)[0]);
        assertEquals("rtmp://localhost/live/A", firstVideo.playUrl);
        assertNull(secondVideo.playUrl);

        // Pause while the live info is still on its way: the reply starts nothing.
        assertNull(AppHarness.dart().dartInvoke(channel + 2, StandardMethodCodec.INSTANCE, "play", null));
        assertNull(BusinessPluginsTest.invoke(channel + 2, StandardMethodCodec.INSTANCE, "pause", null)[0]);
        assertNull(secondVideo.playUrl);

        // Further destroy and pause calls on the same card each still answer null.
        for (String method : new String[]{"destroy", "pause", "destroy"}) {
            assertNull(BusinessPluginsTest.invoke(channel + 2, StandardMethodCodec.INSTANCE, method, null)[0]);
        }
        // Disposing card 2 leaves card 1 playing its own url.
        second.dispose();
        assertEquals("rtmp://localhost/live/A", firstVideo.playUrl);
    }
}
