/*
 * Download and install lifecycle stages, each paired with an integer code.
 */
package com.jalnelix.flutter.u3rd_ad.vad_3rd.download

enum class DownLoadState(val state: Int) {
    Init(0),
    DownStart(1),
    DownLoading(2),//下载中
    DownLoadSuccess(3),
    DownLoadFail(4),
    InstallStart(5), //开始安装
    InstallSuccess(6),
    InstallFail(7),
}
