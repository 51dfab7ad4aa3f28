// Stands in for the media creation library's UploadCallback.
package com.jalnelix.android.lib.media.callback;

import com.jalnelix.android.lib.media.upload.bean.UploadedAsset;

public interface UploadCallback {
    void onUploadProgress(int progress);

    void onUploadSuccess(UploadedAsset uploadedAsset);

    void onFail(int code, String message);
}
