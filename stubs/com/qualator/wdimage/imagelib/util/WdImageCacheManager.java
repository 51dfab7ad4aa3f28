// Stands in for the image library's WdImageCacheManager: the disk cache is the directory
// <cache dir>/image_cache; its size is reported in KB (as text) and clearing deletes its files.
package com.qualator.wdimage.imagelib.util;

import com.jalnelix.android.wdb.business.tool.AppUtil;

import java.io.File;

public class WdImageCacheManager {
    private static final WdImageCacheManager INSTANCE = new WdImageCacheManager();

    public static WdImageCacheManager getInstance() {
        return INSTANCE;
    }

    private File getDiskCacheDir() {
        return new File(AppUtil.getAppContext().getCacheDir(), "image_cache");
    }

    public String getUsedDiskCacheSizeWithKB() {
        return String.valueOf(size(getDiskCacheDir()) / 1024.0);
    }

    public void clearDiskCaches() {
        delete(getDiskCacheDir());
    }

    private static long size(File file) {
        if (file.isFile()) {
            return file.length();
        }
        long total = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                total += size(child);
            }
        }
        return total;
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
