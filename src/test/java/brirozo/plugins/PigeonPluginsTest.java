/*
 * Drives the Pigeon basic message channels for image preview, location and QR codes, with
 * AppHarness.dart() standing in for Dart. send() posts one message and idles until its reply map
 * arrives. Tests that must inspect a started activity before the reply use dartSendMessage
 * directly, with their own reply slot. Replies hold their value under "result". The preview reply
 * is instead expected to hold a "-1" key when no page is left. Each test opens a page and then
 * drains the activities that were started, so getNextStartedActivity sees only what the test's own
 * messages start.
 */
package brirozo.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.jalnelix.flutter.buyer_base.baseplugin.plugins.BasePluginsATest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.fenvolin.compat.permission.PermissionDelegateActivity;
import com.fenvolin.qualator.buyer.AppHarness;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.jalnelix.android.wdb.business.common.util.GpsManager;
import com.jalnelix.flutter.buyer_base.page.WDBBriroZoActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import io.flutter.plugin.common.MessageCodec;
import io.flutter.plugin.common.StandardMessageCodec;

/** The Pigeon channels: image preview, location, QR code. */
@RunWith(RobolectricTestRunner.class)
public class PigeonPluginsTest {
    private ActivityController<WDBBriroZoActivity> page;

    @Before
    public void open() {
        page = AppHarness.openPage();
        // The loop does all its work in its condition, taking started intents until none are left.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // only what the test's own calls start is looked at
        }
    }

    /** Dart sends one Pigeon message; the reply map once it came (idling the main looper meanwhile). */
    @SuppressWarnings("unchecked")
    static Map<String, Object> send(String channel, MessageCodec<Object> codec, Object message) throws InterruptedException {
        // A one-slot array lets the lambda store the reply. A null reply is replaced by a marker
        // string, because waitFor waits for a non-null value and would otherwise never end.
        Object[] reply = new Object[1];
        AppHarness.dart().dartSendMessage(channel, codec, message, r -> reply[0] = r == null ? "null reply" : r);
        waitFor(() -> reply[0] != null);
        return (Map<String, Object>) reply[0];
    }

    static HashMap<String, Object> map(Object... kv) {
        HashMap<String, Object> m = new HashMap<>();
        // Keys sit at even positions and values at odd ones. A repeated key keeps its last value.
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    @Test
    public void imagePreviewOpensAndReplies() throws Exception {
        String ch = "dev.flutter.pigeon.CommonApi.scanImages";
        Object[] reply = new Object[1];
        // Sent without waiting, because the reply comes only after the preview activity returns,
        // so reply[0] is still null just after.
        AppHarness.dart().dartSendMessage(ch, new StandardMessageCodec(),
                map("imgs", Arrays.asList("https://i.example/1.jpg", "https://i.example/2.jpg"), "index", 1, "rects", new ArrayList<>()),
                r -> reply[0] = r);
        ShadowActivity.IntentForResult started = shadowOf(page.get()).getNextStartedActivityForResult();
        // index 1 becomes the position extra, and the url list keeps Dart's order.
        assertEquals("https://i.example/2.jpg", started.intent.getStringArrayListExtra("listUrl").get(1));
        assertEquals(1, started.intent.getIntExtra("position", -1));
        assertNull(reply[0]);
        // Delivering RESULT_OK to the page is what produces the reply.
        shadowOf(page.get()).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("urls", new ArrayList<>(Arrays.asList("https://i.example/2.jpg"))));
        assertTrue(((Map<?, ?>) reply[0]).containsKey("result"));

        // With the page destroyed, the same message is expected to answer with a "-1" key instead
        // of starting an activity.
        page.pause().stop().destroy();
        Map<String, Object> noPage = send(ch, new StandardMessageCodec(), map("imgs", Arrays.asList("u"), "index", 0));
        assertTrue(noPage.containsKey("-1"));
    }

    @Test
    public void locationPermissionAndFix() throws Exception {
        MessageCodec<Object> codec = LocationPigeons.LocationApi.getCodec();
        String api = "dev.flutter.pigeon.LocationApi.";
        // Before any request, checkLocationPermission answers -1.
        assertEquals(-1, send(api + "checkLocationPermission", codec, null).get("result"));

        Object[] granted = new Object[1];
        AppHarness.dart().dartSendMessage(api + "requestLocationPermission", codec, null, r -> granted[0] = r);
        // The request goes through PermissionDelegateActivity. The test builds that activity from
        // the started intent and plays the system dialog's part.
        Intent ask = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        PermissionDelegateActivity asking = Robolectric.buildActivity(PermissionDelegateActivity.class, ask).setup().get();
        String[] perms = shadowOf(asking).getLastRequestedPermission().requestedPermissions;
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                Arrays.asList(perms));
        // new int[n] is all zeros, and PERMISSION_GRANTED is 0, so this result grants both
        // permissions.
        asking.onRequestPermissionsResult(1, perms, new int[perms.length]);
        // PERMISSION_DENIED is -1. This array is for the second request, which is answered with a
        // denial.
        int[] denied = new int[perms.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        assertEquals(true, ((Map<?, ?>) granted[0]).get("result"));
        AppHarness.dart().dartSendMessage(api + "requestLocationPermission", codec, null, r -> granted[0] = r);
        Robolectric.buildActivity(PermissionDelegateActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get()
                .onRequestPermissionsResult(1, perms, denied);
        assertEquals(false, ((Map<?, ?>) granted[0]).get("result"));
        // The three answers are -1 before any request, 0 after the denied request, and 1 once the
        // shadow app holds both permissions.
        assertEquals(0, send(api + "checkLocationPermission", codec, null).get("result"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        assertEquals(1, send(api + "checkLocationPermission", codec, null).get("result"));

        // Fixes the coordinates that getLocationInfo reads, so the returned values can be compared
        // exactly.
        GpsManager.setTestLocation(30.25, 120.5);
        // The LocationApi codec decodes the result into a LocationInfo object rather than a map,
        // hence toMap().
        Map<String, Object> fix = ((LocationPigeons.LocationInfo) send(api + "getLocationInfo", codec, null).get("result")).toMap();
        assertEquals(30.25, fix.get("latitude"));
        assertEquals(120.5, fix.get("longitude"));
    }

    @Test
    public void qrCodeFoundAndOpened() throws Exception {
        String text = "shopclient://wdb/flutter?flutter-path=wdb%2Ffeed_detail";
        // Renders a 200 by 200 QR image pixel by pixel, with set modules black (0) and the rest
        // white (0xFFFFFF). It is saved as a PNG temp file that the plugin reads by path.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 200; y++) image.setRGB(x, y, matrix.get(x, y) ? 0 : 0xFFFFFF);
        }
        File png = File.createTempFile("qrcode", ".png");
        javax.imageio.ImageIO.write(image, "png", png);
        StandardMessageCodec codec = new StandardMessageCodec();
        // The decoded text comes back in urlPath, and qrCodeUrl is true for a found code.
        Map<?, ?> found = (Map<?, ?>) send("dev.flutter.pigeon.QrCodeApi.findQrCode", codec, map("urlPath", png.getPath())).get("result");
        assertEquals(text, found.get("urlPath"));
        assertEquals(true, found.get("qrCodeUrl"));
        // An empty text file holds no image, so urlPath comes back null.
        File notQr = File.createTempFile("plain", ".txt");
        Map<?, ?> none = (Map<?, ?>) send("dev.flutter.pigeon.QrCodeApi.findQrCode", codec, map("urlPath", notQr.getPath())).get("result");
        assertNull(none.get("urlPath"));

        // For a url the router knows, a WDBBriroZoActivity is started and qrCodeUrl is false. For
        // an unknown scheme, qrCodeUrl is true.
        Map<?, ?> opened = (Map<?, ?>) send("dev.flutter.pigeon.QrCodeApi.todoQRParams", codec, map("urlPath", text)).get("result");
        assertEquals(false, opened.get("qrCodeUrl"));
        assertEquals(WDBBriroZoActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        Map<?, ?> unknown = (Map<?, ?>) send("dev.flutter.pigeon.QrCodeApi.todoQRParams", codec, map("urlPath", "nothing://x")).get("result");
        assertEquals(true, unknown.get("qrCodeUrl"));
    }
}
