/*
 * Robolectric tests for the Flutter page container. They cover reading route URLs into start
 * options, sharing one engine across pages, registering plugins on start, and gating pages behind
 * login with the page opened again after sign-in. They also cover transition animations, Dart
 * opening Flutter and native pages and getting their results, delegate fragments with forced
 * downgrade, deciding who keeps a tab drag, URL aliases and native crash tracking. Most tests open
 * a page through the harness, then play Dart's side with dartInvoke or harness calls and check
 * activity intents, results or channel traffic. The tests that set WDBFlutter's debug switches set
 * them back at the end.
 */
package com.jalnelix.flutter.buyer_base.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.fenvolin.qualator.buyer.AppHarness;
import com.jalnelix.login.LoginActivity;
import com.jalnelix.login.WdLogin;
import com.jalnelix.android.lib.ut.WDUT;
import com.jalnelix.android.lib.ut.api.UTEventInfo;
import com.jalnelix.android.wdb.flutter.WDBFlutter;
import com.jalnelix.flutter.hybridrouter.HybridRouter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import brirozo.login.LoginHook;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMethodCodec;

@RunWith(RobolectricTestRunner.class)
public class PageContainerTest {

    @Test
    public void routeUrlOpensFlutterPageWithItsOptionsAndOneEngine() {
        // The URL-encoded flutter-path wdb%2Ffeed_detail becomes the page name wdb/feed_detail.
        // transparent=1 makes the page transparent, and transitionType=2 is kept as 2.
        WDBBriroZoActivity page = AppHarness.open(
                "shopclient://wdb/flutter?flutter-path=wdb%2Ffeed_detail&transparent=1&transitionType=2").get();
        assertEquals("wdb/feed_detail", page.getStartRouteOptions().pageName);
        assertTrue(page.isTransparent());
        assertEquals(2, page.getStartRouteOptions().transitionType);
        FlutterEngine engine = HybridRouter.getInstance().getFlutterEngine();
        WDBBriroZoActivity second = AppHarness.openPage().get();
        // A second page reuses the engine the first page created.
        assertSame(engine, HybridRouter.getInstance().getFlutterEngine());
        // The router's current page follows the newest page opened.
        assertSame(second, HybridRouter.getInstance().getCurrentPage());
    }

    @Test
    public void startRegistersThePackagePlugins() {
        AppHarness.openPage();
        // The channel names the platform side registered after the page opened.
        List<String> channels = AppHarness.dart().platformChannels();
        // GeneratedPluginRegistrant: every package plugin; AppPluginRegistrant (v1 and v2): the business plugins
        assertTrue(channels.containsAll(List.of("wdb_page_channel", "wdb_shared_preferences", "conflict_tab_view",
                "vd_dynamic_config_channel", "dev.flutter.pigeon.LocationApi.getLocationInfo", "buyer_assemble",
                "wd_buyer_settings", "buyer_recycle", "vd_flutter_apm", "com.jalnelix.flutter/videoPlayer",
                "wdb_texture_channel", "vad_3rd", "com.jalnelix.flutter/creationEffect", "wdb_follow_feeds", "wdb_feed_send")));
    }

    @Test
    public void loginGatedPageWaitsForLogin() throws Exception {
        // the redirector is registered once per process; each test has a new Application
        Field hooked = LoginHook.class.getDeclaredField("isLoginHooked");
        hooked.setAccessible(true);
        // A static field, so the reflective set uses a null instance.
        hooked.setBoolean(null, false);
        Intent intent = AppHarness.routeIntent("shopclient://wdb/flutter?flutter-path=wdb%2Fassemble_content_send");
        // Routing this path marks the intent needLogin, which makes the page gate itself.
        assertTrue(intent.getBooleanExtra("needLogin", false));
        // a page that finishes in onCreate is destroyed without being started, as Android does
        ActivityController<WDBBriroZoActivity> gated = Robolectric.buildActivity(WDBBriroZoActivity.class, intent).create();
        // Without a signed-in user the page finishes itself during create.
        assertTrue(gated.get().isFinishing());
        gated.destroy();
        // The redirect started the login page.
        Intent login = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

        WdLogin.getInstance().registerUser("13800000000", "secret");
        WdLogin.getInstance().login("13800000000", "secret");
        // The user is already signed in, so setting up the login page with the redirect intent at
        // once starts the gated page again with its decoded path.
        LoginActivity back = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        Intent replayed = shadowOf(back).getNextStartedActivity();
        assertEquals("wdb/assemble_content_send", replayed.getStringExtra("extra_flutter_PAGE"));

        WDBBriroZoActivity again = Robolectric.buildActivity(WDBBriroZoActivity.class, replayed).setup().get();
        // The replayed intent now opens without the page finishing itself.
        assertTrue(!again.isFinishing());
    }

