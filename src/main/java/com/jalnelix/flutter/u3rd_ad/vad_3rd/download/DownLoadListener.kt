/*
 * Callback pair that receives a DownLoadInfo after its state changes.
 */
package com.jalnelix.flutter.u3rd_ad.vad_3rd.download

interface DownLoadListener {
    fun onSuccess(downLoadInfo: DownLoadInfo)
    fun onFail(downLoadInfo: DownLoadInfo)
}
