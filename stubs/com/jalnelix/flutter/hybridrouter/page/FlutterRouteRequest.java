// Stands in for the closed hybrid-router library's FlutterRouteRequest.
package com.jalnelix.flutter.hybridrouter.page;

import java.util.HashMap;
import java.util.Map;

/** A request from Dart to open a native page by url. */
public class FlutterRouteRequest {
    public String url;
    public Map<String, String> params;
    public int transitionType;
    public int transparent;
    public boolean enableScreenshot;

    public FlutterRouteRequest(String url, Map<String, String> params, int transitionType, int transparent,
                               boolean enableScreenshot) {
        this.url = url;
        this.params = params == null ? new HashMap<>() : params;
        this.transitionType = transitionType;
        this.transparent = transparent;
        this.enableScreenshot = enableScreenshot;
    }

    public boolean isEnableScreenshot() {
        return enableScreenshot;
    }

    @Override
    public String toString() {
        return "FlutterRouteRequest{" + url + ", " + params + ", transitionType=" + transitionType
                + ", transparent=" + transparent + "}";
    }
}
