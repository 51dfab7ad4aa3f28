// Stands in for the app's upload service: files are copied to a local upload store and answered as
// file:// urls.
package com.fenvolin.qualator.buyer.upload;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Uploads files into the app's upload store (filesDir/upload/scope) on a background thread and
 * answers on the main thread with the stored files' urls and a path-to-url map. An image above
 * maxSize is stored re-encoded as JPEG. A missing file fails the call with code 404.
 */
public class WDBUploadAgent {
    public interface Callback<T> {
        void onSuccess(T result, Map<String, String> path2UrlMap);

        void onError(int errorCode, String errorMsg);
    }

    public static void uploadImageBatchWithCompress(Context context, String scope, int maxSize, List<File> files,
                                                    Callback<List<String>> callback, Object extra) {
        new Thread(() -> {
            Map<String, String> path2Url = new LinkedHashMap<>();
            try {
                for (File file : files) {
                    path2Url.put(file.getPath(), store(context, scope, file, maxSize));
                }
            } catch (IOException e) {
                new Handler(Looper.getMainLooper()).post(() -> callback.onError(HttpURLConnection.HTTP_NOT_FOUND, e.getMessage()));
                return;
            }
            new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(new ArrayList<>(path2Url.values()), path2Url));
        }, "upload").start();
    }

    public static void uploadVideo(Context context, String scope, File file, Callback<String> callback, Object extra) {
        uploadImageBatchWithCompress(context, scope, Integer.MAX_VALUE, Collections.singletonList(file), new Callback<List<String>>() {
            @Override
            public void onSuccess(List<String> result, Map<String, String> path2UrlMap) {
                callback.onSuccess(result.get(0), path2UrlMap);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                callback.onError(errorCode, errorMsg);
            }
        }, extra);
    }

    private static String store(Context context, String scope, File file, int maxSize) throws IOException {
        if (!file.isFile()) {
            throw new IOException("file not found: " + file);
        }
        File dir = new File(new File(context.getFilesDir(), "upload"), scope == null ? "default" : scope);
        dir.mkdirs();
        File out = new File(dir, System.nanoTime() + "_" + file.getName());
        Bitmap bitmap = file.length() > maxSize ? BitmapFactory.decodeFile(file.getPath()) : null;
        if (bitmap != null) {
            try (OutputStream os = new FileOutputStream(out)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, os);
            }
        } else {
            Files.copy(file.toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return Uri.fromFile(out).toString();
    }
}
