/*
 * Command-line entry that boots the app under Robolectric and prints what its launcher page did.
 * main hands the route to the single test Start through a system property, because Robolectric
 * loads Start again in its own class loader, where system properties are still seen. Start
 * resolves the manifest's launcher activity and gives it the router's intent for the route. It
 * then prints the page, its start route, the engine's channels, every message sent to Dart, and
 * the next activity the page started. Failures print their traces, and the exit status is 1.
 */
package com.fenvolin.qualator.buyer;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import com.fenvolin.nav.Nav;
import com.jalnelix.flutter.buyer_base.page.WDBBriroZoActivity;
import com.jalnelix.flutter.hybridrouter.page.FlutterRouteOptions;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.StandardMethodCodec;

/**
 * Starts the app under Robolectric: the manifest's launcher activity opens the route given on the
 * command line (first argument or -Droute=...), then the page, the registered channels and what the page sent to Dart are printed.
 */
public final class Launcher {
    public static void main(String[] args) {
        if (args.length > 0) {
            System.setProperty("route", args[0]);
        }
        // Set before runClasses so that the Robolectric runner sees it when it starts.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        // System.exit ends the process even if the app left threads running.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Start {
        @Test
        public void start() throws Exception {
            // read here: Robolectric loads this class again in its own class loader
            String route = System.getProperty("route", "shopclient://wdb/flutter?flutter-path=wdb%2Ffeed_detail");
            // Finds whichever activity the manifest marks MAIN/LAUNCHER in this package, instead
            // of naming a class.
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0);
            Intent intent = Nav.from(RuntimeEnvironment.getApplication()).getIntent(Uri.parse(route));
            // When the router has no intent for the route, a plain VIEW intent with the route as
            // its data is used.
            if (intent == null) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(route));
            }
            // The component is forced to the launcher activity, so the route decides only the
            // intent's data and extras.
            intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
            // asSubclass throws ClassCastException if the launcher activity is not a
            // WDBBriroZoActivity.
            WDBBriroZoActivity page = Robolectric.buildActivity(
                    Class.forName(info.activityInfo.name).asSubclass(WDBBriroZoActivity.class), intent).setup().get();

            FlutterRouteOptions options = page.getStartRouteOptions();
            System.out.println("page: " + page.getClass().getName() + " nativePageId=" + page.getNativePageId()
                    + (page.isFinishing() ? " (finished)" : ""));
            System.out.println("route: " + (options == null ? null : options.pageName + " " + options.getArguments()));
            DartExecutor dart = com.jalnelix.flutter.hybridrouter.HybridRouter.getInstance().getFlutterEngine().getDartExecutor();
            System.out.println("channels: " + dart.platformChannels());
            for (DartExecutor.PlatformMessage message : dart.dartReceivedMessages()) {
                String text;
                try {
                    // Each message is first decoded as a StandardMethodCodec method call. Messages
                    // in other codecs throw and are shown by their byte count instead.
                    MethodCall call = StandardMethodCodec.INSTANCE.decodeMethodCall(message.message());
                    text = call.method + " " + call.arguments;
                } catch (RuntimeException notMethodCall) {
                    text = message.message().remaining() + " bytes";
                }
                System.out.println("sent to Dart: " + message.channel + " " + text);
            }
            Intent next = org.robolectric.Shadows.shadowOf(page).getNextStartedActivity();
            if (next != null) {
                System.out.println("started: " + next);
            }
        }
    }
}
