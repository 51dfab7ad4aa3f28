/*
 * Drives the registered media plugins through their Dart-facing channels under Robolectric. Each
 * test writes fixture files into the app's files dir (a minimal MP4 header, a PCM WAV, PNGs and
 * material JSON), calls channel methods and listens on the per-texture or per-key event channels.
 * Idling the main looper advances playback time, so positions can be checked in exact
 * milliseconds. The helpers build argument maps, find events by name, poll with a time limit and
 * collect replies that arrive after the call returns.
 */
package brirozo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import com.fenvolin.qualator.buyer.AppHarness;
import com.jalnelix.android.lib.vdplayer.player.SimpleMediaPlayer;
import com.jalnelix.flutter.hybridrouter.HybridRouter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpServer;

import io.flutter.embedding.engine.renderer.FlutterRenderer;
import io.flutter.plugin.common.FlutterException;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMethodCodec;

/** The media plugins the program registers, played from the Dart side. */
@RunWith(RobolectricTestRunner.class)
public class MediaPluginsTest {
    /**
     * A player's event channel is this name plus "/videoEvents" plus its texture id, so each
     * player has its own stream.
     */
    private static final String VIDEO = "com.jalnelix.flutter/videoPlayer";
    /**
     * Set in openPage before each test; every fixture file and the materialbox folder go under it.
     */
    private File dir;

    @Before
    public void openPage() {
        AppHarness.openPage();
        dir = RuntimeEnvironment.getApplication().getFilesDir();
    }

