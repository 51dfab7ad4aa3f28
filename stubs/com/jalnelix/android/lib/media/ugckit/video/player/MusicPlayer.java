// Stand-in for the maker's creation kit (ugckit) music player. It resolves the music resource (the
// given url, else the material detail of the id), reads a PCM WAV file and, while playing, hands the
// wave capture listener 128 signed 8-bit samples per 50 ms of audio on the main looper.
package com.jalnelix.android.lib.media.ugckit.video.player;

import android.os.Handler;
import android.os.Looper;

import com.jalnelix.android.lib.media.materialbox.MaterialBoxManager;
import com.jalnelix.android.lib.media.materialbox.MaterialResourceCallback;
import com.jalnelix.android.lib.media.materialbox.model.MusicMaterial;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;

public class MusicPlayer {
    private static final int FRAME_MS = 50;
    private static final int CAPTURE_SIZE = 128;
    private final Handler main = new Handler(Looper.getMainLooper());
    private OnSetMusicListener listener;
    private byte[] samples = new byte[0];
    private int samplesPerFrame = 1;
    private int cursor;
    private boolean playing;
    private final Runnable tick = this::capture;

    public interface OnSetMusicListener {
        void onAudioWaveCaptureCallback(byte[] wave);
    }

    public void setOnSetMusicListener(OnSetMusicListener listener) {
        this.listener = listener;
    }

    public void setSource(long id, String url, MaterialResourceCallback<MusicMaterial> callback) {
        MaterialBoxManager.getInstance().getMaterial("7", id, url, callback);
    }

    public boolean isPlaying() {
        return playing;
    }

    /** Loads a WAV (8-bit unsigned or 16-bit signed PCM, channel 0 used) and starts playing it. */
    public void loadRes(String path) {
        userPause();
        try {
            ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(Paths.get(path))).order(ByteOrder.LITTLE_ENDIAN);
            wav.position(12);
            int channels = 1, rate = 8000, bits = 8;
            while (wav.remaining() >= 8) {
                String id = new String(new byte[]{wav.get(), wav.get(), wav.get(), wav.get()}, "ISO-8859-1");
                int size = wav.getInt();
                int start = wav.position();
                if (id.equals("fmt ")) {
                    wav.getShort();
                    channels = wav.getShort();
                    rate = wav.getInt();
                    wav.position(start + 14);
                    bits = wav.getShort();
                } else if (id.equals("data")) {
                    int frame = channels * bits / 8;
                    samples = new byte[Math.min(size, wav.remaining()) / frame];
                    for (int i = 0; i < samples.length; i++) {
                        int at = start + i * frame;
                        samples[i] = bits == 8 ? (byte) ((wav.get(at) & 0xff) - 128) : wav.get(at + 1);
                    }
                }
                wav.position(Math.min(wav.limit(), start + size + (size & 1)));
            }
            samplesPerFrame = Math.max(1, rate * FRAME_MS / 1000);
        } catch (IOException e) {
            samples = new byte[0];
        }
        cursor = 0;
        playing = samples.length > 0;
        if (playing) {
            main.postDelayed(tick, FRAME_MS);
        }
    }

    private void capture() {
        if (!playing) {
            return;
        }
        byte[] wave = new byte[CAPTURE_SIZE];
        for (int i = 0; i < CAPTURE_SIZE; i++) {
            int at = cursor + i * samplesPerFrame / CAPTURE_SIZE;
            wave[i] = at < samples.length ? samples[at] : 0;
        }
        cursor += samplesPerFrame;
        if (listener != null) {
            listener.onAudioWaveCaptureCallback(wave);
        }
        if (cursor < samples.length) {
            main.postDelayed(tick, FRAME_MS);
        } else {
            playing = false;
        }
    }

    public void userPause() {
        playing = false;
        main.removeCallbacks(tick);
    }

    public void release() {
        userPause();
        samples = new byte[0];
    }
}
