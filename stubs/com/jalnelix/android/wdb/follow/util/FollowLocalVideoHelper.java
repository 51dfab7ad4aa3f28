// Stands in for the follow module's FollowLocalVideoHelper: the local store of videos saved for
// publishing, as files <files dir>/follow_video/<vid>.mp4.
package com.jalnelix.android.wdb.follow.util;

import android.content.Context;

import java.io.File;

public class FollowLocalVideoHelper {
    public static File videoDir(Context context) {
        return new File(context.getFilesDir(), "follow_video");
    }

    /** The saved file's path for this video id, or null when it is not stored locally. */
    public static String getLocalVideoPathByVideoId(Context context, String vid) {
        if (context == null || vid == null || vid.isEmpty()) {
            return null;
        }
        File file = new File(videoDir(context), vid + ".mp4");
        return file.isFile() ? file.getAbsolutePath() : null;
    }
}
