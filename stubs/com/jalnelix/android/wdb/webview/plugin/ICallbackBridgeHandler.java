// Stands in for the web container's ICallbackBridgeHandler: receives events the web plugins send.
package com.jalnelix.android.wdb.webview.plugin;

public interface ICallbackBridgeHandler {
    void callback(String identifier, String data);
}
