// Stands in for the company message-bus library's WDMessage.
package com.jalnelix.android.messager.core;

import java.util.HashMap;
import java.util.Map;

/** A message posted on a route, with a value and extras (getters let fastjson serialise it). */
public class WDMessage {
    private final String route;
    private final Object value;
    private final Map<String, Object> extras;

    private WDMessage(Builder b) {
        route = b.route;
        value = b.value;
        extras = b.extras;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getRoute() {
        return route;
    }

    public Object getValue() {
        return value;
    }

    public Map<String, Object> getExtras() {
        return extras;
    }

    public static class Builder {
        private String route;
        private Object value;
        private final Map<String, Object> extras = new HashMap<>();

        public Builder route(String route) {
            this.route = route;
            return this;
        }

        public Builder value(Object value) {
            this.value = value;
            return this;
        }

        public Builder extra(String key, Object value) {
            extras.put(key, value);
            return this;
        }

        public WDMessage build() {
            return new WDMessage(this);
        }
    }
}
