/*
 * Gives Dart two file operations for a sticker cache kept under Emoticon's base directory:
 * download a zip and unpack it into a versioned folder, and delete an old cached path. Both guard
 * their target with isInsideDir, which compares canonical paths, so a version or path that climbs
 * out of the cache is refused. The download finishes in a listener callback and reports back by
 * handing DownloadFinishedRunnable to the main thread, which reads the channel kept in the
 * companion object. The Dart call itself is answered with null straight away.
 */
package com.jalnelix.flutter.buyer_base.baseplugin.plugins

import android.content.Context
import android.util.Log
import com.jalnelix.lib.emojimanager.util.EmojiDownLoadListener
import com.jalnelix.lib.emojimanager.util.EmoticonThreadPool
import com.jalnelix.lib.emojimanager.util.EmoticonUtil.Emoticon
import brirozo.base.SafeFlutterPlugin
import brirozo.base.SafeMethodCallHandler.SafeResult
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.IOException

class StickyPlugin : SafeFlutterPlugin() {

    lateinit var context: Context

    override fun onSafeMethodCall(call: MethodCall?, result: SafeResult?) {
        when (call?.method) {
            "downloadAndUnZip" -> downloadAndUnZip(call, result)
            "deleteOldCacheByPath" -> deleteOldCacheByPath(call, result)
        }
    }

    override fun onSafeAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, channelName)
        channel?.setMethodCallHandler(this)
    }

    override fun onSafeDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = null
    }


    private fun downloadAndUnZip(call: MethodCall?, result: SafeResult?) {
        val arguments = call?.arguments ?: return
        val arg = arguments as Map<*, *>
        val zipUrl = arg["zipUrl"] as String
        val version = arg["version"] as String
        try {
            val zipPath = Emoticon.getBaseFilePath(context) + File.separator + "sticky.zip"
            val stickyDir = Emoticon.getBaseFilePath(context) + File.separator + "wdbSticky"
            val unzipPath = stickyDir + File.separator + version
            // Example: version ../x makes unzipPath canonicalize to base/x, which does not start
            // with base/wdbSticky/, so the call throws, the catch prints it, and nothing is
            // downloaded.
            if (!isInsideDir(File(stickyDir), File(unzipPath))) {
                throw IllegalArgumentException("version: $version")
            }
            Emoticon.downLoadZip(object : EmojiDownLoadListener {
                override fun onSuccess(path: String) {
                    if (Emoticon.unZip(zipPath, unzipPath, context)) {
                        Emoticon.delFileRecursive(File(zipPath))
                        val resultMap = hashMapOf<String, Any>()
                        resultMap["resourcePath"] = unzipPath
                        EmoticonThreadPool.Pool.executeInMainThread(DownloadFinishedRunnable(resultMap))
                    } else {
                        Log.e("StickyPlugin", "unZipFail")
                    }
                }

                override fun onFail() {
                    Log.e("StickyPlugin", "downZipFail")
                }
            }, zipUrl, zipPath)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Reached on both the started and the thrown path, so success here only means the request
        // was handled, not that the zip arrived.
        result?.success(null)
    }


    private fun deleteOldCacheByPath(call: MethodCall?, result: SafeResult?) {
        val arguments = call?.arguments ?: return
        val arg = arguments as Map<*, *>
        val filePath = arg["filePath"] as String
        // Deletion is limited to paths strictly under the base directory; the base itself fails
        // because a separator is appended before comparing.
        if (isInsideDir(File(Emoticon.getBaseFilePath(context)), File(filePath))) {
            Emoticon.delFileRecursive(File(filePath))
        } else {
            Log.e("StickyPlugin", "deletePathOutsideCache")
        }
        result?.success(null)
    }

    private fun isInsideDir(dir: File, target: File): Boolean {
        return try {
            // The appended separator stops a sibling such as wdbSticky2 from matching wdbSticky,
            // and an IOException while canonicalizing counts as outside.
            target.canonicalPath.startsWith(dir.canonicalPath + File.separator)
        } catch (e: IOException) {
            false
        }
    }

    companion object {
        private var channelName = "wdb_native_sticky_channel"
        private var channel: MethodChannel? = null
        fun getChannel(): MethodChannel? {
            return channel
        }
    }

}
