/*
 * Reports Flutter page lifecycle to WDUT over wdb_page_channel. Flutter sends create, resume,
 * pause, destroy and native-destroy events keyed by routeId, and each route gets a
 * PageReportFragment in a static map that stands in for the page in WDUT show, hide and property
 * calls. A static plugin instance, set by registerWith or attach, lets static helpers push native
 * page show, hide and dealloc events back to Flutter and expose the last resumed page.
 */
package com.jalnelix.flutter.buyer_base.baseplugin.plugins;

import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.jalnelix.android.lib.ut.IPageAlias;
import com.jalnelix.android.lib.ut.WDUT;
import com.jalnelix.flutter.hybridrouter.HybridRouter;
import com.jalnelix.flutter.hybridrouter.page.NativePage;

import brirozo.base.FlutterBundleUtil;
import brirozo.base.SafeFlutterPlugin;
import brirozo.base.SafeMethodCallHandler;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.HashMap;
import java.util.Map;

public class PagePlugin extends SafeFlutterPlugin {

    /**
     * Event codes carried in the event argument of onPageLifecycleEvent and passed on unchanged to
     * PageLifecycleListener.
     */
    public static final int PAGE_ON_CREATE = 0;
    public static final int PAGE_ON_RESUME = 1;
    public static final int PAGE_ON_PAUSE = 2;
    public static final int PAGE_ON_DESTROY = 3;
    public static final int PAGE_ON_NATIVE_DESTROY = 4;

    /**
     * Static so the static helpers can reach the channel. It is null until registerWith or attach,
     * and each new registration replaces it.
     */
    private static PagePlugin plugin;

    /**
     * Builds a fresh instance from a Registrar, replacing any attached one in the static field.
     */
    public static void registerWith(PluginRegistry.Registrar registrar) {
        plugin = new PagePlugin();
        plugin.channel = new MethodChannel(registrar.messenger(), "wdb_page_channel");
        plugin.channel.setMethodCallHandler(plugin);
    }

    public static boolean isPluginRegisted() {
        return plugin != null;
    }

    /**
     * Each of these three helpers does nothing when no plugin is registered. Otherwise it sends
     * {nativePageId: id} to Flutter without waiting for a reply.
     */
    public static void onNativePageShow(String nativePageId) {
        if (plugin == null) {
            return;
        }
        Map<String, Object> objectMap = new HashMap<>();
        objectMap.put("nativePageId", nativePageId);
        plugin.channel.invokeMethod("onNativePageShow", objectMap);
    }

    public static void onNativePageHide(String nativePageId) {
        if (plugin == null) {
            return;
        }
        Map<String, Object> objectMap = new HashMap<>();
        objectMap.put("nativePageId", nativePageId);
        plugin.channel.invokeMethod("onNativePageHide", objectMap);
    }

    public static void onNativePageDealloc(String nativePageId) {
        if (plugin == null) {
            return;
        }
        Map<String, Object> objectMap = new HashMap<>();
        objectMap.put("nativePageId", nativePageId);
        plugin.channel.invokeMethod("onNativePageDealloc", objectMap);
    }

    /**
     * Null when no plugin is registered, before any resume, or after the resumed route has been
     * destroyed.
     */
    public static PageInfo currentPageInfo() {
        if (plugin == null) {
            return null;
        } else {
            return plugin.currentPageInfo;
        }
    }

    private MethodChannel channel;
    private PageInfo currentPageInfo;


    /**
     * Keyed by routeId and shared by all plugin instances. Entries are created on show or property
     * update and removed on destroy or native destroy.
     */
    private static Map<String, PageReportFragment> reportFragmentMap = new HashMap<>();


    public static class PageInfo {

        private final String pageKey;
        private final String pageSpm;
        /**
         * Set by the resume handler, not by the constructor.
         */
        private String routeId;

        public PageInfo(String pageKey, String pageSpm) {
            super();
            this.pageKey = pageKey;
            this.pageSpm = pageSpm;
        }

        public String getPageKey() {
            return pageKey;
        }

        public String getPageSpm() {
            return pageSpm;
        }

        public String getRouteId() {
            return routeId;
        }
    }

