// Stands in for the closed hybrid-router library's HybridFlutterFragment.
package com.jalnelix.flutter.hybridrouter.page;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.jalnelix.flutter.hybridrouter.HybridRouter;

import io.flutter.embedding.android.FlutterView;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterShellArgs;
import io.flutter.plugin.common.MethodChannel;

/**
 * A fragment showing one Flutter page on the shared engine. Builder puts the route options
 * (Serializable "ext_flutter_route") and the given bundle into the fragment's arguments.
 * Engine hooks run in onCreate, the FlutterView is made in onCreateView, the first frame counts
 * as rendered just after the first resume (posted to the main looper).
 */
public class HybridFlutterFragment extends Fragment implements FlutterPageHost, NativePage {
    private static final String TAG = "HybridFlutterFragment";

    public static class Builder<T extends Builder<T>> {
        private final Class<? extends HybridFlutterFragment> fragmentClass;
        private FlutterRouteOptions routeOptions;
        private Bundle arguments;

        public Builder(Class<? extends HybridFlutterFragment> fragmentClass) {
            this.fragmentClass = fragmentClass;
        }

        @SuppressWarnings("unchecked")
        public T route(FlutterRouteOptions routeOptions) {
            this.routeOptions = routeOptions;
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        public T arguments(@Nullable Bundle arguments) {
            this.arguments = arguments;
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        public <F extends HybridFlutterFragment> F build() {
            HybridFlutterFragment fragment;
            try {
                java.lang.reflect.Constructor<? extends HybridFlutterFragment> ctor = fragmentClass.getDeclaredConstructor();
                ctor.setAccessible(true);
                fragment = ctor.newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create " + fragmentClass.getName(), e);
            }
            Bundle args = arguments == null ? new Bundle() : new Bundle(arguments);
            args.putSerializable(PageSupport.EXTRA_ROUTE_OPTIONS, routeOptions);
            fragment.setArguments(args);
            return (F) fragment;
        }
    }

    protected boolean enableScreenshot;

    private final String nativePageId = HybridRouter.getInstance().nextNativePageId();
    private final PageSupport requests = new PageSupport();
    private FlutterEngine flutterEngine;
    private FlutterView flutterView;
    private View splashView;
    private boolean firstFrameRendered;

    private FlutterPageContainer container() {
        return this instanceof FlutterPageContainer ? (FlutterPageContainer) this : null;
    }

    private void initFailed(Throwable t) {
        FlutterPageContainer container = container();
        if (container != null) {
            container.onFlutterInitFailure(t);
        } else {
            Log.e(TAG, "Flutter init failed", t);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HybridRouter.getInstance().register(nativePageId, this);
        try {
            flutterEngine = PageSupport.prepareEngine(this, requireActivity(), getLifecycle());
        } catch (Throwable t) {
            initFailed(t);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        if (flutterEngine == null) {
            return new FrameLayout(requireContext());
        }
        FlutterPageContainer pageContainer = container();
        try {
            flutterView = new FlutterView(requireContext(), FlutterView.RenderMode.surface);
            splashView = pageContainer == null ? null : pageContainer.provideSplashScreen();
            FrameLayout root = PageSupport.buildContent(flutterView, splashView);
            if (pageContainer != null) {
                pageContainer.afterFlutterViewAttachToEngine(flutterView, flutterEngine);
            }
            return root;
        } catch (Throwable t) {
            initFailed(t);
            return new FrameLayout(requireContext());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        HybridRouter.getInstance().setCurrent(nativePageId);
        if (flutterEngine != null) {
            HybridRouter.getInstance().attachPage(this, requireActivity(), getLifecycle());
        }
        final FlutterPageContainer container = container();
        if (container == null || flutterView == null) {
            return;
        }
        container.afterUpdateSystemUiOverlays(flutterView);
        if (!firstFrameRendered) {
            firstFrameRendered = true;
            final FlutterView view = flutterView;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (flutterView == view) {
                    PageSupport.removeSplash(splashView);
                    splashView = null;
                    container.onFirstFrameRendered(view);
                }
            });
        }
    }

    @Override
    public void onDestroyView() {
        if (flutterView != null) {
            FlutterPageContainer container = container();
            if (container != null) {
                container.beforeFlutterViewDetachFromEngine(flutterView, flutterEngine);
            }
            flutterView = null;
            splashView = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (flutterEngine != null) {
            HybridRouter.getInstance().detachPage(this);
            FlutterPageContainer container = container();
            if (container != null) {
                container.cleanUpFlutterEngine(flutterEngine);
            }
        }
        HybridRouter.getInstance().unregister(nativePageId);
        super.onDestroy();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        requests.dispatch(requestCode, resultCode, data);
    }

    /** The host hands a new activity intent on; it goes to the engine's plugins. */
    public void onNewIntent(Intent intent) {
        if (flutterEngine != null) {
            flutterEngine.getPlugins().onNewIntent(intent);
        }
    }

    // ---------------------------------------------------------------- FlutterPageHost / NativePage

    @Override
    public String getNativePageId() {
        return nativePageId;
    }

    /** The options Builder put in the arguments, or null. */
    @Override
    public FlutterRouteOptions getStartRouteOptions() {
        Bundle args = getArguments();
        Object options = args == null ? null : args.getSerializable(PageSupport.EXTRA_ROUTE_OPTIONS);
        return options instanceof FlutterRouteOptions ? (FlutterRouteOptions) options : null;
    }

    @Override
    public int generateRequestCodeByChannel(MethodChannel.Result result) {
        return requests.bind(result);
    }

    @Override
    public int generateRequestCodeByCallback(ResultCallback callback) {
        return requests.bind(callback);
    }

    public FlutterShellArgs getFlutterShellArgs() {
        return new FlutterShellArgs(new String[0]);
    }

    public boolean supportSlideBack() {
        return false;
    }
}
