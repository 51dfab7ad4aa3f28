/*
 * Launches the system package installer for a downloaded APK and then polls whether the package
 * has appeared, reporting each stage through the controller's notifyFail. install registers a
 * foreground/background listener once and reports InstallStart. It then records the controller in
 * pendingInstalls with a miss count of zero before starting the installer activity. Checks run on
 * the main-looper handler only after the app is reported in the foreground, and they stop when it
 * goes to the background. Each check reports InstallSuccess and drops the entry once the package
 * is found, or counts a miss and reposts itself.
 */
package brirozo.install

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import androidx.core.content.FileProvider
import com.jalnelix.android.lib.ut.core.manager.AppStatusManager
import com.jalnelix.android.wdb.business.tool.AppUtil
import com.jalnelix.flutter.u3rd_ad.vad_3rd.download.DownLoadController
import com.jalnelix.flutter.u3rd_ad.vad_3rd.download.DownLoadState
import brirozo.vad.VadLogger
import java.io.File

class AppInstaller {

    /**
     * 安装 APK 并跟踪安装结果
     */
    object InstallTracker {

        private val handler = Handler(Looper.getMainLooper())
        /**
         * Maps each tracked download to its count of checks that did not find the package.
         */
        private val pendingInstalls = HashMap<DownLoadController, Int>()

        /**
         * Set only by appStatusCallback and false at start, so no check runs until the app is
         * first reported in the foreground.
         */
        private var foreground = false
        private var callbackRegistered = false

        //轮询 APP 安装情况
        private val checkTask: Runnable = Runnable {
            if (!foreground) return@Runnable

            val iterator = pendingInstalls.entries.iterator()
            while (iterator.hasNext()) {
                val entry = iterator.next()
                // An entry with an empty package name never counts as installed.
                entry.key.downLoadInfo.packageName.let { packageName ->
                    if (isPackageInstalled(packageName)) {
                        entry.key.notifyFail(DownLoadState.InstallSuccess)
                        iterator.remove()
                    } else {
                        // Example: install stores 0, and the sixth miss makes it 6, which passes 5
                        // and reports InstallFail without this entry posting another check; misses
                        // one to five each wait 15 seconds.
                        pendingInstalls[entry.key] = entry.value + 1
                        val count = pendingInstalls.getValue(entry.key)
                        VadLogger.Logger.logInfo("checkInstall packageName is $packageName fail, count is $count")
                        if (count > 5) {
                            entry.key.notifyFail(DownLoadState.InstallFail)
                        } else {
                            // Failures one to five recheck after 15 seconds, one check for all
                            // entries.
                            handler.removeCallbacks(checkTask)
                            handler.postDelayed(checkTask, 15000L)
                        }
                    }
                }
            }
        }

        private val appStatusCallback = object : AppStatusManager.AppStatusCallback {
            override fun onApplicationForeground() {
                foreground = true
                handler.post(checkTask)
            }

            override fun onApplicationBackground() {
                foreground = false
                // Drops the queued or delayed check, so polling resumes only on the next
                // foreground, which posts an immediate check.
                handler.removeCallbacks(checkTask)
            }

            override fun onBackground() {
            }

            override fun onForeground() {
            }
        }

        private fun registerAppStatusCallback() {
            if (callbackRegistered) return

            callbackRegistered = true
            AppStatusManager.getInstance().addAppStatusCallback(appStatusCallback)
        }

        /**
         * 是否安装
         */
        fun isPackageInstalled(packageName: String): Boolean {
            if (TextUtils.isEmpty(packageName)) {
                return false
            }
            // 先查询应用信息，查不到再查询启动 Intent
            var installed = false
            try {
                val packageManager: PackageManager = AppUtil.getAppContext().packageManager
                // Throws NameNotFoundException for an unknown package; the flag also matches
                // packages that were removed with their data kept.
                packageManager.getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES)
                installed = true
            } catch (e: PackageManager.NameNotFoundException) {
                installed = false
            } catch (e: Exception) {
                // Other failures are logged and leave installed false, so the launch-intent lookup
                // below still runs.
                e.printStackTrace()
            }
            if (!installed) {
                try {
                    val packageManager = AppUtil.getAppContext().packageManager
                    val intent = packageManager.getLaunchIntentForPackage(packageName)
                    if (intent != null) {
                        installed = true
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            return installed
        }

        fun install(downLoadController: DownLoadController, context: Context) {
            registerAppStatusCallback()
            VadLogger.Logger.logInfo("do installApp")
            val file = File(downLoadController.downLoadInfo.getApkPath(context))
            // A missing APK reports InstallFail and is never tracked.
            if (!file.exists()) {
                downLoadController.notifyFail(DownLoadState.InstallFail)
                return
            }
            var uri: Uri = Uri.fromFile(file)
            val intent = Intent(Intent.ACTION_VIEW)
            // Tracking starts before the installer launches, so the entry is polled even when
            // launching fails.
            downLoadController.notifyFail(DownLoadState.InstallStart)
            pendingInstalls[downLoadController] = 0
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Assigning sets the read grant the installer needs for the content URI; NEW_TASK
                // is added after it, so both are set.
                intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                //参数1 上下文, 参数2 Provider主机地址 和配置文件中保持一致   参数3  共享的文件
                try {
                    uri = FileProvider.getUriForFile(context, context.packageName + ".vad.fileprovider", file)
                    intent.setDataAndType(uri, "application/vnd.android.package-archive")
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    VadLogger.Logger.logInfo("call system service installApp")
                    context.startActivity(intent)
                } catch (e: Exception) {
                    VadLogger.Logger.logError(e.toString())
                }
            } else {
                // Before N the file URI goes out as is, with NEW_TASK, which Android needs to
                // start an activity from a non-Activity context.
                intent.setDataAndType(uri, "application/vnd.android.package-archive")
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                VadLogger.Logger.logInfo("call system service installApp")
                context.startActivity(intent)
            }
        }
    }
}
