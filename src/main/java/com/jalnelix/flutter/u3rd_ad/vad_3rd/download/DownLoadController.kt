/*
 * Pairs one DownLoadInfo with its listener: each notify call stamps the given state onto the info
 * and passes it to onSuccess or onFail.
 */
package com.jalnelix.flutter.u3rd_ad.vad_3rd.download

/**
 *  下载控制器
 */
class DownLoadController(
    downLoadInfo: DownLoadInfo,
    listener: DownLoadListener
) {
    @Volatile
    var downLoadInfo: DownLoadInfo = downLoadInfo
        private set

    private var listener: DownLoadListener = listener

    fun notifySuccess(state: DownLoadState) {
        listener.onSuccess(downLoadInfo.updateState(state))
    }

    fun notifyFail(state: DownLoadState) {
        listener.onFail(downLoadInfo.updateState(state))
    }

    override fun hashCode(): Int {
        return downLoadInfo.hashCode()
    }
}
