/*
 * Receives the outcome of the storage permission request started by CommonPlugin.saveImage. Only a
 * grant does anything: it downloads and saves the image captured at construction, while denial and
 * never-ask-again are ignored.
 */
package com.jalnelix.flutter.buyer_base.baseplugin.plugins

import com.jalnelix.android.wdb.business.tool.ImageSaveUtil
import com.jalnelix.android.wdb.business.tool.PermissionHelper
import com.jalnelix.flutter.hybridrouter.page.FlutterPageHost

internal class SaveImagePermissionCallback(private val pageHost: FlutterPageHost, private val imageUrl: String?) : PermissionHelper.PermissionCallback {

    override fun onGranted() {
        ImageSaveUtil.downloadImageAsyncWithToast(pageHost.getActivity(), imageUrl, true)
    }

    override fun onDenied() {

    }

    override fun onNeverAskAgain() {

    }
}
