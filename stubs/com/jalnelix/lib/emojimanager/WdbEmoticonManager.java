// Stands in for the company emoticon manager's WdbEmoticonManager: the downloaded emoticon pack.
package com.jalnelix.lib.emojimanager;

import android.content.Context;

import com.jalnelix.lib.emojimanager.util.EmoticonUtil;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public enum WdbEmoticonManager {
    Manager;

    /** "[name]" -> file path of each image in the emoticon folder (under the emoticon base path). */
    public Map getAllEmoticonMap(Context context) {
        Map<String, String> map = new LinkedHashMap<>();
        File[] files = new File(EmoticonUtil.Emoticon.getBaseFilePath(context), "emoticon").listFiles();
        if (files == null) {
            return map;
        }
        Arrays.sort(files);
        for (File file : files) {
            String name = file.getName();
            int dot = name.lastIndexOf('.');
            map.put("[" + (dot > 0 ? name.substring(0, dot) : name) + "]", file.getAbsolutePath());
        }
        return map;
    }
}
