// Stands in for the web container's DynamicPluginManager: the identifier -> callback bridge table.
package com.jalnelix.android.wdb.webview.plugin;

import java.util.HashMap;
import java.util.Map;

public class DynamicPluginManager {
    private static final DynamicPluginManager INSTANCE = new DynamicPluginManager();
    private final Map<String, ICallbackBridgeHandler> bridges = new HashMap<>();

    public static DynamicPluginManager getInstance() {
        return INSTANCE;
    }

    public synchronized void addCallbackBridge(String identifier, ICallbackBridgeHandler handler) {
        bridges.put(identifier, handler);
    }

    public synchronized void removeCallbackBridge(String identifier) {
        bridges.remove(identifier);
    }

    /** Hands an event to the bridge registered under this identifier; false when there is none. */
    public boolean dispatchCallback(String identifier, String data) {
        ICallbackBridgeHandler handler;
        synchronized (this) {
            handler = bridges.get(identifier);
        }
        if (handler == null) {
            return false;
        }
        handler.callback(identifier, data);
        return true;
    }
}
