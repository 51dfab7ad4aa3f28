/*
 * Wraps one MethodChannel call in a Runnable, so the call can be handed to an executor and run
 * later.
 */
package brirozo.vad

import io.flutter.plugin.common.MethodChannel

internal class ChannelInvoker(
    private val channel: MethodChannel,
    private val method: String,
    private val args: HashMap<String, Any>?,
) : Runnable {
    override fun run() {
        channel.invokeMethod(method, args)
    }
}
