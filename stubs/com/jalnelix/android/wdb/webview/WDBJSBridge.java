// Stands in for the web container's WDBJSBridge: a (module, identifier) -> plugin table whose plugins
// compute a JSON result from the parameters; outcomes are delivered on the main looper.
//   device.getSystemInfo       -> {platform, sdkInt, model, packageName}
//   storage.set {key, value}   -> {} (kept in the "wdb_jsbridge_storage" preferences)
//   storage.get {key}          -> {key, value}
//   event.send {identifier, data} -> hands data (JSON text) to that callback bridge; {delivered: whether one is registered}
// Any other pair fails with "no plugin module.identifier"; a missing required key fails too.
package com.jalnelix.android.wdb.webview;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.jalnelix.android.wdb.webview.plugin.DynamicPluginManager;
import com.qualator.lib.wdjsbridge.interfaces.ICallback;

import org.json.JSONException;
import org.json.JSONObject;

public class WDBJSBridge {
    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());

    private WDBJSBridge(Context context) {
        this.context = context;
    }

    public static WDBJSBridge create(Context context) {
        return new WDBJSBridge(context);
    }

    public void callPlugin(String module, String identifier, JSONObject param, ICallback callback) {
        JSONObject out = new JSONObject();
        try {
            SharedPreferences prefs = context.getSharedPreferences("wdb_jsbridge_storage", Context.MODE_PRIVATE);
            switch (module + "." + identifier) {
                case "device.getSystemInfo":
                    out.put("platform", "android").put("sdkInt", Build.VERSION.SDK_INT)
                            .put("model", Build.MODEL).put("packageName", context.getPackageName());
                    break;
                case "storage.set":
                    prefs.edit().putString(param.getString("key"), param.optString("value")).apply();
                    break;
                case "storage.get":
                    String key = param.getString("key");
                    out.put("key", key).put("value", prefs.getString(key, null));
                    break;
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
