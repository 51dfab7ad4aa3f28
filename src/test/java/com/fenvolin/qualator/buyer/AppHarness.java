package com.fenvolin.qualator.buyer;

import android.content.Intent;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import com.fenvolin.nav.Nav;
import com.jalnelix.flutter.buyer_base.page.WDBBriroZoActivity;
import com.jalnelix.flutter.hybridrouter.HybridRouter;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.JSONMethodCodec;
import io.flutter.plugin.common.StandardMethodCodec;

/**
 * Opens Flutter pages the way the app does and plays Dart's part through the shared engine.
 */
public final class AppHarness {

    private AppHarness() {
    }

    /** The intent the app's router builds for a route url. */
    public static Intent routeIntent(String url) {
        return Nav.from(RuntimeEnvironment.getApplication()).getIntent(Uri.parse(url));
    }

    /** Opens and resumes a Flutter page container for the route url. */
    public static ActivityController<WDBBriroZoActivity> open(String url) {
        return Robolectric.buildActivity(WDBBriroZoActivity.class, routeIntent(url)).setup();
    }

    /** Opens the Flutter page "wdb/feed_detail": the engine is created and the plugins registered. */
    public static ActivityController<WDBBriroZoActivity> openPage() {
        return open("shopclient://wdb/flutter?flutter-path=wdb%2Ffeed_detail");
    }

    public static DartExecutor dart() {
        return HybridRouter.getInstance().getFlutterEngine().getDartExecutor();
    }

    /** Dart calls a StandardMethodCodec channel; returns the reply (DartExecutor.NOT_IMPLEMENTED if none). */
    public static Object call(String channel, String method, Object args) {
        return dart().dartInvoke(channel, StandardMethodCodec.INSTANCE, method, args);
    }

    /** Dart calls a JSONMethodCodec channel. */
    public static Object callJson(String channel, String method, Object args) {
        return dart().dartInvoke(channel, JSONMethodCodec.INSTANCE, method, args);
    }
}
