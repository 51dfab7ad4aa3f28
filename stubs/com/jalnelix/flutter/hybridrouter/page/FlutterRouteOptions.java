// Stands in for the closed hybrid-router library's FlutterRouteOptions.
package com.jalnelix.flutter.hybridrouter.page;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/** The Flutter page a container shows: page name, arguments, transition and transparency. */
public class FlutterRouteOptions implements Serializable {
    private static final long serialVersionUID = 1L;

    public String pageName;
    public HashMap<String, Object> arguments;
    public int transitionType;
    public int transparent;
    public boolean enableScreenshot;

    public FlutterRouteOptions(String pageName, Map<String, ?> params, int transitionType, int transparent) {
        this.pageName = pageName;
        this.arguments = params == null ? new HashMap<>() : new HashMap<>(params);
        this.transitionType = transitionType;
        this.transparent = transparent;
    }

    public boolean isTransparent() {
        return transparent == 1;
    }

    public boolean isEnableScreenshot() {
        return enableScreenshot;
    }

    public Map<String, Object> getArguments() {
        return arguments;
    }

    @Override
    public String toString() {
        return "FlutterRouteOptions{" + pageName + ", " + arguments + ", transitionType=" + transitionType
                + ", transparent=" + transparent + "}";
    }

    public static class Builder {
        private final String pageName;
        private Map<String, ?> arguments;
        private int transitionType;
        private int transparent;
        private boolean enableScreenshot;

        public Builder(String pageName) {
            this.pageName = pageName;
        }

        public Builder setArguments(Map<String, ?> arguments) {
            this.arguments = arguments;
            return this;
        }

        public Builder arguments(Map<String, ?> arguments) {
            return setArguments(arguments);
        }

        public Builder setTransitionType(int transitionType) {
            this.transitionType = transitionType;
            return this;
        }

        public Builder setTransparent(int transparent) {
            this.transparent = transparent;
            return this;
        }

        public Builder setEnableScreenshot(boolean enableScreenshot) {
            this.enableScreenshot = enableScreenshot;
            return this;
        }

        public FlutterRouteOptions build() {
            FlutterRouteOptions options = new FlutterRouteOptions(pageName, arguments, transitionType, transparent);
            options.enableScreenshot = enableScreenshot;
            return options;
        }
    }
}
