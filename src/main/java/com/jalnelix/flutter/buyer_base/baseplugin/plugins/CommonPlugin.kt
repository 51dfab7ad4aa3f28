/*
 * Serves three native actions to Dart over wdb_native_common_channel: showing a toast, saving a
 * remote image, and running the host activity's main-tab animation. Each action first asks
 * HybridRouter for the current page host and uses that page's activity. It answers with error code
 * -1 and a message when there is no page or when a step throws. Image saving may pass through a
 * storage permission request, which SaveImagePermissionCallback handles. The channel reference
 * lives in the companion object and is set to null on detach.
 */
package com.jalnelix.flutter.buyer_base.baseplugin.plugins

import android.Manifest
import android.app.Activity
import android.text.TextUtils
import androidx.core.app.ActivityCompat
import androidx.core.content.PermissionChecker
import com.jalnelix.androd.lib.toast.ToastManager
import com.jalnelix.android.wdb.business.tool.ImageSaveUtil
import com.jalnelix.android.wdb.business.tool.PermissionHelper
import com.jalnelix.flutter.hybridrouter.HybridRouter
import brirozo.base.SafeFlutterPlugin
import brirozo.base.SafeMethodCallHandler.SafeResult
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class CommonPlugin : SafeFlutterPlugin() {

    override fun onSafeAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(binding.binaryMessenger, "wdb_native_common_channel")
        channel!!.setMethodCallHandler(this)
    }

    override fun onSafeDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = null
    }

    override fun onSafeMethodCall(call: MethodCall, result: SafeResult) {
        // Arguments are cast before the helper runs: a map for the first two methods and a string
        // for toast; method names not listed here leave the result untouched.
        when (call.method) {
            "doMainTabAnimation" -> doMainTabAnimation(result, call.arguments as HashMap<*, *>)
            "saveImage" -> saveImage(result, call.arguments as HashMap<*, *>)
            "toast" -> showToast(result, call.arguments as String)
        }
    }

    private fun showToast(result: SafeResult, text: String) {
        val pageHost = HybridRouter.getInstance().getCurrentPage()
        if (null == pageHost) {
            result.error("-1", "没有有效的页面 toast", null)
            return
        }
        try {
            val activity: Activity? = pageHost.getActivity()
            // A null activity throws here and is answered as an error by the catch.
            ToastManager.appDefaultToast(activity!!.applicationContext, text)
            result.success(null)
        } catch (e: Exception) {
            e.printStackTrace()
            result.error("-1", e.message, null)
        }
    }

    private fun saveImage(result: SafeResult, map: HashMap<*, *>?) {
        val pageHost = HybridRouter.getInstance().getCurrentPage()
        if (null == pageHost) {
            result.error("-1", "没有有效的页面 saveImage", null)
            return
        }
        if (null == map) {
            return
        }
        try {
            // A missing key, a null value or an empty string all count as empty here and give the
            // -1 error.
            val imageUrl = map["imageUrl"] as String?
            if (TextUtils.isEmpty(imageUrl)) {
                result.error("-1", "imageUrl can't be null", null)
                return
            }
            val currentActivity: Activity? = pageHost.getActivity()
            // With permission already granted, the image is saved directly. Otherwise saving waits
            // for SaveImagePermissionCallback.onGranted. Either way the call is answered once the
            // save or the permission request has started.
            val hasPermission = PermissionChecker.PERMISSION_GRANTED == ActivityCompat.checkSelfPermission(currentActivity!!,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
            if (hasPermission) {
                ImageSaveUtil.downloadImageAsyncWithToast(pageHost.getActivity(), imageUrl, true)
            } else {
                // The helper gets one tip for a plain denial and, through neverAskTip(true, ...),
                // another for when the user has chosen not to be asked again.
                val permissionHelper = PermissionHelper.Builder().permission(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                        .deniedTip("已禁止使用存储权限，如需正常使用请到设置中更改")
                        .neverAskTip(true, "请在设置中开启存储空间权限，以正常保存图片")
                        .build()
                permissionHelper.prepare(pageHost.getActivity()!!, SaveImagePermissionCallback(pageHost, imageUrl))
            }
            result.success(null)
        } catch (e: Exception) {
            e.printStackTrace()
            result.error("-1", e.message, null)
        }
    }

    // Calls the host activity's doMainTabAnimation(boolean, int) by reflection
    private fun doMainTabAnimation(result: SafeResult, map: HashMap<*, *>?) {
        val pageHost = HybridRouter.getInstance().getCurrentPage()
        // Unlike the other actions, a missing activity is rejected up front with -1 rather than
        // through the catch.
        if (null == pageHost || null == pageHost.getActivity()) {
            result.error("-1", "没有有效的页面 doMainTabAnimation", null)
            return
        }
        val activity = pageHost.getActivity()
        try {
            // Defaults apply when the map is null or a key is missing: disappear false and
            // duration 200. These match the boolean and int parameters looked up below.
            val disappear = map?.get("disappear") ?: false
            val duration = map?.get("duration") ?: 200
            // getDeclaredMethod searches only the activity's own class, so a doMainTabAnimation
            // inherited from a superclass is not found, and the NoSuchMethodException becomes a -1
            // error.
            val doMainTabAnimation = activity?.javaClass?.getDeclaredMethod("doMainTabAnimation", Boolean::class.javaPrimitiveType, Int::class.javaPrimitiveType)
            doMainTabAnimation?.isAccessible = true
            doMainTabAnimation?.invoke(activity, disappear, duration)
            result.success(null)
        } catch (e: Exception) {
            System.out.print(e)
            result.error("-1", e.message, null)
        }
    }

    companion object {
        /**
         * Kept in the companion, so one reference is shared by every CommonPlugin instance and is
         * replaced by each attach.
         */
        private var channel: MethodChannel? = null
    }
}
