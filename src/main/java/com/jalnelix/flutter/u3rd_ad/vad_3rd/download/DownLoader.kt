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
            downLoadConfig: DownLoadController
        ) {
            downLoadConfig.notifySuccess(DownLoadState.DownStart)

            val fileTempPath = downLoadConfig.downLoadInfo.getTempApkPath(context)
            val filePath = downLoadConfig.downLoadInfo.getApkPath(context)

            if (DownloadFileOps.fileExists(filePath)) {
                VadLogger.Logger.logInfo("start down file , but file exists , fileTempPath is $fileTempPath filePath is $filePath")
                downLoadConfig.notifySuccess(DownLoadState.DownLoadSuccess)
                return
            }
            VadLogger.Logger.logInfo("start down file fileTempPath is $fileTempPath filePath is $filePath")
            DownloadNotifier.ensureChannels(context)
            DownloadNotifier.showStart(downLoadConfig.downLoadInfo)

            val wdDownload = WDDownload.getInstance()
            wdDownload.singleDownloadAsync(
                downLoadConfig.downLoadInfo.downloadLink,
                File(fileTempPath),
                object : WDSingleDownloadCallback {
                    override fun onSuccess(destFile: File, fileLength: Long) {
                        DownloadNotifier.showSuccess()
                        val moveFile = DownloadFileOps.copyFile(File(fileTempPath), File(filePath))
                        if (moveFile) {
                            VadLogger.Logger.logInfo("moveFile success")
                            DownloadFileOps.deleteFile(File(fileTempPath))
                            downLoadConfig.notifySuccess(DownLoadState.DownLoadSuccess)
                        } else {
                            // Neither a partial apk nor the temp file is kept for a later start.
                            DownloadFileOps.deleteFile(File(filePath))
                            DownloadFileOps.deleteFile(File(fileTempPath))
                            DownloadNotifier.cancelNotification()
                            downLoadConfig.notifyFail(DownLoadState.DownLoadFail)
                        }
                    }

                    override fun onFail(throwable: Throwable) {
                        DownloadNotifier.cancelNotification()
                        downLoadConfig.notifyFail(DownLoadState.DownLoadFail)
                    }

                    override fun onDownloadProgress(
                        currentSize: Long,
                        totalSize: Long,
                        progress: Float,
                        networkSpeed: Long
                    ) {
                        downLoadConfig.downLoadInfo.progress = (progress * 100).toInt()
                        DownloadNotifier.updateProgress(downLoadConfig.downLoadInfo)
                        downLoadConfig.notifySuccess(
                            DownLoadState.DownLoading
                        )
                    }
                }
            )
        }
    }
}
