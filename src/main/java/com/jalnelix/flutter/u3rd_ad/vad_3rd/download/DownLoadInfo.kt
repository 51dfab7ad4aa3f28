/*
 * Parses download arguments into fields, and any missing value becomes an empty string. Two file
 * paths, one for the final apk and one for a temporary apk, are built from a single base path that
 * is computed once and then cached. Also holds the mutable state and progress that the downloader
 * updates while it runs.
 */
package com.jalnelix.flutter.u3rd_ad.vad_3rd.download

import android.content.Context
import android.text.TextUtils
import brirozo.vad.DownloadFileHelper.DownloadFileOps
import java.io.File
import java.io.IOException

/**
 *  下载配置信息
 */
class DownLoadInfo(args: Map<String, Any?>) {

    var downloadLink: String = ""
        private set
    var appName: String = ""
        private set

    private var iconUrl: String = ""

    var packageName: String = ""
        private set
    private var adTitle: String = "" //通知栏信息
    private var apkVersion: String = ""
    private var apkName: String = "" //下载 的包名
    private var saveDir: String = ""//下载保存的目录路径

    var state: DownLoadState = DownLoadState.Init
        private set

    init {
        downloadLink = (args["downloadLink"] ?: "") as String
        // The display name prefers brandName, then packageName, and otherwise stays empty.
        appName = (args["brandName"] ?: args["packageName"] ?: "") as String
        packageName = (args["packageName"] ?: "") as String
        adTitle = (args["adTitle"] ?: "") as String
        apkVersion = (args["apkVer"] ?: "") as String
        try {
            // Takes the first entry of iconUrls. A missing, empty or non-list value is caught here
            // and leaves iconUrl empty.
            iconUrl = (args["iconUrls"] as ArrayList<*>)[0] as String
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun getApkPath(context: Context): String {
        return getBasePath(context) + ".apk"
    }

    fun getTempApkPath(context: Context): String {
        return getBasePath(context) + "_tmp.apk"
    }

    var progress: Int = 0

    /**
     * The first call fixes saveDir and apkName, and later calls reuse them. For example,
     * packageName "com.a" with apkVer "2.1" gives dir/com.a_2.1.apk and dir/com.a_2.1_tmp.apk. A
     * bare "_", or a name that would resolve outside dir, is replaced by the current time in
     * milliseconds.
     */
    private fun getBasePath(context: Context): String {
        if (TextUtils.isEmpty(saveDir)) {
            val dir = DownloadFileOps.getVadDirectoryPath(context)
            apkName = (packageName.trim() + '_' + apkVersion.trim())
                .let {
                    if (it == "_" || !isDirectChild(dir, it)) System.currentTimeMillis().toString() // 保证特殊情况下的apk名字能够区分。
                    else it
                }
            saveDir = dir
        }
        return saveDir + File.separator + apkName
    }

    /**
     * Resolves both paths canonically and is true only when name lands directly inside dir. An
     * IOException yields false, which triggers the timestamp name.
     */
    private fun isDirectChild(dir: String, name: String): Boolean {
        return try {
            val base = File(dir).canonicalFile
            File(base, name).canonicalFile.parentFile == base
        } catch (e: IOException) {
            false
        }
    }

    fun updateState(state: DownLoadState): DownLoadInfo {
        this.state = state
        return this
    }

    /**
     * Two infos with the same package, link and version hash alike, and the controller reuses this
     * value for its own hash.
     */
    override fun hashCode(): Int {
        return "${packageName}_${downloadLink}_$apkVersion".hashCode()
    }

    override fun toString(): String {
        return "apkName is $appName " +
                "\n packageName is $packageName " +
                "\n apkUrl is $downloadLink" +
                " \n  apkVer is $apkVersion"
    }
}
