// Stand-in for the maker's download library (WDDownload): callbacks of one file download.
package com.jalnelix.android.lib.protocol.download;

import java.io.File;

public interface WDSingleDownloadCallback {
    void onSuccess(File destFile, long fileLength);

    void onFail(Throwable throwable);

    void onDownloadProgress(long currentSize, long totalSize, float progress, long networkSpeed);
}
