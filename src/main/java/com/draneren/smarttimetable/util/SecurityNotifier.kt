package com.draneren.smarttimetable.util

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import androidx.core.app.NotificationCompat
import com.draneren.smarttimetable.data.local.PreferencesStore
import java.util.Locale

/**
 * Tells the user, from the background workers, that this device is being signed out or has lost
 * its licence. Text comes from the app language's `notif_force_logout_*` and
 * `notif_license_revoked_*` keys.
 */
object SecurityNotifier {

    const val CHANNEL_ID = "smart_timetable_security"

    // Fixed ids, so a newer warning of the same kind replaces the older one instead of stacking.
    private const val FORCE_LOGOUT_ID = 7301
    private const val LICENSE_REVOKED_ID = 7302

    /** [countdownSeconds] is shown as MM:SS, like the force-logout screen's countdown. */
    fun notifyForceLogout(context: Context, countdownSeconds: Int) {
        val language = PreferencesStore.getInstance(context).language.value
        // Negative counts show as 00:00.
        val seconds = countdownSeconds.coerceAtLeast(0)
        // Example: 125 seconds gives "02:05". Locale.ROOT keeps ASCII digits whatever the app
        // language.
        val remaining = String.format(Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60)
        // The body text must take exactly one %s, which receives the remaining time.
        post(
            context,
            FORCE_LOGOUT_ID,
            StringResources.get(language, "notif_force_logout_title"),
            String.format(Locale.ROOT, StringResources.get(language, "notif_force_logout_body"), remaining)
        )
    }

    fun notifyLicenseRevoked(context: Context) {
        val language = PreferencesStore.getInstance(context).language.value
        post(
            context,
            LICENSE_REVOKED_ID,
            StringResources.get(language, "notif_license_revoked_title"),
            StringResources.get(language, "notif_license_revoked_body")
        )
    }

    private fun post(context: Context, id: Int, title: String, body: String) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Account Security",
            NotificationManager.IMPORTANCE_HIGH
        ).apply { description = "Alerts when this device is signed out or its access is withdrawn" }
        // Creating an existing channel has no effect, so calling this on every notification is
        // harmless.
        nm.createNotificationChannel(channel)

        // Both texts ask the user to open the app, so tapping the notification does that.
        val openApp = context.packageManager.getLaunchIntentForPackage(context.packageName)?.let {
            // Request code 0 with FLAG_UPDATE_CURRENT means both kinds of notice share one
            // PendingIntent, updated in place. FLAG_IMMUTABLE is required from API 31.
            PendingIntent.getActivity(
                context,
                0,
                it,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }
        // Without a launch intent, openApp is null and tapping the notification opens nothing.
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(openApp)
            .build()
        nm.notify(id, notification)
    }
}
