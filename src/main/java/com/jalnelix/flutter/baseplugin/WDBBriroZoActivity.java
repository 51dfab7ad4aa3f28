/*
 * Hosts a Flutter page in an Android activity built on the hybrid router's base activity. Before
 * the base class is created, it turns the launching intent's page name, URI query and extras into
 * route options stored on the intent. It then times the first pre-draw and the first Flutter frame
 * and reports both as one analytics event. Pages opened from Flutter start either a new instance
 * of this activity or a native page through Nav. Route events from the Dart side add, show, hide
 * or remove placeholder fragments tagged by spm. Resume and pause update the shared timers and
 * notify PagePlugin.
 */
package com.jalnelix.flutter.baseplugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.fenvolin.nav.Nav;
import com.jalnelix.android.lib.ut.IPageAlias;
import com.jalnelix.android.lib.ut.WDUT;
import com.jalnelix.android.lib.ut.api.UTEventInfo;
import com.jalnelix.android.lib.sybeza.SybeZa;
import com.jalnelix.android.lib.sybeza.view.TrickFrameLayout;
import com.jalnelix.flutter.baseplugin.plugins.PagePlugin;
import com.jalnelix.flutter.hybridrouter.IntentUtils;
import com.jalnelix.flutter.hybridrouter.page.FlutterRouteOptions;
import com.jalnelix.flutter.hybridrouter.page.BriroZoActivity;
import com.jalnelix.flutter.hybridrouter.page.NativeRouteOptions;

import brirozo.business.WdbBusinessPlugin;
import brirozo.util.ExceptionReporter;

import io.flutter.plugin.common.PluginRegistry;
import io.flutter.view.FlutterMain;
import io.flutter.view.FlutterView;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

public class WDBBriroZoActivity extends BriroZoActivity implements WDBFlutterPage {
    // 页面视图第一次绘制的时间
    private AtomicLong firstDrawTime = new AtomicLong(0);
    // 页面真正进入onResume的时间
    private AtomicLong resumeTime = new AtomicLong(0);

