/*
 * Exposes effect-material preview to Flutter over a method channel. "create" allocates a Flutter
 * texture and a buffered event stream, both keyed by the texture id. "play" loads an effect into a
 * texture, "pause" pauses it, and "dispose" ends one stream. Every stream shares a single
 * VideoEffectSession: the first "create" builds it, and each later "create" hands it the new sink
 * and texture and releases the previous texture. The session is released when the last registered
 * id is disposed, on "init", or when the plugin detaches. Every call except "init" and "create"
 * must carry a textureId that "create" returned.
 */
package brirozo.creationeffect;

import android.util.Log;

import com.qualator.vd_creation_effect.BufferedEventSink;

import brirozo.base.SafeFlutterPlugin;
import brirozo.base.SafeMethodCallHandler;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.view.TextureRegistry;

import java.util.HashMap;
import java.util.Map;

/**
 * 功能描述:代理 创作SDK 素材预览库的调用
 */
public class CreationEffectPlugin extends SafeFlutterPlugin {

    /**
     * Set on attach and cleared on detach; onSafeMethodCall reads the texture registry and the
     * messenger for event channels from it.
     */
    private FlutterPlugin.FlutterPluginBinding binding;
    /**
     * 当前共用的播放Session
     */
    private VideoEffectSession session;

    /**
     * 曾经注册的effect session,按textureId索引,在flutter端退出时清空
     */
    private Map<Long, BufferedEventSink> effectsById = new HashMap<>();

    @Override
    public void onSafeAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
        this.binding = binding;
        MethodChannel methodChannel = new MethodChannel(binding.getBinaryMessenger(), "com.jalnelix.flutter/creationEffect");
        Log.i("creationEffectPlugin", " register with invoked: ");
        methodChannel.setMethodCallHandler(this);
    }


    @Override
    public void onSafeDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        // Release the shared session and end every open stream before dropping the binding, so no
        // player or texture stays registered after detach.
        dispose();
        this.binding = null;
    }


    @Override
    protected void onSafeMethodCall(MethodCall call, SafeMethodCallHandler.SafeResult result) throws Exception {
        // The registry is read on every call because "create" and "play" both allocate textures
        // from it; when it is null, every method, including "init", fails with no_activity.
        TextureRegistry textures = binding.getTextureRegistry();
        if (textures == null) {
            result.error("no_activity", "video_player plugin requires a foreground activity", null);
            return;
        }
        // Calls whose method name ends in "position" are not logged; every other method name is.
        if (!call.method.endsWith("position")) {
            Log.i("creationEffectPlugin", " method call: " + call.method);
        }
        switch (call.method) {
            case "init":
                // init releases the shared session and ends every registered stream, then replies
                // null.
                releaseResources();
                result.success(null);
                break;
            case "create":
                // Each "create" allocates a fresh texture, and its id becomes the key for the
                // event sink, for the event channel name and for every later call.
                TextureRegistry.SurfaceTextureEntry surfaceTextureEntry = textures.createSurfaceTexture();

                // width and height only size a newly built session; when a session already exists
                // they are read but not used, and the session keeps its construction size.
                final int width = call.argument("width");

                int height = call.argument("height");

                // Events are sent to this sink before Dart can have subscribed to its channel; the
                // stream handler below only sets or clears the Flutter sink behind it.
                final BufferedEventSink eventSink = new BufferedEventSink();
                //有了的话替换 新eventSink
                if (session == null) {
                    session = new VideoEffectSession(width, height, eventSink, surfaceTextureEntry);
                } else {
                    // With a session already present, its previous texture is released and it
                    // switches to this sink and texture. The earlier textureId stays in
                    // effectsById, so "pause" and "dispose" with that id still act on the shared
                    // session.
                    session.replaceEffect(eventSink, surfaceTextureEntry);
                }

                long textureId = surfaceTextureEntry.id();
                effectsById.put(textureId, eventSink);
                // Each texture gets its own event channel whose name ends with the texture id;
                // listening attaches the Flutter sink to the buffered sink and cancelling detaches
                // it.
                new EventChannel(binding.getBinaryMessenger(), "com.jalnelix.flutter/creation_effect/effectEvents" + surfaceTextureEntry.id()).setStreamHandler(new EventChannel.StreamHandler() {
                    @Override
                    public void onListen(Object o, EventChannel.EventSink sink) {
                        eventSink.setSink(sink);
                    }

                    @Override
                    public void onCancel(Object o) {
                        eventSink.setSink(null);
                    }
                });
                HashMap<Object, Object> reply = new HashMap<>();
                reply.put("textureId", textureId);
                // The textureId is replied before "initialized" is pushed, so Dart can build the
                // event channel name from the reply.
                result.success(reply);
                Map<String, String> map = new HashMap<>();
                map.put("event", "initialized");
                eventSink.success(map);
                break;
            default:
                // 其余的命令需要带textureId
                if (!call.hasArgument("textureId") || session == null) {
                    // Rejects calls without a textureId, or with no live session, for example
                    // "pause" after the last id was disposed.
                    result.error("effectPlayer == null", "No video player associated call.method:" + call.method, null);
                    return;
                }

                // 单体命令入口
                handlePlayerCall(call, result, textures);
                break;


        }

    }

    /**
     * 控制其中一个effect session的方法接口
     */
    private void handlePlayerCall(MethodCall call, MethodChannel.Result result, TextureRegistry textures) {
        // Dart integers arrive as an Integer or a Long depending on size, so the id is read as a
        // Number and widened to match the Long map keys.
        long textureId = ((Number) call.argument("textureId")).longValue();
        BufferedEventSink eventSink = effectsById.get(textureId);
        // An id never returned by "create", already disposed, or cleared by "init" is rejected
        // here.
        if (eventSink == null) {
            result.error("effectPlayer == null", "No video player associated call.method:" + call.method, null);
            return;
        }
        switch (call.method) {
            case "play":
                if (session != null) {
                    // "play" allocates another texture, and loadEffect releases the session's
                    // current one before rendering into it. The reply sent on play start carries
                    // this new texture's id.
                    TextureRegistry.SurfaceTextureEntry entry = textures.createSurfaceTexture();
                    session.loadEffect(call, result, eventSink, entry);
                } else {
                    Map<String, String> map = new HashMap<>();
                    map.put("errorCode", "500");
                    map.put("errorMessage", "Unknown effectId:" + "No effect associated with effectId " + " call.method:" + call.method);
                    // This branch reports its error map through success, not result.error, so Dart
                    // receives it as a normal result.
                    result.success(map);
                }

                break;
            case "pause":
                if (session != null) {
                    session.pause();
                }
                // "pause" replies null whether or not a player has been loaded.
                result.success(null);
                break;
            case "dispose":
                // "dispose" ends this id's stream and forgets the id, then removes the channel's
                // handler by setting null under the same channel name.
                eventSink.endOfStream();
                effectsById.remove(textureId);
                new EventChannel(binding.getBinaryMessenger(), "com.jalnelix.flutter/creation_effect/effectEvents" + textureId).setStreamHandler(null);
                // The shared session is released only when no ids remain; for example, after two
                // creates, disposing one keeps the session alive.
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
     * Releases the session, then ends and clears every stream. Any exception is printed and
     * swallowed, so "init" still replies and detach still clears the binding.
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
