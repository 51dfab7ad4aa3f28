// Stand-in for the maker's video player library (vdplayer): first rendered frame callback.
package com.jalnelix.android.lib.vdplayer.player;

public interface OnFirstFrameListener {
    void onFirstFrame(IMediaPlayer mp);
}
