/*
 * Posts one notification telling a parent that a child's chore is waiting for approval. Its
 * channel is created on each call, before the notification is built and posted.
 */
package com.draneren.smarttimetable.util

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat

/**
 * Notifies the parent when a child marks a chore as done and it needs approval.
 */
object ChoreNotifier {

    const val CHANNEL_ID = "smart_timetable_chore_approvals"

    fun notifyAwaitingApproval(context: Context, childName: String, choreTitle: String) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Chore Approvals",
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply { description = "Alerts when a child marks a chore done and it needs your approval" }
        // On Android, creating a channel that already exists keeps the user's settings for it, so
        // repeating this on every call is harmless.
        nm.createNotificationChannel(channel)

        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle("✅ Chore awaiting approval")
            .setContentText("$childName marked \"$choreTitle\" as done")
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .build()

        // The ID is the low 32 bits of the current time in milliseconds, so successive calls
        // usually get new IDs and earlier chore notifications stay visible.
        nm.notify(System.currentTimeMillis().toInt(), notification)
    }
}
