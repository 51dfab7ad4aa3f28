package com.jalnelix.flutter.u3rd_ad.vad_3rd.download

/**
 *  下载控制器
 */
class DownLoadController(
    downLoadInfo: DownLoadInfo,
    iDownLoadListener: DownLoadListener
) {
    @Volatile
    var downLoadInfo: DownLoadInfo? = downLoadInfo
        private set

    private var listener: DownLoadListener? = iDownLoadListener

    fun notifySuccess(state: DownLoadState) {
        downLoadInfo?.updateState(state)?.let { listener?.onSuccess(it) }
    }

    fun notifyFail(state: DownLoadState) {
        downLoadInfo?.updateState(state)?.let { listener?.onFail(it) }
    }

    override fun hashCode(): Int {
        return downLoadInfo.hashCode()
    }
}
