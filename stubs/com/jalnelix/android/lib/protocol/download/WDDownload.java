// Stand-in for the maker's download library (WDDownload): streams a url (http(s) or file://) to a file
// on a worker thread and reports progress (at most every 1%), success and failure on the main looper.
package com.jalnelix.android.lib.protocol.download;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class WDDownload {
    private static final WDDownload INSTANCE = new WDDownload();
    private final Handler main = new Handler(Looper.getMainLooper());

    public static WDDownload getInstance() {
        return INSTANCE;
    }

    public void singleDownloadAsync(String url, File destFile, WDSingleDownloadCallback callback) {
        new Thread(() -> {
            try {
                URLConnection connection = new URL(url).openConnection();
                if (connection instanceof HttpURLConnection) {
                    int code = ((HttpURLConnection) connection).getResponseCode();
                    if (code / 100 != 2) {
                        throw new IOException("HTTP " + code + " for " + url);
                    }
                }
                long total = connection.getContentLengthLong();
                File parent = destFile.getParentFile();
                if (parent != null) {
                    parent.mkdirs();
                }
                long done = 0;
                int lastPercent = -1;
                long begin = SystemClock.elapsedRealtime();
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(destFile)) {
                    byte[] buf = new byte[8192];
                    for (int n; (n = in.read(buf)) != -1; ) {
                        out.write(buf, 0, n);
                        done += n;
                        int percent = total > 0 ? (int) (done * 100 / total) : -1;
                        if (percent != lastPercent) {
                            lastPercent = percent;
                            long current = done;
                            long speed = current * 1000 / Math.max(1, SystemClock.elapsedRealtime() - begin);
                            main.post(() -> callback.onDownloadProgress(current, total, total > 0 ? current / (float) total : 0f, speed));
                        }
                    }
                }
                long length = done;
                main.post(() -> callback.onSuccess(destFile, length));
            } catch (Throwable t) {
                main.post(() -> callback.onFail(t));
            }
        }, "wd-download").start();
    }
}