    @Test
    public void transitionTypesPickTheAppAnimations() {
        // Both options are string extras; the page reads them into its route options.
        Intent intent = new Intent().putExtra("extra_flutter_PAGE", "wdb/feed_detail").putExtra("transitionType", "1");
        WDBBriroZoActivity page = Robolectric.buildActivity(WDBBriroZoActivity.class, intent).setup().get();
        ShadowActivity shadow = shadowOf(page);
        // Type "1" enters with the slide-in-from-bottom animation and pushes the previous page out
        // with the top-out animation.
        assertEquals(com.fenvolin.qualator.buyer.R.anim.wdb_bundle_dialog_slide_in_from_bottom, shadow.getPendingTransitionEnterAnimationResourceId());
        assertEquals(com.fenvolin.qualator.buyer.R.anim.wdb_anim_top_out, shadow.getPendingTransitionExitAnimationResourceId());
        page.finish();
        // Finishing a type "1" page slides it out to the bottom.
        assertEquals(com.fenvolin.qualator.buyer.R.anim.wdb_bundle_dialog_slide_out_to_bottom, shadow.getPendingTransitionExitAnimationResourceId());

        // an out-of-range type and a non-"1" transparent flag fall back to 0
        intent.putExtra("transitionType", "7").putExtra("transparent", "0");
        // The same intent with both extras replaced.
        WDBBriroZoActivity plain = Robolectric.buildActivity(WDBBriroZoActivity.class, intent).setup().get();
        assertEquals(0, plain.getStartRouteOptions().transitionType);
        assertTrue(!plain.isTransparent());
    }

    @Test
    public void flutterOpensFlutterAndNativePagesAndGetsTheirResults() {
        WDBBriroZoActivity page = AppHarness.openPage().get();
        Map<String, Object> args = new HashMap<>();
        args.put("pageName", "wdb/shop_new_list");
        args.put("transparent", 1);
        Object[] reply = new Object[1];
        // A transparent Flutter page is started for a result as the translucent activity.
        AppHarness.dart().dartInvoke(HybridRouter.CHANNEL, StandardMethodCodec.INSTANCE, "openFlutterPage", args, result(reply));
        ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(WDBBriroZoTranslucentActivity.class.getName(), started.intent.getComponent().getClassName());
        shadowOf(page).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("ext_result_key", "done"));
        // The ext_result_key extra of the returned intent becomes Dart's reply.
        assertEquals("done", reply[0]);

