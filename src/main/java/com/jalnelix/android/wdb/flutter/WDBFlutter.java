/*
 * Sets up and steers the Flutter layer through the shared VDynamic and DynamicConfigManager
 * singletons. init runs its body once per process: it loads the generated route table as the
 * Flutter config and registers each URL-to-page forward, reporting failures as analytics events.
 * The debug accessors read and write flags on the one FlutterRouteConfig held by VDynamic, and
 * onNativeCrash marks the current Flutter page for downgrade before reporting the crash.
 */
package com.jalnelix.android.wdb.flutter;

import android.app.Application;
import android.graphics.Typeface;
import android.text.TextUtils;

import androidx.core.util.Pair;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jalnelix.android.lib.ut.WDUT;
import com.jalnelix.android.lib.ut.api.UTEventInfo;
import com.jalnelix.android.lib.vdynamic.VDynamic;
import com.jalnelix.android.lib.vdynamic.config.DynamicConfigManager;
import com.jalnelix.android.lib.vdynamic.config.DynamicType;
import com.jalnelix.android.lib.vdynamic.route.config.FlutterRouteConfig;
import com.jalnelix.flutter.buyer_base.baseplugin.plugins.PagePlugin;

import brirozo.route.FlutterRoutes;

import java.lang.reflect.Method;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class WDBFlutter {
    /**
     * Guards init; it flips from false to true on the first call and never back, so later calls do
     * nothing.
     */
    private static AtomicBoolean isInit = new AtomicBoolean(false);
    @Deprecated
    public static boolean isDebugForceDisable() {
        return isDebugForceDowngrade();
    }

    @Deprecated
    public static void setDebugForceDisable(boolean disable) {
        setDebugForceDowngrade(disable);
    }

    public static boolean isDebugForceDowngrade() {
        return VDynamic.INSTANCE.getRouteConfig().getFlutterRouteConfig().getForceDowngrade();
    }

    public static void setDebugForceDowngrade(boolean force) {
        VDynamic.INSTANCE.getRouteConfig().getFlutterRouteConfig().setForceDowngrade(force);
    }

    public static void setDebugIgnoreLocalDowngrade(boolean ignore) {
        VDynamic.INSTANCE.getRouteConfig().getFlutterRouteConfig().setIgnoreError(ignore);
    }

    public static boolean isDebugIngoreLocalDowngrade() {
        return VDynamic.INSTANCE.getRouteConfig().getFlutterRouteConfig().getIgnoreError();
    }

    public static void onNativeCrash(String backtrace, String registerMap, String signalInfo) {
        PagePlugin.PageInfo pageInfo = PagePlugin.currentPageInfo();
        if (pageInfo != null) {
            VDynamic.INSTANCE.getRouteConfig().getFlutterRouteConfig().updateFlutterDowngradeConfig(FlutterRouteConfig.FlutterError.FRAMEWORK, pageInfo.getPageKey());
        }
        // Event 3130 is shared with init's failure report; arg1 "1" marks a native crash and "2" a
        // failed forward registration, and the crash text carries the backtrace and signalInfo.
        WDUT.trackEvent(UTEventInfo.newBuilder().setEventId(3130).setArg1("1").setArg2("NativeCrash: backtrace: " + backtrace + "\n" + " signalInfo: " + signalInfo).build());
    }

    public static void init(Application application) {
        // compareAndSet makes the check and the flag update one atomic step, so two threads
        // calling init together still run the body once.
        if (isInit.compareAndSet(false, true)) {
            String routeTable = FlutterRoutes.getRouteTable();
            if (!TextUtils.isEmpty(routeTable)) {
                DynamicConfigManager.INSTANCE.addEmptyConfigData(DynamicType.Flutter.getKey(), JSON.parseObject(routeTable));
            }
            String urlAliasMap = FlutterRoutes.getUrlToPageMap();
            if (!TextUtils.isEmpty(urlAliasMap)) {
                JSONObject jsonObject = JSON.parseObject(urlAliasMap);
                Set<String> keySet = jsonObject.keySet();
                for (String key : keySet) {
                    // Each key is registered in its own try, so one failing forward is reported
                    // and the loop goes on to the next key.
                    try {
                        DynamicConfigManager.INSTANCE.addConfigForward(key, jsonObject.getString(key));
                    } catch (Throwable t) {
                        // report the available methods and the class loader chain to diagnose the failure
                        try {
                            // The diagnostic is wrapped in a try that swallows any Throwable, so
                            // building or sending the report cannot make init throw.
                            StringBuffer methodNames = new StringBuffer();
                            Method[] declaredMethods = DynamicConfigManager.class.getDeclaredMethods();
                            for (Method method : declaredMethods) {
                                methodNames.append(method.getName()).append("\n");
                            }
                            JSONObject extra = new JSONObject();
                            ClassLoader classLoader = DynamicConfigManager.class.getClassLoader();
                            int index = 0;
                            // Walks from DynamicConfigManager's loader up through its parents
                            // until null, storing each under an indexed key; a chain of two
                            // loaders gives classloader0 and classloader1.
                            while (null != classLoader) {
                                extra.put("classloader" + index, classLoader.toString());
                                classLoader = classLoader.getParent();
                                index++;
                            }
                            WDUT.trackEvent(UTEventInfo.newBuilder().setEventId(3130).
                                    setArg1("2").setArg2(t.toString()).setArg3(methodNames.toString()).setArgs(extra).build());
                        } catch (Throwable throwable) {
                        }
                    }
                }
            }
        }
    }

    public static Pair<Typeface, Typeface> getTypeface(Application application) {
        try {
            // Both fonts must load; if either createFromAsset call throws an Exception, the trace
            // is printed and null is returned instead of a pair, so callers must handle null.
            Typeface normalTypeFace = Typeface.createFromAsset(application.getAssets(),
                    "flutter_assets/fonts/WDZHchinese_Normal.otf");
            Typeface mediumTypeface = Typeface.createFromAsset(application.getAssets(),
                    "flutter_assets/fonts/WDZHchinese_Medium.otf");
            return new Pair<>(normalTypeFace, mediumTypeface);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String getFlutterEngineRevision() {
        // Returns a fixed string; getFlutterEngineRevisionUrl embeds the same value, so the two
        // must be changed together.
        return "b3af521a050e6ef076778bcaf16e27b2521df8f8";
    }

    public static String getFlutterEngineRevisionUrl() {
        return "https://console.cloud.google.com/storage/browser/flutter_infra/flutter/b3af521a050e6ef076778bcaf16e27b2521df8f8";
    }
}
