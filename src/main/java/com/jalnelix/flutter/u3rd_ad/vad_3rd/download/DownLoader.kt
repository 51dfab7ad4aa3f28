/*
 * Runs one apk download for a DownLoadController. It reports DownStart, and if the final apk
 * already exists it reports DownLoadSuccess at once. Otherwise WDDownload's async download writes
 * to a temporary file while progress goes to the controller and a notification. On success the
 * temporary file is copied to the final path and then deleted. A failed copy or a failed download
 * cancels the notification and reports DownLoadFail.
 */
package com.jalnelix.flutter.u3rd_ad.vad_3rd.download

import android.content.Context
import com.jalnelix.android.lib.protocol.download.WDDownload
import com.jalnelix.android.lib.protocol.download.WDSingleDownloadCallback
import brirozo.notification.NotificationHelper.DownloadNotifier
import brirozo.vad.DownloadFileHelper.DownloadFileOps
import brirozo.vad.VadLogger
import java.io.File

class DownLoader {
    object Starter {
        fun startDownload(
            context: Context,
            downLoadController: DownLoadController
        ) {
            // Always reported first, so on the early-exit path listeners see DownStart and then
            // DownLoadSuccess.
            downLoadController.notifySuccess(DownLoadState.DownStart)

            // Both paths come from the same cached base path and differ only in their suffix.
            val fileTempPath = downLoadController.downLoadInfo.getTempApkPath(context)
            val filePath = downLoadController.downLoadInfo.getApkPath(context)

            // Any existing file at the final path is taken as a finished download; no size or
            // content check happens here.
            if (DownloadFileOps.fileExists(filePath)) {
                VadLogger.Logger.logInfo("start down file , but file exists , fileTempPath is $fileTempPath filePath is $filePath")
                downLoadController.notifySuccess(DownLoadState.DownLoadSuccess)
                return
            }
            VadLogger.Logger.logInfo("start down file fileTempPath is $fileTempPath filePath is $filePath")
            // Channels are set up before the start notification is shown.
            DownloadNotifier.ensureChannels(context)
            DownloadNotifier.showStart(downLoadController.downLoadInfo)

            val wdDownload = WDDownload.getInstance()
            wdDownload.singleDownloadAsync(
                downLoadController.downLoadInfo.downloadLink,
                File(fileTempPath),
                object : WDSingleDownloadCallback {
                    override fun onSuccess(destFile: File, fileLength: Long) {
                        DownloadNotifier.showSuccess()
                        // Copies from the temporary path computed above; the callback's destFile
                        // argument is not read.
                        val copied = DownloadFileOps.copyFile(File(fileTempPath), File(filePath))
                        if (copied) {
                            VadLogger.Logger.logInfo("moveFile success")
                            DownloadFileOps.deleteFile(File(fileTempPath))
                            downLoadController.notifySuccess(DownLoadState.DownLoadSuccess)
                        } else {
                            // Neither a partial apk nor the temp file is kept for a later start.
                            DownloadFileOps.deleteFile(File(filePath))
                            DownloadFileOps.deleteFile(File(fileTempPath))
                            DownloadNotifier.cancelNotification()
                            downLoadController.notifyFail(DownLoadState.DownLoadFail)
                        }
                    }

                    override fun onFail(throwable: Throwable) {
                        DownloadNotifier.cancelNotification()
                        downLoadController.notifyFail(DownLoadState.DownLoadFail)
                    }

                    override fun onDownloadProgress(
                        currentSize: Long,
                        totalSize: Long,
                        progress: Float,
                        networkSpeed: Long
                    ) {
                        // Scales the callback's progress by 100 and truncates, so 0.427 becomes
                        // 42.
                        downLoadController.downLoadInfo.progress = (progress * 100).toInt()
                        DownloadNotifier.updateProgress(downLoadController.downLoadInfo)
                        // Every progress tick sends DownLoading to the listener again, so
                        // onSuccess fires many times during one download.
                        downLoadController.notifySuccess(
                            DownLoadState.DownLoading
                        )
                    }
                }
            )
        }
    }
}
