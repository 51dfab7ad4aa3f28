/*
 * Hosts a Flutter page in an activity built on HybridFlutterActivity, and hands most page work to
 * a FlutterPageHelper made in the constructor: route opening, plugin registration, draw timing,
 * status bar style, and page show, hide and dealloc reports. Requests from Dart arrive through
 * openFlutterPage and openNativePage, which turn the result channel into a request code before the
 * helper starts the next screen. The first route's options come from the superclass, or else from
 * the launching intent's page name, URI query and extras. PagePlugin page events are mirrored as
 * placeholder fragments tagged by container identifier. Activity starts and finish are reported to
 * ActivityStore.
 */
package com.jalnelix.flutter.buyer_base.page;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.fenvolin.qualator.buyer.R;
import com.jalnelix.android.lib.ut.IPageAlias;
import com.jalnelix.android.lib.sybeza.SybeZa;
import com.jalnelix.android.lib.sybeza.view.TrickFrameLayout;
import com.jalnelix.android.wdb.business.tool.MXSmartBarUtils;
import com.jalnelix.flutter.buyer_base.baseplugin.plugins.PagePlugin;
import com.jalnelix.flutter.hybridrouter.page.FlutterPageContainer;
import com.jalnelix.flutter.hybridrouter.page.FlutterRouteOptions;
import com.jalnelix.flutter.hybridrouter.page.FlutterRouteRequest;
import com.jalnelix.flutter.hybridrouter.page.HybridFlutterActivity;
import com.vidan.android.navtomain.ActivityStore;

import brirozo.login.LoginHook;

import io.flutter.embedding.android.FlutterView;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterShellArgs;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.HashMap;
import java.util.Map;

public class WDBBriroZoActivity extends HybridFlutterActivity implements PagePlugin.PageLifecycleListener, IWDBFlutterNativeContainer, FlutterPageContainer {
    /**
     * Custom enter and exit animations are used only when the running app's package name equals
     * this value; in any other host app, both animation methods defer to the superclass.
     */
    private final String WDB_PACKAGE = "com.fenvolin.qualator.buyer";

    /**
     * Assigned once in the constructor and never replaced, so it already exists when onCreate and
     * every later callback use it.
     */
    private FlutterPageHelper hookDelegate;
    public WDBBriroZoActivity() {
        hookDelegate = new FlutterPageHelper(this);
    }

    /**
     * Adds nothing to the superclass builder except fixing the target class to this activity.
     */
    public static class ActivityBuilder extends HybridFlutterActivity.Builder<ActivityBuilder> {
        public ActivityBuilder() {
            super(WDBBriroZoActivity.class);
        }
    }

    @Override
    public void openFlutterPage(FlutterRouteOptions flutterRouteOptions, MethodChannel.Result localResultChannel) {
        // The request code comes from the Dart result channel, and the screenshot flag comes from
        // the route options, before the helper starts the wrapping activity.
        int requestCode = generateRequestCodeByChannel(localResultChannel);
        enableScreenshot = flutterRouteOptions.isEnableScreenshot();
        // A Flutter page is always opened for a result here, so the for-result state is set
        // without the check that openNativePage makes.
        setActivityStateInActivityForResult();
        hookDelegate.startWrapActivity(this, flutterRouteOptions, requestCode);
    }

    @Override
    public void openNativePage(FlutterRouteRequest routeRequest, MethodChannel.Result result) {
        // -1 means no result is expected. It stays -1 when the helper reports the request as
        // no-result, and then the for-result state is left alone.
        int requestCode = -1;
        if (!hookDelegate.isNoResult(routeRequest)) {
            requestCode = generateRequestCodeByChannel(result);
        }

        enableScreenshot = routeRequest.isEnableScreenshot();
        if (requestCode >= 0) {
            setActivityStateInActivityForResult();
        }

        hookDelegate.openRoute(this, routeRequest, requestCode);
    }

    /**
     * Cached copy of the intent's needLogin extra; null means it has not been read yet.
     */
    private Boolean bCheckLogin;

    /**
     * Reads the extra once and returns the cached value on later calls. The extra defaults to
     * false, so an intent without it never triggers the login check.
     */
    private boolean enableCheckLogin() {
        if (bCheckLogin != null) {
            return bCheckLogin;
        }

        if (bCheckLogin == null) {
            bCheckLogin = getIntent().getBooleanExtra("needLogin", false);
        }

        if (bCheckLogin) {
            return true;
        }

        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Login is requested only when the intent asked for it and LoginHook's registrar has
        // callbacks; with no callbacks set, the page opens without a check.
        if (enableCheckLogin() && LoginHook.registrar.getCallbacks() != null) {
            LoginHook.registrar.getCallbacks().requireLogin(this);
        }

        // The window's decor view goes to the helper for first-draw timing once super.onCreate has
        // set the window up.
        View decorView = getWindow().getDecorView();
        hookDelegate.recordFirstDrawTime(decorView);
    }

