/*
 * Plays a music material with a MusicPlayer and streams its captured audio wave to Flutter.
 * loadMusic points the session at the caller's sink, creates the player and attaches the wave
 * listener on first use, and resolves the material through setSource. On success, onMusicLoaded
 * pauses any current playback, loads the path, replies with the eventKeyId and sends "loaded".
 * Wave and "loaded" events go to whichever sink is current when they fire. release drops the
 * player, so the next loadMusic builds a new one.
 */
package brirozo.creationmusic;

import com.jalnelix.android.lib.media.materialbox.MaterialResourceCallback;
import com.jalnelix.android.lib.media.materialbox.model.MusicMaterial;
import com.jalnelix.android.lib.media.ugckit.video.player.MusicPlayer;
import com.qualator.vd_creation_effect.BufferedEventSink;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

/**
 * 功能描述:播放音乐素材并回传音频波形
 */
class MusicEffectSession {

    /**
     * Key from the last "play" call, echoed in its replies and events.
     */
    long eventKeyId;

    MusicPlayer musicPlayer;
    BufferedEventSink eventSink;
    /**
     * One listener is shared by every player this session creates, and it reads eventSink at
     * callback time.
     */
    private MusicPlayer.OnSetMusicListener waveListener = new MusicPlayer.OnSetMusicListener() {
        @Override
        public void onAudioWaveCaptureCallback(byte[] wave) {
            int[] w = new int[wave.length];
            for (int i = 0; i < wave.length; i++) {
                // Signed bytes from -128 to 127 shift to 0 to 255; for example, -128 becomes 0 and
                // 127 becomes 255.
                w[i] = wave[i] + 128;  //归一化
            }
            Map<String, Object> map = new HashMap<>();
            map.put("event", "audioWave");
            map.put("value", w);
            eventSink.success(map);
        }

    };

    public MusicEffectSession(BufferedEventSink eventSink) {
        this.eventSink = eventSink;
    }

    public void setEventSink(BufferedEventSink eventSink) {
        this.eventSink = eventSink;
    }

    public void loadMusic(final MethodCall call, final MethodChannel.Result result, BufferedEventSink eventSink) {
        this.eventSink = eventSink;
        long effectId = ((Number) call.argument("effectId")).longValue();
        String assetUrl = call.argument("assetUrl");
        // The key is stored on the session, so a later "play" for another key changes what replies
        // and events report.
        eventKeyId = ((Number) call.argument("eventKeyId")).longValue();

        // The player is created on first use and reused across plays until release nulls it.
        if (musicPlayer == null) {
            musicPlayer = new MusicPlayer();
            musicPlayer.setOnSetMusicListener(waveListener);
        }
        musicPlayer.setSource(effectId, assetUrl, new MaterialResourceCallback<MusicMaterial>() {
            @Override
            public void onSuccess(MusicMaterial data) {
                handleMaterial(data);
            }

            public void handleMaterial(MusicMaterial material) {
                onMusicLoaded(result, material.getPath(), true);
            }

            @Override
            public void onFail(int code, String msg) {
                Map<String, Object> map = new HashMap<>();
                map.put("errorCode", "" + code);
                map.put("errorMessage", msg);
                map.put("eventKeyId", eventKeyId);
                // Failures reply through success with an error map carrying the key, not through
                // result.error.
                result.success(map);
            }
        });
    }


    private void onMusicLoaded(MethodChannel.Result result, String path, boolean play) {
        // Any current playback is paused through userPause before the new path is loaded.
        if (musicPlayer.isPlaying()) {
            pause();
        }
        musicPlayer.loadRes(path);
        Map<String, Object> map = new HashMap<>();
        map.put("eventKeyId", eventKeyId);
        // The call is answered first, then "loaded" is sent on the current sink.
        result.success(map);
        map = new HashMap<>();
        map.put("event", "loaded");
        map.put("eventKeyId", eventKeyId);
        eventSink.success(map);

    }


    public void release() {
        if (musicPlayer != null) {
            // Nulling the player lets a later loadMusic build a fresh one and attach the wave
            // listener again.
            musicPlayer.release();
            musicPlayer = null;
        }
    }

    public void pause() {
        if (musicPlayer != null) {
            // userPause is the call used here; with no player the method does nothing.
            musicPlayer.userPause();
        }
    }
}
