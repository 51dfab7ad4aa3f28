// Stand-in for the dynamic-config library's entry object (a Kotlin object in the original): gives the route config.
package com.jalnelix.android.lib.vdynamic;

import com.jalnelix.android.lib.vdynamic.route.config.FlutterRouteConfig;

public final class VDynamic {
    public static final VDynamic INSTANCE = new VDynamic();

    private final RouteConfig routeConfig = new RouteConfig();

    private VDynamic() {
    }

    public RouteConfig getRouteConfig() {
        return routeConfig;
    }

    public static final class RouteConfig {
        private final FlutterRouteConfig flutterRouteConfig = new FlutterRouteConfig();

        public FlutterRouteConfig getFlutterRouteConfig() {
            return flutterRouteConfig;
        }
    }
}
