// Stands in for the media creation library's WDMediaAssetType.
package com.jalnelix.android.lib.media.base;

public enum WDMediaAssetType {
    IMAGE, VIDEO, DEFAULT
}
