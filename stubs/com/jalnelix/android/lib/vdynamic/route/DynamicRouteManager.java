// Stand-in for the dynamic-config library's route manager (a Kotlin object in the original): gives the protocol fetcher.
package com.jalnelix.android.lib.vdynamic.route;

import com.jalnelix.android.lib.vdynamic.route.fetcher.ProtocolFetcher;

public final class DynamicRouteManager {
    public static final DynamicRouteManager INSTANCE = new DynamicRouteManager();

    private final ProtocolFetcher protocolFetcher = new ProtocolFetcher();

    private DynamicRouteManager() {
    }

    public ProtocolFetcher getProtocolFetcher() {
        return protocolFetcher;
    }
}
