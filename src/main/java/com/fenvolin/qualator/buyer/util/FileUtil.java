package com.fenvolin.qualator.buyer.util;

import android.content.Context;

import java.io.File;

/**
 * Values the app caches as files under its files dir, one file per key.
 */
public class FileUtil {
    public static void clearValue(Context context, String key) {
        new File(context.getFilesDir(), key).delete();
    }
}
