/*
 * Embeds a Flutter page as a fragment on HybridFlutterFragment and hands work to a
 * FlutterPageHelper, just as WDBBriroZoActivity does. Dart route requests become request codes
 * that go to the helper, and the resume, pause and destroy callbacks report show, hide and dealloc
 * to it. PagePlugin events are passed on to the host activity if it listens for them. The page
 * alias reported through spm() is the start route's page name.
 */
package com.jalnelix.flutter.buyer_base.page;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.jalnelix.android.lib.ut.IPageAlias;
import com.jalnelix.flutter.buyer_base.baseplugin.plugins.PagePlugin;
import com.jalnelix.flutter.hybridrouter.page.FlutterPageContainer;
import com.jalnelix.flutter.hybridrouter.page.FlutterRouteOptions;
import com.jalnelix.flutter.hybridrouter.page.FlutterRouteRequest;
import com.jalnelix.flutter.hybridrouter.page.HybridFlutterFragment;

import io.flutter.embedding.android.FlutterView;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterShellArgs;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

/**
 * Fragment counterpart of WDBBriroZoActivity. It has no activity-for-result state and no stop
 * guard, slide-back is off, and page lifecycle events are handed to the host activity.
 */
public class WDBBriroZoFragment extends HybridFlutterFragment implements IPageAlias, PagePlugin.PageLifecycleListener, IWDBFlutterNativeContainer, FlutterPageContainer {

    /**
     * Builder bound to this fragment class; every option comes from the superclass builder.
     */
    public static class Builder extends HybridFlutterFragment.Builder<Builder> {
        public Builder() {
            super(WDBBriroZoFragment.class);
        }
    }

    /**
     * Built during field initialization, so it exists before any lifecycle callback uses it.
     */
    private FlutterPageHelper hookDelegate = new FlutterPageHelper(this);

    @Override
    public void openFlutterPage(FlutterRouteOptions flutterRouteOptions, MethodChannel.Result localResultChannel) {
        int requestCode = generateRequestCodeByChannel(localResultChannel);
        enableScreenshot = flutterRouteOptions.isEnableScreenshot();
        hookDelegate.startWrapActivity(this, flutterRouteOptions, requestCode);
    }

    @Override
    public void openNativePage(FlutterRouteRequest routeRequest, MethodChannel.Result result) {
        // Unlike the activity, this generates a request code for every native route, even one the
        // helper would treat as no-result.
        int requestCode = generateRequestCodeByChannel(result);
        enableScreenshot = routeRequest.isEnableScreenshot();
        hookDelegate.openRoute(this, routeRequest, requestCode);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Uses the fragment's own root view, not the window's decor view, for first-draw timing.
        hookDelegate.recordFirstDrawTime(view);
    }

    public void onRegisterPlugin(PluginRegistry registry) {
        hookDelegate.registerPlugins(registry);
    }

    @Override
    public void onRegisterPluginV2(FlutterEngine flutterEngine) {
        hookDelegate.registerPluginsV2(flutterEngine);
    }

    @Override
    public void afterUpdateSystemUiOverlays(FlutterView flutterView) {
        hookDelegate.applyStatusBarStyle();
    }

    @Override
    public void onFirstFrameRendered(FlutterView flutterView) {
        hookDelegate.onFirstFrameRendered();
    }

    /**
     * Initialization failures are ignored here, while the activity passes them to the helper.
     */
    @Override
    public void onFlutterInitFailure(Throwable throwable) {

    }

    @Override
    public View provideSplashScreen() {
        // The helper supplies the splash view, which the activity version never shows.
        return hookDelegate.provideSplashScreen();
    }

    @Override
    public FlutterShellArgs getFlutterShellArgs() {
        return hookDelegate.addAotArgs(super.getFlutterShellArgs());
    }

    @Override
    public boolean supportSlideBack() {
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The show report comes after super.onResume, and the hide report comes before
        // super.onPause.
        hookDelegate.onPageShow();
    }

    @Override
    public void onPause() {
        hookDelegate.onPageHide();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        hookDelegate.onPageDealloc();
        super.onDestroy();
    }

    @Override
    public void cleanUpFlutterEngine(FlutterEngine flutterEngine) {
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        // Same rule as the activity: only an engine that is not yet running Dart marks the helper
        // with setCreatePage(true).
        if (!flutterEngine.getDartExecutor().isExecutingDart()) {
            hookDelegate.setCreatePage(true);
        }
    }

    @Override
    public void beforeFlutterViewDetachFromEngine(FlutterView flutterView, FlutterEngine flutterEngine) {

    }

    @Override
    public void afterFlutterViewAttachToEngine(FlutterView flutterView, FlutterEngine flutterEngine) {

    }

    @Override
    public void onPageLifecycleEvent(String pageSpm, String containerIdentifier, int type) {
        // Only a host activity that implements PageLifecycleListener, such as WDBBriroZoActivity,
        // gets the event. A null getActivity() fails the instanceof test, so events received while
        // detached are dropped.
        FragmentActivity activity = getActivity();
        if (activity instanceof PagePlugin.PageLifecycleListener) {
            ((PagePlugin.PageLifecycleListener) activity).onPageLifecycleEvent(pageSpm, containerIdentifier, type);
        }
    }

    public String spm() {
        // Reads the start route rather than the current one, and returns an empty string when
        // there are no start options.
        FlutterRouteOptions flutterRouteOptions = getStartRouteOptions();
        if (flutterRouteOptions == null) {
            return "";
        }
        return flutterRouteOptions.pageName;
    }
}
