/*
 * Opens Android settings screens on request from Dart over "wdb_open_system_setting":
 * "openNetSetting" opens the Wi-Fi settings and "openSettings" opens this app's details page. Both
 * start the screen from the current Flutter page's activity and reply null right after
 * startActivity.
 */
package com.jalnelix.flutter.buyer_base.baseplugin.plugins;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.annotation.NonNull;

import com.jalnelix.flutter.hybridrouter.HybridRouter;
import com.jalnelix.flutter.hybridrouter.page.FlutterPageHost;

import brirozo.base.SafeFlutterPlugin;
import brirozo.base.SafeMethodCallHandler.SafeResult;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 *  打开系统设置相关插件
 * */
public class SystemSettingPlugin extends SafeFlutterPlugin {

    MethodChannel channel;

    @Override
    public void onSafeAttachedToEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        channel = new MethodChannel(binding.getBinaryMessenger(), "wdb_open_system_setting");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onSafeDetachedFromEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        channel = null;
    }

    @Override
    protected void onSafeMethodCall(@NonNull MethodCall call, @NonNull SafeResult result) throws Exception {
        // Replies null once the settings activity has been started; nothing about the settings
        // screen is reported back.
        if (call.method.equals("openNetSetting")) {
            openWifiSettings();
            result.success(null);
        }else if(call.method.equals("openSettings")){
            openAppSettings();
            result.success(null);
        }
    }

    private void openWifiSettings() {
        FlutterPageHost pageHost = HybridRouter.getInstance().getCurrentPage();
        // Needs a current page with an attached Activity, since the settings screen is started
        // from it.
        pageHost.getActivity().startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
    }

    private void openAppSettings() {
        FlutterPageHost pageHost = HybridRouter.getInstance().getCurrentPage();
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // ACTION_APPLICATION_DETAILS_SETTINGS chooses its app from a "package:" URI, so the URI is
        // built from this app's package name, for example "package:" followed by that name.
        Uri uri = Uri.fromParts("package", pageHost.getActivity().getPackageName(), null);
        intent.setData(uri);
        pageHost.getActivity().startActivity(intent);
    }
}
