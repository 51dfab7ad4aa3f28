/*
 * Lifecycle and routing helper that a Flutter page host delegates to. At construction it
 * reflectively loads a set of page names; openRoute sends a request whose path matches one of them
 * to its own wrap activity, and otherwise through the Nav navigator. Show, hide and dealloc are
 * forwarded to PagePlugin; a show or hide that arrives before the plugin is registered is kept in
 * pendingFlags and replayed by registerPlugins or registerPluginsV2. The first-draw and last-show
 * times feed the one first-frame event that onFirstFrameRendered reports. It also styles the
 * status bar, supplies a splash view and adds AOT library arguments to the engine's shell args.
 */
package com.jalnelix.flutter.buyer_base.page;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fenvolin.nav.Nav;
import com.jalnelix.android.lib.ut.WDUT;
import com.jalnelix.android.lib.ut.api.UTEventInfo;
import com.jalnelix.android.wdb.business.tool.WDBStatusBarUtils;
import com.jalnelix.flutter.buyer_base.baseplugin.plugins.PagePlugin;
import com.jalnelix.flutter.hybridrouter.page.FlutterRouteOptions;
import com.jalnelix.flutter.hybridrouter.page.FlutterPageHost;
import com.jalnelix.flutter.hybridrouter.page.FlutterRouteRequest;

import brirozo.base.FlutterBundleUtil;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterShellArgs;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.PluginRegistry;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;

/**
 * Flutter 默认生命周期代理
 */
class FlutterPageHelper {
    /**
     * FLAG_SHOW is bit 0x02 and FLAG_HIDE is 0x04, so pendingFlags can hold both at once and each
     * is tested on its own.
     */
    private final int FLAG_SHOW = 0x02;
    private final int FLAG_HIDE = FLAG_SHOW << 1;

    // 页面首次绘制时间
    private AtomicLong firstDrawTime = new AtomicLong(0);
    // 页面显示时间, 页面隐藏时置0
    private AtomicLong lastShowTime = new AtomicLong(0);
    // 本次页面启动是否新建了页面
    private boolean isCreatePage = false;
    // 是否渲染首帧
    private boolean firstFrameRendered = false;

    private final FlutterPageHost pageHost;

    /**
     * Bits set by onPageShow or onPageHide while PagePlugin is not yet registered; both register
     * methods replay them, show first and then hide.
     */
    private int pendingFlags = 0;
    /**
     * Keys of the default config JSON; stays null if no generator class or valid config is found,
     * and then tryOpenWdbPage returns false for every request.
     */
    private HashSet<String> allowedPageNames;

    FlutterPageHelper(FlutterPageHost pageHost) {
        this.pageHost = pageHost;
        //加载默认配置中的页面列表
        try {
            // Loading here means the allowed page set is ready before the first openRoute; any
            // failure leaves it null and routing uses only the navigator.
            loadDefaultConfig(pageHost.getContext());
        } catch (Exception e) {
            //忽略异常
        }
    }

