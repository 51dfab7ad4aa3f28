/*
 * Provides file helpers for downloads: the vad folder path under the app's external Downloads
 * directory, a check for an existing regular file, a file-to-file copy and a delete-if-present.
 */
package brirozo.vad

import android.content.Context
import android.os.Environment
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException

class DownloadFileHelper {
    object DownloadFileOps {
        fun getVadDirectoryPath(context: Context): String {
            // Only the Downloads directory may be created. The vad subfolder itself is not made
            // here.
            return getDownloadDirectory(context) + File.separator + "vad"
        }

        /**
         * Creates the Downloads directory when it is missing and only logs when that fails. If
         * getExternalFilesDir returns null, the path becomes the text "null".
         */
        private fun getDownloadDirectory(context: Context): String {
            val downloadDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
            if (downloadDir?.exists() != true) {
                if (downloadDir?.mkdirs() != true) {
                    VadLogger.Logger.logError("getBaseFilePath Directory not created")
                }
            }
            return downloadDir?.absolutePath.toString()
        }

        fun fileExists(filePath: String): Boolean {
            val file = File(filePath)
            return file.isFile && file.exists()
        }

        /** Returns false when the copy fails; both streams are closed either way. */
        fun copyFile(src: File, dest: File): Boolean {
            try {
                FileInputStream(src).use { inputStream ->
                    FileOutputStream(dest).use { outputStream ->
                        val buff = ByteArray(1024)
                        // Copies in 1 KB chunks until read returns -1 at the end of the stream.
                        var len = inputStream.read(buff)
                        while (len != -1) {
                            outputStream.write(buff, 0, len)
                            len = inputStream.read(buff)
                        }
                        outputStream.flush()
                    }
                }
            } catch (e: IOException) {
                return false
            }
            return true
        }

        fun deleteFile(file: File) {
            // The result of delete is ignored, so a failed delete goes unreported.
            if (file.exists()) {
                file.delete()
            }
        }
    }
}
