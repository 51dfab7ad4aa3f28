// Stand-in for the maker's video player library (vdplayer): hands out Exo players, taking a player
// the preloader prepared for the same url when there is one.
package com.jalnelix.android.lib.vdplayer.exo;

import android.content.Context;

import com.jalnelix.android.lib.vdplayer.MediaPlayerPreloadImpl;
import com.jalnelix.android.lib.vdplayer.player.IMediaPlayer;
import com.jalnelix.android.lib.vdplayer.player.PreloadMediaPlayer;
import com.jalnelix.android.lib.vdplayer.view.VDVideoView;

public class ExoPlayerProvider {
    public PreloadMediaPlayer getPreloadMediaPlayer(Context context, String url) {
        IMediaPlayer preloaded = MediaPlayerPreloadImpl.getInstance().take(url);
        if (preloaded != null) {
            return new PreloadMediaPlayer(true, preloaded);
        }
        return new PreloadMediaPlayer(false, createMediaPlayer(context, VDVideoView.Config.createDefault()));
    }

    public void removePreloadPlayer(String url) {
        IMediaPlayer left = MediaPlayerPreloadImpl.getInstance().take(url);
        if (left != null) {
            left.release();
        }
    }

    public IMediaPlayer createMediaPlayer(Context context, VDVideoView.Config config) {
        return new ExoMediaPlayer();
    }
}
