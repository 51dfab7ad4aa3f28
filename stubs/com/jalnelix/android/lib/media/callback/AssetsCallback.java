// Stands in for the media creation library's AssetsCallback.
package com.jalnelix.android.lib.media.callback;

import com.jalnelix.android.lib.media.base.AssetInterface;

import java.util.List;

public interface AssetsCallback {
    void onResult(List<AssetInterface> list);

    void onFailed(int code, String message);

    void onCancel();
}
