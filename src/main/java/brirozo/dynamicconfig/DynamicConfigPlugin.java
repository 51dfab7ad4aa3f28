/*
 * Exposes a single call, "convertUrl", on a Flutter method channel. Its argument is cast to String
 * and handed to DynamicConfigManager, and whatever comes back is returned to Dart; any other
 * method name gets a not-implemented reply.
 */
package brirozo.dynamicconfig;

import com.jalnelix.android.lib.vdynamic.config.DynamicConfigManager;

import brirozo.base.SafeFlutterPlugin;
import brirozo.base.SafeMethodCallHandler;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class DynamicConfigPlugin extends SafeFlutterPlugin {
    /**
     * Static, so one channel reference is shared by every instance of this plugin: a later attach
     * replaces it and any detach clears it.
     */
    private static MethodChannel channel;

    @Override
    public void onSafeAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
        channel = new MethodChannel(binding.getBinaryMessenger(), "vd_dynamic_config_channel");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onSafeDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        channel = null;
    }

    @Override
    protected void onSafeMethodCall(MethodCall call, SafeMethodCallHandler.SafeResult result) {
        switch (call.method) {
            case "convertUrl":
                // The cast throws ClassCastException when the argument is not a String; a null
                // argument passes the cast and goes to the manager as null.
                result.success(DynamicConfigManager.INSTANCE.getDataFromConfig((String) call.arguments));
                break;
            default:
                result.notImplemented();
                break;
        }
    }
}