    @Override
    public void onResume() {
        super.onResume();
        // onPause uses the same isStop() guard, so show and hide reports are suppressed under the
        // same condition.
        if (isStop()) return;
        hookDelegate.onPageShow();
    }

    @Override
    public void onPause() {
        if (!isStop()) {
            hookDelegate.onPageHide();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // The helper is told about deallocation before the superclass tears the activity down.
        hookDelegate.onPageDealloc();
        super.onDestroy();
    }

    @Override
    protected void doEnterAnimation(int type) {
        // Type codes work as follows. 0 leaves the system transition as is. 1 slides in from the
        // bottom. 2 slides in from the right. 3 turns animation off with (0, 0). 4 hides the smart
        // bar, lets the window use short-edge cutouts on Android P and later, and uses the
        // top-in/bottom-out pair. Values outside 0..4 make no override call. Transparent pages
        // pass 0 as the exit animation, so the page underneath is not animated.
        if (WDB_PACKAGE.equals(getPackageName())) {

            if (type == 0) { //no animation

            } else if (type == 2) { //right->left
                if (isTransparent()) {
                    overridePendingTransition(R.anim.wdb_anim_slide_in_from_right, 0);
                } else {
                    overridePendingTransition(R.anim.wdb_anim_slide_in_from_right, R.anim.wdb_anim_slide_out_from_right);
                }

            } else if (type == 3) { //no animation
                overridePendingTransition(0, 0);

            } else if (type == 1) { //bottom dialog
                if (isTransparent()) {
                    overridePendingTransition(R.anim.wdb_bundle_dialog_slide_in_from_bottom, 0);
                } else {
                    overridePendingTransition(R.anim.wdb_bundle_dialog_slide_in_from_bottom, R.anim.wdb_anim_top_out);
                }
            } else if (type == 4) {
                MXSmartBarUtils.hideSmartBar(this);
                // layoutInDisplayCutoutMode only exists from API 28, so older devices skip the
                // cutout setting.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    WindowManager.LayoutParams lp = getWindow().getAttributes();
                    lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                    getWindow().setAttributes(lp);
                }
                overridePendingTransition(R.anim.wdb_anim_top_in, R.anim.wdb_anim_bottom_out);
            }

        } else {
            super.doEnterAnimation(type);
        }
    }

    @Override
    protected void doExitAnimation(int type) {
        // Uses the same type codes as doEnterAnimation: 2 slides out to the left, 1 slides down to
        // the bottom, 3 turns animation off, 4 uses the bottom-in/top-out pair, and 0 or any other
        // value makes no override call. Transparent pages pass 0 as the enter animation of the
        // page being revealed.
        if (WDB_PACKAGE.equals(getPackageName())) {

            if (type == 0) {//no animation

            } else if (type == 2) {
                if (isTransparent()) {
                    overridePendingTransition(0, R.anim.wdb_anim_slide_out_from_left);
                } else {
                    overridePendingTransition(R.anim.wdb_anim_slide_in_from_left, R.anim.wdb_anim_slide_out_from_left);
                }
            } else if (type == 3) { //no animation
                overridePendingTransition(0, 0);

            } else if (type == 1) { //bottom dialog
                if (isTransparent()) {
                    overridePendingTransition(0, R.anim.wdb_bundle_dialog_slide_out_to_bottom);
                } else {
                    overridePendingTransition(R.anim.wdb_anim_top_in, R.anim.wdb_bundle_dialog_slide_out_to_bottom);
                }
            } else if (type == 4) {
                overridePendingTransition(R.anim.wdb_anim_bottom_in, R.anim.wdb_anim_top_out);

            }

        } else {
            super.doExitAnimation(type);
        }
    }

    /**
     * The slide-back gesture is on for the activity; the fragment version returns false.
     */
    @Override
    public boolean supportSlideBack() {
        return true;
    }

    /**
     * 持有FlutterEngine的页面在退出时应由页面控制是否需要销毁，默认是不销毁
     */
    @Override
    public void cleanUpFlutterEngine(FlutterEngine flutterEngine) {

    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        // When the engine's Dart executor has not started yet, the helper is marked with
        // setCreatePage(true). An engine already running Dart leaves the flag as it was.
        if (!flutterEngine.getDartExecutor().isExecutingDart()) {
            hookDelegate.setCreatePage(true);
        }
    }

    @Override
    public View provideSplashScreen() {
        // The activity shows no splash screen, while the fragment version asks the helper for one.
        return null;
    }

    @Override
    public void onFlutterInitFailure(Throwable throwable) {
        // Flutter initialization failures go to the helper's error tracking instead of being
        // rethrown.
        hookDelegate.trackError(throwable);
    }

