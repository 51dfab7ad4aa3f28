/*
 * Shows one download progress notification at a time on a low-importance channel that
 * ensureChannels creates once. showStart cancels any earlier notification, picks a new id and
 * keeps the builder and manager. updateProgress and showSuccess reuse that builder and manager, so
 * those two must only follow a showStart. showSuccess posts the finished text and removes the
 * notification at once. cancelNotification removes it as long as an id was ever assigned.
 */
package brirozo.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationChannelGroup
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.jalnelix.android.wdb.business.tool.AppUtil
import com.jalnelix.flutter.u3rd_ad.vad_3rd.download.DownLoadInfo
import brirozo.vad.VadLogger

class NotificationHelper {

    /**
     * 下载显示类
     */
    object DownloadNotifier{

        /**
         * -1 means no notification has been started; any other value is the id from the latest
         * showStart.
         */
        private var notificationId = -1

        private var builder: NotificationCompat.Builder? = null

        private var notificationManager: NotificationManager? = null

        /**
         * Set before the channels are made, so a throw while creating them is not retried on later
         * calls.
         */
        private var channelsCreated: Boolean = false
        private val groupId = "com.jalnelix.vad.lib"
        private val groupName = "三方应用下载"
        private val channelId = "com.jalnelix.vad.lib.download.notification"
        private val channelName: String = "三方应用下载"

        fun ensureChannels(context: Context) {
            if (channelsCreated) {
                return
            }
            channelsCreated = true
            createChannelGroup(context, groupId, groupName)
            createChannel(context, groupId, channelId, channelName)
        }

        private fun createChannelGroup(context: Context, groupId: String, name: String): String {
            // Groups and channels exist only from Android O; on older versions nothing is created
            // and the builder ignores its channel id.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val notificationChannelGroups: MutableList<NotificationChannelGroup> = ArrayList<NotificationChannelGroup>()
                notificationChannelGroups.add(
                    NotificationChannelGroup(
                        groupId,
                        name
                    )
                )
                (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannelGroups(
                    notificationChannelGroups
                )
            }
            return groupId
        }

        private fun createChannel(
            context: Context, groupId: String?, channelId: String,
            name: String?
        ): String {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel: NotificationChannel = NotificationChannel(
                    channelId, name,
                    NotificationManager.IMPORTANCE_LOW
                )
                // The app cannot change the importance, badge, lockscreen or bypass-DnD settings
                // of an existing channel, so new values need a new channelId.
                channel.setShowBadge(true)
                channel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
                channel.setBypassDnd(true)
                channel.group = groupId
                (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
            }
            return channelId
        }

        fun showStart(downLoadInfo: DownLoadInfo){
            VadLogger.Logger.logInfo("NotifyObserver download start")
            if (notificationId != -1) {
                notificationManager!!.cancel(notificationId) //关闭原先的
            }
            // toInt keeps the low 32 bits of the millisecond clock, which may be negative, and abs
            // turns that into a positive id in all cases but Int.MIN_VALUE.
            notificationId = Math.abs(System.currentTimeMillis().toInt())
            notificationManager = AppUtil.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
            builder = NotificationCompat.Builder(AppUtil.getAppContext(),channelId)
            builder?.run {
                setContentTitle(downLoadInfo.appName)
                setContentText("0%")
                setAutoCancel(true)
                Intent().let {
                    // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
                    // PendingIntent around an empty Intent.
                    setContentIntent(PendingIntent.getActivity(AppUtil.getAppContext(), 0, it, PendingIntent.FLAG_UPDATE_CURRENT))
                }
                setSmallIcon(AppUtil.getAppContext().applicationInfo.icon)
                // Progress is on a 0 to 100 scale; updateProgress with progress 42 sets the bar to
                // 42 of 100 and the text to 42%.
                setProgress(100, 0, false)

            }

            notificationManager?.notify(notificationId, builder?.build())
        }

        fun updateProgress(downLoadInfo: DownLoadInfo){
            builder!!.setProgress(100, downLoadInfo.progress, false)
            builder!!.setContentText(downLoadInfo.progress.toString() + "%")
            notificationManager!!.notify(notificationId, builder!!.build())
        }

        fun showSuccess(){
            VadLogger.Logger.logInfo("NotifyObserver download success")
            builder!!.setContentText("下载完成")
            // Max 0 removes the progress bar before the final post.
            builder!!.setProgress(0, 0, false)
            notificationManager!!.notify(notificationId, builder!!.build())
            notificationManager!!.cancel(notificationId)
        }

        fun cancelNotification(){
            if (notificationId != -1) {
                notificationManager?.cancel(notificationId)
            }
        }
    }
}
