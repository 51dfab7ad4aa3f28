// Stand-in for the maker's video player library (vdplayer): prepares an Exo player per url ahead of use.
package com.jalnelix.android.lib.vdplayer;

import android.content.Context;
import android.net.Uri;

import com.jalnelix.android.lib.vdplayer.exo.ExoMediaPlayer;
import com.jalnelix.android.lib.vdplayer.player.IMediaPlayer;
import com.jalnelix.android.lib.vdplayer.player.VDMediaDataSource;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class MediaPlayerPreloadImpl {
    private static final MediaPlayerPreloadImpl INSTANCE = new MediaPlayerPreloadImpl();
    private final Map<String, IMediaPlayer> players = new HashMap<>();

    public static MediaPlayerPreloadImpl getInstance() {
        return INSTANCE;
    }

    public void preload(String url, Object listener, Context context) {
        if (url == null || players.containsKey(url)) {
            return;
        }
        ExoMediaPlayer player = new ExoMediaPlayer();
        try {
            player.setDataSource(context, new VDMediaDataSource(Uri.parse(url)));
        } catch (IOException e) {
            return;
        }
        player.prepareAsync();
        players.put(url, player);
    }

    public IMediaPlayer take(String url) {
        return url == null ? null : players.remove(url);
    }
}