        Map<String, Object> nativeArgs = new HashMap<>();
        nativeArgs.put("url", "shopclient://wdb/flutter?flutter-path=wdb%2Fblack_list");
        nativeArgs.put("params", new HashMap<>(Map.of("from", "feed")));
        nativeArgs.put("transitionType", 2);
        AppHarness.dart().dartInvoke(HybridRouter.CHANNEL, StandardMethodCodec.INSTANCE, "openNativePage", nativeArgs, result(reply));
        started = shadowOf(page).getNextStartedActivityForResult();
        // The native URL's encoded flutter-path is decoded into extra_flutter_PAGE. Each params
        // entry becomes a string extra, and the integer transitionType 2 arrives as the string
        // "2".
        assertEquals("wdb/black_list", started.intent.getStringExtra("extra_flutter_PAGE"));
        assertEquals("feed", started.intent.getStringExtra("from"));
        assertEquals("2", started.intent.getStringExtra("transitionType"));
        shadowOf(page).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("picked", "7"));
        // For a native page, the returned intent's extras come back to Dart as a map.
        assertEquals(Map.of("picked", "7"), reply[0]);

        // a noResult route is started without asking for a result
        nativeArgs.put("params", new HashMap<>(Map.of("noResult", "1")));
        AppHarness.dart().dartInvoke(HybridRouter.CHANNEL, StandardMethodCodec.INSTANCE, "openNativePage", nativeArgs, result(reply));
        // Cleared so the check below shows whether delivering a result answers Dart.
        reply[0] = null;
        ShadowActivity.IntentForResult plain = shadowOf(page).getNextStartedActivityForResult();
        assertEquals("wdb/black_list", plain.intent.getStringExtra("extra_flutter_PAGE"));
        // Request code -1 means the page was started without asking for a result.
        assertEquals(-1, plain.requestCode);
        shadowOf(page).receiveResult(plain.intent, Activity.RESULT_OK, new Intent().putExtra("picked", "8"));
        assertNull(reply[0]);
    }

    @Test
    public void delegateFragmentShowsFlutterChildForAFlutterKey() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        WDBFlutterDelegateFragment fragment = new WDBFlutterDelegateFragment();
        Bundle args = new Bundle();
        args.putString(WDBFlutterDelegateFragment.ARG_DYNAMIC_KEY, "follow_feeds");
        fragment.setArguments(args);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // Idles the main looper so work posted while the fragment was created runs before the
        // child is looked up.
        shadowOf(host.getMainLooper()).idle();
        Fragment child = fragment.getChildFragmentManager().findFragmentByTag(WDBFlutterDelegateFragment.TAG_ATTACH_FRAGMENT);
        assertTrue(child instanceof WDBBriroZoFragment);
        // The Flutter page name is the dynamic key prefixed with "wdb/".
        assertEquals("wdb/follow_feeds", ((WDBBriroZoFragment) child).getStartRouteOptions().pageName);
        assertNotNull(fragment.getView().findViewById(com.jalnelix.flutter.buyer_base.R.id.fra_content));

        // a forced downgrade turns the key's page native
        WDBFlutter.setDebugForceDowngrade(true);
        assertTrue(WDBFlutter.isDebugForceDowngrade());
        WDBFlutterDelegateFragment downgraded = new WDBFlutterDelegateFragment();
        // Reuses the same Bundle, so only the forced-downgrade flag differs from the first
        // fragment.
        downgraded.setArguments(args);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, downgraded).commitNow();
        // With the downgrade forced, no Flutter child is attached under the tag.
        assertNull(downgraded.getChildFragmentManager().findFragmentByTag(WDBFlutterDelegateFragment.TAG_ATTACH_FRAGMENT));
        // Sets the static switch back so later tests see the normal path.
        WDBFlutter.setDebugForceDowngrade(false);
    }

    @Test
    public void tabCallsDecideWhoKeepsTheDrag() {
        AppHarness.openPage();
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        WDBViewPagerFlutterDelegateFragment pager = addPager(host, WDBViewPagerFlutterDelegateFragment.PositionViewPager.middle);
        FlutterTabBarViewWrapper wrapper = (FlutterTabBarViewWrapper) pager.getView();

        // At tab 0 of 3, the wrapper keeps drags toward later tabs but lets the pager take drags
        // toward earlier ones.
        bindTabs(5, 0, 3);
        assertTrue(wrapper.canScrollHorizontally(1));
        assertTrue(!wrapper.canScrollHorizontally(-1));
        // bHookAll makes the wrapper keep drags in both directions, even on the first tab.
        AppHarness.call("conflict_tab_view", "enableEventHook", Map.of("id", 5, "bHookAll", true, "bHookSingleDirection", false));
        assertTrue(wrapper.canScrollHorizontally(-1));

        // calls for another controller are ignored; after unbind the wrapper follows no controller
        AppHarness.call("conflict_tab_view", "enableEventHook", Map.of("id", 6, "bHookAll", false, "bHookSingleDirection", false));
        assertTrue(wrapper.canScrollHorizontally(-1));
        AppHarness.call("conflict_tab_view", "unbindControllerById", Map.of("id", 5));
        // -1 is the id when no controller is bound.
        assertEquals(-1, wrapper.getCurrentTabControllerId());

        AppHarness.call("conflict_tab_view", "bindControllerById", Map.of("id", 7));
        pager.updateFlutterArgs(new HashMap<>(Map.of("userId", "u1")));
        // Sends updateFlutterArgs to Dart with the given args plus the bound controller id, here
        // userId "u1" and id 7.
        pager.checkPageArgs();
        List<MethodCall> sent = AppHarness.dart().dartReceivedCalls("conflict_tab_view", StandardMethodCodec.INSTANCE);
        assertEquals("updateFlutterArgs", sent.get(sent.size() - 1).method);
        assertEquals(Map.of("userId", "u1", "id", 7), sent.get(sent.size() - 1).arguments);

        // left of the pager with a single tab: the last-tab rule lets the pager take a drag toward the next page
        FlutterTabBarViewWrapper single = (FlutterTabBarViewWrapper) addPager(host, WDBViewPagerFlutterDelegateFragment.PositionViewPager.left).getView();
        // A left-positioned pager with one tab, at index 0 of 1.
        bindTabs(8, 0, 1);
        assertTrue(!single.canScrollHorizontally(1));
        assertTrue(single.canScrollHorizontally(-1));
    }

    /**
     * Commits the fragment at once, so its view already exists when the caller casts getView() to
     * the wrapper.
     */
    private static WDBViewPagerFlutterDelegateFragment addPager(FragmentActivity host, WDBViewPagerFlutterDelegateFragment.PositionViewPager position) {
        WDBViewPagerFlutterDelegateFragment pager = new WDBViewPagerFlutterDelegateFragment(position);
        Bundle args = new Bundle();
        args.putString(WDBFlutterDelegateFragment.ARG_DYNAMIC_KEY, "user_profile");
        pager.setArguments(args);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, pager).commitNow();
        return pager;
    }

    /** Dart binds the newest wrapper to controller id, at currentIndex of length tabs, hooking single-direction drags. */
    private static void bindTabs(int id, int currentIndex, int length) {
        // Binding comes first, because calls for an id that is not bound are ignored, as the id 6
        // call shows.
        AppHarness.call("conflict_tab_view", "bindControllerById", Map.of("id", id));
        AppHarness.call("conflict_tab_view", "notifyCurrentIndex", Map.of("id", id, "currentIndex", currentIndex, "length", length));
        AppHarness.call("conflict_tab_view", "enableEventHook", Map.of("id", id, "bHookAll", false, "bHookSingleDirection", true));
    }

    @Test
    public void aliasedUrlConvertsToItsPageRoute() {
        AppHarness.openPage();
        assertEquals("shopclient://wdb/flutter?flutter-path=wdb%2Ffeed_detail",
                AppHarness.call("vd_dynamic_config_channel", "convertUrl", "https://h5.shop.example/m/koubei/content-detail.html?id=9"));
        // A URL that matches no alias converts to null.
        assertNull(AppHarness.call("vd_dynamic_config_channel", "convertUrl", "https://elsewhere.example/page"));
    }

    @Test
    public void nativeCrashIsReported() {
        WDBFlutter.setDebugIgnoreLocalDowngrade(true);
        assertTrue(WDBFlutter.isDebugIngoreLocalDowngrade());
        // Tracks a UT event with id 3130 and arg1 "1". Its arg2 includes the signal name passed
        // in.
        WDBFlutter.onNativeCrash("bt", "regs", "SIGSEGV");
        List<UTEventInfo> events = WDUT.getTrackedEvents();
        UTEventInfo crash = events.get(events.size() - 1);
        assertEquals(3130, crash.getEventId());
        assertEquals("1", crash.getArg1());
        assertTrue(crash.getArg2().contains("SIGSEGV"));
        WDBFlutter.setDebugIgnoreLocalDowngrade(false);
    }

    private static MethodChannel.Result result(Object[] reply) {
        return new MethodChannel.Result() {
            @Override public void success(Object o) { reply[0] = o; }
            // Only the error code is stored, unlike later in LoginMediaPluginsTest, which keeps
            // code and message.
            @Override public void error(String code, String message, Object details) { reply[0] = code; }
            @Override public void notImplemented() { reply[0] = "notImplemented"; }
        };
    }
}
