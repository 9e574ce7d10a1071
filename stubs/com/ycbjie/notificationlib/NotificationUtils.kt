// Stand-in for ycbjie's notificationlib (not served here): posts real notifications through
// NotificationManager on one channel, made when absent.
package com.ycbjie.notificationlib

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat

class NotificationUtils(private val context: Context, private val channelId: String) {
    private val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private var params = NotificationParams()

    fun setNotificationParams(params: NotificationParams) = apply { this.params = params }

    fun sendNotification(id: Int, title: String, content: String?, icon: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(channelId) == null) {
            manager.createNotificationChannel(NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_DEFAULT))
        }
        val builder = NotificationCompat.Builder(context, channelId).setContentTitle(title).setContentText(content).setSmallIcon(icon)
        manager.notify(id, params.build(builder))
    }

    fun clearNotificationChannel(channelId: String) {
        manager.activeNotifications.filter { it.notification.channelId == channelId }.forEach { manager.cancel(it.tag, it.id) }
    }
}