    /**
     * 记录页面首次绘制时间
     *
     * @param view {@link View}
     */
    void recordFirstDrawTime(final View view) {
        // The listener runs on the next pre-draw pass, stores the animation clock time once and
        // then removes itself so later frames don't overwrite it; returning true lets that draw go
        // ahead.
        view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                firstDrawTime.set(AnimationUtils.currentAnimationTimeMillis());
                view.getViewTreeObserver().removeOnPreDrawListener(this);
                return true;
            }
        });
    }

    /**
     * 启动FlutterWrap
     * @param targetHost 启动的Host
     * @param options 路由信息
     * @param requestCode 请求码, -1表示不关注结果, 其余请传非负整数
     */
    void startWrapActivity(FlutterPageHost targetHost, FlutterRouteOptions options, int requestCode) {

        Context context = targetHost.getContext();

        // Without a context no Intent can be built, so nothing is started.
        if (context == null) {
            return;
        }

        // 透明页面使用透明的Activity承载
        Intent intent = (options.isTransparent() ? new WDBBriroZoTranslucentActivity.ActivityBuilder()
                : new WDBBriroZoActivity.ActivityBuilder()).setRouteOptions(options).build(context);
        // requestCode goes through unchanged; per the javadoc, -1 means no result is expected.
        targetHost.startActivityForResult(intent, requestCode);
    }

    /**
     * 给宿主打开新路由
     * @param targetHost 启动的Host
     * @param routeRequest 路由请求
     * @param requestCode 请求码, -1表示不关注结果, 其余请传非负整数
     */
    void openRoute(FlutterPageHost targetHost, FlutterRouteRequest routeRequest, int requestCode) {

        // A page in the allowed set opens in the wrap activity, and the navigator path below is
        // skipped.
        if (tryOpenWdbPage(targetHost, routeRequest, requestCode)) {
            return;
        }

        Bundle bundle = FlutterBundleUtil.toBundle(routeRequest.params);
        Nav nav;

        // A Fragment host builds the navigator from the fragment; any other host needs a context,
        // and without one nothing opens.
        if (targetHost instanceof Fragment) {
            nav = Nav.from((Fragment) targetHost);
        } else {
            if (targetHost.getContext() == null) {
                return;
            } else {
                nav = Nav.from(targetHost.getContext());
            }
        }

        // Transition type and transparency travel as strings in the extras, next to the request
        // params.
        bundle.putString("transitionType", String.valueOf(routeRequest.transitionType));
        bundle.putString("transparent", String.valueOf(routeRequest.transparent));
        // forResult is set only for a non-negative code, so -1 opens without waiting for a result.
        if (requestCode >= 0) {
            nav.forResult(requestCode);
        }

        nav.withExtras(bundle);
        Context context = targetHost.getContext();
        ApplicationInfo applicationInfo = context == null ? null : context.getApplicationInfo();
        // allowEscape is called only when the app's package differs from the one named here; it is
        // skipped with a null context too.
        if (applicationInfo != null && !"com.fenvolin.qualator.buyer".equals(applicationInfo.packageName)) {
            nav.allowEscape();
        }
        nav.toUri(routeRequest.url);
    }

    /**
     * Registers plugins through the generated registrant class found by reflection. If that class
     * or method is missing the error is swallowed, and the pending flags are still replayed.
     */
    void registerPlugins(PluginRegistry pluginRegistry) {
        try {
            // 加载注册器类并注册插件
            Class<?> registrantClass =
                    Class.forName("io.flutter.plugins.AppPluginRegistrant");
            Method registerMethod = registrantClass.getDeclaredMethod("registerWith", PluginRegistry.class);
            registerMethod.invoke(null, pluginRegistry);
        } catch (Exception e) {
            // ignore this exception
        }
        // Replaying calls onPageShow again, which also moves lastShowTime to the replay time; show
        // runs before hide, so with both bits set the page is last reported hidden.
        if ((pendingFlags & FLAG_SHOW) == FLAG_SHOW) {
            onPageShow();
        }
        if ((pendingFlags & FLAG_HIDE) == FLAG_HIDE) {
            onPageHide();
        }
    }

    void registerPluginsV2(FlutterEngine flutterEngine) {
        try {
            io.flutter.embedding.engine.plugins.PluginRegistry pluginRegistry = flutterEngine.getPlugins();
            // Reads the private pluginBinding field by reflection, which assumes getPlugins
            // returns a FlutterEngineConnectionRegistry; that binding is then passed to
            // registerWithV2.
            Field pluginBindingField = Class.forName("io.flutter.embedding.engine.FlutterEngineConnectionRegistry")
                    .getDeclaredField("pluginBinding");
            pluginBindingField.setAccessible(true);
            FlutterPlugin.FlutterPluginBinding pluginBinding = (FlutterPlugin.FlutterPluginBinding) pluginBindingField.get(pluginRegistry);
            Class<?> registrantClass =
                    Class.forName("io.flutter.plugins.AppPluginRegistrant");
            Method registerWithMethod = registrantClass.getDeclaredMethod("registerWithV2", FlutterPlugin.FlutterPluginBinding.class);
            registerWithMethod.invoke(null, pluginBinding);
        } catch (Exception e) {
            // ignore this exception
        }
        if ((pendingFlags & FLAG_SHOW) == FLAG_SHOW) {
            onPageShow();
        }
        if ((pendingFlags & FLAG_HIDE) == FLAG_HIDE) {
            onPageHide();
        }
    }

    /**
     * Captured later as arg1 of the first-frame event: "1" if a page was created, else "0".
     */
    void setCreatePage(boolean createPage) {
        isCreatePage = createPage;
    }

    /**
     * 变更状态栏为透明的浅色主题样式
     */
    void applyStatusBarStyle() {
        Activity activity = pageHost.getActivity();
        if (null == activity) {
            return;
        }

        try {
            // The utility path is tried first; any Throwable from it falls back to setting the
            // window flags directly.
            WDBStatusBarUtils.setLightThemeTranslucent(activity, Color.TRANSPARENT, 0x55000000);
        } catch (Throwable t) {
            // On API 23+ the light status bar flag gives dark icons over a transparent bar. API
            // 21–22 can't darken the icons, so the bar is tinted a semi-transparent black instead;
            // below 21 nothing changes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Window window = activity.getWindow();
                window.getDecorView().setSystemUiVisibility(window.getDecorView().getSystemUiVisibility()
                        | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                activity.getWindow().setStatusBarColor(0x55000000);
            }
        }
    }

    void onFirstFrameRendered() {
        //只处理首次回调
        if (firstFrameRendered) {
            return;
        }
        // The flag is set before the options check, so even without options no later call reports.
        firstFrameRendered = true;

        FlutterRouteOptions options = pageHost.getStartRouteOptions();
        if (options == null) {
            return;
        }

        Log.i("WDBBriroZo", "onFirstFrameRendered: " + options.pageName);
        // The reporter runs at once on the calling thread and reads the times as they are now.
        new FrameEventReporter(lastShowTime,
                firstDrawTime,
                isCreatePage,
                options.pageName).run();
    }

    /**
     * A null throwable is reported as the text "Empty error".
     */
    void trackError(Throwable throwable) {
        UTEventInfo utEventInfo = UTEventInfo.newBuilder()
                .setEventId(3130)
                .setArg1("1")
                .setArg2(throwable == null ? "Empty error" : throwable.toString())
                .build();
        WDUT.trackEvent(utEventInfo);
    }

    void onPageShow() {
        // The time is stored even when the plugin isn't registered, so first-frame timing still
        // has a start point.
        lastShowTime.set(AnimationUtils.currentAnimationTimeMillis());
        if (PagePlugin.isPluginRegisted()) {
            PagePlugin.onNativePageShow(pageHost.getNativePageId());
        } else {
            pendingFlags |= FLAG_SHOW;
        }
    }

    void onPageHide() {
        // Zero marks the page as hidden; a first-frame report made now gives a frameTime of -1.
        lastShowTime.set(0);
        if (PagePlugin.isPluginRegisted()) {
            PagePlugin.onNativePageHide(pageHost.getNativePageId());
        } else {
            pendingFlags |= FLAG_HIDE;
        }
    }

    /**
     * Dealloc is not queued like show and hide; if the plugin isn't registered, it is dropped.
     */
    void onPageDealloc() {
        if (PagePlugin.isPluginRegisted()) {
            PagePlugin.onNativePageDealloc(pageHost.getNativePageId());
        }
    }

    /**
     * Returns a plain white FrameLayout as the splash view, or null when there is no context.
     */
    View provideSplashScreen() {
        Context context = pageHost.getContext();
        if (context == null) {
            Log.e("WDBBriroZo", "Invoke provideSplashScreen while context is null");
            return null;
        }

        FrameLayout frameLayout = new FrameLayout(context);
        frameLayout.setBackgroundColor(Color.WHITE);
        return frameLayout;
    }

    /**
     * If any argument already starts with --icu-native-lib-path=, nothing is searched or added.
     * Otherwise the class loader's findLibrary resolves "flutter" and "app", and each non-null
     * path P is appended, as in --icu-native-lib-path=P.
     */
    FlutterShellArgs addAotArgs(FlutterShellArgs args) {
        boolean needFind = true;
        String[] argsList = args.toArray();
        int argsCount = argsList.length;
        for (int i = 0; i < argsCount; i++) {
            String value = argsList[i];
            if (value.startsWith("--icu-native-lib-path=")) {
                needFind = false;
                break;
            }
        }
        String flutterLibPath = null, appSnapshotPath = null;
        if (needFind) {
            try {
                ClassLoader classLoader = FlutterPageHelper.class.getClassLoader();
                // findLibrary is looked up on the class loader's class, then on its superclasses;
                // if none declares it, the exception is printed and no arguments are added.
                Method findMethod = null;
                for (Class<?> c = classLoader.getClass(); findMethod == null; c = c.getSuperclass()) {
                    try {
                        findMethod = c.getDeclaredMethod("findLibrary", String.class);
                    } catch (NoSuchMethodException e) {
                        if (c.getSuperclass() == null) throw e;
                    }
                }
                findMethod.setAccessible(true);
                // findLibrary turns a library name into a file path. A null result is simply not
                // added below.
                flutterLibPath = (String) findMethod.invoke(classLoader, "flutter");
                appSnapshotPath = (String) findMethod.invoke(classLoader, "app");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (flutterLibPath != null) {
            args.add("--icu-native-lib-path=" + flutterLibPath);
        }
        if (appSnapshotPath != null) {
            args.add("--aot-shared-library-name=" + appSnapshotPath);
        }
        return args;
    }

    // ===============================截留WDBPage用===============================
    // 生成默认配置的类
    void loadDefaultConfig(Context context) {
        // Skipped for a null context and for the package named here, which leaves allowedPageNames
        // null.
        if (context == null || context.getPackageName().equals("com.fenvolin.qualator.buyer")) {
            return;
        }
        Class<?> DefaultConfigGeneratorClass = null;
        try {
            // "brirozo.c.a" is tried first, then DefaultConfigGenerator; each failed lookup is
            // printed and ignored.
            DefaultConfigGeneratorClass = Class.forName("brirozo.c.a");
        } catch (Throwable e) {
            e.printStackTrace();
        }
        if (DefaultConfigGeneratorClass == null) {
            try {
                DefaultConfigGeneratorClass = Class.forName("com.jalnelix.android.wdb.flutter.DefaultConfigGenerator");
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        if (DefaultConfigGeneratorClass == null) {
            return;
        }

        try {
            // generateDefaultConfig is called with no arguments and must return a JSON object
            // string; only its keys are kept and the values are ignored.
            Method method = DefaultConfigGeneratorClass.getDeclaredMethod("generateDefaultConfig");
            String str = (String) method.invoke(DefaultConfigGeneratorClass);
            JSONObject jsonObject = JSON.parseObject(str);
            // The set is created only after parsing succeeds, so a string that won't parse leaves
            // it null.
            allowedPageNames = new HashSet<>();
            Set<String> keys = jsonObject.keySet();
            for (String key : keys) {
                allowedPageNames.add(key);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    boolean tryOpenWdbPage(FlutterPageHost targetHost, FlutterRouteRequest routeRequest, int requestCode) {

        // Any of these cases returns false, and openRoute falls back to the navigator.
        if (allowedPageNames == null || routeRequest == null || TextUtils.isEmpty(routeRequest.url)) {
            return false;
        }

        //以去掉"/"后的路径作为页面名
        Uri uri = Uri.parse(routeRequest.url);
        // Every "/" is removed, so a path "/order/detail" gives the page name "orderdetail". An
        // opaque url such as "tel:1" has no path and gives "".
        String pageName = uri.getPath() == null ? "" : uri.getPath().replace("/", "");
        if (allowedPageNames.contains(pageName)) {
            //需要拦截
            int transitionType = routeRequest.transitionType;
            int transparent = routeRequest.transparent;
            // The request params are copied first, then URL query params overwrite them. Example:
            // params {a=1} with the url "x?a=2&b=3" gives {a=2, b=3}.
            Map<String, String> params = new HashMap<>(routeRequest.params);
            if (uri.getQueryParameterNames() != null) {
                for (String key : uri.getQueryParameterNames()) {
                    params.put(key, uri.getQueryParameter(key));
                }
            }

            //以wdb页面的方式打开
            String wdbPageScheme = "wdb/" + pageName;
            FlutterRouteOptions options = new FlutterRouteOptions(wdbPageScheme, params, transitionType, transparent);
            startWrapActivity(targetHost, options, requestCode);
            return true;
        }
        return false;
    }

    /**
     * An explicit "noResult" param decides the answer. Only when that key is absent does the url
     * matter, where "noResult=1" anywhere in the text counts. Example: params {noResult=0} with a
     * url containing noResult=1 gives false.
     */
    boolean isNoResult(FlutterRouteRequest routeRequest) {

        if (routeRequest == null) {
            return false;
        }

        if (null == routeRequest.params) {
            return false;
        }

        if (routeRequest.params.containsKey("noResult")) {
            return routeRequest.params.get("noResult").equals("1");
        } else {
            return !TextUtils.isEmpty(routeRequest.url) && routeRequest.url.contains("noResult=1");
        }
    }
    // ===============================截留WDBPage用===============================

    private static class FrameEventReporter implements Runnable {
        /**
         * These are the helper's own AtomicLong instances, so their values are read when run()
         * runs, not when the reporter is built.
         */
        final AtomicLong lastShowTime;
        final AtomicLong firstDrawTime;
        final boolean isCreatePage;
        final String pageName;

        private FrameEventReporter(AtomicLong lastShowTime,
                                   AtomicLong firstDrawTime,
                                   boolean isCreatePage,
                                   String pageName) {
            this.lastShowTime = lastShowTime;
            this.firstDrawTime = firstDrawTime;
            this.isCreatePage = isCreatePage;
            this.pageName = pageName;
        }

        @Override
        public void run() {
            //页面消失时lastShowTime 会被置0
            long frameTime = lastShowTime.get() == 0 ? -1
                    : AnimationUtils.currentAnimationTimeMillis() - lastShowTime.get();

            //距首次绘制的时长
            long emptyTime = firstDrawTime.get() == 0 ? 0 : AnimationUtils.currentAnimationTimeMillis() - firstDrawTime.get();
            // Only the JSONException from put is caught. A null page name is sent as "Page_UT",
            // and arg2 is always "0".
            try {
                Log.v("WDBBriroZo", "frameEvent: isCreatePage" + isCreatePage + " frameTime: " + frameTime);
                UTEventInfo utEventInfo = UTEventInfo.newBuilder()
                        .setEventId(3131)
                        .setPage(pageName == null ? "Page_UT" : pageName)
                        .setArg1(isCreatePage ? "1" : "0")
                        .setArg2("0")
                        .setArg3(String.valueOf(frameTime))
                        .setArgs(new org.json.JSONObject().put("emptyShowTime", emptyTime))
                        .build();
                WDUT.trackEvent(utEventInfo);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
