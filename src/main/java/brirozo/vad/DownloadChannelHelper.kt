/*
 * Bridges a Flutter MethodChannel to device queries and app download work. The browser and
 * deep-link helpers build VIEW or launch intents, and they fall back or return false when starting
 * them fails. The Android ID getter keeps its result in an object field. startDownload builds a
 * DownLoadController whose listener turns each download or install state it handles into a
 * "downStateChange" call. That call carries a copy of the caller's args plus a "state" entry; the
 * listener also hands the finished download to AppInstaller and deletes the APK after
 * InstallSuccess. Every channel call goes through invokeOnMainThreadInternal, which calls directly
 * on the main looper and otherwise posts through VExecutorManager.main().
 */
package brirozo.vad

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Looper
import android.provider.Settings
import android.text.TextUtils
import com.jalnelix.android.lib.executor.VExecutorManager
import com.jalnelix.flutter.u3rd_ad.vad_3rd.download.DownLoadController
import com.jalnelix.flutter.u3rd_ad.vad_3rd.download.DownLoadInfo
import com.jalnelix.flutter.u3rd_ad.vad_3rd.download.DownLoadListener
import com.jalnelix.flutter.u3rd_ad.vad_3rd.download.DownLoadState
import com.jalnelix.flutter.u3rd_ad.vad_3rd.download.DownLoader
import com.yl.lib.privacy_proxy.PrivacyProxyCall
import brirozo.install.AppInstaller
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.net.NetworkInterface
import org.json.JSONObject

object DownloadChannelHelper {

    /**
     * Checked first by getMacAddress, which returns it as it is whenever it is non-empty.
     */
    private var cachedMacAddress = ""
    /**
     * Filled by the first getAndroidId call. A non-empty value is reused so the setting is read
     * once, but an empty result is read again on the next call.
     */
    private var cachedAndroidId = ""

    /**
     * Tries the stock browser activity first. If that activity does not resolve, it starts the
     * same VIEW intent with FLAG_ACTIVITY_NEW_TASK so any handler can take it. Any exception, such
     * as having no activity for the URL, is only printed.
     */
    @JvmStatic
    fun openUrlInBrowser(context: Context, url: String?) {
        try {
            val intent = Intent()
            intent.action = "android.intent.action.VIEW"
            val contentUrl = Uri.parse(url)
            intent.data = contentUrl
            val startBrowserSuccess = startBrowserActivity(context, intent)
            if (!startBrowserSuccess) {
                // Assigning the flags replaces any others. NEW_TASK lets a non-Activity context
                // start the fallback.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                context.startActivity(intent)
            }
        } catch (t: Exception) {
            t.printStackTrace()
        }
    }

    /**
     * Works on a copy pinned to com.android.browser's BrowserActivity, so the caller's intent
     * stays without a component. Returns false without starting anything when no default-matching
     * activity resolves.
     */
    private fun startBrowserActivity(context: Context, intent: Intent): Boolean {
        val browserIntent = Intent(intent)
        browserIntent.setClassName("com.android.browser", "com.android.browser.BrowserActivity")
        val resolveInfo = context.packageManager.resolveActivity(browserIntent, PackageManager.MATCH_DEFAULT_ONLY)
        if (resolveInfo != null) {
            context.startActivity(browserIntent)
            return true
        }
        return false
    }

    /**
     * Returns the cached value when it is set, and otherwise uses readMacAddress. If that string
     * looks like a JSON object, the "MAC" key and then the "mac" key are tried, so
     * {"mac":"AA:BB:CC:DD:EE:FF"} yields AA:BB:CC:DD:EE:FF. Bad JSON or empty keys fall through to
     * the raw string.
     */
    @JvmStatic
    fun getMacAddress(context: Context?): String {
        if (!TextUtils.isEmpty(cachedMacAddress)) {
            return cachedMacAddress
        }

        val macStr = readMacAddress(context)

        var macJsonStr: String? = null

        if (macStr.startsWith("{") && macStr.endsWith("}")) {
            try {
                val json = JSONObject(macStr)
                macJsonStr = json.optString("MAC")
                // optString gives an empty string for a missing key, so the lowercase key is tried
                // next.
                if (macJsonStr == null || macJsonStr.isEmpty()) {
                    macJsonStr = json.optString("mac")
                }
                if (macJsonStr != null && macJsonStr.isNotEmpty()) {
                    return macJsonStr
                }
            } catch (throwable: Exception) {
                throwable.printStackTrace()
            }
        }
        return macStr

    }

