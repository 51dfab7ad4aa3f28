// Stands in for the closed hybrid-router library's HybridRouter.
package com.jalnelix.flutter.hybridrouter;

import android.app.Activity;
import android.content.Context;

import androidx.lifecycle.Lifecycle;

import com.jalnelix.flutter.hybridrouter.page.FlutterPageContainer;
import com.jalnelix.flutter.hybridrouter.page.FlutterPageHost;
import com.jalnelix.flutter.hybridrouter.page.FlutterRouteOptions;
import com.jalnelix.flutter.hybridrouter.page.FlutterRouteRequest;
import com.jalnelix.flutter.hybridrouter.page.NativePage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMethodCodec;

/**
 * The one page registry and the owner of the one shared FlutterEngine.
 * Pages register under their native page id; the last resumed live page is the current page.
 * The engine is made on first use with the application context (a new Application, as Robolectric
 * makes per test, gets a new engine, and pages of the old one are dropped). On each new engine the
 * router channel "hybrid_router" (StandardMethodCodec) is set up:
 *   openFlutterPage {pageName, params, transitionType, transparent, enableScreenshot}
 *   openNativePage  {url, params, transitionType, transparent, enableScreenshot}
 * both handed to the current page's FlutterPageContainer hook, which answers the result;
 * no current container answers error "no_page".
 */
public final class HybridRouter {
    public static final String CHANNEL = "hybrid_router";

    private static final HybridRouter INSTANCE = new HybridRouter();

    /** Live pages by id, in order of their last resume (pages never resumed come first). */
    private final LinkedHashMap<String, NativePage> pages = new LinkedHashMap<>();
    private int pageCounter;
    private FlutterEngine engine;
    private Context engineContext;
    private NativePage attachedPage;

    private HybridRouter() {
    }

    public static HybridRouter getInstance() {
        return INSTANCE;
    }

    // ---------------------------------------------------------------- registry

    public synchronized String nextNativePageId() {
        return "native_page_" + (++pageCounter);
    }

    public synchronized void register(String nativePageId, NativePage page) {
        pages.put(nativePageId, page);
    }

    public synchronized void unregister(String nativePageId) {
        NativePage page = pages.remove(nativePageId);
        if (page != null && page == attachedPage) {
            attachedPage = null;
        }
    }

    /** The page with this id becomes the current (last resumed) page. */
    public synchronized void setCurrent(String nativePageId) {
        NativePage page = pages.remove(nativePageId);
        if (page != null) {
            pages.put(nativePageId, page);
        }
    }

    public synchronized NativePage getNativePage(String nativePageId) {
        return nativePageId == null ? null : pages.get(nativePageId);
    }

    /** The last resumed live page, or null. */
    public synchronized FlutterPageHost getCurrentPage() {
        List<NativePage> list = new ArrayList<>(pages.values());
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i) instanceof FlutterPageHost) {
                return (FlutterPageHost) list.get(i);
            }
        }
        return null;
    }

    public FlutterPageHost getCurrentPageHost() {
        return getCurrentPage();
    }

    // ---------------------------------------------------------------- engine

    /** The shared engine, or null before the first page made it. */
    public synchronized FlutterEngine getFlutterEngine() {
        return engine;
    }

    /** The shared engine, made now (with the application context) when there is none for this app. */
    public synchronized FlutterEngine getFlutterEngine(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (engine == null || engineContext != app) {
            if (engine != null) {
                dropPagesNotOf(app);
            }
            attachedPage = null;
            engineContext = app;
            engine = new FlutterEngine(app);
            new MethodChannel(engine.getDartExecutor(), CHANNEL, StandardMethodCodec.INSTANCE)
                    .setMethodCallHandler(this::onRouterCall);
        }
        return engine;
    }

    private void dropPagesNotOf(Context app) {
        List<String> stale = new ArrayList<>();
        for (Map.Entry<String, NativePage> e : pages.entrySet()) {
            Context c = e.getValue() instanceof FlutterPageHost ? ((FlutterPageHost) e.getValue()).getContext() : null;
            if (c == null || c.getApplicationContext() != app) {
                stale.add(e.getKey());
            }
        }
        for (String id : stale) {
            pages.remove(id);
        }
    }

    /** Attaches the engine's plugins to this page's activity (detaching the page attached before). */
    public synchronized void attachPage(NativePage page, Activity activity, Lifecycle lifecycle) {
        if (engine == null || attachedPage == page) {
            return;
        }
        if (attachedPage != null) {
            engine.getPlugins().detachFromActivity();
        }
        engine.getPlugins().attachToActivity(activity, lifecycle);
        attachedPage = page;
    }

    /** Detaches the engine's plugins from the activity, only if this page attached it. */
    public synchronized void detachPage(NativePage page) {
        if (engine != null && attachedPage == page) {
            engine.getPlugins().detachFromActivity();
            attachedPage = null;
        }
    }

    public synchronized boolean isAttached(NativePage page) {
        return page != null && attachedPage == page;
    }

    // ---------------------------------------------------------------- router channel

    private void onRouterCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "openFlutterPage":
            case "openNativePage": {
                FlutterPageHost page = getCurrentPage();
                if (!(page instanceof FlutterPageContainer)) {
                    result.error("no_page", "no Flutter page container is current", null);
                    return;
                }
                FlutterPageContainer container = (FlutterPageContainer) page;
                int transitionType = intArg(call, "transitionType");
                int transparent = intArg(call, "transparent");
                boolean enableScreenshot = Boolean.TRUE.equals(call.argument("enableScreenshot"));
                Map<?, ?> params = call.argument("params");
                if (call.method.equals("openFlutterPage")) {
                    Map<String, Object> arguments = new HashMap<>();
                    if (params != null) {
                        for (Map.Entry<?, ?> e : params.entrySet()) {
                            arguments.put(String.valueOf(e.getKey()), e.getValue());
                        }
                    }
                    FlutterRouteOptions options = new FlutterRouteOptions.Builder((String) call.argument("pageName"))
                            .setArguments(arguments)
                            .setTransitionType(transitionType)
                            .setTransparent(transparent)
                            .setEnableScreenshot(enableScreenshot)
                            .build();
                    container.openFlutterPage(options, result);
                } else {
                    Map<String, String> strings = new HashMap<>();
                    if (params != null) {
                        for (Map.Entry<?, ?> e : params.entrySet()) {
                            strings.put(String.valueOf(e.getKey()), e.getValue() == null ? null : String.valueOf(e.getValue()));
                        }
                    }
                    container.openNativePage(new FlutterRouteRequest((String) call.argument("url"), strings,
                            transitionType, transparent, enableScreenshot), result);
                }
                break;
            }
            default:
                result.notImplemented();
        }
    }

    private static int intArg(MethodCall call, String key) {
        Object value = call.argument(key);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }
}