    /**
     * Returns null unless the intent has an extra_flutter_PAGE string. The arguments are filled
     * first from the URI query, then from every extra except ext_flutter_route, so an extra
     * overwrites a query parameter with the same name. For example, ?id=1 with extras {id=2,
     * extra_flutter_PAGE=home} gives {id=2, extra_flutter_PAGE=home}.
     */
    @Nullable
    public static FlutterRouteOptions parseRouteOptions(Uri uri, @NonNull Intent intent) {
        String flutterPage = intent.getStringExtra("extra_flutter_PAGE");
        if (flutterPage == null) {
            return null;
        } else {
            HashMap<String, Object> args = new HashMap();
            if (uri != null) {
                Iterator queryParams = uri.getQueryParameterNames().iterator();

                while(queryParams.hasNext()) {
                    String name = (String)queryParams.next();
                    // For a repeated query name only the first value is kept, since
                    // getQueryParameter returns the first occurrence.
                    args.put(name, uri.getQueryParameter(name));
                }
            }

            Bundle extras = intent.getExtras();
            if (extras != null) {
                Iterator intentIterator = extras.keySet().iterator();

                while(intentIterator.hasNext()) {
                    String key = (String)intentIterator.next();
                    if (!"ext_flutter_route".equals(key)) {
                        args.put(key, extras.get(key));
                    }
                }
            }

            return (new FlutterRouteOptions.Builder(flutterPage)).arguments(args).build();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Cleared so that a first frame arriving before onResume reports a frameTime of -1.
        this.resumeTime.set(0);

        // 优先解析页面本身的参数信息
        Intent intent = getIntent();
        if (intent != null) {
            FlutterRouteOptions routeOptions = parseRouteOptions(intent.getData(), intent);
            // Parsed options are only added when ext_flutter_route is absent, so options passed by
            // openFlutterPage are kept as they are. This runs before super.onCreate, so the extra
            // is already on the intent while the base class is created.
            if (routeOptions != null && !intent.hasExtra("ext_flutter_route")) {
                intent.putExtra("ext_flutter_route", routeOptions);
            }
        }

        super.onCreate(savedInstanceState);

        // With no Flutter host, or while finishing, neither the pre-draw listener nor the
        // first-frame report is installed.
        if (flutterHost == null || isFinishing()) {
            return;
        }

        this.firstDrawTime.set(0);
        this.rootView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // 已经进入第一帧绘制逻辑，移除监听回调
                firstDrawTime.set(AnimationUtils.currentAnimationTimeMillis());
                // Removing itself means only the first pre-draw records a time. Returning true
                // lets that frame draw.
                rootView.getViewTreeObserver().removeOnPreDrawListener(this);
                return true;
            }
        });

        reportFirstFrame();
    }

    /**
     * 注册插件
     */
    @Override
    protected void registerPlugins() {
        // Base plugins are registered first, then the base channel plugin and the business plugin
        // under their class-name keys.
        super.registerPlugins();
        // 注册 flutter 侧通信层
        BasePlugin.registerWith(registrarFor("com.jalnelix.flutter.baseplugin.BasePlugin"));
        PluginRegistry.Registrar wdbBusinessRegistrar = registrarFor("com.jalnelix.flutter.wdbbusinessplugin.WdbBusinessPlugin");
        WdbBusinessPlugin.registerWith(wdbBusinessRegistrar);
    }

    /**
     * A null result sets RESULT_OK with no data. Otherwise the whole result goes under
     * ext_result_key, and if it is a Map each String-keyed entry is also copied as its own extra.
     * For example, {a=1, 2=b} yields ext_result_key plus a=1; the non-String key 2 is skipped.
     */
    @Override
    public void finishWithResult(@Nullable Object result) {
        beforeFinish();

        if (result == null) {
            setResult(Activity.RESULT_OK);
        } else {
            Intent intent = new Intent();
            IntentUtils.putExtra(intent, "ext_result_key", result);

            if (result instanceof Map) {
                for (Object key : ((Map)result).keySet()) {
                    if (key instanceof String) {
                        Object val = ((Map)result).get(key);
                        IntentUtils.putExtra(intent, (String) key, val);
                    }
                }
            }

            setResult(Activity.RESULT_OK, intent);
        }
        this.finish();
    }

    /**
     * Shown by the base class while Flutter loads: a white layout with a centered indeterminate
     * spinner.
     */
    @Override
    protected View createSplashView() {
        FrameLayout frameLayout = new FrameLayout(this);
        frameLayout.setBackgroundColor(Color.WHITE);
        FrameLayout.LayoutParams frameLayoutParams =
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        frameLayoutParams.gravity = Gravity.CENTER;
        ProgressBar progressBar = new ProgressBar(this);
        frameLayout.addView(progressBar, frameLayoutParams);

        return frameLayout;
    }

    // 监听到页面进入时机
    @Override
    protected void onResume() {
        super.onResume();
        // Marks the start point of frameTime, then tells Dart that this native page is visible.
        // PagePlugin.register must have run first, since its static channel is only set there.
        resumeTime.set(AnimationUtils.currentAnimationTimeMillis());
        PagePlugin.notifyPageShow(nativePageId);
    }

    @Override
    protected void onPause() {
        // Zeroing the timer here means a first frame arriving while in the background reports -1.
        super.onPause();
        resumeTime.set(0);// activity 退到后台了
        PagePlugin.notifyPageHide(nativePageId);
    }

    /**
     * 设置状态栏
     */
    @Override
    protected void setupStatusBar() {
        super.setupStatusBar();
        // 设置状态栏颜色
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().setStatusBarColor(Color.WHITE);
        }
    }

    /**
     * Starts Flutter loading, then uses reflection to call the class loader's non-public
     * findLibrary to locate libflutter, and passes that path as the --icu-native-lib-path engine
     * switch. If the loader returns null, the engine starts with no switches. If the reflection
     * throws, the exception is reported and startup continues the same way, so
     * ensureInitializationComplete runs in every branch.
     */
    @Override
    protected void initFlutter() {
        FlutterMain.startInitialization(this.getApplicationContext());

        // 尝试寻找 libflutter.so 的路径
        try {
            ClassLoader classLoader = WDBBriroZoActivity.class.getClassLoader();
            Method findLibraryMethod = classLoader.getClass().getDeclaredMethod("findLibrary", String.class);
            findLibraryMethod.setAccessible(true);
            String libNativePath = (String) findLibraryMethod.invoke(classLoader, "flutter");
            if (libNativePath == null) {
                FlutterMain.ensureInitializationComplete(this.getApplicationContext(), null);
            } else {
                // For example, a path of /data/app/x/lib/arm/libflutter.so becomes the single
                // switch --icu-native-lib-path=/data/app/x/lib/arm/libflutter.so.
                String[] args = {"--icu-native-lib-path=" + libNativePath};
                FlutterMain.ensureInitializationComplete(this.getApplicationContext(), args);
            }
        } catch (Exception e) {
            ExceptionReporter.report(e);
            FlutterMain.ensureInitializationComplete(this.getApplicationContext(), null);
        }
    }

    // 通过本地广播通知框架异常
    @Override
    protected void onFlutterError(Throwable throwable) {
        super.onFlutterError(throwable);

        Intent errorIntent = new Intent("com.jalnelix.flutter.baseplugin.plugins.ErrorPlugin.onFrameworkError");
        // Only the throwable's toString text is sent, under the exception key. It reaches
        // receivers in this process registered for this action with LocalBroadcastManager.
        errorIntent.putExtra("exception", throwable.toString());
        LocalBroadcastManager.getInstance(this).sendBroadcast(errorIntent);
    }

    /**
     * 打开一个 native 新页面
     */
    @Override
    protected void openNativePage(@NonNull NativeRouteOptions routeInfo, int requestCode) {
        // Starts the native page for a result, with the route arguments converted to a Bundle. A
        // placeholder tagged with routeName is then added on top in this activity.
        Nav.from(this).forResult(requestCode).withExtras(BundleUtils.toBundle(routeInfo.arguments)).toUri(routeInfo.url);
        addPageFragment(routeInfo.routeName);
    }

    @Override
    protected void openFlutterPage(FlutterRouteOptions routeOptions, int requestCode) {
        // A null options object goes to the base implementation. Otherwise a new instance of this
        // activity gets the options under ext_flutter_route, which its onCreate keeps instead of
        // parsing the extras again.
        if (routeOptions == null) {
            super.openFlutterPage(routeOptions, requestCode);
        } else {
            Intent intent = new Intent(this, WDBBriroZoActivity.class);
            intent.putExtra("ext_flutter_route", routeOptions);
            this.startActivityForResult(intent, requestCode);
            addPageFragment(routeOptions.routeName);
        }
    }

    /**
     * 子页面生命周期函数，监听并且修改 fragment 状态
     */
    @Override
    public void onFlutterRouteEvent(String pageSpm, int eventType, Map bundle) {
        // Code 0 adds, 1 shows, 2 hides, 3 replaces, and 4 and 5 remove; any other code is
        // ignored. Replace removes the fragment tagged with oldRouteName from bundle, then adds
        // pageSpm, so bundle must be non-null for code 3.
        switch (eventType) {
            case 0:
                addPageFragment(pageSpm);
                break;
            case 1:
                showPageFragment(pageSpm);
                break;
            case 2:
                hidePageFragment(pageSpm);
                break;
            case 3:
                String oldRouteName = (String)bundle.get("oldRouteName");
                removePageFragment(oldRouteName);
                addPageFragment(pageSpm);
                break;
            case 4:
            case 5:
                removePageFragment(pageSpm);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean supportSlideBack() {
        return true;
    }

    /**
     * 添加一个页面到 stack 中
     */
    private void addPageFragment(String spm) {
        // 已经存在了，删除掉重建
        Fragment fragment = findPageFragment(spm);
        // A fragment already using this tag is removed first, so adding the same spm twice leaves
        // one fragment, now added last in android.R.id.content.
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction().remove(fragment).commitNowAllowingStateLoss();
        }
        // A null spm adds nothing, but the trick view is still refreshed.
        if (spm != null) {
            SpmPageFragment spmFragment = new SpmPageFragment();
            spmFragment.spmValue = spm;
            // commitNow runs the change at once, so the next findFragmentByTag already sees it.
            // Allowing state loss lets it run after the state has been saved.
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, spmFragment, spm).commitNowAllowingStateLoss();
        }
        refreshTrickView();
    }

    /**
     * An unknown or null tag changes nothing, but the refresh still runs.
     */
    private void showPageFragment(String spm) {
        Fragment fragment = findPageFragment(spm);
        if (fragment != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.show(fragment);
            transaction.commitNowAllowingStateLoss();
        }
        refreshTrickView();
    }

    /**
     * Hidden fragments stay in the manager, so a later show with the same spm finds them again.
     */
    private void hidePageFragment(String spm) {
        Fragment fragment = findPageFragment(spm);
        if (fragment != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.hide(fragment);
            transaction.commitNowAllowingStateLoss();
        }
        refreshTrickView();
    }

    /**
     * After removal the tag is free; a later add creates a fresh fragment.
     */
    private void removePageFragment(String spm) {
        Fragment fragment = findPageFragment(spm);
        if (fragment != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.remove(fragment);
            transaction.commitNowAllowingStateLoss();
        }
        refreshTrickView();
    }

    /**
     * 根据 spm 值获取对应的 fragment
     */
    private Fragment findPageFragment(String spm) {
        // Null short-circuits, since tags are matched as exact strings.
        if (spm == null) {
            return null;
        }
        return getSupportFragmentManager().findFragmentByTag(spm);
    }

    /**
     * Every Throwable is caught and dropped, so a failing SybeZa update never breaks the fragment
     * change that called it. If there is no trick layout, nothing is updated.
     */
    private void refreshTrickView() {
        try {
            TrickFrameLayout trickFrameLayout = SybeZa.INSTANCE.getTrickFrameLayout(this);
            if (trickFrameLayout != null) {
                SybeZa.INSTANCE.updateTrickViewByView(trickFrameLayout);
            }
        } catch (Throwable t) {
            // 忽略异常
        }
    }

    private void reportFirstFrame() {
        // The page name is null when routeInfo is absent. The timers are read only when Flutter
        // draws its first frame, so the reporter sees whatever onResume and the pre-draw listener
        // stored by then.
        final FrameTimeReporter reporter = new FrameTimeReporter(resumeTime, firstDrawTime, isCreatePage,
                routeInfo == null ? null : routeInfo.pageName);
        getFlutterView().addFirstFrameListener(new FlutterView.FirstFrameListener() {
            @Override
            public void onFirstFrame() {
                reporter.run();
            }
        });
    }

    // 上报第一帧绘制时间
    private static class FrameTimeReporter implements Runnable {

        final AtomicLong resumeTime;
        final AtomicLong firstDrawTime;
        // page create 事件
        final boolean isCreatePage;
        // page 名称
        final String pageName;

        private FrameTimeReporter(AtomicLong resumeTime, AtomicLong firstDrawTime, boolean isCreatePage, String pageName){
            this.resumeTime = resumeTime;
            this.firstDrawTime = firstDrawTime;
            this.isCreatePage = isCreatePage;
            this.pageName = pageName;
        }

        @Override
        public void run() {
            // frameTime is the milliseconds since the last onResume, or -1 when resumeTime is 0.
            // emptyTime is the milliseconds since the first pre-draw, or 0 when there was none.
            // For example, resume at 1000, pre-draw at 1100 and first frame at 1400 give frameTime
            // 400 and emptyTime 300.
            long frameTime = resumeTime.get() == 0 ? -1 : AnimationUtils.currentAnimationTimeMillis() - resumeTime.get();
            long emptyTime = firstDrawTime.get() == 0 ? 0 : AnimationUtils.currentAnimationTimeMillis() - firstDrawTime.get();

            try {
                System.out.println("frameEvent: isCreatePage" + isCreatePage + " frameTime: " + frameTime);

                // The page falls back to Page_UT. arg1 is 1 for a created page and 0 otherwise,
                // arg3 carries frameTime, and the JSON args carry emptyShowTime.
                UTEventInfo utEventInfo = UTEventInfo.newBuilder()
                        .setEventId(3131)
                        .setPage(pageName == null ? "Page_UT" : pageName)
                        .setArg1(isCreatePage ? "1" : "0")
                        .setArg2("0")
                        .setArg3(String.valueOf(frameTime))
                        .setArgs(new JSONObject().put("emptyShowTime", emptyTime))
                        .build();
                WDUT.trackEvent(utEventInfo);

            } catch (JSONException e) {
                ExceptionReporter.report(e);
            }
        }
    }

    /**
     * 每个 native 页面中针对 flutter 页面有一个 fragment placeholder 的占位
     */
    public static class SpmPageFragment extends Fragment implements IPageAlias {

        /**
         * Set by addPageFragment before the fragment is added, and it is also the fragment's tag;
         * spm() returns it unchanged.
         */
        public String spmValue = null;

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            // A plain match-parent view with no drawing of its own, placed in
            // android.R.id.content.
            PlaceholderView placeholderView = new PlaceholderView(getContext());
            placeholderView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return placeholderView;
        }

        @NonNull
        @Override
        public String spm() {
            return spmValue;
        }

        private static class PlaceholderView extends View {

            public PlaceholderView(Context context) {
                super(context);
            }
        }
    }
}