    /**
     * Polls up to 500 times, each round running pending main-looper tasks and then sleeping 10 ms,
     * which gives background work about five seconds. If the condition still fails, the final
     * assert reports "timed out".
     */
    static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            // Idling delivers callbacks posted to the main looper, such as replies from worker
            // threads; without it they would stay queued.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * Takes keys and values alternately. An odd count makes kv[i + 1] run past the end and throw,
     * and args() with no arguments gives an empty map.
     */
    static Map<String, Object> args(Object... kv) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put((String) kv[i], kv[i + 1]);
        }
        return map;
    }

    static List<Object> events(String channel) {
        // Returns the messages Dart has received on the channel so far, decoded with the standard
        // codec; an error sent on the stream appears as a FlutterException entry.
        return AppHarness.dart().dartEvents(channel, StandardMethodCodec.INSTANCE);
    }

    static Map<?, ?> event(String channel, String name) {
        // Returns the first event map whose "event" value equals name, or null while none has
        // arrived, so callers can poll it.
        for (Object e : events(channel)) {
            if (e instanceof Map && name.equals(((Map<?, ?>) e).get("event"))) return (Map<?, ?>) e;
        }
        return null;
    }

    /** Replies that come later: the reply (or FlutterException) once it arrives. */
    static Object callLater(String channel, String method, Object arguments) {
        AtomicReference<Object> reply = new AtomicReference<>();
        AppHarness.dart().dartInvoke(channel, StandardMethodCodec.INSTANCE, method, arguments, new MethodChannel.Result() {
            // The reference stays null until a reply arrives. A null success is therefore stored
            // as "null" and notImplemented as "notImplemented", or waitFor could not tell them
            // from no reply at all.
            public void success(Object o) { reply.set(o == null ? "null" : o); }
            public void error(String code, String msg, Object details) { reply.set(new FlutterException(code, msg, details)); }
            public void notImplemented() { reply.set("notImplemented"); }
        });
        // Errors are returned rather than thrown, so callers cast to FlutterException to read the
        // code.
        waitFor(() -> reply.get() != null);
        return reply.get();
    }

    static FlutterRenderer renderer() {
        // Tests check for released textures through this renderer: getSurfaceTextureEntry
        // returning null means the id is gone.
        return HybridRouter.getInstance().getFlutterEngine().getRenderer();
    }

    static File write(File file, byte[] bytes) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    /**
     * Builds a box as a 4-byte big-endian length covering the 8-byte header and all parts, then
     * the 4-byte type, then the parts. For example, box("ftyp", "isom".getBytes()) is 12 bytes and
     * starts with 12.
     */
    private static byte[] box(String type, byte[]... parts) {
        int size = 8;
        for (byte[] p : parts) size += p.length;
        ByteBuffer b = ByteBuffer.allocate(size).putInt(size).put(type.getBytes());
        for (byte[] p : parts) b.put(p);
        return b.array();
    }

    /** An MP4 header: mvhd 3000 ms (timescale 600), tkhd 320x240. */
    static byte[] mp4() {
        // The five ints fill version and flags, creation time, modification time, timescale 600
        // and duration 1800. 1800 / 600 = 3 s, the 3000 ms the tests expect, and the rest of the
        // 100 bytes stays zero.
        byte[] mvhd = ByteBuffer.allocate(100).putInt(0).putInt(0).putInt(0).putInt(600).putInt(1800).array();
        // Width and height fill the last 8 of the 84 bytes, shifted left 16 as fixed-point values,
        // so 320 << 16 reads back as 320.
        byte[] tkhd = ByteBuffer.allocate(84).position(76).putInt(320 << 16).putInt(240 << 16).array();
        // ftyp comes first, then moov holding mvhd and a trak with tkhd; the file has these boxes
        // and no sample data.
        return concat(box("ftyp", "isom".getBytes()), box("moov", box("mvhd", mvhd), box("trak", box("tkhd", tkhd))));
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    @Test
    public void videoPlayerReportsTheFileAndPlaysSeeksAndDisposes() throws Exception {
        String uri = Uri.fromFile(write(new File(dir, "clip.mp4"), mp4())).toString();
        // create answers with a map whose textureId names both the texture and its event channel.
        Map<?, ?> created = (Map<?, ?>) AppHarness.call(VIDEO, "create", args("uri", uri));
        Number id = (Number) created.get("textureId");
        String channel = VIDEO + "/videoEvents" + id;
        AppHarness.dart().dartListen(channel, StandardMethodCodec.INSTANCE, null);
        waitFor(() -> event(channel, "initialized") != null);
        Map<?, ?> init = event(channel, "initialized");
        // 3000 is the mvhd duration 1800 at timescale 600; width and height come from the tkhd.
        assertEquals(3000L, ((Number) init.get("duration")).longValue());
        assertEquals(320, init.get("width"));
        assertEquals(240, init.get("height"));
        // One buffered range, from 0 to the full duration, given as a list of [start, end] pairs.
        assertEquals(Arrays.asList(Arrays.asList(0, 3000L)), event(channel, "bufferingUpdate").get("values"));

        AppHarness.call(VIDEO, "play", args("textureId", id));
        // Playback time follows the main-looper clock, so 1000 ms of idling gives position 1000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(1000L, ((Number) AppHarness.call(VIDEO, "position", args("textureId", id))).longValue());
        // Seeking to 2500 and idling 600 ms goes past the 3000 ms end (2500 + 600 = 3100), which
        // must raise the completed event.
        assertEquals(true, AppHarness.call(VIDEO, "seekTo", args("textureId", id, "location", 2500)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(event(channel, "completed") != null);

        assertNull(AppHarness.call(VIDEO, "dispose", args("textureId", id)));
        // Dispose also removes the texture from the renderer, and later calls with that id fail
        // with code "Unknown textureId".
        assertNull(renderer().getSurfaceTextureEntry(id.longValue()));
        try {
            AppHarness.call(VIDEO, "position", args("textureId", id));
            throw new AssertionError("disposed id answered");
        } catch (FlutterException e) {
            assertEquals("Unknown textureId", e.code);
        }
    }

    @Test
    public void preloadedVideoIsInitialisedByItsFirstFrameAndAMissingFileIsAnError() throws Exception {
        String uri = Uri.fromFile(write(new File(dir, "pre.mp4"), mp4())).toString();
        assertNull(AppHarness.call(VIDEO, "preloadMediaPlayer", args("videoUrl", uri)));
        Number id = (Number) ((Map<?, ?>) AppHarness.call(VIDEO, "create", args("uri", uri))).get("textureId");
        String channel = VIDEO + "/videoEvents" + id;
        AppHarness.dart().dartListen(channel, StandardMethodCodec.INSTANCE, null);
        // 100 ms without play sends no initialized event for the preloaded uri; only play, through
        // the first frame, sends it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertNull(event(channel, "initialized"));
        AppHarness.call(VIDEO, "play", args("textureId", id));
        waitFor(() -> event(channel, "initialized") != null);
        assertEquals(3000L, ((Number) event(channel, "initialized").get("duration")).longValue());

        // A uri to a file that does not exist still gets a texture id from create; the failure
        // arrives later as an error on its event channel.
        Number bad = (Number) ((Map<?, ?>) AppHarness.call(VIDEO, "create", args("uri", "file:///nowhere.mp4"))).get("textureId");
        String badChannel = VIDEO + "/videoEvents" + bad;
        AppHarness.dart().dartListen(badChannel, StandardMethodCodec.INSTANCE, null);
        waitFor(() -> events(badChannel).stream().anyMatch(e -> e instanceof FlutterException));
    }

    @Test
    public void disposeReleasesAnUnpreparedPlayerButNotTheSharedPlayerOfAnotherAndInitAnswers() throws Exception {
        String uri = Uri.fromFile(write(new File(dir, "one.mp4"), mp4())).toString();
        // held() counts the players currently held; creating and then disposing a texture before
        // preparation must leave the count unchanged.
        int held = SimpleMediaPlayer.held();
        Number early = (Number) ((Map<?, ?>) AppHarness.call(VIDEO, "create", args("uri", uri))).get("textureId");
        assertNull(AppHarness.call(VIDEO, "dispose", args("textureId", early)));
        assertEquals(held, SimpleMediaPlayer.held());

        // single instance: b takes the shared player over from a, and disposing a leaves b playing
        String other = Uri.fromFile(write(new File(dir, "two.mp4"), mp4())).toString();
        // With multiInstanceMode false the textures share one player, and creating b takes it over
        // from a.
        Number a = (Number) ((Map<?, ?>) AppHarness.call(VIDEO, "create", args("uri", uri, "multiInstanceMode", false))).get("textureId");
        Number b = (Number) ((Map<?, ?>) AppHarness.call(VIDEO, "create", args("uri", other, "multiInstanceMode", false))).get("textureId");
        String channel = VIDEO + "/videoEvents" + b;
        AppHarness.dart().dartListen(channel, StandardMethodCodec.INSTANCE, null);
        waitFor(() -> event(channel, "initialized") != null);
        AppHarness.call(VIDEO, "play", args("textureId", b));
        // Disposing a after the takeover must not stop b: b's position still advances through the
        // following 1000 ms of idling.
        assertNull(AppHarness.call(VIDEO, "dispose", args("textureId", a)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(1000L, ((Number) AppHarness.call(VIDEO, "position", args("textureId", b))).longValue());
        // init with null arguments answers null.
        assertNull(AppHarness.call(VIDEO, "init", null));
    }

    @Test
    public void effectPreviewDrawsTheMaterialOnANewTexture() throws Exception {
        String ch = "com.jalnelix.flutter/creationEffect";
        File png = png(new File(dir, "effect.png"), 40, 30);
        Number first = (Number) ((Map<?, ?>) AppHarness.call(ch, "create", args("width", 64, "height", 64))).get("textureId");
        String events = "com.jalnelix.flutter/creation_effect/effectEvents" + first;
        AppHarness.dart().dartListen(events, StandardMethodCodec.INSTANCE, null);
        // Checked without polling: the initialized event is already there once the listener is
        // attached.
        assertTrue(event(events, "initialized") != null);

        // play replies later, once the material is drawn. The reply names a new texture, the
        // loaded event carries that new id, and the texture from create is released.
        Map<?, ?> played = (Map<?, ?>) callLater(ch, "play",
                args("textureId", first, "width", 64, "height", 64, "effectId", 3, "assetUrl", Uri.fromFile(png).toString()));
        Number now = (Number) played.get("textureId");
        assertNotEquals(first.longValue(), now.longValue());
        assertEquals(now, event(events, "loaded").get("textureId"));
        assertNull(renderer().getSurfaceTextureEntry(first.longValue()));

        // no url: the material detail of the effect id decides
        new File(dir, "materialbox").mkdirs();
        // Details are read from materialbox/<effectId>.json. For effect 9 the file exists and,
        // with an empty assetUrl, the reply is a success map holding errorCode "400". Effect 10
        // has no file and fails with a 404 error.
        write(new File(dir, "materialbox/9.json"), "{\"name\":\"blank\"}".getBytes());
        Map<?, ?> empty = (Map<?, ?>) callLater(ch, "play", args("textureId", first, "width", 64, "height", 64, "effectId", 9, "assetUrl", ""));
        assertEquals("400", empty.get("errorCode"));
        Object missing = callLater(ch, "play", args("textureId", first, "width", 64, "height", 64, "effectId", 10, "assetUrl", ""));
        assertEquals("404", ((FlutterException) missing).code);
        assertNull(AppHarness.call(ch, "dispose", args("textureId", first)));
    }

    @Test
    public void musicSendsTheWaveOfTheWav() throws Exception {
        String ch = "com.jalnelix.flutter/creationMusic";
        // A 44-byte RIFF/WAVE header followed by 8000 data bytes: PCM format 1, one channel, 8000
        // Hz, byte rate 8000, block align 1, 8 bits per sample. That is one second of sound in
        // which every sample byte is 200.
        ByteBuffer wav = ByteBuffer.allocate(44 + 8000).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + 8000).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes()).putInt(8000);
        while (wav.hasRemaining()) wav.put((byte) 200);
        File file = write(new File(dir, "tone.wav"), wav.array());

        // create takes no arguments and returns an eventKeyId, which names the event channel and
        // is passed back in every later call.
        Number key = (Number) ((Map<?, ?>) AppHarness.call(ch, "create", args())).get("eventKeyId");
        String events = "com.jalnelix.flutter/creation_music/effectEvents" + key;
        AppHarness.dart().dartListen(events, StandardMethodCodec.INSTANCE, null);
        Map<?, ?> played = (Map<?, ?>) callLater(ch, "play", args("eventKeyId", key, "effectId", 0, "assetUrl", file.getPath()));
        assertEquals(key, played.get("eventKeyId"));
        assertTrue(event(events, "loaded") != null);
        // The audioWave event arrives within 100 ms of main-looper time. It carries 128 ints, and
        // since every sample is 200 the first value is 200.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        int[] wave = (int[]) event(events, "audioWave").get("value");
        assertEquals(128, wave.length);
        assertEquals(200, wave[0]);
        assertNull(AppHarness.call(ch, "pause", args("eventKeyId", key)));
        assertNull(AppHarness.call(ch, "dispose", args("eventKeyId", key)));
        assertNull(AppHarness.call(ch, "init", null));
    }

    /**
     * Fills every pixel with one opaque colour and writes a real PNG, so decoders report exactly
     * width by height.
     */
    static File png(File file, int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < width; x++) for (int y = 0; y < height; y++) image.setRGB(x, y, 0xFF00FF00);
        ImageIO.write(image, "png", file);
        return file;
    }

    @Test
    public void textureImagesByPathUrlAndAssetAreDecodedIntoTheirTexturesAndReleasedOnce() throws Exception {
        String ch = "wdb_texture_channel";
        // Port 0 on the loopback address lets the system pick a free port, which the url reads
        // back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        byte[] tall = Files.readAllBytes(png(new File(dir, "tall.png"), 30, 90).toPath());
        server.createContext("/tall.png", ex -> {
            ex.sendResponseHeaders(200, tall.length);
            ex.getResponseBody().write(tall);
            ex.close();
        });
        server.start();
        try {
            String url = "http://localhost:" + server.getAddress().getPort() + "/tall.png";
            Map<String, Object> byPath = args("path", png(new File(dir, "pic.png"), 64, 48).getPath(), "uniqueId", "pic");
            // Even with a cover fit and a 20x20 target, the size reported is the image's own
            // 30x90.
            Map<String, Object> byUrl = args("url", url, "uniqueId", "tall", "fit", "BoxFit.cover", "width", 20, "height", 20);
            // An asset is named by resource rather than by path; its decoded size is 24x24.
            Map<String, Object> byAsset = args("asset", "wdb_app_logo", "uniqueId", "logo");
            // loadImage answers at once with a textureId while decoding continues, which is why
            // sizes are polled.
            Number id = (Number) ((Map<?, ?>) AppHarness.call(ch, "loadImage", byPath)).get("textureId");
            AppHarness.call(ch, "loadImage", byUrl);
            AppHarness.call(ch, "loadImage", byAsset);
            assertSize(ch, byPath, 64, 48);
            assertSize(ch, byUrl, 30, 90);
            assertSize(ch, byAsset, 24, 24);
            // A second load with the same uniqueId returns the same texture rather than a new one.
            assertEquals(id, ((Map<?, ?>) AppHarness.call(ch, "loadImage", byPath)).get("textureId"));
        } finally {
            // Stopped in finally so that a failed assert does not leave the port bound.
            server.stop(0);
        }
        // The first release of an id answers 1 and a second answers -1.
        assertEquals(1, AppHarness.call(ch, "releaseImage", args("uniqueId", "pic")));
        assertEquals(-1, AppHarness.call(ch, "releaseImage", args("uniqueId", "pic")));
        try {
            // A load with only a uniqueId and no path, url or asset fails with code "no_source".
            AppHarness.call(ch, "loadImage", args("uniqueId", "none"));
            throw new AssertionError("a load without a source answered");
        } catch (FlutterException e) {
            assertEquals("no_source", e.code);
        }
    }

    private static void assertSize(String ch, Map<String, Object> load, int width, int height) {
        // Repeats loadImage with the same map until the width matches. This relies on a repeated
        // load answering with the existing entry instead of starting a new texture.
        waitFor(() -> Integer.valueOf(width).equals(((Map<?, ?>) AppHarness.call(ch, "loadImage", load)).get("width")));
        assertEquals(height, ((Map<?, ?>) AppHarness.call(ch, "loadImage", load)).get("height"));
    }

    @Test
    public void templateDetailsComeFromTheMaterialBoxAndSkipOpensTheUrl() throws Exception {
        String ch = "wdb_media_create_template_channel";
        new File(dir, "materialbox").mkdirs();
        write(new File(dir, "materialbox/12.json"), "{\"name\":\"summer\"}".getBytes());
        // The file's raw JSON text comes back unchanged as data, together with isSuccess true.
        Map<?, ?> found = (Map<?, ?>) callLater(ch, "getMediaEffectsDetail", args("effectId", "12"));
        assertEquals("{\"name\":\"summer\"}", found.get("data"));
        assertEquals(true, found.get("isSuccess"));
        // An id with no file replies later with code "404" in the map, while id "0" or no id at
        // all is answered at once with code "400".
        Map<?, ?> missing = (Map<?, ?>) callLater(ch, "getMediaEffectsDetail", args("effectId", "13"));
        assertEquals("404", missing.get("code"));
        assertEquals("400", ((Map<?, ?>) AppHarness.call(ch, "getMediaEffectsDetail", args("effectId", "0"))).get("code"));
        assertEquals("400", ((Map<?, ?>) AppHarness.call(ch, "getMediaEffectsDetail", args())).get("code"));
        // skipMediaCreate starts an activity whose intent data is the jumpUrl, unchanged.
        AppHarness.call(ch, "skipMediaCreate", args("jumpUrl", "shopclient://wdb/flutter?flutter-path=wdb%2Fmedia_create"));
        assertEquals("shopclient://wdb/flutter?flutter-path=wdb%2Fmedia_create",
                String.valueOf(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData()));
    }
}
