/*
 * Bridges a Flutter method channel named "vad_3rd" to Android-side helpers. onAttachedToEngine
 * keeps the application context and registers this object as the handler, and onMethodCall then
 * sends each method name to a device, network, deep-link or download routine and replies through
 * its Result. The ActivityAware callbacks hold the current Activity in a nullable field, set on
 * attach and cleared on detach, including around configuration changes. Device and network queries
 * return flat string-keyed maps that the channel delivers to Dart.
 */
package com.jalnelix.flutter.u3rd_ad.vad_3rd

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.util.DisplayMetrics
import android.view.WindowManager
import com.jalnelix.android.lib.ut.WDUT
import com.jalnelix.android.wdb.business.common.util.GpsManager
import brirozo.vad.DownloadChannelHelper
import brirozo.vad.NetworkInfoUtils
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

/** VadPlugin */
class VadPlugin : FlutterPlugin, MethodCallHandler, ActivityAware {

    /**
     * Created in onAttachedToEngine, which must run before any call reaches this object; because
     * it is lateinit, any earlier access throws.
     */
    private lateinit var channel: MethodChannel
    private lateinit var context: Context
    /**
     * Null outside the attach window; only the "openUrl" branch reads it.
     */
    private var activity: Activity? = null

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        context = flutterPluginBinding.applicationContext
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "vad_3rd")
        channel.setMethodCallHandler(this)
    }

    /**
     * Any method name not matched below falls through to notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "getPlatformVersion" -> result.success("Android ${Build.VERSION.RELEASE}")
            "callDownAndInstallApp" -> {
                // The raw argument map has its keys cast to String and is converted to a HashMap
                // before it goes to startDownload, together with the channel itself.
                val arguments = call.arguments as Map<Any, Any>
                DownloadChannelHelper.startDownload(
                    context,
                    arguments.mapKeys { it.key as String } as HashMap<String, Any>,
                    channel
                )
                // The reply goes out as soon as startDownload returns and carries no value.
                result.success(null)
            }
            "wdbGetDeviceInfo" -> {
                result.success(getDeviceInfo())
            }
            "wdbGetIPV4" -> {
                result.success(NetworkInfoUtils.getIpV4Address())
            }
            "wdbGetNetWorkInfo" -> {
                result.success(getNetworkInfo())
            }
            "getProxyIp" -> {
                // Standard JVM property lookup, which gives null when no proxy host is set.
                result.success(System.getProperty("http.proxyHost"))
            }
            "deepLink" -> {
                // deepLinkUrl is cast as a required String, while a missing packageName becomes an
                // empty string.
                val arguments = call.arguments as Map<*, *>
                val launched = DownloadChannelHelper.launchAppWithDeepLink(
                    context,
                    arguments["deepLinkUrl"] as String,
                    arguments["packageName"] as String? ?: ""
                )
                result.success(launched)
            }
            "openUrl" -> {
                val arguments = call.arguments as Map<*, *>
                DownloadChannelHelper.openUrlInBrowser(activity!!, arguments["url"] as String?)
                result.success(NetworkInfoUtils.getIpV4Address())
            }
            "deepLinkAndDownAndInstallApp" -> {
                val arguments = call.arguments as Map<Any, Any>
                // Tries the deep link first. A true reply means the app launched and no download
                // begins; otherwise the same arguments start a download and the reply is false.
                // Unlike "deepLink", a missing deepLinkUrl becomes an empty string here.
                if (DownloadChannelHelper.launchAppWithDeepLink(
                        context,
                        arguments["deepLinkUrl"] as String? ?: "",
                        arguments["packageName"] as String? ?: ""
                    )
                ) result.success(true)
                else {
                    DownloadChannelHelper.startDownload(
                        context,
                        arguments.mapKeys { it.key as String } as HashMap<String, Any>,
                        channel
                    )
                    result.success(false)
                }
            }
            else -> result.notImplemented()
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Detaches this instance so the messenger stops routing calls to it.
        channel.setMethodCallHandler(null)
    }

    /**
     * Collects identifiers, build fields and display metrics into one map. imei and imsi are
     * always null, osType and screenOrientation are fixed at 1, and deviceType is 2 for a tablet
     * and 1 otherwise.
     */
    private fun getDeviceInfo(): HashMap<String, Any?> {
        val androidId = DownloadChannelHelper.getAndroidId(context)
        val oaid = WDUT.getOAID()
        val macAddress = DownloadChannelHelper.getMacAddress(context)
        val model = Build.MODEL
        val manufacturer = Build.MANUFACTURER
        var ppi = 0
        var screenHeight = 0
        var screenWidth = 0
        // If reading the display metrics throws, ppi, width and height all stay 0 and the map is
        // still returned.
        try {
            val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val displayMetrics = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(displayMetrics)
            ppi = displayMetrics.densityDpi
            screenWidth = displayMetrics.widthPixels
            screenHeight = displayMetrics.heightPixels
        } catch (t: Throwable) {
            t.printStackTrace()
        }
        val os = Build.VERSION.RELEASE
        val deviceType = if (isTablet(context)) 2 else 1
        val ua = System.getProperty("http.agent")
        val brand = Build.BRAND

        return hashMapOf(
            "imei" to null,
            "imsi" to null,
            "androidId" to androidId,
            "oaid" to oaid,
            "mac" to macAddress,
            "model" to model,
            "vendor" to manufacturer,
            "screenHeight" to screenHeight,
            "screenWidth" to screenWidth,
            "ppi" to ppi,
            "osType" to 1,//1-android  2-ios
            "osVersion" to os,
            "deviceType" to deviceType,// 1-手机 2-平板
            "ua" to ua,
            "screenOrientation" to 1,//android固定写1 横竖屏
            "brand" to brand
        )
    }

    /**
     * Masks screenLayout down to its size bits and compares them with LARGE. XLARGE (4) is at
     * least LARGE (3), so it counts as a tablet, while NORMAL (2) does not.
     */
    private fun isTablet(context: Context): Boolean {
        val screenLayout = context.resources.configuration.screenLayout
        return (screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE
    }

    /**
     * Builds the network map. lat and lon stay 0.0 when there is no last known location or the
     * lookup throws, so 0.0, 0.0 cannot be told apart from having no fix.
     */
    private fun getNetworkInfo(): HashMap<String, Any?> {
        val localIpAddress = NetworkInfoUtils.getIpV4Address()
        val networkType = NetworkInfoUtils.getConnectionType(context)
        val operator = NetworkInfoUtils.getOperatorType(context)
        var latitude = 0.0
        var longitude = 0.0
        try {
            val latLng = GpsManager.getLastKnownLocation()
            if (latLng != null) {
                latitude = latLng.latitude
                longitude = latLng.longitude
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return hashMapOf(
            "ip" to localIpAddress,
            "connectionType" to networkType,
            "operatorType" to operator,
            "lat" to latitude,
            "lon" to longitude
        )
    }

    override fun onAttachedToActivity(activityPluginBinding: ActivityPluginBinding) {
        activity = activityPluginBinding.activity
    }

    /**
     * A configuration change runs this detach and then the reattach below, so the field is briefly
     * null and then takes the new Activity.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        onDetachedFromActivity()
    }

    override fun onReattachedToActivityForConfigChanges(activityPluginBinding: ActivityPluginBinding) {
        onAttachedToActivity(activityPluginBinding)
    }

    override fun onDetachedFromActivity() {
        activity = null
    }
}
