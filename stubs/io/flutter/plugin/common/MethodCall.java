// Stand-in for the Flutter embedding's MethodCall: in-process, no engine.
package io.flutter.plugin.common;

import java.util.Map;

import org.json.JSONObject;

public final class MethodCall {
    public final String method;
    /** Map/List/... for StandardMethodCodec; org.json values (JSONObject, ...) for JSONMethodCodec. */
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        if (method == null) {
            throw new NullPointerException("method");
        }
        this.method = method;
        this.arguments = arguments;
    }

    @SuppressWarnings("unchecked")
    public <T> T arguments() {
        return (T) arguments;
    }

    /** Value of a key of Map or JSONObject arguments; null when there are no arguments. */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        if (arguments == null) {
            return null;
        } else if (arguments instanceof Map) {
            return (T) ((Map<?, ?>) arguments).get(key);
        } else if (arguments instanceof JSONObject) {
            return (T) ((JSONObject) arguments).opt(key);
        }
        throw new ClassCastException("arguments are neither a Map nor a JSONObject: " + arguments.getClass());
    }

    public boolean hasArgument(String key) {
        if (arguments == null) {
            return false;
        } else if (arguments instanceof Map) {
            return ((Map<?, ?>) arguments).containsKey(key);
        } else if (arguments instanceof JSONObject) {
            return ((JSONObject) arguments).has(key);
        }
        throw new ClassCastException("arguments are neither a Map nor a JSONObject: " + arguments.getClass());
    }

    @Override
    public String toString() {
        return "MethodCall(" + method + ", " + arguments + ")";
    }
}
