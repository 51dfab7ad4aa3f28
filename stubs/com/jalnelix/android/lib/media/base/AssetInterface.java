// Stands in for the media creation library's AssetInterface: one picked or captured media file.
package com.jalnelix.android.lib.media.base;

public interface AssetInterface {
    String getPath();

    WDMediaAssetType getType();
}
