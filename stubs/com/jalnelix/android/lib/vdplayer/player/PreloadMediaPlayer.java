// Stand-in for the maker's video player library (vdplayer): a player handed out by the preloader.
package com.jalnelix.android.lib.vdplayer.player;

public class PreloadMediaPlayer {
    private final boolean fromPreload;
    private final IMediaPlayer mediaPlayer;

    public PreloadMediaPlayer(boolean fromPreload, IMediaPlayer mediaPlayer) {
        this.fromPreload = fromPreload;
        this.mediaPlayer = mediaPlayer;
    }

    public boolean isFromPreload() {
        return fromPreload;
    }

    public IMediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }
}
