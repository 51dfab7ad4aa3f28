/*
 * Posts the finished sticker unzip result to Dart through StickyPlugin's shared channel, and drops
 * it silently when that channel is null.
 */
package com.jalnelix.flutter.buyer_base.baseplugin.plugins

import io.flutter.plugin.common.MethodChannel

internal class DownloadFinishedRunnable(private val resultMap: HashMap<String, Any>) : Runnable {

    override fun run() {
        val channel: MethodChannel? = StickyPlugin.getChannel()
        channel?.invokeMethod("onDownloadAndUnZipFinished", resultMap)
    }
}
