package com.draneren.smarttimetable.util

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri

import com.draneren.smarttimetable.R

/**
 * Reminder notification sounds the user can pick. Bundled as raw resources.
 */
object NotificationSounds {

    const val DEFAULT_ID = "default"

    /** [titleKey] = string key of the option's title; [rawRes] null means no custom sound. */
    data class Option(val id: String, val titleKey: String, val rawRes: Int?)

    val options: List<Option> = listOf(
        Option(DEFAULT_ID, "sound_option_default", null), // channel's own default (no custom sound)
        Option("bird", "sound_option_bird", R.raw.notif_bird),
        Option("meow", "sound_option_meow", R.raw.notif_meow),
        Option("bell", "sound_option_bell", R.raw.notif_bell),
        Option("bubbles", "sound_option_bubbles", R.raw.notif_bubbles),
    )

    /**
     * A null or unknown id resolves to the first option, the default sound.
     */
    fun byId(id: String?): Option = options.firstOrNull { it.id == id } ?: options.first()

    fun soundUri(context: Context, rawRes: Int): Uri =
        Uri.parse("android.resource://${context.packageName}/$rawRes")

    /** How a due reminder is delivered. [ALARM] uses its own channel with alarm
     *  audio usage and falls back to the default alarm sound. */
    enum class AlertStyle(val id: String) {
        NOTIFICATION("notification"),
        ALARM("alarm");

        companion object {
            /**
             * A null or unknown id resolves to NOTIFICATION.
             */
            fun byId(id: String?): AlertStyle = values().firstOrNull { it.id == id } ?: NOTIFICATION
        }
    }

    /**
     * Ensures the reminder channel exists for the chosen sound and style and returns its id.
     * Android notification sound + importance are immutable, so a new custom sound
     * (or switching to the alarm behaviour) needs its own channel id — changing the
     * sound or style selects the matching channel for the next reminder.
     */
    fun ensureReminderChannel(
        context: Context,
        soundId: String,
        style: AlertStyle = AlertStyle.NOTIFICATION,
    ): String {
        val option = byId(soundId)
        // Ids follow the pattern "smart_timetable_reminders[_<soundId>][_alarm]", e.g.
        // "smart_timetable_reminders_bell_alarm"; the default sound adds no suffix. The shared
        // prefix is what cancelAll matches on.
        val channelId = buildString {
            append(ReminderReceiver.CHANNEL_ID)
            if (option.rawRes != null) append("_").append(option.id)
            if (style == AlertStyle.ALARM) append("_alarm")
        }
        val mgr = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channel = NotificationChannel(
            channelId,
            if (style == AlertStyle.ALARM) "SmartTimetable Reminders (alarm)" else "SmartTimetable Reminders",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Reminders for scheduled activities and chores"
        }
        val usage = if (style == AlertStyle.ALARM) AudioAttributes.USAGE_ALARM
        else AudioAttributes.USAGE_NOTIFICATION
        // A custom sound wins in both styles; only the alarm style with the default option uses
        // the system alarm sound.
        val uri: Uri? = when {
            option.rawRes != null -> soundUri(context, option.rawRes)
            style == AlertStyle.ALARM -> RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
            else -> null // null = the channel's own default notification sound
        }
        if (uri != null) {
            channel.setSound(
                uri,
                AudioAttributes.Builder()
                    .setUsage(usage)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
        }
        // Recreating an existing id is allowed, so this can run before every reminder.
        mgr.createNotificationChannel(channel)
        return channelId
    }

    /** Builds a preview [Ringtone] for the option. Caller must stop(). */
    fun previewRingtone(context: Context, option: Option): Ringtone? {
        // The default option previews the system notification sound, which is not necessarily what
        // the channel will play.
        val uri = when {
            option.rawRes != null -> soundUri(context, option.rawRes)
            else -> RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        }
        return RingtoneManager.getRingtone(context, uri)
    }
}
