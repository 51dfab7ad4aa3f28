// Stands in for the media creation library's CreativeConfig: the settings of one creation flow.
package com.jalnelix.android.lib.media;

import com.jalnelix.android.lib.media.base.WDMediaAssetType;

public class CreativeConfig {
    int selectMode = 1;
    WDMediaAssetType mediaAssetType = WDMediaAssetType.DEFAULT;
    int maxTotalCount = 9;
    int maxImageCount = 9;
    int maxVideoCount = 1;
    String scope;
    int minRecordVideoLength, maxRecordVideoLength, minSelectVideoDuration, maxSelectVideoDuration;
    int maxCutterVideoLength, minCutterVideoLength, maxVideoFileSize, maxVideoBitrate, pickerRowCount = 4;
    int gifFps, gifDuration, gifWidth;
    boolean showProcessView = true;
    boolean makeCompress;
    String businessFrom;

    public CreativeConfig setSelectMode(int v) { selectMode = v; return this; }
    public CreativeConfig setMediaAssetType(WDMediaAssetType v) { mediaAssetType = v; return this; }
    public CreativeConfig setMaxTotalCount(int v) { maxTotalCount = v; return this; }
    public CreativeConfig setMaxImageCount(int v) { maxImageCount = v; return this; }
    public CreativeConfig setMaxVideoCount(int v) { maxVideoCount = v; return this; }
    public CreativeConfig setScope(String v) { scope = v; return this; }
    public CreativeConfig setMinRecordVideoLength(int v) { minRecordVideoLength = v; return this; }
    public CreativeConfig setMaxRecordVideoLength(int v) { maxRecordVideoLength = v; return this; }
    public CreativeConfig setMinSelectVideoDuration(int v) { minSelectVideoDuration = v; return this; }
    public CreativeConfig setMaxSelectVideoDuration(int v) { maxSelectVideoDuration = v; return this; }
    public CreativeConfig setMaxCutterVideoLength(int v) { maxCutterVideoLength = v; return this; }
    public CreativeConfig setMinCutterVideoLength(int v) { minCutterVideoLength = v; return this; }
    public CreativeConfig setMaxVideoFileSize(int v) { maxVideoFileSize = v; return this; }
    public CreativeConfig setMaxVideoBitrate(int v) { maxVideoBitrate = v; return this; }
    public CreativeConfig setPickerRowCount(int v) { pickerRowCount = v; return this; }
    public CreativeConfig configGif(int fps, int duration, int width) { gifFps = fps; gifDuration = duration; gifWidth = width; return this; }
    public CreativeConfig setShowProcessView(boolean v) { showProcessView = v; return this; }
    public boolean isShowProcessView() { return showProcessView; }
    public CreativeConfig setMakeCompress(boolean v) { makeCompress = v; return this; }
    public CreativeConfig setBusinessFrom(String v) { businessFrom = v; return this; }
}
