/*
 * Serves the "wd_buyer_settings_notify" channel, which lets Flutter read and set three IM
 * notification switches: pop-up, sound and vibration. A first switch maps the method name to an
 * action code, and a second performs that action on the IMNotifySetting singleton with the
 * application context. Setters take a bare boolean argument and reply null; getters reply with a
 * map holding "status".
 */
package com.jalnelix.flutter.buyer_setting;

import android.content.Context;

import com.jalnelix.android.wdb.im.extent.IMNotifySetting;

import brirozo.base.SafeMethodCallHandler;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public class NotifySettingHandler extends SafeMethodCallHandler {
    /**
     * Application context from the plugin binding, passed to every IMNotifySetting call.
     */
    private final Context context;

    public static void register(FlutterPlugin.FlutterPluginBinding binding) {
        MethodChannel channel = new MethodChannel(binding.getBinaryMessenger(), "wd_buyer_settings_notify");
        channel.setMethodCallHandler(new NotifySettingHandler(binding.getApplicationContext()));
    }

    public NotifySettingHandler(Context context) {
        this.context = context;
    }

    /**
     * Action codes used only inside onSafeMethodCall: 0 to 2 set a switch and 3 to 5 read one.
     */
    private static final int ACTION_NOTIFY_POP_ACTIVE = 0;
    private static final int ACTION_NOTIFY_SOUND = 1;
    private static final int ACTION_NOTIFY_SHAKE = 2;
    private static final int ACTION_GET_NOTIFY_POP_ACTIVE = 3;
    private static final int ACTION_GET_NOTIFY_SOUND = 4;
    private static final int ACTION_GET_NOTIFY_SHAKE = 5;

    @Override
    protected void onSafeMethodCall(MethodCall methodCall, SafeResult result) throws Exception {
        // -1 matches no action, so an unknown method name falls through to notImplemented.
        int action = -1;
        switch (methodCall.method) {
            case "setNotifyActiveStatus":
                action = ACTION_NOTIFY_POP_ACTIVE;
                break;
            case "setNotifyVoiceStatus":
                action = ACTION_NOTIFY_SOUND;
                break;
            case "setNotifyShakeStatus":
                action = ACTION_NOTIFY_SHAKE;
                break;
            case "getNotifyActiveStatus":
                action = ACTION_GET_NOTIFY_POP_ACTIVE;
                break;
            case "getNotifyVoiceStatus":
                action = ACTION_GET_NOTIFY_SOUND;
                break;
            case "getNotifyShakeStatus":
                action = ACTION_GET_NOTIFY_SHAKE;
                break;
        }
        switch (action) {
            case ACTION_NOTIFY_POP_ACTIVE: {
                // The argument must itself be a Boolean, not a map; null or any other type throws
                // on the cast before a setting changes or a reply is sent.
                boolean enable = (boolean) methodCall.arguments;
                if (enable) {
                    IMNotifySetting.getInstance().openPop(context);
                } else {
                    IMNotifySetting.getInstance().closePop(context);
                }
                result.success(null);
                break;
            }
            case ACTION_NOTIFY_SOUND: {
                boolean enable = (boolean) methodCall.arguments;
                if (enable) {
                    IMNotifySetting.getInstance().openSound(context);
                } else {
                    IMNotifySetting.getInstance().closeSound(context);
                }
                result.success(null);
                break;
            }
            case ACTION_NOTIFY_SHAKE: {
                boolean enable = (boolean) methodCall.arguments;
                if (enable) {
                    IMNotifySetting.getInstance().openVibrator(context);
                } else {
                    IMNotifySetting.getInstance().closeVibrator(context);
                }
                result.success(null);
                break;
            }
            case ACTION_GET_NOTIFY_POP_ACTIVE: {
                boolean enable = IMNotifySetting.getInstance().enablePop(context);
                // All three getters share this reply shape, e.g. {"status": true}.
                Map<String, Object> resultData = new HashMap<>();
                resultData.put("status", enable);
                result.success(resultData);
                break;
            }
            case ACTION_GET_NOTIFY_SOUND: {
                boolean enable = IMNotifySetting.getInstance().isSoundEnable(context);
                Map<String, Object> resultData = new HashMap<>();
                resultData.put("status", enable);
                result.success(resultData);
                break;
            }
            case ACTION_GET_NOTIFY_SHAKE: {
                boolean enable = IMNotifySetting.getInstance().isVibratorEnable(context);
                Map<String, Object> resultData = new HashMap<>();
                resultData.put("status", enable);
                result.success(resultData);
                break;
            }
            default:
                result.notImplemented();
                break;
        }
    }
}
