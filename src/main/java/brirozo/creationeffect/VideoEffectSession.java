/*
 * Renders one effect material at a time into a Flutter SurfaceTexture through a DynamicPlayer. The
 * session holds the current texture entry and event sink, and replaceEffect and loadEffect release
 * the previous texture before adopting a new one. loadEffect also releases any earlier player and
 * then answers the pending "play" result asynchronously: setSource resolves the material, its
 * resource path is loaded into the texture, and the reply goes out when playback starts. release
 * frees the player and texture, and pause only forwards to the player.
 */
package brirozo.creationeffect;

import android.graphics.SurfaceTexture;
import android.text.TextUtils;

import com.jalnelix.android.lib.media.materialbox.MaterialResourceCallback;
import com.jalnelix.android.lib.media.materialbox.model.FilterMaterial;
import com.jalnelix.android.lib.media.ugckit.video.player.DynamicPlayer;
import com.qualator.vd_creation_effect.BufferedEventSink;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.view.TextureRegistry;

import java.util.HashMap;
import java.util.Map;

/**
 * 功能描述:在SurfaceTexture上播放特效素材
 */
class VideoEffectSession {
    /**
     * The texture the session currently owns; it is released whenever another entry replaces it,
     * and on release.
     */
    TextureRegistry.SurfaceTextureEntry textureEntry;
    /**
     * Construction size. loadEffect builds each DynamicPlayer with it, while the texture buffer
     * takes the size sent with "play".
     */
    int width;
    int height;
    /**
     * Sink for "loaded" events; replaceEffect and loadEffect swap it to the latest caller's sink.
     */
    BufferedEventSink eventSink;
    private DynamicPlayer player;

    public VideoEffectSession(int width, int height, BufferedEventSink eventSink, TextureRegistry.SurfaceTextureEntry entry) {
        this.width = width;
        this.height = height;
        this.textureEntry = entry;
        this.eventSink = eventSink;

    }

    public void replaceEffect(BufferedEventSink eventSink, TextureRegistry.SurfaceTextureEntry entry) {
        if (textureEntry != null) {
            // Release the old texture first, so the session only ever owns the newest entry.
            textureEntry.release();
        }
        this.eventSink = eventSink;
        this.textureEntry = entry;
    }

    public void loadEffect(MethodCall call, MethodChannel.Result result, BufferedEventSink eventSink, TextureRegistry.SurfaceTextureEntry entry) {
        // The previous player and texture are released before the new load, so the entry passed in
        // must be a fresh one.
        if (player != null) {
            player.release();
        }
        if (textureEntry != null) {
            textureEntry.release();
        }
        this.textureEntry = entry;
        this.eventSink = eventSink;
        final int width = ((Number) call.argument("width")).intValue();
        int height = ((Number) call.argument("height")).intValue();
        // effectId and assetUrl go to setSource, which resolves the material and calls back with
        // it or with a failure.
        long effectId = ((Number) call.argument("effectId")).longValue();
        String assetUrl = call.argument("assetUrl");

        // The player uses the construction size, not the width and height from this call.
        player = new DynamicPlayer(this.width, this.height);
        player.setSource(effectId, assetUrl, new MaterialResourceCallback<FilterMaterial>() {
            @Override
            public void onSuccess(FilterMaterial data) {
                handleMaterial(data);
            }

            public void handleMaterial(FilterMaterial material) {
                String resourcePath = material.getResourcePath();
                // A material without a resource path answers through success with an error map
                // whose code is "400", and nothing is played.
                if (TextUtils.isEmpty(resourcePath)) {
                    Map<String, Object> map = new HashMap<>();
                    map.put("textureId", textureEntry.id());
                    map.put("errorCode", "400");
                    map.put("errorMessage", "no resPath");
                    result.success(map);
                    return;
                }
                if (player != null) {
                    // If the texture or its SurfaceTexture is null by the time the material
                    // resolves, the method returns without replying.
                    if (textureEntry == null || textureEntry.surfaceTexture() == null) {
                        return;
                    }
                    SurfaceTexture surfaceTexture = textureEntry.surfaceTexture();
                    // The buffer takes the size sent with "play"; for example, 720 by 1280 from
                    // the call gives a 720x1280 buffer, whatever size the player was built with.
                    surfaceTexture.setDefaultBufferSize(width, height);
                    player.loadRes(surfaceTexture, resourcePath, new DynamicPlayer.PlayerListener() {
                        @Override
                        public void onPlayStart() {
                            Map<String, Object> map = new HashMap<>();
                            map.put("textureId", textureEntry.id());
                            result.success(map);
                            map = new HashMap<>();
                            map.put("event", "loaded");
                            map.put("textureId", textureEntry.id());
                            VideoEffectSession.this.eventSink.success(map);
                        }
                    });
                }
            }

            @Override
            public void onFail(int code, String msg) {
                // One reply: the error, with the texture id and code in its details.
                Map<String, Object> map = new HashMap<>();
                map.put("textureId", textureEntry.id());
                map.put("errorCode", "" + code);
                map.put("errorMessage", msg);
                result.error("" + code, msg, map);
            }
        });

    }

    /**
     * Releases the player and texture but keeps their references; the plugin sets its session
     * field to null right after each release.
     */
    public void release() {
        if (player != null) {
            player.release();
        }
        if (textureEntry != null) {
            this.textureEntry.release();
        }
    }

    public void pause() {
        // Does nothing until a "play" call has created a player.
        if (player != null) {
            player.pause();
        }
    }
}