    /**
     * Registration for the older PluginRegistry API; onRegisterPluginV2 covers engine-based
     * registration.
     */
    public void onRegisterPlugin(PluginRegistry registry) {
        hookDelegate.registerPlugins(registry);
    }

    @Override
    public void onRegisterPluginV2(FlutterEngine flutterEngine) {
        hookDelegate.registerPluginsV2(flutterEngine);
    }

    @Override
    public void beforeFlutterViewDetachFromEngine(FlutterView flutterView, FlutterEngine flutterEngine) {

    }

    @Override
    public void afterFlutterViewAttachToEngine(FlutterView flutterView, FlutterEngine flutterEngine) {

    }

    @Override
    public void afterUpdateSystemUiOverlays(FlutterView flutterView) {
        // Runs after the superclass has updated the system UI overlays, so the helper's status bar
        // style is applied last.
        hookDelegate.applyStatusBarStyle();
    }

    @Override
    public void onFirstFrameRendered(FlutterView flutterView) {
        hookDelegate.onFirstFrameRendered();
    }

    /**
     * Name of the route currently shown, or an empty string when there are no current route
     * options.
     */
    public String getPagePath() {
        FlutterRouteOptions flutterRouteOptions = getCurrentRoutePageOptions();
        if (flutterRouteOptions == null) {
            return "";
        }
        return flutterRouteOptions.pageName;
    }

    @Override
    public FlutterShellArgs getFlutterShellArgs() {
        // The helper's AOT arguments are added to the shell arguments the superclass would use.
        return hookDelegate.addAotArgs(super.getFlutterShellArgs());
    }

