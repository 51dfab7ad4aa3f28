// Stands in for the closed hybrid-router library's HybridFlutterActivity.
package com.jalnelix.flutter.hybridrouter.page;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.jalnelix.flutter.hybridrouter.HybridRouter;

import io.flutter.embedding.android.FlutterView;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterShellArgs;
import io.flutter.plugin.common.MethodChannel;

/**
 * An activity showing one Flutter page on the shared engine. The route options travel in the
 * Serializable extra "ext_flutter_route" (Builder.build). If the subclass is a
 * FlutterPageContainer its hooks are called in the container order (see FlutterPageContainer).
 * The stand-in has no renderer: the first frame counts as rendered after the first resume.
 */
public class HybridFlutterActivity extends FragmentActivity implements FlutterPageHost, NativePage {
    private static final String TAG = "HybridFlutterActivity";

    public static class Builder<T extends Builder<T>> {
        private final Class<? extends HybridFlutterActivity> activityClass;
        private FlutterRouteOptions routeOptions;

        public Builder(Class<? extends HybridFlutterActivity> activityClass) {
            this.activityClass = activityClass;
        }

        @SuppressWarnings("unchecked")
        public T setRouteOptions(FlutterRouteOptions routeOptions) {
            this.routeOptions = routeOptions;
            return (T) this;
        }

        public Intent build(Context context) {
            return new Intent(context, activityClass).putExtra(PageSupport.EXTRA_ROUTE_OPTIONS, routeOptions);
        }
    }

    protected boolean enableScreenshot;

    private final String nativePageId = HybridRouter.getInstance().nextNativePageId();
    private final PageSupport requests = new PageSupport();
    private FlutterRouteOptions routeOptions;
    private FlutterEngine flutterEngine;
    private FlutterView flutterView;
    private View splashView;
    private boolean stopped;
    private boolean firstFrameRendered;
    private boolean awaitingResult;

    private FlutterPageContainer container() {
        return this instanceof FlutterPageContainer ? (FlutterPageContainer) this : null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HybridRouter.getInstance().register(nativePageId, this);
        routeOptions = getStartRouteOptions();
        FlutterPageContainer container = container();
        try {
            flutterEngine = PageSupport.prepareEngine(this, this, getLifecycle());
            flutterView = new FlutterView(this, getRenderMode());
            splashView = container == null ? null : container.provideSplashScreen();
            setContentView(PageSupport.buildContent(flutterView, splashView));
            if (container != null) {
                container.afterFlutterViewAttachToEngine(flutterView, flutterEngine);
            }
        } catch (Throwable t) {
            if (container != null) {
                container.onFlutterInitFailure(t);
            } else {
                Log.e(TAG, "Flutter init failed", t);
            }
        }
        doEnterAnimation(routeOptions == null ? 0 : routeOptions.transitionType);
    }

    @Override
    protected void onStart() {
        super.onStart();
        stopped = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        HybridRouter.getInstance().setCurrent(nativePageId);
        if (flutterEngine != null) {
            HybridRouter.getInstance().attachPage(this, this, getLifecycle());
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        FlutterPageContainer container = container();
        if (container == null || flutterView == null) {
            return;
        }
        container.afterUpdateSystemUiOverlays(flutterView);
        if (!firstFrameRendered) {
            firstFrameRendered = true;
            PageSupport.removeSplash(splashView);
            splashView = null;
            container.onFirstFrameRendered(flutterView);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopped = true;
    }

    @Override
    public void onDestroy() {
        FlutterPageContainer container = container();
        if (flutterEngine != null) {
            if (flutterView != null && container != null) {
                container.beforeFlutterViewDetachFromEngine(flutterView, flutterEngine);
            }
            HybridRouter.getInstance().detachPage(this);
            if (container != null) {
                container.cleanUpFlutterEngine(flutterEngine);
            }
        }
        HybridRouter.getInstance().unregister(nativePageId);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (flutterEngine != null && HybridRouter.getInstance().isAttached(this)) {
            flutterEngine.getPlugins().onNewIntent(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        awaitingResult = false;
        requests.dispatch(requestCode, resultCode, data);
    }

    @Override
    public void finish() {
        super.finish();
        doExitAnimation(routeOptions == null ? 0 : routeOptions.transitionType);
    }

    /** Transition 2 slides; the others do nothing. Pages override. */
    protected void doEnterAnimation(int type) {
        if (type == 2) {
            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        }
    }

    protected void doExitAnimation(int type) {
        if (type == 2) {
            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        }
    }

    // ---------------------------------------------------------------- FlutterPageHost / NativePage

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public String getNativePageId() {
        return nativePageId;
    }

    /** The options Builder.build put in the intent, or null. */
    @Override
    public FlutterRouteOptions getStartRouteOptions() {
        Intent intent = getIntent();
        Object options = intent == null ? null : intent.getSerializableExtra(PageSupport.EXTRA_ROUTE_OPTIONS);
        return options instanceof FlutterRouteOptions ? (FlutterRouteOptions) options : null;
    }

    /** The options this page runs with (getStartRouteOptions() as read in onCreate). */
    public FlutterRouteOptions getCurrentRoutePageOptions() {
        return routeOptions != null ? routeOptions : getStartRouteOptions();
    }

    @Override
    public int generateRequestCodeByChannel(MethodChannel.Result result) {
        return requests.bind(result);
    }

    @Override
    public int generateRequestCodeByCallback(ResultCallback callback) {
        return requests.bind(callback);
    }

    /** Records that this page awaits an activity result (cleared when one arrives). */
    public void setActivityStateInActivityForResult() {
        awaitingResult = true;
    }

    public boolean isTransparent() {
        FlutterRouteOptions options = getCurrentRoutePageOptions();
        return options != null && options.isTransparent();
    }

    /** True between onStop and the next onStart. */
    public boolean isStop() {
        return stopped;
    }

    public FlutterShellArgs getFlutterShellArgs() {
        return new FlutterShellArgs(new String[0]);
    }

    public FlutterView.RenderMode getRenderMode() {
        return FlutterView.RenderMode.surface;
    }

    public boolean supportSlideBack() {
        return false;
    }
}
