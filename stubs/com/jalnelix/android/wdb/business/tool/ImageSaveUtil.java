// Stands in for the company ImageSaveUtil: downloads an image (file:// or http) into the public
// Pictures folder on a background thread, then toasts the outcome on the main looper.
package com.jalnelix.android.wdb.business.tool;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class ImageSaveUtil {
    public static void downloadImageAsyncWithToast(Activity activity, String url, boolean toast) {
        Context context = activity.getApplicationContext();
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            boolean saved;
            try (InputStream in = new URL(url).openStream()) {
                File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                dir.mkdirs();
                String name = Uri.parse(url).getLastPathSegment();
                File target = new File(dir, name == null || name.isEmpty() ? "image_" + System.currentTimeMillis() + ".jpg" : name);
                Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                saved = true;
            } catch (Exception e) {
                saved = false;
            }
            boolean ok = saved;
            if (toast) {
                main.post(() -> Toast.makeText(context, ok ? "图片已保存到相册" : "图片保存失败", Toast.LENGTH_SHORT).show());
            }
        }, "image-save").start();
    }
}
