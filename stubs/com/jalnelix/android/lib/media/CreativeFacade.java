// Stands in for the media creation library's CreativeFacade: one creation flow at a time (config,
// picked assets, drafts), a picker that takes files from a local gallery folder, and a publish that
// copies the assets to a local upload folder with progress, all answered on the main looper.
package com.jalnelix.android.lib.media;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.jalnelix.android.lib.media.base.AssetInterface;
import com.jalnelix.android.lib.media.base.WDMediaAssetType;
import com.jalnelix.android.lib.media.base.ut.SessionUTUtil;
import com.jalnelix.android.lib.media.callback.AssetsCallback;
import com.jalnelix.android.lib.media.callback.UploadCallback;
import com.jalnelix.android.lib.media.upload.bean.UploadedAsset;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class CreativeFacade {
    private static final CreativeFacade INSTANCE = new CreativeFacade();
    private static final Map<String, String> COMPRESSED = new HashMap<>();

    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<AssetInterface> assets = new ArrayList<>();
    private final Map<String, List<AssetInterface>> drafts = new HashMap<>();
    private CreativeConfig current;
    private boolean publishing;
    private boolean progressShown;
    private int publishProgress;
    private Boolean lastPublishSuccess;
    private Intent lastPublishData;

    public static class Asset implements AssetInterface {
        public String path;
        public final WDMediaAssetType type;
        public String coverPath;

        Asset(String path, WDMediaAssetType type) {
            this.path = path;
            this.type = type;
        }

        @Override
        public String getPath() { return path; }

        @Override
        public WDMediaAssetType getType() { return type; }
    }

    public static CreativeFacade getInstance() {
        return INSTANCE;
    }

    /** Original path to compressed path of the images compressed for upload. */
    public static Map getCompressedMap() {
        return COMPRESSED;
    }

    /** The device gallery the picker shows: images and videos in this folder, by name. */
    public static File getGalleryDir(Context context) {
        File dir = new File(context.getApplicationContext().getFilesDir(), "gallery");
        dir.mkdirs();
        return dir;
    }

    public CreativeConfig createBusinessConfig() {
        return new CreativeConfig();
    }

    /** Starts a flow with this config; false while another flow is open. */
    public synchronized boolean startCreateFlow(CreativeConfig config) {
        if (current != null) {
            return false;
        }
        current = config;
        assets.clear();
        SessionUTUtil.newSession();
        return true;
    }

    public synchronized void finishCreateFlow() {
        current = null;
        assets.clear();
    }

    public synchronized CreativeConfig getCurrentConfig() {
        if (current == null) {
            current = createBusinessConfig();
        }
        return current;
    }

    /** Opens the picker: takes the first gallery files of the type up to the config's limits; none is a cancel. */
    public void addAssets(Context context, WDMediaAssetType type, Map extras, AssetsCallback callback) {
        CreativeConfig config = getCurrentConfig();
        File[] files = getGalleryDir(context).listFiles();
        Arrays.sort(files);
        int added = 0;
        synchronized (this) {
            for (File file : files) {
                WDMediaAssetType fileType = typeOf(file);
                if (fileType == null || (type != WDMediaAssetType.DEFAULT && type != fileType) || assets.size() >= config.maxTotalCount) {
                    continue;
                }
                if (count(fileType) >= (fileType == WDMediaAssetType.IMAGE ? config.maxImageCount : config.maxVideoCount)) {
                    continue;
                }
                assets.add(new Asset(file.getAbsolutePath(), fileType));
                added++;
            }
        }
        if (added == 0) {
            main.post(callback::onCancel);
        } else {
            List<AssetInterface> list = snapshot();
            main.post(() -> callback.onResult(list));
        }
    }

    /** The editor saves an edited copy of the asset in place of the original. */
    public void editAsset(Context context, int index, AssetsCallback callback) {
        Asset asset = at(index);
        if (asset == null) {
            main.post(() -> callback.onFailed(-1, "no asset at " + index));
            return;
        }
        try {
            File source = new File(asset.path);
            File edited = new File(dir(context, "media_edit"), "edited_" + source.getName());
            Files.copy(source.toPath(), edited.toPath(), StandardCopyOption.REPLACE_EXISTING);
            asset.path = edited.getAbsolutePath();
            List<AssetInterface> list = snapshot();
            main.post(() -> callback.onResult(list));
        } catch (IOException e) {
            main.post(() -> callback.onFailed(-2, e.getMessage()));
        }
    }

    public List<AssetInterface> previewAsset(Context context, int index) {
        return snapshot();
    }

    public synchronized List<AssetInterface> deleteAsset(int index) {
        if (index >= 0 && index < assets.size()) {
            assets.remove(index);
        }
        return snapshot();
    }

    /** The cover picker takes the first gallery image as the asset's cover; no image is a cancel. */
    public void selectCover(Context context, int index, AssetsCallback callback) {
        Asset asset = at(index);
        if (asset == null) {
            main.post(() -> callback.onFailed(-1, "no asset at " + index));
            return;
        }
        File[] files = getGalleryDir(context).listFiles();
        Arrays.sort(files);
        for (File file : files) {
            if (typeOf(file) == WDMediaAssetType.IMAGE) {
                asset.coverPath = file.getAbsolutePath();
                List<AssetInterface> list = snapshot();
                main.post(() -> callback.onResult(list));
                return;
            }
        }
        main.post(callback::onCancel);
    }

    public synchronized List<AssetInterface> moveAsset(int from, int to) {
        if (from >= 0 && from < assets.size() && to >= 0 && to < assets.size()) {
            assets.add(to, assets.remove(from));
        }
        return snapshot();
    }

    public synchronized List<AssetInterface> getDraftAssets(String draftId) {
        List<AssetInterface> draft = drafts.get(draftId);
        if (draft != null) {
            assets.clear();
            assets.addAll(draft);
        }
        return draft == null ? new ArrayList<>() : new ArrayList<>(draft);
    }

    public synchronized void saveEditedAssets(String draftId) {
        drafts.put(draftId, new ArrayList<>(assets));
    }

    public synchronized void deleteDraftAssets(String draftId) {
        drafts.remove(draftId);
    }

    public synchronized boolean isPublishing() {
        return publishing;
    }

    /** Uploads the flow's assets (copies them to the upload folder), one progress step per asset. */
    public void publish(Boolean saveLocal, Context context, UploadCallback callback) {
        List<AssetInterface> list = snapshot();
        boolean compress = getCurrentConfig().makeCompress;
        synchronized (this) {
            if (publishing || list.isEmpty()) {
                main.post(() -> callback.onFail(-1, publishing ? "already publishing" : "nothing to publish"));
                return;
            }
            publishing = true;
        }
        UploadedAsset uploaded = new UploadedAsset();
        uploaded.picUrls = new ArrayList<>();
        File uploadDir = dir(context, "media_upload");
        for (int i = 0; i < list.size(); i++) {
            final AssetInterface asset = list.get(i);
            final int progress = (i + 1) * 100 / list.size();
            main.post(() -> {
                try {
                    File source = new File(asset.getPath());
                    String id = UUID.randomUUID().toString();
                    File target = new File(uploadDir, id + "_" + source.getName());
                    Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    String url = Uri.fromFile(target).toString();
                    if (asset.getType() == WDMediaAssetType.VIDEO) {
                        uploaded.vid = id;
                        uploaded.size = target.length();
                        String cover = asset instanceof Asset ? ((Asset) asset).coverPath : null;
                        uploaded.cover_url = cover == null ? null : Uri.fromFile(new File(cover)).toString();
                        if (Boolean.TRUE.equals(saveLocal)) {
                            Files.copy(source.toPath(), new File(getGalleryDir(context), "saved_" + source.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
                        }
                    } else {
                        uploaded.picUrls.add(url);
                        if (compress) {
                            COMPRESSED.put(source.getAbsolutePath(), target.getAbsolutePath());
                        }
                    }
                    callback.onUploadProgress(progress);
                    if (progress == 100) {
                        synchronized (this) {
                            publishing = false;
                        }
                        callback.onUploadSuccess(uploaded);
                    }
                } catch (IOException e) {
                    synchronized (this) {
                        publishing = false;
                    }
                    callback.onFail(-2, e.getMessage());
                }
            });
        }
    }

    public synchronized void updatePublishProgress(int progress, String thumbnailFilePath) {
        progressShown = true;
        publishProgress = progress;
    }

    public synchronized void hidePublishProgress() {
        progressShown = false;
    }

    public synchronized void publishResult(boolean success, Intent data) {
        progressShown = false;
        lastPublishSuccess = success;
        lastPublishData = data;
    }

    public synchronized boolean isPublishProgressShown() { return progressShown; }
    public synchronized int getPublishProgress() { return publishProgress; }
    public synchronized Boolean getLastPublishSuccess() { return lastPublishSuccess; }
    public synchronized Intent getLastPublishData() { return lastPublishData; }

    private synchronized Asset at(int index) {
        return index >= 0 && index < assets.size() ? (Asset) assets.get(index) : null;
    }

    private synchronized List<AssetInterface> snapshot() {
        return new ArrayList<>(assets);
    }

    private int count(WDMediaAssetType type) {
        int n = 0;
        for (AssetInterface a : assets) {
            if (a.getType() == type) {
                n++;
            }
        }
        return n;
    }

    private static WDMediaAssetType typeOf(File file) {
        String name = file.getName().toLowerCase();
        if (name.matches(".*\\.(jpg|jpeg|png|gif|webp)$")) {
            return WDMediaAssetType.IMAGE;
        }
        return name.matches(".*\\.(mp4|mov|3gp)$") ? WDMediaAssetType.VIDEO : null;
    }

    private static File dir(Context context, String name) {
        File dir = new File(context.getApplicationContext().getFilesDir(), name);
        dir.mkdirs();
        return dir;
    }
}
