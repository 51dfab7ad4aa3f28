// Stands in for the closed hybrid-router library's FlutterPageContainer.
package com.jalnelix.flutter.hybridrouter.page;

import android.view.View;

import io.flutter.embedding.android.FlutterView;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

/**
 * The hooks a container page offers. HybridFlutterActivity/HybridFlutterFragment call them in this
 * order: configureFlutterEngine, (onRegisterPlugin if the page declares it), onRegisterPluginV2,
 * provideSplashScreen, afterFlutterViewAttachToEngine, afterUpdateSystemUiOverlays,
 * onFirstFrameRendered ... beforeFlutterViewDetachFromEngine, cleanUpFlutterEngine.
 * openFlutterPage/openNativePage are called by HybridRouter's "hybrid_router" channel.
 */
public interface FlutterPageContainer {
    void openFlutterPage(FlutterRouteOptions options, MethodChannel.Result result);

    void openNativePage(FlutterRouteRequest request, MethodChannel.Result result);

    void configureFlutterEngine(FlutterEngine flutterEngine);

    void cleanUpFlutterEngine(FlutterEngine flutterEngine);

    View provideSplashScreen();

    void onFlutterInitFailure(Throwable throwable);

    void onRegisterPluginV2(FlutterEngine flutterEngine);

    void afterFlutterViewAttachToEngine(FlutterView flutterView, FlutterEngine flutterEngine);

    void beforeFlutterViewDetachFromEngine(FlutterView flutterView, FlutterEngine flutterEngine);

    void afterUpdateSystemUiOverlays(FlutterView flutterView);

    void onFirstFrameRendered(FlutterView flutterView);
}