    /**
     * Stands in for a Flutter route where WDUT takes an IPageAlias; spm() returns whatever setSpm
     * last stored.
     */
    public static class PageReportFragment extends Fragment implements IPageAlias {
        private String spm;

        @Override
        public String spm() {
            return spm;
        }

        public void setSpm(String spm) {
            this.spm = spm;
        }

        /**
         * Stores the properties as the fragment's arguments Bundle, and null clears them.
         */
        public void setPageProperties(HashMap<String,Object> hashMap) {
            if (hashMap == null) {
                setArguments(null);
            } else {
                setArguments(FlutterBundleUtil.toBundle(hashMap));
            }
        }
    }


    /**
     * Null when the route has no entry.
     */
    public static String getReportSpm(String routeId) {
        if (reportFragmentMap == null) {
            return null;
        }
        PageReportFragment reportFragment = reportFragmentMap.get(routeId);
        if (reportFragment != null) {
            return reportFragment.spm;
        } else {
            return null;
        }
    }

    @Override
    public void onSafeAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
        // Replaces any earlier instance, so the static helpers talk to the most recently attached
        // engine.
        plugin = this;
        plugin.channel = new MethodChannel(binding.getBinaryMessenger(), "wdb_page_channel");
        plugin.channel.setMethodCallHandler(plugin);
    }

    @Override
    public void onSafeDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        channel = null;
        // Clears the static reference only if it still points here, so detaching an older instance
        // leaves a newer one in place.
        if (plugin == this) {
            plugin = null;
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onSafeMethodCall(MethodCall call, SafeMethodCallHandler.SafeResult result) throws Exception {
        switch (call.method) {
            case "onPageLifecycleEvent": {
                // The arguments must be a map, and event is unboxed to int, so a call without an
                // event throws.
                Map<String, Object> params = (Map<String, Object>) call.arguments;
                String routeId = (String) params.get("routeId");
                String spm = (String) params.get("spm");
                String key = (String) params.get("key");
                int lifecycleEvent = (int) params.get("event");
                String nativePageId = (String) params.get("nativePageId");
                Map<String, Object> args = (Map<String, Object>) params.get("args");
                // Create passes ignoreNoPair true, so a missing entry is created silently, while
                // resume passes false and logs it.
                if (lifecycleEvent == PAGE_ON_CREATE) {
                    onPageShow(spm, routeId, nativePageId, true, args);
                } else if (lifecycleEvent == PAGE_ON_RESUME) {
                    {
                        // Resume makes this route the current page before showing it.
                        currentPageInfo = new PageInfo(key, spm);
                        currentPageInfo.routeId = routeId;
                    }
                    onPageShow(spm, routeId, nativePageId, false, args);
                } else if (lifecycleEvent == PAGE_ON_PAUSE) {
                    // Pause reports the hide but keeps the entry for the next resume.
                    onPageHide(spm, routeId, false, args, true);
                } else if (lifecycleEvent == PAGE_ON_DESTROY) {
                    {
                        // Clears the current page only when it belongs to the destroyed route, so
                        // destroying another route keeps it.
                        if (currentPageInfo != null) {
                            if (currentPageInfo.routeId.equals(routeId)) {
                                currentPageInfo = null;
                            }
                        }
                    }

                    String argRouteState;
                    // Null args or a non-string routeState throws here and falls back to an empty
                    // state.
                    try {
                        argRouteState = (String) ((Map) params.get("args")).get("routeState");
                    } catch (Exception e) {
                        e.printStackTrace();
                        argRouteState = "";
                    }
                    // Destroy always removes the entry but reports a hide only when routeState is
                    // "PageState.SHOW".
                    onPageHide(spm, routeId, true, args, "PageState.SHOW".equals(argRouteState));
                } else if (lifecycleEvent == PAGE_ON_NATIVE_DESTROY) {
                    // Native destroy drops the entry without any WDUT call.
                    reportFragmentMap.remove(routeId);
                }
                // For every event, the native page found under nativePageId is also told about it
                // if it implements PageLifecycleListener.
                NativePage pageObject = HybridRouter.getInstance().getNativePage(nativePageId);
                if (pageObject instanceof PageLifecycleListener) {
                    ((PageLifecycleListener) pageObject).onPageLifecycleEvent(spm, routeId, lifecycleEvent);
                }
                result.success(null);
            }
            break;
            case "updatePageProperties": {
                Map<String, Object> params = (Map<String, Object>) call.arguments;
                String routeId = (String) params.get("routeId");
                String spm = (String) params.get("spm");
                Map<String, Object> properties = (Map<String, Object>) params.get("properties");
                // A property update can create the entry before any show, but only for a non-null
                // routeId.
                PageReportFragment reportFragment = reportFragmentMap.get(routeId);
                if (reportFragment == null && routeId != null) {
                    reportFragment = new PageReportFragment();
                    reportFragmentMap.put(routeId, reportFragment);
                }
                // An empty spm leaves the page name unchanged.
                if (!TextUtils.isEmpty(spm)) {
                    if (reportFragment != null) {
                        WDUT.updatePageName(reportFragment, spm);
                    }
                }
                WDUT.appendPageProperty(reportFragment, properties);
                result.success(null);
            }
            break;
            case "trackPageEvent": {
                WDUT.trackPageEvent();
                result.success(null);
            }
            break;
            // Answers with the fragment's toString, or null when routeId is empty or has no entry.
            case "getFragmentName": {
                Map<String, Object> params = (Map<String, Object>) call.arguments;
                String routeId = (String) params.get("routeId");
                if (TextUtils.isEmpty(routeId)) {
                    result.success(null);
                } else {
                    PageReportFragment fragment = reportFragmentMap.get(routeId);
                    if (fragment == null) {
                        result.success(null);
                    } else {
                        result.success(fragment.toString());
                    }
                }
            }
            break;
            default: {
                result.notImplemented();
            }
            break;
        }

    }

    /**
     * Missing entries are created in every case. Only a resume without an entry logs the mismatch.
     * Args that are not a HashMap are copied, because setPageProperties takes a HashMap; absent
     * args give empty properties.
     */
    private void onPageShow(String spm, String routeId, String nativePageId, boolean ignoreNoPair, Map<String, Object> args) {
        PageReportFragment reportFragment = reportFragmentMap.get(routeId);
        if (reportFragment == null) {
            if (!ignoreNoPair) {
                Log.e("Flutter", "Oops!! 出现了生命周期不对称问题 (resume 为空): " + spm);
            }
            reportFragment = new PageReportFragment();
            reportFragmentMap.put(routeId, reportFragment);
        }
        reportFragment.setSpm(spm);
        if (args instanceof HashMap) {
            reportFragment.setPageProperties((HashMap<String, Object>) args);
        } else {
            HashMap<String, Object> arg = new HashMap<>();
            if (args != null) {
                arg.putAll(args);
            }
            reportFragment.setPageProperties(arg);
        }
        WDUT.onPageShow(reportFragment);
    }

    /**
     * A changed spm is logged and adopted before the hide, so WDUT sees the new one. reportHide
     * controls the WDUT call; removeEntry removes the entry afterwards.
     */
    private void onPageHide(String spm, String routeId, boolean removeEntry, Map<String, Object> args, boolean reportHide) {
        PageReportFragment reportFragment = reportFragmentMap.get(routeId);
        if (reportFragment != null) {
            if (!TextUtils.equals(spm, reportFragment.spm)) {
                Log.e("Flutter", "Oops!! 出现了生命周期不对称问题（spm 数值不对）: " + spm + "; old spm" + reportFragment.spm);
                reportFragment.setSpm(spm);
            }
            if (reportHide) {
                WDUT.onPageHide(reportFragment);
            }
            if (removeEntry) {
                reportFragmentMap.remove(routeId);
            }
        } else {
            // A hide without an entry only logs; nothing is reported or removed.
            Log.e("Flutter", "Oops!! 出现了生命周期不对称问题（销毁为空）: " + spm);
        }
    }

    /**
     * Implemented by a NativePage to receive each lifecycle event whose nativePageId names it.
     */
    public interface PageLifecycleListener {
        void onPageLifecycleEvent(String spm, String routeId, int event);
    }
}
