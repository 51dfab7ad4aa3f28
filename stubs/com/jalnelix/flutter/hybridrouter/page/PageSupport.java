// Part of the stand-in for the closed hybrid-router library (no class of this name there): what both containers share.
package com.jalnelix.flutter.hybridrouter.page;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.lifecycle.Lifecycle;

import com.jalnelix.flutter.hybridrouter.HybridRouter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

import io.flutter.embedding.android.FlutterView;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.shim.ShimPluginRegistry;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

final class PageSupport {
    static final String EXTRA_ROUTE_OPTIONS = "ext_flutter_route";
    static final String EXTRA_RESULT = "ext_result_key";

    private static int nextRequestCode = 0x1000;
    /** Request code (0x1001..0x7FFF) -> MethodChannel.Result or FlutterPageHost.ResultCallback; each used once. */
    private final HashMap<Integer, Object> pending = new HashMap<>();

    int bind(Object target) {
        synchronized (PageSupport.class) {
            nextRequestCode = nextRequestCode >= 0x7FFF ? 0x1001 : nextRequestCode + 1;
            pending.put(nextRequestCode, target);
            return nextRequestCode;
        }
    }

    /** Answers what the request code was bound to; false when nothing was. */
    boolean dispatch(int requestCode, int resultCode, Intent data) {
        Object target = pending.remove(requestCode);
        if (target == null) {
            return false;
        }
        if (target instanceof FlutterPageHost.ResultCallback) {
            ((FlutterPageHost.ResultCallback) target).onResult(requestCode, resultCode, data);
        } else {
            ((MethodChannel.Result) target).success(resultValue(data));
        }
        return true;
    }

    private static Object resultValue(Intent data) {
        Bundle extras = data == null ? null : data.getExtras();
        if (extras == null) {
            return null;
        }
        if (extras.containsKey(EXTRA_RESULT)) {
            return extras.get(EXTRA_RESULT);
        }
        HashMap<String, Object> map = new HashMap<>();
        for (String key : extras.keySet()) {
            map.put(key, extras.get(key));
        }
        return map;
    }

    /**
     * The engine steps of a page's creation: shared engine, configureFlutterEngine, plugins attached
     * to the activity, onRegisterPlugin (if the page declares it; one ShimPluginRegistry per engine),
     * onRegisterPluginV2, Dart started.
     */
    static FlutterEngine prepareEngine(NativePage page, Activity activity, Lifecycle lifecycle) throws Throwable {
        FlutterEngine engine = HybridRouter.getInstance().getFlutterEngine(activity);
        FlutterPageContainer container = page instanceof FlutterPageContainer ? (FlutterPageContainer) page : null;
        if (container != null) {
            container.configureFlutterEngine(engine);
        }
        HybridRouter.getInstance().attachPage(page, activity, lifecycle);
        Method v1 = null;
        try {
            v1 = page.getClass().getMethod("onRegisterPlugin", PluginRegistry.class);
        } catch (NoSuchMethodException ignored) {
            // the page has no v1 hook
        }
        if (v1 != null) {
            try {
                v1.invoke(page, v1Registry(engine));
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
        if (container != null) {
            container.onRegisterPluginV2(engine);
        }
        if (!engine.getDartExecutor().isExecutingDart()) {
            engine.getDartExecutor().executeDartEntrypoint(DartExecutor.DartEntrypoint.createDefault());
        }
        return engine;
    }

    private static FlutterEngine shimEngine;
    private static ShimPluginRegistry shimRegistry;

    /** One v1 registry per engine, so a registrant's hasPlugin() sees what an earlier page registered. */
    private static synchronized PluginRegistry v1Registry(FlutterEngine engine) {
        if (shimEngine != engine) {
            shimEngine = engine;
            shimRegistry = new ShimPluginRegistry(engine);
        }
        return shimRegistry;
    }

    /** A FrameLayout holding the FlutterView and, on top, the page's splash view if it gives one. */
    static FrameLayout buildContent(FlutterView flutterView, View splash) {
        FrameLayout root = new FrameLayout(flutterView.getContext());
        ViewGroup.LayoutParams match = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        root.addView(flutterView, match);
        if (splash != null) {
            root.addView(splash, new ViewGroup.LayoutParams(match));
        }
        return root;
    }

    static void removeSplash(View splash) {
        if (splash != null && splash.getParent() instanceof ViewGroup) {
            ((ViewGroup) splash.getParent()).removeView(splash);
        }
    }

}
