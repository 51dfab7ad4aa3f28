// Stands in for the company emoticon manager's EmoticonUtil (download, unzip, delete).
package com.jalnelix.lib.emojimanager.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class EmoticonUtil {
    public static class Emoticon {
        /** The emoticon files live under filesDir/emoji. */
        public static String getBaseFilePath(Context context) {
            File dir = new File(context.getFilesDir(), "emoji");
            dir.mkdirs();
            return dir.getAbsolutePath();
        }

        /** Copies the url (file:// or http) to dest on a background thread, then tells the listener there. */
        public static void downLoadZip(EmojiDownLoadListener listener, String url, String dest) {
            new Thread(() -> {
                try (InputStream in = new URL(url).openStream()) {
                    File file = new File(dest);
                    file.getParentFile().mkdirs();
                    Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                } catch (Exception e) {
                    listener.onFail();
                    return;
                }
                listener.onSuccess(dest);
            }, "emoticon-download").start();
        }

        /** Unpacks the zip into destDir; false if it cannot be read or an entry leaves destDir. */
        public static boolean unZip(String zipPath, String destDir, Context context) {
            try (ZipInputStream zin = new ZipInputStream(Files.newInputStream(new File(zipPath).toPath()))) {
                File root = new File(destDir).getCanonicalFile();
                ZipEntry entry;
                while ((entry = zin.getNextEntry()) != null) {
                    File out = new File(root, entry.getName()).getCanonicalFile();
                    if (!out.toPath().startsWith(root.toPath())) {
                        return false;
                    }
                    if (entry.isDirectory()) {
                        out.mkdirs();
                        continue;
                    }
                    out.getParentFile().mkdirs();
                    try (OutputStream os = new FileOutputStream(out)) {
                        byte[] buf = new byte[8192];
                        int n;
                        while ((n = zin.read(buf)) > 0) {
                            os.write(buf, 0, n);
                        }
                    }
                }
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        public static void delFileRecursive(File file) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    delFileRecursive(child);
                }
            }
            file.delete();
        }
    }
}
