// Stand-in for the maker's video player library (vdplayer): the library's debug switch (off in a release build).
package com.jalnelix.android.lib.vdplayer.utils;

public class DebugConfig {
    public static boolean isDebug() {
        return false;
    }
}
