/*
 * Logs under the VadLog tag only when the private DEBUG flag is set. The flag starts false, so
 * every call returns early.
 */
package brirozo.vad

import android.util.Log

class VadLogger {
    object Logger {
        private var DEBUG = false
        fun logInfo(msg: String) {
            if (!DEBUG) {
                return
            }
            Log.i("VadLog", msg)
        }

        fun logError(msg: String) {
            if (!DEBUG) {
                return
            }
            Log.e("VadLog", msg)
        }
    }
}
