// Stand-in for the maker's file utility: whether a path lies in the app's own (internal or external) storage.
package com.fenvolin.util;

import android.content.Context;

import java.io.File;

public class FilePathUtil {
    public static boolean isPrivateFile(Context context, String path) {
        if (path == null) {
            return false;
        }
        String abs = new File(path).getAbsolutePath();
        File external = context.getExternalFilesDir(null);
        return abs.startsWith(context.getDataDir().getAbsolutePath() + File.separator)
                || (external != null && abs.startsWith(external.getParentFile().getAbsolutePath() + File.separator));
    }
}
