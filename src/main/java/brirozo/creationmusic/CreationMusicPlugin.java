/*
 * Exposes music-material playback to Flutter over a method channel, without textures. "create"
 * registers a buffered event sink under a fresh counter-based eventKeyId and opens an event
 * channel named with it. "play", "pause" and "dispose" then act on the one shared
 * MusicEffectSession, and each "create" hands that session the new sink. The session is released
 * when the last key is disposed, on "init", or when the plugin detaches.
 */
package brirozo.creationmusic;

import android.util.Log;

import com.jalnelix.android.lib.media.materialbox.MaterialBoxManager;
import com.jalnelix.android.lib.media.materialbox.MaterialResourceCallback;
import com.jalnelix.android.lib.media.materialbox.model.MusicMaterial;
import com.qualator.vd_creation_effect.BufferedEventSink;

import brirozo.base.SafeFlutterPlugin;
import brirozo.base.SafeMethodCallHandler;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

/**
 * 功能描述:代理 创作SDK 音乐素材的播放
 */
public class CreationMusicPlugin extends SafeFlutterPlugin {

    /**
     * Set on attach and cleared on detach; the event channels opened in "create" and closed in
     * "dispose" use its messenger.
     */
    private FlutterPlugin.FlutterPluginBinding binding;
    /**
     * 当前共用的播放Session
     */
    private MusicEffectSession session;

    /**
     * 曾经注册的effect session,按eventKeyId索引,在flutter端退出时清空
     */
    private Map<Long, BufferedEventSink> effectsById = new HashMap<>();

    /**
     * Source of eventKeyIds. Neither "init" nor detach resets it, so keys keep rising across
     * sessions until the counter wraps.
     */
    private long keyCounter = 0;

    @Override
    public void onSafeAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
        this.binding = binding;
        MethodChannel methodChannel = new MethodChannel(binding.getBinaryMessenger(), "com.jalnelix.flutter/creationMusic");
        Log.i("creationMusicPlugin", " register with invoked: ");
        methodChannel.setMethodCallHandler(this);
    }


    @Override
    public void onSafeDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        dispose();
        this.binding = null;
    }


    @Override
    protected void onSafeMethodCall(MethodCall call, SafeMethodCallHandler.SafeResult result) throws Exception {

        // No texture registry is needed here, so every call goes straight to dispatch.
        switch (call.method) {
            case "init":
                // init releases the shared session and ends every registered stream, then replies
                // null.
                releaseResources();
                result.success(null);
                break;
            case "create":
                final BufferedEventSink eventSink = new BufferedEventSink();
                //有了的话替换 新eventSink
                if (session == null) {
                    // The first "create" builds the shared session; later ones only point it at
                    // the new sink, so wave and "loaded" events go to the newest stream until a
                    // "play" selects another.
                    session = new MusicEffectSession(eventSink);
                } else {
                    session.setEventSink(eventSink);
                }

                // Keys start at 1 and wrap back to 1: if the counter is Long.MAX_VALUE - 1, the
                // increment reaches MAX_VALUE and the check resets it to 1, so 0 and MAX_VALUE are
                // never issued.
                keyCounter = keyCounter + 1;
                if (keyCounter >= Long.MAX_VALUE) {
                    keyCounter = 1;
                }
                long eventKeyId = keyCounter;
                effectsById.put(eventKeyId, eventSink);
                // The channel name ends with the key, so Dart subscribes using the eventKeyId from
                // the reply; listen and cancel attach or detach the Flutter sink.
                new EventChannel(binding.getBinaryMessenger(), "com.jalnelix.flutter/creation_music/effectEvents" + keyCounter).setStreamHandler(new EventChannel.StreamHandler() {
                    @Override
                    public void onListen(Object o, EventChannel.EventSink sink) {
                        eventSink.setSink(sink);
                    }

                    @Override
                    public void onCancel(Object o) {
                        eventSink.setSink(null);
                    }

                });

                // effectId is optional here. When it is present, the detail request is made with
                // the fixed type argument "7", and the reply below does not wait for it.
                if (call.hasArgument("effectId")) {
                    long effectId = ((Number) call.argument("effectId")).longValue();
                    // 只请求素材详情, 不处理回调结果
                    MaterialBoxManager.getInstance().getMaterialDetail("7", effectId, new MaterialResourceCallback<MusicMaterial>() {
                        @Override
                        public void onSuccess(MusicMaterial data) {
                            handleMaterial(data);
                        }

                        public void handleMaterial(MusicMaterial material) {

                        }

                        @Override
                        public void onFail(int code, String msg) {

                        }
                    });
                }

                HashMap<Object, Object> reply = new HashMap<>();
                reply.put("eventKeyId", eventKeyId);
                // The key is replied before "initialized" is pushed onto its stream.
                result.success(reply);
                Map<String, String> map = new HashMap<>();
                map.put("event", "initialized");
                eventSink.success(map);
                break;
            default:
                // 其余的命令需要带eventKeyId
                if (!call.hasArgument("eventKeyId") || session == null) {
                    // Every call except "init" and "create" needs an eventKeyId and a live
                    // session.
                    result.error("effectPlayer == null", "No video player associated call.method:" + call.method, null);
                    return;
                }
                // 单体命令入口
                handleMusicCall(call, result);
                break;
        }

    }

    /**
     * 控制其中一个effect session的方法接口
     */
    private void handleMusicCall(MethodCall call, MethodChannel.Result result) {
        // The key comes back from Dart as an Integer or a Long, so it is read as a Number and
        // widened to match the Long map keys.
        long eventKeyId = ((Number) call.argument("eventKeyId")).longValue();
        BufferedEventSink eventSink = effectsById.get(eventKeyId);
        // Keys never issued, already disposed, or cleared by "init" fail here.
        if (eventSink == null) {
            result.error("effectPlayer == null", "No video player associated call.method:" + call.method, null);
            return;
        }
        switch (call.method) {
            case "play":
                if (session != null) {
                    // loadMusic answers the result asynchronously, once the material resolves or
                    // fails.
                    session.loadMusic(call, result, eventSink);
                } else {
                    Map<String, String> map = new HashMap<>();
                    map.put("errorCode", "400");
                    map.put("errorMessage", "Unknown effectId : " + "No effect associated with effectId " + " call.method:" + call.method);
                    result.success(map);
                }
                break;
            case "pause":
                if (session != null) {
                    session.pause();
                }
                // "pause" replies null even when no music is loaded.
                result.success(null);
                break;
            case "dispose":
                // Ends this key's stream, forgets the key and unregisters its channel handler by
                // setting null under the same name.
                eventSink.endOfStream();
                effectsById.remove(eventKeyId);
                new EventChannel(binding.getBinaryMessenger(), "com.jalnelix.flutter/creation_music/effectEvents" + eventKeyId).setStreamHandler(null);
                // The session is released only when no keys remain; for example, with keys 1 and 2
                // open, disposing 1 keeps the player.
                if (effectsById.size() == 0) {
                    if (session != null) {
                        session.release();
                        session = null;
                    }
                }
                result.success(null);
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    private void dispose() {
        releaseResources();
    }

    /**
     * Exceptions during release are printed and swallowed, so "init" still replies and detach
     * still clears the binding.
     */
    private void releaseResources() {
        try {
            if (session != null) {
                session.release();
                session = null;
            }
            if (effectsById != null) {
                for (BufferedEventSink sink : effectsById.values()) {
                    if (sink != null) {
                        sink.endOfStream();
                    }
                }
                effectsById.clear();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
