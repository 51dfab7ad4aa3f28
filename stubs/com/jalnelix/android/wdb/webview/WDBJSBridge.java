// Stands in for the web container's WDBJSBridge: a (module, identifier) -> plugin table whose plugins
// compute a JSON result from the parameters; outcomes are delivered on the main looper.
//   event.send {identifier, data} -> hands data (JSON text) to that callback bridge; {delivered: whether one is registered}
// Any other pair fails with "no plugin module.identifier"; a missing required key fails too.
package com.jalnelix.android.wdb.webview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.jalnelix.android.wdb.webview.plugin.DynamicPluginManager;
import com.qualator.lib.wdjsbridge.interfaces.ICallback;

import org.json.JSONException;
import org.json.JSONObject;

public class WDBJSBridge {
    private final Handler main = new Handler(Looper.getMainLooper());

    public static WDBJSBridge create(Context context) {
        return new WDBJSBridge();
    }

    public void callPlugin(String module, String identifier, JSONObject param, ICallback callback) {
        JSONObject out = new JSONObject();
        try {
            switch (module + "." + identifier) {
                case "event.send":
                    JSONObject data = param.optJSONObject("data");
                    String target = param.getString("identifier");
                    out.put("delivered", DynamicPluginManager.getInstance().dispatchCallback(target, data == null ? "{}" : data.toString()));
                    break;
                default:
                    main.post(() -> callback.onFail("no plugin " + module + "." + identifier));
                    return;
            }
        } catch (JSONException e) {
            main.post(() -> callback.onFail(e.getMessage()));
            return;
        }
        main.post(() -> callback.onSuccess(out));
    }
}
