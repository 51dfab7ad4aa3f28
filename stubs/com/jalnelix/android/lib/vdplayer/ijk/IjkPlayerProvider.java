// Stand-in for the maker's video player library (vdplayer): the Ijk fallback player.
package com.jalnelix.android.lib.vdplayer.ijk;

import android.content.Context;

import com.jalnelix.android.lib.vdplayer.player.IMediaPlayer;
import com.jalnelix.android.lib.vdplayer.player.SimpleMediaPlayer;
import com.jalnelix.android.lib.vdplayer.view.VDVideoView;

public class IjkPlayerProvider {
    public IMediaPlayer createMediaPlayer(Context context, VDVideoView.Config config) {
        return new SimpleMediaPlayer();
    }
}
