/*
 * Hands the emoticon configuration to Flutter over "wdb_native_emoji_channel". On
 * "getEmoticonConfig" it fetches the whole emoticon map from the emoticon manager, using the app
 * context, and replies with it serialised as one JSON string.
 */
package com.jalnelix.flutter.buyer_base.baseplugin.plugins;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSONObject;
import com.jalnelix.android.wdb.business.tool.AppUtil;
import com.jalnelix.lib.emojimanager.WdbEmoticonManager;

import brirozo.base.SafeFlutterPlugin;
import brirozo.base.SafeMethodCallHandler.SafeResult;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

public class EmojiPlugin extends SafeFlutterPlugin {

    MethodChannel channel;

    @Override
    public void onSafeAttachedToEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        channel = new MethodChannel(binding.getBinaryMessenger(), "wdb_native_emoji_channel");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onSafeDetachedFromEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        channel = null;
    }

    @Override
    protected void onSafeMethodCall(@NonNull MethodCall call, @NonNull SafeResult result) throws Exception {
        switch (call.method) {
            case "getEmoticonConfig": {
                sendEmojiConfig(result);
                break;
            }
        }
    }

    /**
     * A null or empty map answers an empty string, not "{}". Any exception while fetching or
     * serialising answers error code "-1" instead of a value.
     */
    private void sendEmojiConfig(@NonNull SafeResult result) {
        try {
            Map config = WdbEmoticonManager.Manager.getAllEmoticonMap(AppUtil.getAppContext());
            if (config == null || config.isEmpty()) {
                result.success("");
            } else {
                // fastjson wraps the raw map and writes it out, so the Dart side has to parse the
                // string itself.
                result.success(new JSONObject(config).toJSONString());
            }
        } catch (Exception e) {
            e.printStackTrace();
            result.error("-1", "获取emoji配置失败", null);
        }
    }
}
