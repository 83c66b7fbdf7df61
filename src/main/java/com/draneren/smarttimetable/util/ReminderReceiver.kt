/*
 * Posts a notification when a reminder alarm arrives, but only if the session identity carried in
 * the intent still matches the current reminder session. If it does not match, nothing is shown.
 * The title and message come from intent extras, with fallback text. The channel, sound and
 * category follow the alert style and tone stored in preferences.
 */
package com.draneren.smarttimetable.util

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat

import com.draneren.smarttimetable.data.local.PreferencesStore

class ReminderReceiver : BroadcastReceiver() {
    companion object { const val CHANNEL_ID = "smart_timetable_reminders" }

    override fun onReceive(context: Context, intent: Intent) {
        val reminderSession = ReminderSession(context)
        // withCurrent skips this block and returns null when the extra is missing or differs from
        // the current identity, for example after invalidate() rotated it or the user signed out.
        reminderSession.withCurrent(intent.getStringExtra(ReminderSession.EXTRA_SESSION)) {

        val title = intent.getStringExtra("title") ?: "Activity Reminder"
        val message = intent.getStringExtra("message") ?: "Time for your next activity!"
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Honour the user's alert style and sound from preferences
        val prefs = PreferencesStore.getInstance(context)
        val soundId = prefs.reminderSoundId.value
        val style = NotificationSounds.AlertStyle.byId(prefs.reminderAlertStyle.value)

        // Make sure an up-to-date channel exists for the chosen tone/style
        val channelId = NotificationSounds.ensureReminderChannel(context, soundId, style)

        // Only the ALARM style gets the alarm category; every other style is filed as a reminder.
        val notification = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title)
            .setContentText(message)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(
                if (style == NotificationSounds.AlertStyle.ALARM) NotificationCompat.CATEGORY_ALARM
                else NotificationCompat.CATEGORY_REMINDER
            )
            .setAutoCancel(true)
            .build()

        // toInt keeps the low 32 bits of the clock, so successive reminders normally get different
        // ids and stack instead of replacing one another.
        nm.notify(System.currentTimeMillis().toInt(), notification)
        }
    }
}
