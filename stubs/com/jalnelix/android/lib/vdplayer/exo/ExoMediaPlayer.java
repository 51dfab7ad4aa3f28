// Stand-in for the maker's video player library (vdplayer): the Exo-backed player, reporting the first
// frame once playback first starts after preparing.
package com.jalnelix.android.lib.vdplayer.exo;

import com.jalnelix.android.lib.vdplayer.player.OnFirstFrameListener;
import com.jalnelix.android.lib.vdplayer.player.SimpleMediaPlayer;

public class ExoMediaPlayer extends SimpleMediaPlayer {
    private OnFirstFrameListener firstFrameListener;
    private boolean firstFrameShown;

    public void setOnFirstFrameListener(OnFirstFrameListener listener) {
        firstFrameListener = listener;
    }

    @Override
    public void prepareAsync() {
        if (!prepared) {
            firstFrameShown = false;
        }
        super.prepareAsync();
    }

    @Override
    protected void onStarted() {
        if (!firstFrameShown && firstFrameListener != null) {
            firstFrameShown = true;
            firstFrameListener.onFirstFrame(this);
        }
    }
}
