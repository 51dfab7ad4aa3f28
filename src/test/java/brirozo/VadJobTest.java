package brirozo;

import static brirozo.MediaJobsTest.args;
import static brirozo.MediaJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.provider.Settings;

import com.fenvolin.qualator.buyer.AppHarness;
import com.jalnelix.flutter.buyer_base.page.WDBBriroZoActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMethodCodec;

/** Job C6: third-party app download, install check and device facts on "vad_3rd". */
@RunWith(RobolectricTestRunner.class)
public class VadJobTest {
    private static final String CH = "vad_3rd";
    private HttpServer server;
    private String base;
    private ActivityController<WDBBriroZoActivity> page;

    @Before
    public void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        byte[] apk = new byte[50_000];
        server.createContext("/game.apk", ex -> {
            ex.sendResponseHeaders(200, apk.length);
            ex.getResponseBody().write(apk);
            ex.close();
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
        page = AppHarness.openPage();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private static List<String> states() {
        List<String> states = new ArrayList<>();
        for (MethodCall call : AppHarness.dart().dartReceivedCalls(CH, StandardMethodCodec.INSTANCE)) {
            if (call.method.equals("downStateChange")) states.add(call.argument("state"));
        }
        return states;
    }

    private static void callNoReply(String method, Map<String, Object> arguments) {
        AppHarness.dart().dartInvoke(CH, StandardMethodCodec.INSTANCE, method, arguments, new MethodChannel.Result() {
            public void success(Object o) { throw new AssertionError("reply " + o); }
            public void error(String c, String m, Object d) { throw new AssertionError(c + " " + m); }
            public void notImplemented() { throw new AssertionError("not implemented"); }
        });
    }

    @Test
    public void downloadOpensTheInstallerAndReportsTheInstall() {
        Application app = RuntimeEnvironment.getApplication();
        Map<String, Object> ad = args("downloadLink", base + "/game.apk", "packageName", "com.example.game", "apkVer", "1.0",
                "brandName", "Game", "adTitle", "Play", "iconUrls", Arrays.asList(base + "/icon.png"));
        callNoReply("callDownAndInstallApp", ad);
        waitFor(() -> states().contains("InstallStart"));
        assertEquals(Arrays.asList("DownStart", "DownLoadSuccess", "InstallStart"), states());
        File apk = new File(app.getExternalFilesDir("Download"), "vad/com.example.game_1.0.apk");
        assertEquals(50_000, apk.length());
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals(app.getPackageName() + ".vad.fileprovider", installer.getData().getAuthority());

        assertEquals(false, AppHarness.call(CH, "deepLink", args("deepLinkUrl", "game://home", "packageName", "com.example.game")));
        page.pause().stop();
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.game";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = "com.example.game";
        shadowOf(app.getPackageManager()).installPackage(info);
        page.start().resume();
        waitFor(() -> states().contains("InstallSuccess"));
        assertFalse(apk.exists());
        assertEquals(true, AppHarness.call(CH, "deepLink", args("deepLinkUrl", "game://home", "packageName", "com.example.game")));
        assertEquals(true, AppHarness.call(CH, "deepLinkAndDownAndInstallApp", args("deepLinkUrl", "game://home", "packageName", "com.example.game")));
    }

    @Test
    public void aBadLinkReportsDownLoadFail() {
        callNoReply("callDownAndInstallApp", args("downloadLink", base + "/missing.apk", "packageName", "com.example.other", "apkVer", "2"));
        waitFor(() -> states().contains("DownLoadFail"));
        assertEquals(Arrays.asList("DownStart", "DownLoadFail"), states());
        callNoReply("callDownAndInstallApp", args("packageName", "com.example.other"));
        assertEquals(Arrays.asList("DownStart", "DownLoadFail", "DownLoadFail"), states());
    }

    @Test
    public void deviceAndNetworkFacts() {
        assertEquals("Android " + android.os.Build.VERSION.RELEASE, AppHarness.call(CH, "getPlatformVersion", null));
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        Map<?, ?> device = (Map<?, ?>) AppHarness.call(CH, "wdbGetDeviceInfo", null);
        assertEquals(android.os.Build.MODEL, device.get("model"));
        assertEquals("a1b2c3", device.get("androidId"));
        assertTrue((Integer) device.get("screenWidth") > 0);
        Map<?, ?> net = (Map<?, ?>) AppHarness.call(CH, "wdbGetNetWorkInfo", null);
        assertEquals(AppHarness.call(CH, "wdbGetIPV4", null), net.get("ip"));
        assertTrue(net.keySet().containsAll(Arrays.asList("connectionType", "operatorType", "lat", "lon")));
    }
}
