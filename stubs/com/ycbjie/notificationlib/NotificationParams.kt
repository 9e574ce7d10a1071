// Stand-in for ycbjie's notificationlib (not served here): the notification settings NotificationUtils applies.
package com.ycbjie.notificationlib

import android.app.Notification
import android.app.PendingIntent
import android.net.Uri
import androidx.core.app.NotificationCompat

class NotificationParams {
    private val steps = ArrayList<(NotificationCompat.Builder) -> Unit>()
    private var flags = 0

    private fun add(step: (NotificationCompat.Builder) -> Unit) = apply { steps.add(step) }

    fun setOngoing(ongoing: Boolean) = add { it.setOngoing(ongoing) }
    fun setOnlyAlertOnce(onlyAlertOnce: Boolean) = add { it.setOnlyAlertOnce(onlyAlertOnce) }
    fun setContentIntent(intent: PendingIntent?) = add { it.setContentIntent(intent) }
    fun setSound(sound: Uri?) = add { it.setSound(sound) }
    fun setPriority(priority: Int) = add { it.setPriority(priority) }
    fun setWhen(time: Long) = add { it.setWhen(time) }
    fun setFlags(flags: Int) = apply { this.flags = flags }

    internal fun build(builder: NotificationCompat.Builder): Notification {
        steps.forEach { it(builder) }
        return builder.build().apply { this.flags = this.flags or this@NotificationParams.flags }
    }
}
