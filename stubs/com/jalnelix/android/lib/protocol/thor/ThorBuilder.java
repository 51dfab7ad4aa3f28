// Stand-in for the API-gateway library's request builder.
package com.jalnelix.android.lib.protocol.thor;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class ThorBuilder {
    private String host;
    private String scope;
    private String name;
    private String version;
    private boolean encrypt;
    private boolean callbackOnUI = true;
    private final Map<String, Object> request = new LinkedHashMap<>();

    public static ThorBuilder newThorBuilder() {
        return new ThorBuilder();
    }

    public ThorBuilder setHost(String host) { this.host = host; return this; }
    public ThorBuilder setScope(String scope) { this.scope = scope; return this; }
    public ThorBuilder setName(String name) { this.name = name; return this; }
    public ThorBuilder setVersion(String version) { this.version = version; return this; }
    public ThorBuilder setEncrypt(boolean encrypt) { this.encrypt = encrypt; return this; }
    /** true (default): the callback runs on the main looper; false: on the worker thread. */
    public ThorBuilder setCallbackOnUI(boolean callbackOnUI) { this.callbackOnUI = callbackOnUI; return this; }

    public ThorBuilder setRequest(Map<String, Object> params) {
        request.clear();
        if (params != null) request.putAll(params);
        return this;
    }

    public void executeAsync(ThorCallback<?> callback) {
        ThorManager.getInstance().executeAPIAsync(this, callback);
    }

    public String getHost() { return host; }
    public String getScope() { return scope; }
    public String getName() { return name; }
    public String getVersion() { return version; }
    public boolean isEncrypt() { return encrypt; }
    public boolean isCallbackOnUI() { return callbackOnUI; }
    public Map<String, Object> getRequest() { return Collections.unmodifiableMap(request); }
}