    @Override
    public FlutterRouteOptions getStartRouteOptions() {
        // Options from the superclass take priority; the intent is parsed only when they are null.
        FlutterRouteOptions routeOptions = super.getStartRouteOptions();
        if (routeOptions != null) {
            return routeOptions;
        }

        Intent extraIntent = getIntent();
        String pageName = extraIntent.getStringExtra(PageConstants.EXTRA_FLUTTER_PAGE_NAME);

        // Without the page-name extra there is no page to route to, so no options are built.
        if (pageName == null) {
            return null;
        }

        FlutterRouteOptions.Builder builder = new FlutterRouteOptions.Builder(pageName);

        // The URI query is merged first and the intent extras second, so an extra overwrites a
        // query parameter with the same key. For example, ?transparent=1 with an extra
        // transparent="0" ends as "0". Query values are strings, while extras keep their own
        // types.
        Map map = new HashMap();
        Uri schemeData = extraIntent.getData();
        if (schemeData != null) {
            for (String name : schemeData.getQueryParameterNames()) {
                map.put(name, schemeData.getQueryParameter(name));
            }
        }

        Bundle bundle = extraIntent.getExtras();
        if (bundle != null) {
            for (String name : bundle.keySet()) {
                map.put(name, bundle.get(name));
            }
        }

        // The flag becomes 1 only for the string "1". A missing key gives 0. A non-string value,
        // such as an Integer 1 extra, fails the cast, and the exception is logged, leaving 0.
        int transparentFlag = 0;
        if (!map.isEmpty()) {
            try {
                String transparent = (String) map.get("transparent");
                if (!TextUtils.isEmpty(transparent) && "1".equals(transparent)) {
                    transparentFlag = 1;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // transitionType is parsed as an integer and limited to 0..4, the codes the animation
        // methods handle. "2" gives 2, and "7" is reset to 0. A missing key makes parseInt throw
        // on null; that is caught and logged, leaving 0.
        int transitionType = 0;
        if (!map.isEmpty()) {
            try {
                String transitionTypeStr = (String) map.get("transitionType");
                transitionType = Integer.parseInt(transitionTypeStr);
                if (transitionType < 0 || transitionType > 4) {
                    transitionType = 0;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        builder.setArguments(map);
        builder.setTransparent(transparentFlag);
        builder.setTransitionType(transitionType);
        return builder.build();
    }



    @Override
    public FlutterView.RenderMode getRenderMode() {
        return FlutterView.RenderMode.texture;
    }

    @Override
    public void onPageLifecycleEvent(String pageSpm, String containerIdentifier, int type) {
        // Maps PagePlugin event codes onto fragment operations keyed by container identifier:
        // create adds, resume shows, pause hides, and both destroy codes remove. Any other code
        // matches no case and triggers neither a fragment change nor a SybeZa refresh.
        switch (type) {
            case PagePlugin.PAGE_ON_CREATE:
                addPageName(pageSpm, containerIdentifier);
                break;
            case PagePlugin.PAGE_ON_RESUME:
                resumePageName(pageSpm, containerIdentifier);
                break;
            case PagePlugin.PAGE_ON_PAUSE:
                pausePageName(pageSpm, containerIdentifier);
                break;
            case PagePlugin.PAGE_ON_DESTROY:
            case PagePlugin.PAGE_ON_NATIVE_DESTROY:
                removePageName(pageSpm, containerIdentifier);
                break;
        }
    }

    private void addPageName(String pageSpm, String containerIdentifier) {
        // Any fragment already under this tag is removed first, so repeated create events for one
        // container do not leave two fragments with the same tag. With a null pageSpm the old
        // fragment is still removed, but no new one is added.
        Fragment oldFragment = findFragment(containerIdentifier);
        if (oldFragment != null) {
            getSupportFragmentManager().beginTransaction().remove(oldFragment).commitNowAllowingStateLoss();
        }

        if (pageSpm != null) {
            SpmPageFragment fragment = new SpmPageFragment();
            fragment.pageSpm = pageSpm;
            // commitNowAllowingStateLoss applies the change at once, so findFragment in the next
            // event sees it, and it does not throw if state was already saved.
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment, containerIdentifier).commitNowAllowingStateLoss();
        }

        // Every page event ends by refreshing the SybeZa overlay.
        updateSybeZa();
    }

    private void resumePageName(String pageSpm, String containerIdentifier) {
        Fragment fragment = findFragment(containerIdentifier);
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction().show(fragment).commitNowAllowingStateLoss();
        }

        updateSybeZa();
    }

    private void pausePageName(String pageSpm, String containerIdentifier) {
        Fragment fragment = findFragment(containerIdentifier);
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction().hide(fragment).commitNowAllowingStateLoss();
        }
        updateSybeZa();
    }

    private void removePageName(String pageSpm, String containerIdentifier) {
        Fragment fragment = findFragment(containerIdentifier);
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction().remove(fragment).commitNowAllowingStateLoss();
        }
        updateSybeZa();
    }

    /**
     * A null identifier finds no fragment, so show, hide and remove then only refresh SybeZa.
     */
    private Fragment findFragment(String containerIdentifier) {
        if (containerIdentifier == null) {
            return null;
        }

        return getSupportFragmentManager().findFragmentByTag(containerIdentifier);
    }

    /**
     * Any failure from SybeZa is swallowed so page events never throw.
     */
    private void updateSybeZa() {
        try {
            // SybeZa may return no layout for this activity; in that case nothing is updated.
            TrickFrameLayout trickFrameLayout = SybeZa.INSTANCE.getTrickFrameLayout(this);
            if (trickFrameLayout != null) {
                SybeZa.INSTANCE.updateTrickViewByView(trickFrameLayout);
            }
        } catch (Throwable e) {

        }
    }

    /**
     * Placeholder fragment whose only job is to report a page SPM through IPageAlias.spm(); it is
     * added full-size to android.R.id.content.
     */
    public static class SpmPageFragment extends Fragment implements IPageAlias {
        /**
         * Set by the activity right after construction; it is not stored in the fragment's
         * arguments, but in its saved state, so a re-created fragment keeps it.
         */
        public String pageSpm = null;

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The activity sets pageSpm only when it adds a new fragment, so a fragment re-created
            // by the fragment manager gets the value back from here.
            if (savedInstanceState != null) {
                pageSpm = savedInstanceState.getString("pageSpm");
            }
        }

        @Override
        public void onSaveInstanceState(@NonNull Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putString("pageSpm", pageSpm);
        }

        @Nullable
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            // A plain View subclass that draws nothing; MATCH_PARENT makes it fill the content
            // container.
            PlaceholderView view = new PlaceholderView(getContext());
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return view;
        }

        /**
         * May be null if the fragment was added without an SPM value.
         */
        public String spm() {
            return this.pageSpm;
        }

        private static class PlaceholderView extends View {
            public PlaceholderView(Context context) {
                super(context);
            }
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, @Nullable Bundle options) {
        super.startActivityForResult(intent, requestCode, options);
        // ActivityStore is told after the superclass has started the activity.
        ActivityStore.recordStartNext(this);
    }

    @Override
    public boolean startActivityIfNeeded(@NonNull Intent intent, int requestCode, @Nullable Bundle options) {
        // The start is recorded before the call, so it is recorded even when startActivityIfNeeded
        // returns false.
        ActivityStore.recordStartNext(this);
        return super.startActivityIfNeeded(intent, requestCode, options);
    }

    @Override
    public void startActivities(Intent[] intents, Bundle options) {
        super.startActivities(intents, options);
        ActivityStore.recordStartNext(this);
    }

    @Override
    public void finish() {
        super.finish();
        // ActivityStore.detectAppTask runs after super.finish(), once the activity is marked as
        // finishing.
        ActivityStore.detectAppTask(this);
    }

}
