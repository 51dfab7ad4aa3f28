/*
 * Bridges a config center to Flutter over a JSON-codec channel. "getConfig" reads one config
 * synchronously as a string. The add and remove calls keep one listener per key, and a listener
 * pushes each change back to Dart as an "onConfigChanged" call. The listeners map is the record of
 * what is registered. Detach unregisters every entry while the context is still set, then clears
 * the channel and the context.
 */
package com.jalnelix.flutter.buyer_base.baseplugin.plugins;

import android.content.Context;

import androidx.annotation.NonNull;

import com.qualator.configcenter.ConfigCenter;

import brirozo.base.SafeFlutterPlugin;
import brirozo.base.SafeMethodCallHandler.SafeResult;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.JSONMethodCodec;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class NativeConfigPlugin extends SafeFlutterPlugin {
    private static MethodChannel channel;
    private Context context;
    /**
     * Keyed by config name, with at most one listener per key, so repeated adds for the same key
     * register only once.
     */
    private final HashMap<String, ConfigCenter.OnConfigChangedListener> listeners = new HashMap<>();

    @Override
    public void onSafeAttachedToEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        channel = new MethodChannel(binding.getBinaryMessenger(), "wdb_native_config_channel", JSONMethodCodec.INSTANCE);
        channel.setMethodCallHandler(this);
        context = binding.getApplicationContext();
    }

    @Override
    public void onSafeDetachedFromEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        // The listeners push through the channel, so they leave the config center with it.
        for (ConfigCenter.OnConfigChangedListener listener : listeners.values()) {
            ConfigCenter.getInstance().removeConfigChangedListener(context, listener);
        }
        listeners.clear();
        channel = null;
        context = null;
    }

    @Override
    protected void onSafeMethodCall(@NonNull MethodCall call, @NonNull SafeResult result) throws JSONException {
        switch (call.method) {
            case "getConfig": {
                // JSONMethodCodec delivers the arguments as an org.json JSONObject. Its getString
                // throws JSONException for a missing key, and that exception leaves the method.
                JSONObject arguments = (JSONObject) call.arguments;
                String configName = arguments.getString("configName");
                configName = configName == null ? "" : configName;
                try {
                    // Any failure inside the config center answers null rather than an error.
                    result.success(ConfigCenter.getInstance().getConfigSync(context, configName, String.class));
                } catch (Exception e) {
                    result.success(null);
                }
                break;
            }
            case "addConfigChangedListener": {
                JSONObject arguments = (JSONObject) call.arguments;
                String configName = arguments.getString("key");
                if (!listeners.containsKey(configName)) {
                    // Each listener forwards the key the config center reports along with the new
                    // value, so one Dart handler can serve all keys.
                    ConfigCenter.OnConfigChangedListener listener = new ConfigCenter.OnConfigChangedListener() {
                        @Override
                        public void configChanged(String key, Object value) {
                            notifyConfigChanged(key, value);
                        }
                    };
                    listeners.put(configName, listener);
                    try {
                        ConfigCenter.getInstance().addConfigChangedListener(context, configName, listener);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                result.success(null);
                break;
            }
            case "removeConfigChangedListener": {
                JSONObject arguments = (JSONObject) call.arguments;
                String key = arguments.getString("key");
                // remove returns the stored listener or null. An unknown key therefore answers
                // success without calling the config center.
                ConfigCenter.OnConfigChangedListener listener = listeners.remove(key);
                if (listener != null) {
                    try {
                        ConfigCenter.getInstance().removeConfigChangedListener(context, listener);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                result.success(null);
                break;
            }
            default:
                result.notImplemented();
                break;
        }
    }

    /**
     * Values travel as strings and null becomes an empty string; for example, a value of 42
     * arrives in Dart as "42". It sends through the static channel field, which the latest attach
     * sets.
     */
    private void notifyConfigChanged(String key, Object value) {
        HashMap args = new HashMap();
        args.put("key", key);
        if (value == null) {
            args.put("value", "");
        } else {
            args.put("value", value.toString());
        }
        channel.invokeMethod("onConfigChanged", args);
    }
}
