package com.draneren.smarttimetable.util

import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import com.draneren.smarttimetable.data.local.PreferencesStore

/**
 * Posts the task deadline notices of [com.draneren.smarttimetable.work.TaskReminderWorker]
 * on the reminder channel, with the user's sound and alert style, so signing out clears them
 * with the other reminders.
 */
object TaskDeadlineNotifier {

    /**
     * [window] is "today", "tomorrow" or "overdue". The id is stable per task and window, so a
     * repeated notice replaces the earlier one instead of stacking.
     */
    fun notify(context: Context, profileName: String, taskId: String, taskTitle: String, window: String) {
        val prefs = PreferencesStore.getInstance(context)
        val language = prefs.getLanguage()
        val style = NotificationSounds.AlertStyle.byId(prefs.reminderAlertStyle.value)
        val channelId = NotificationSounds.ensureReminderChannel(context, prefs.reminderSoundId.value, style)
        // Any window other than today or tomorrow, including an unknown one, gets the overdue
        // title.
        val titleKey = when (window) {
            "today" -> "notif_task_due_today"
            "tomorrow" -> "notif_task_due_tomorrow"
            else -> "notif_task_overdue"
        }
        val body = "$profileName: $taskTitle"
        val notification = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle("📋 ${StringResources.get(language, titleKey)}")
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setAutoCancel(true)
            .build()
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The id is the hash of the task and window key. Two different keys can hash alike, and
        // then one notice replaces the other.
        nm.notify("task_deadline:$taskId:$window".hashCode(), notification)
    }
}
