// Stand-in for the maker's material library (materialbox). With no material server, the details live
// as JSON files <filesDir>/materialbox/<id>.json (with "resourceUrl": a file path, file:// or http url).
// Requests run on a worker thread; results come back on the main looper.
package com.jalnelix.android.lib.media.materialbox;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.jalnelix.android.lib.media.materialbox.model.FilterMaterial;
import com.jalnelix.android.lib.media.materialbox.model.MusicMaterial;
import com.jalnelix.android.wdb.business.tool.AppUtil;

import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class MaterialBoxManager {
    /** Material type of music; other types resolve to effect (filter) materials. */
    static final String TYPE_MUSIC = "7";
    private static final MaterialBoxManager INSTANCE = new MaterialBoxManager();
    private final Handler main = new Handler(Looper.getMainLooper());

    public static MaterialBoxManager getInstance() {
        return INSTANCE;
    }

    public void getMaterialDetailInfo(long id, MaterialResourceCallback<String> callback) {
        run(callback, () -> readDetail(id));
    }

    public <T> void getMaterialDetail(String type, long id, MaterialResourceCallback<T> callback) {
        run(callback, () -> material(type, new JSONObject(readDetail(id)).optString("resourceUrl")));
    }

    /** The material of the given url, else (empty url) the material detail of the id. */
    public <T> void getMaterial(String type, long id, String url, MaterialResourceCallback<T> callback) {
        if (TextUtils.isEmpty(url)) {
            getMaterialDetail(type, id, callback);
        } else {
            run(callback, () -> material(type, url));
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T material(String type, String url) throws Exception {
        String path = resolve(url);
        return (T) (TYPE_MUSIC.equals(type) ? new MusicMaterial(path) : new FilterMaterial(path));
    }

    /** Resolves a resource url to a local path: file paths as they are, http(s) downloaded to the cache. */
    private static String resolve(String url) throws Exception {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        Uri uri = Uri.parse(url);
        if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
            File file = new File(uri.getPath());
            if (!file.isFile()) {
                throw new FileNotFoundException(url);
            }
            return file.getAbsolutePath();
        }
        File dir = new File(AppUtil.getAppContext().getCacheDir(), "materialbox");
        dir.mkdirs();
        File out = new File(dir, Integer.toHexString(url.hashCode()) + "_" + uri.getLastPathSegment());
        try (InputStream in = new URL(url).openStream(); OutputStream os = new FileOutputStream(out)) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) != -1; ) {
                os.write(buf, 0, n);
            }
        }
        return out.getAbsolutePath();
    }

    private String readDetail(long id) throws Exception {
        Context context = AppUtil.getAppContext();
        File file = new File(new File(context.getFilesDir(), "materialbox"), id + ".json");
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    interface Task<T> {
        T call() throws Exception;
    }

    <T> void run(MaterialResourceCallback<T> callback, Task<T> task) {
        new Thread(() -> {
            try {
                T value = task.call();
                main.post(() -> callback.onSuccess(value));
            } catch (FileNotFoundException | java.nio.file.NoSuchFileException e) {
                main.post(() -> callback.onFail(404, "material not found: " + e.getMessage()));
            } catch (Exception e) {
                main.post(() -> callback.onFail(500, String.valueOf(e)));
            }
        }, "materialbox").start();
    }
}
