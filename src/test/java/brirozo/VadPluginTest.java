/*
 * Exercises the "vad_3rd" channel end to end under Robolectric, with AppHarness playing Dart's
 * part. Before each test a loopback HTTP server starts and serves a zero-filled 50,000-byte body
 * at /game.apk, and a Flutter page opens. Progress is read back from the downStateChange calls the
 * plugin sends to Dart. states() collects those in arrival order, so assertions compare whole
 * state sequences. An install is simulated by registering a PackageInfo with the shadow package
 * manager and then cycling the page through stop and resume, which is when the tests expect the
 * plugin to report InstallSuccess.
 */
package brirozo;

import static brirozo.MediaPluginsTest.args;
import static brirozo.MediaPluginsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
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
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.StandardMethodCodec;

/** Third-party app download, install check and device facts on "vad_3rd". */
@RunWith(RobolectricTestRunner.class)
public class VadPluginTest {
    private static final String CH = "vad_3rd";
    private HttpServer server;
    private String base;
    private ActivityController<WDBBriroZoActivity> page;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free port on the loopback interface. The port chosen is
        // read back into base after start, so no test hardcodes it.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // All zeros; only the length matters, and it is compared with the saved file's size.
        byte[] apk = new byte[50_000];
        // Only this path is served. Any other path, such as /missing.apk or the icon url, gets the
        // server's 404, which the failure test relies on.
        server.createContext("/game.apk", ex -> {
            // The declared length must equal the bytes written, or the response body is not
            // complete.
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

    /**
     * Rebuilds the list on every call from all calls Dart has received on the channel so far,
     * keeping only the state argument of downStateChange. The list grows between calls, which is
     * why waitFor polls it.
     */
    private static List<String> states() {
        List<String> states = new ArrayList<>();
        for (MethodCall call : AppHarness.dart().dartReceivedCalls(CH, StandardMethodCodec.INSTANCE)) {
            if (call.method.equals("downStateChange")) states.add(call.argument("state"));
        }
        return states;
    }

    /**
     * Registers a package with only its name set, which is all these tests need for the installed
     * check to pass.
     */
    private static void install(String name) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Test
    public void downloadOpensTheInstallerAndReportsTheInstall() {
        // The reply to callDownAndInstallApp is null at once. Download and install go on in the
        // background and are reported through downStateChange.
        Application app = RuntimeEnvironment.getApplication();
        Map<String, Object> ad = args("downloadLink", base + "/game.apk", "packageName", "com.example.game", "apkVer", "1.0",
                "brandName", "Game", "adTitle", "Play", "iconUrls", Arrays.asList(base + "/icon.png"));
        assertNull(AppHarness.call(CH, "callDownAndInstallApp", ad));
        waitFor(() -> states().contains("InstallStart"));
        assertEquals(Arrays.asList("DownStart", "DownLoadSuccess", "InstallStart"), states());
        // The apk is saved as packageName_apkVer.apk under Download/vad, here
        // com.example.game_1.0.apk.
        File apk = new File(app.getExternalFilesDir("Download"), "vad/com.example.game_1.0.apk");
        assertEquals(50_000, apk.length());
        // The installer gets a content uri whose authority is the app's package name plus
        // .vad.fileprovider.
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals(app.getPackageName() + ".vad.fileprovider", installer.getData().getAuthority());

        // Before the package is registered, deepLink answers false.
        assertEquals(false, AppHarness.call(CH, "deepLink", args("deepLinkUrl", "game://home", "packageName", "com.example.game")));
        // The stop and resume around install() is what lets the page notice the newly registered
        // package.
        page.pause().stop();
        install("com.example.game");
        page.start().resume();
        waitFor(() -> states().contains("InstallSuccess"));
        // Once InstallSuccess is reported, the downloaded apk is expected to be deleted.
        assertFalse(apk.exists());
        assertEquals(true, AppHarness.call(CH, "deepLink", args("deepLinkUrl", "game://home", "packageName", "com.example.game")));
        assertEquals(true, AppHarness.call(CH, "deepLinkAndDownAndInstallApp", args("deepLinkUrl", "game://home", "packageName", "com.example.game")));
    }

    @Test
    public void aBadLinkReportsDownLoadFail() {
        // The 404 ends in DownStart followed by DownLoadFail, with no install states.
        assertNull(AppHarness.call(CH, "callDownAndInstallApp", args("downloadLink", base + "/missing.apk", "packageName", "com.example.other", "apkVer", "2")));
        waitFor(() -> states().contains("DownLoadFail"));
        assertEquals(Arrays.asList("DownStart", "DownLoadFail"), states());
        // With no downloadLink at all, only DownLoadFail is added, with no DownStart before it.
        assertNull(AppHarness.call(CH, "callDownAndInstallApp", args("packageName", "com.example.other")));
        assertEquals(Arrays.asList("DownStart", "DownLoadFail", "DownLoadFail"), states());
        // not installed: the deep link falls back to the download and answers false
        assertEquals(false, AppHarness.call(CH, "deepLinkAndDownAndInstallApp", args("deepLinkUrl", "other://home", "packageName", "com.example.other")));
        assertEquals(Arrays.asList("DownStart", "DownLoadFail", "DownLoadFail", "DownLoadFail"), states());

        // a directory in the apk's place: the copy from the temp file fails
        File vad = new File(RuntimeEnvironment.getApplication().getExternalFilesDir("Download"), "vad");
        // A directory at the exact path the apk would take, packageName_apkVer.apk, makes the
        // final copy fail.
        assertTrue(new File(vad, "com.example.blocked_1.apk").mkdirs());
        assertNull(AppHarness.call(CH, "callDownAndInstallApp", args("downloadLink", base + "/game.apk", "packageName", "com.example.blocked", "apkVer", "1")));
        // Four failures in total: the three above plus the blocked copy.
        waitFor(() -> Collections.frequency(states(), "DownLoadFail") == 4);
        // The temp file, with _tmp before .apk, must be removed when the copy fails.
        assertFalse(new File(vad, "com.example.blocked_1_tmp.apk").exists());
    }

    @Test
    public void pendingInstallsAreCheckedOnceEvery15Seconds() {
        for (String name : Arrays.asList("com.example.one", "com.example.two")) {
            assertNull(AppHarness.call(CH, "callDownAndInstallApp", args("downloadLink", base + "/game.apk", "packageName", name, "apkVer", "1")));
        }
        // Both downloads must reach InstallStart before the page cycle, or nothing is pending to
        // check.
        waitFor(() -> Collections.frequency(states(), "InstallStart") == 2);
        page.pause().stop();
        page.restart().resume();
        // 40 seconds of idling bring no InstallFail. A further 40, so 80 in total, bring one
        // InstallFail for each of the two packages.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        assertFalse(states().contains("InstallFail"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        assertEquals(2, Collections.frequency(states(), "InstallFail"));
        for (String name : Arrays.asList("com.example.one", "com.example.two")) {
            install(name);
        }
        // Both packages are registered after they failed, and a second page cycle still reports
        // InstallSuccess for each of them.
        page.pause().stop();
        page.restart().resume();
        waitFor(() -> Collections.frequency(states(), "InstallSuccess") == 2);
    }

    @Test
    public void deviceAndNetworkFacts() {
        assertEquals("Android " + android.os.Build.VERSION.RELEASE, AppHarness.call(CH, "getPlatformVersion", null));
        // ANDROID_ID is written into the shadow settings so that androidId can be compared
        // exactly.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        Map<?, ?> device = (Map<?, ?>) AppHarness.call(CH, "wdbGetDeviceInfo", null);
        assertEquals(android.os.Build.MODEL, device.get("model"));
        assertEquals("a1b2c3", device.get("androidId"));
        assertTrue((Integer) device.get("screenWidth") > 0);
        Map<?, ?> net = (Map<?, ?>) AppHarness.call(CH, "wdbGetNetWorkInfo", null);
        // The ip must match the separate wdbGetIPV4 answer. The other keys are only checked for
        // presence, because their values depend on the host.
        assertEquals(AppHarness.call(CH, "wdbGetIPV4", null), net.get("ip"));
        assertTrue(net.keySet().containsAll(Arrays.asList("connectionType", "operatorType", "lat", "lon")));
    }
}