    /**
     * Always returns a non-null string. It tries the Wi-Fi connection info through
     * PrivacyProxyCall first, then the hardware address of eth1 or wlan0, and returns the all-zero
     * string when nothing usable is found. A null context returns the all-zero string at once.
     */
    private fun readMacAddress(context: Context?): String {
        if (context == null) {
            return "00:00:00:00:00:00"
        }

        var result: String? = "00:00:00:00:00:00"
        try {
            val wifi = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val info = wifi.connectionInfo
            // Missing connection info, or an empty value, ends up as the all-zero string just like
            // an exception does.
            result = if (info != null) PrivacyProxyCall.Proxy.getMacAddress(info) else null
            if ((result == null) || (result.isEmpty())) {
                result = "00:00:00:00:00:00"
            }
        } catch (e: Exception) {
            result = "00:00:00:00:00:00"
            e.printStackTrace()
        }
        try {
            // Strips NUL characters and any literal "null" text before the value is compared with
            // the fixed addresses below.
            result = result?.replace("\u0000".toRegex(), "")
            result = result?.replace("null".toRegex(), "")
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Fall back to the hardware address of a network interface when Wi-Fi gives no real address
        if (result == null || "00:00:00:00:00:00" == result || "02:00:00:00:00:00" == result) {
            try {
                // eth1 is looked up before wlan0. The first interface that exists is used, even if
                // it then gives no hardware address.
                var networkInterface: NetworkInterface? = NetworkInterface.getByName("eth1")
                if (networkInterface == null) {
                    networkInterface = NetworkInterface.getByName("wlan0")
                }
                if (networkInterface == null) {
                    // Returns the Wi-Fi value as it stands, which on this path is one of the fixed
                    // addresses compared above.
                    return result!!
                }
                val macBytes = PrivacyProxyCall.Proxy.getHardwareAddress(networkInterface)
                if (macBytes == null) {
                    return result!!
                }
                val hardwareMac = StringBuilder()
                // Each byte becomes two uppercase hex digits plus a colon, so the bytes 0x0A and
                // 0xFF give "0A:FF:" before the trailing colon is removed.
                for (b in macBytes) {
                    hardwareMac.append(String.format("%02X:", b))
                }
                // An empty byte array leaves the builder empty, and the final check then returns
                // the all-zero string.
                if (hardwareMac.isNotEmpty()) {
                    hardwareMac.deleteCharAt(hardwareMac.length - 1)
                }
                result = hardwareMac.toString()
            } catch (throwable: Throwable) {
                throwable.printStackTrace()
            }
        }
        return if (TextUtils.isEmpty(result)) {
            "00:00:00:00:00:00"
        } else result!!

    }

    /**
     * Reads Settings.System.ANDROID_ID through PrivacyProxyCall and stores the result in
     * cachedAndroidId.
     */
    @JvmStatic
    fun getAndroidId(context: Context): String {
        if (!TextUtils.isEmpty(cachedAndroidId)) {
            return cachedAndroidId
        }
        cachedAndroidId = PrivacyProxyCall.Proxy.getStringSystem(context.contentResolver, Settings.System.ANDROID_ID)
        return cachedAndroidId
    }

    /**
     * Returns false without launching when the package name is empty or AppInstaller reports the
     * package as not installed. Otherwise it starts the package's launch intent, with the deep
     * link set as its data when one is given. true only means that startActivity did not throw.
     */
    @JvmStatic
    fun launchAppWithDeepLink(context: Context, deepLinkUrl: String, packageName: String): Boolean {
        if (TextUtils.isEmpty(packageName)) {
            return false
        }

        if (!AppInstaller.InstallTracker.isPackageInstalled(packageName)) {
            return false
        }

        var target = context.packageManager.getLaunchIntentForPackage(packageName)
        var result = true

        try {
            if (target == null) {
                // Without a launch intent, this bare intent carries only the deep-link data, so
                // the system picks a handler from the URI alone.
                target = Intent()
            }
            if (!TextUtils.isEmpty(deepLinkUrl)) {
                target.data = Uri.parse(deepLinkUrl)
            }
            // This replaces the launch intent's own flags with NEW_TASK alone, which a
            // non-Activity context needs.
            target.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(target)
        } catch (e: Throwable) {
            e.printStackTrace()
            result = false
        }

        return result
    }

    /**
     * Builds DownLoadInfo from the channel args. An empty downloadLink reports DownLoadFail at
     * once by writing "state" into the caller's own map. Otherwise each listener callback sends a
     * fresh map holding args plus the new state, and DownLoader.Starter starts the work.
     */
    @JvmStatic
    fun startDownload(context: Context, args: HashMap<String, Any>, channel: MethodChannel) {
        val downLoadInfo = DownLoadInfo(args)
        if (TextUtils.isEmpty(downLoadInfo.downloadLink)) {
            args["state"] = DownLoadState.DownLoadFail.toString()
            invokeOnMainThreadInternal(channel, "downStateChange", args)
            return
        }
        // The listener hands its own controller to the installer, so the variable is declared first
        lateinit var downLoadController: DownLoadController
        downLoadController = DownLoadController(downLoadInfo, object : DownLoadListener {
            // Only DownStart and DownLoadSuccess reach Flutter here. DownLoading progress is only
            // logged, and any other state is ignored.
            override fun onSuccess(downLoadInfo: DownLoadInfo) {
                when (downLoadInfo.state) {
                    DownLoadState.DownStart -> {
                        val downStateResult = HashMap<String, Any>()
                        downStateResult.putAll(args)
                        downStateResult["state"] = DownLoadState.DownStart.toString()
                        invokeOnMainThreadInternal(channel, "downStateChange", downStateResult)
                        VadLogger.Logger.logInfo("DownStart downLoadInfo is $downLoadInfo")
                    }
                    DownLoadState.DownLoading -> {
                        val progress = downLoadInfo.progress
                        VadLogger.Logger.logInfo("DownLoading $progress")
                    }
                    DownLoadState.DownLoadSuccess -> {
                        val downStateResult = HashMap<String, Any>()
                        downStateResult.putAll(args)
                        downStateResult["state"] = DownLoadState.DownLoadSuccess.toString()
                        invokeOnMainThreadInternal(channel, "downStateChange", downStateResult)
                        VadLogger.Logger.logInfo("DownLoadSuccess downLoadInfo is $downLoadInfo")
                        // Installation starts only after Flutter has been told of the success. The
                        // install states are matched in onFail below.
                        AppInstaller.InstallTracker.install(downLoadController, context)
                    }
                    else -> {
                    }
                }
            }

            // Handles DownLoadFail and the three install states, sending each of them as
            // downStateChange and ignoring any other state.
            override fun onFail(downLoadInfo: DownLoadInfo) {
                when (downLoadInfo.state) {
                    DownLoadState.DownLoadFail -> {
                        val downStateResult = HashMap<String, Any>()
                        downStateResult.putAll(args)
                        downStateResult["state"] = DownLoadState.DownLoadFail.toString()
                        invokeOnMainThreadInternal(channel, "downStateChange", downStateResult)
                        VadLogger.Logger.logInfo("DownLoadFail downLoadInfo is $downLoadInfo")
                    }
                    DownLoadState.InstallStart -> {
                        val downStateResult = HashMap<String, Any>()
                        downStateResult.putAll(args)
                        downStateResult["state"] = DownLoadState.InstallStart.toString()
                        invokeOnMainThreadInternal(channel, "downStateChange", downStateResult)
                        VadLogger.Logger.logInfo("InstallStart downLoadInfo is $downLoadInfo")
                    }
                    DownLoadState.InstallSuccess -> {
                        val downStateResult = HashMap<String, Any>()
                        downStateResult.putAll(args)
                        downStateResult["state"] = DownLoadState.InstallSuccess.toString()
                        invokeOnMainThreadInternal(channel, "downStateChange", downStateResult)
                        VadLogger.Logger.logInfo("InstallSuccess downLoadInfo is $downLoadInfo")
                        // The APK is removed only after InstallSuccess. After InstallFail or
                        // DownLoadFail the file stays at getApkPath.
                        DownloadFileHelper.DownloadFileOps.deleteFile(File(downLoadInfo.getApkPath(context)))
                    }
                    DownLoadState.InstallFail -> {
                        val downStateResult = HashMap<String, Any>()
                        downStateResult.putAll(args)
                        downStateResult["state"] = DownLoadState.InstallFail.toString()
                        invokeOnMainThreadInternal(channel, "downStateChange", downStateResult)
                        VadLogger.Logger.logInfo("InstallFail downLoadInfo is $downLoadInfo")
                    }
                    else -> {
                    }
                }
            }
        })
        // downLoadController is assigned before this call, so the listener can read it once
        // DownLoadSuccess arrives.
        DownLoader.Starter.startDownload(context, downLoadController)
    }

    /**
     * ChannelInvoker keeps a reference to the args map, not a copy, so the map should not be
     * changed after it is posted.
     */
    private fun invokeOnMainThreadInternal(channel: MethodChannel, method: String, args: HashMap<String, Any>) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            channel.invokeMethod(method, args)
        } else {
            VExecutorManager.main().execute(ChannelInvoker(channel, method, args))
        }
    }
}
