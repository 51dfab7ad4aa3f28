// Stands in for the player library's PreloadManager: reads the head of a video url (file:// or a
// loopback server) on a worker thread into <cache dir>/video_preload/<hash>.
package com.jalnelix.android.lib.vdplayer.exo;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PreloadManager {
    private static final int HEAD_BYTES = 512 * 1024;
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();

    private static File cacheFile(Context context, String url) {
        return new File(new File(context.getCacheDir(), "video_preload"), Integer.toHexString(url.hashCode()));
    }

    public static void preload(Context context, final String url) {
        if (url == null || url.isEmpty()) {
            return;
        }
        final File target = cacheFile(context, url);
        WORKER.execute(() -> {
            target.getParentFile().mkdirs();
            try (InputStream in = new URL(url).openStream(); OutputStream out = new FileOutputStream(target)) {
                byte[] buf = new byte[8192];
                int total = 0;
                int n;
                while (total < HEAD_BYTES && (n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    total += n;
                }
            } catch (Exception e) {
                target.delete();
            }
        });
    }
}
