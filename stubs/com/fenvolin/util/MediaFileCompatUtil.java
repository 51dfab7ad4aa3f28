// Stand-in for the maker's media file utility: the MediaStore content uri of a shared file, or its file uri
// when the MediaStore does not know it.
package com.fenvolin.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

public class MediaFileCompatUtil {
    public static class Query {
        public static Uri contentUri(Context context, String path) {
            Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            try (Cursor cursor = context.getContentResolver().query(images, new String[]{MediaStore.Images.Media._ID},
                    MediaStore.Images.Media.DATA + "=?", new String[]{path}, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    return Uri.withAppendedPath(images, String.valueOf(cursor.getLong(0)));
                }
            } catch (RuntimeException e) {
                // no media store access: fall back to the file
            }
            return Uri.fromFile(new File(path));
        }
    }
}
