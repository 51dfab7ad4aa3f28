// Stand-in for the maker's video player library (vdplayer): only the player config type is used.
package com.jalnelix.android.lib.vdplayer.view;

public class VDVideoView {
    public static class Config {
        public static Config createDefault() {
            return new Config();
        }
    }
}
