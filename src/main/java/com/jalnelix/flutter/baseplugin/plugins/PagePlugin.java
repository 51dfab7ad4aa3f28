/*
 * Bridges page-visibility analytics between Dart and native code over the wdb_page_channel method
 * channel. Native activities push onNativePageShow and onNativePageHide to Dart through a static
 * channel that exists only after register has run. Dart calls onPageShow and onPageHide. The
 * handler keeps one PageReportFragment per routeId, updates its spm and arguments, and passes it
 * to WDUT's show or hide call. An entry is dropped when a hide arrives with isDestroy true.
 */
package com.jalnelix.flutter.baseplugin.plugins;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;

import com.jalnelix.android.lib.ut.IPageAlias;
import com.jalnelix.android.lib.ut.WDUT;
import com.jalnelix.flutter.baseplugin.BaseMethodPlugin;
import com.jalnelix.flutter.baseplugin.BundleUtils;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.HashMap;
import java.util.Map;

/**
 * 全局 Page 页面统计的中间层
 */
public class PagePlugin extends BaseMethodPlugin {
    /**
     * Static and replaced on each register call, so notifications go through the channel of the
     * latest registration.
     */
    private static MethodChannel methodChannel;
    /**
     * Keyed by routeId. An entry lives from the first onPageShow for a route until an onPageHide
     * with isDestroy true.
     */
    private Map<String, PageReportFragment> pageFragments = new HashMap<>();

    public static void register(PluginRegistry.Registrar registrar) {
        methodChannel = new MethodChannel(registrar.messenger(), "wdb_page_channel");
        methodChannel.setMethodCallHandler(new PagePlugin());
    }

    public static void notifyPageShow(String nativePageId) {
        Map callback = new HashMap<String, Object>();
        callback.put("nativePageId", nativePageId);
        methodChannel.invokeMethod("onNativePageShow", callback);
    }

    public static void notifyPageHide(String nativePageId) {
        Map callback = new HashMap<String, Object>();
        callback.put("nativePageId", nativePageId);
        methodChannel.invokeMethod("onNativePageHide", callback);
    }

    @Override
    protected void handleMethodCall(MethodCall methodCall, BaseMethodPlugin.Result result) throws Exception {
        switch (methodCall.method) {
            case "onPageShow":
                Map map = (Map) methodCall.arguments;

                String spm = (String) map.get("spm");
                String routeId = (String) map.get("routeId");
                // isCreate, flutter and args must be present with these types, or the cast or
                // unboxing throws. The flutter value is copied into args before they become
                // fragment arguments.
                boolean isCreate = (Boolean) map.get("isCreate");
                int flutter = (Integer) map.get("flutter");
                HashMap<String, Object> arguments = (HashMap<String, Object>) map.get("args");
                arguments.put("flutter", flutter);

                PageReportFragment pageFragment;
                // A missing entry is created either way. When isCreate is false this is only
                // logged as an asymmetric lifecycle, and the show is still reported.
                if ((pageFragment = pageFragments.get(routeId)) == null) {
                    if (!isCreate) {
                        Log.e("Flutter", "Oops!! 出现了生命周期不对称问题 (resume 为空): " + spm);
                    }
                    pageFragment = new PageReportFragment();
                    pageFragments.put(routeId, pageFragment);
                }
                pageFragment.setSpm(spm);
                pageFragment.setRouteArguments(arguments);
                WDUT.onPageShow(pageFragment);
                break;
            case "onPageHide":
                Map query = (Map) methodCall.arguments;
                String hideRouteId = (String) query.get("routeId");
                String hideSpm = (String) query.get("spm");
                boolean isDestroy = (Boolean) query.get("isDestroy");

                PageReportFragment hideFragment = pageFragments.get(hideRouteId);
                if (hideFragment != null) {
                    // A differing spm is logged, then overwritten with the one from Dart, so the
                    // hide is reported under hideSpm.
                    if (!TextUtils.equals(hideSpm, hideFragment.spmValue)) {
                        Log.e("Flutter", "Oops!! 出现了生命周期不对称问题（spm 数值不对）: " + hideSpm + "; old spm" + hideFragment.spmValue);
                        hideFragment.setSpm(hideSpm);
                    }
                    WDUT.onPageHide(hideFragment);
                    if (isDestroy) {
                        pageFragments.remove(hideRouteId);
                    }
                } else {
                    Log.e("Flutter", "Oops!! 出现了生命周期不对称问题（销毁为空）: " + hideSpm);
                }
                break;
            default:
                result.notImplemented();
        }
    }

    /**
     * 用于页面统计的 fragment
     */
    public static class PageReportFragment extends Fragment implements IPageAlias {

        private String spmValue;

        @NonNull
        @Override
        public String spm() {
            return spmValue;
        }

        public void setSpm(String spm) {
            this.spmValue = spm;
        }

        public void setRouteArguments(HashMap<String, Object> argument) {
            // Null clears the fragment's arguments; otherwise the map is converted to a Bundle by
            // BundleUtils.
            if (argument == null) {
                setArguments(null);
            } else {
                Bundle bundle = BundleUtils.toBundle(argument);
                setArguments(bundle);
            }
        }
    }
}
