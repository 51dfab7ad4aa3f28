// Stands in for the live-streaming SDK's TXLivePlayer: a plain player that hands the url and type to
// its view and reports play events on the main looper (no decoding).
package com.tencent.rtmp;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.rtmp.ui.TXCloudVideoView;

public class TXLivePlayer {
    /** Event the SDK reports once a stream begins to play. */
    private static final int PLAY_EVT_PLAY_BEGIN = 2004;

    private final Handler main = new Handler(Looper.getMainLooper());
    private TXCloudVideoView view;
    private ITXLivePlayListener listener;
    private TXLivePlayConfig config;
    private int renderRotation;
    private int renderMode;
    private boolean mute;
    private boolean playing;

    public TXLivePlayer(Context context) {
    }

    public void setRenderRotation(int rotation) {
        renderRotation = rotation;
    }

    public void setRenderMode(int mode) {
        renderMode = mode;
    }

    public void setMute(boolean mute) {
        this.mute = mute;
    }

    public void setConfig(TXLivePlayConfig config) {
        this.config = config;
    }

    public void setPlayerView(TXCloudVideoView view) {
        this.view = view;
    }

    public void setPlayListener(ITXLivePlayListener listener) {
        this.listener = listener;
    }

    /** 0 when the stream starts; -1 for an empty url, -2 for an unknown type (0-6 as the SDK's types). */
    public int startPlay(String url, int type) {
        if (url == null || url.isEmpty()) {
            return -1;
        }
        if (type < 0 || type > 6) {
            return -2;
        }
        playing = true;
        if (view != null) {
            view.playUrl = url;
            view.playType = type;
        }
        final ITXLivePlayListener l = listener;
        main.post(() -> {
            if (playing && l != null) {
                l.onPlayEvent(PLAY_EVT_PLAY_BEGIN, new Bundle());
            }
        });
        return 0;
    }

    public boolean isPlaying() {
        return playing;
    }

    public int stopPlay(boolean clearLastFrame) {
        playing = false;
        if (view != null) {
            view.playUrl = null;
        }
        return 0;
    }
}
