/*
 * Posts class-review notifications for one child in the language stored in PreferencesStore. A
 * single alert gets its own notification, while two or more collapse into one summary showing the
 * count. Text comes from StringResources, and tapping any notification opens MainActivity. IDs are
 * string hashes, so a repeat call for the same session or child replaces the earlier notification
 * instead of adding another.
 */
package com.draneren.smarttimetable.util

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.draneren.smarttimetable.MainActivity
import com.draneren.smarttimetable.data.local.PreferencesStore
import com.draneren.smarttimetable.data.school.ClassReviewAlerts.Alert
import java.util.Locale

/**
 * Posts local notifications for class-review approvals. Individual items
 * and one summary have stable per-child/session identities, and the identity
 * contains no free-text class title.
 */
object ClassReviewNotifier {
    const val CHANNEL_ID = "smart_timetable_class_reviews"

    fun notifyPending(context: Context, childName: String, alerts: List<Alert>): List<Alert> {
        // With no alerts nothing is posted and no channel is created.
        if (alerts.isEmpty()) return emptyList()
        val preferences = PreferencesStore.getInstance(context)
        val language = preferences.getLanguage()
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                resource(language, "notif_channel_class_reviews"),
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply { description = resource(language, "notif_channel_class_reviews_desc") }
        )

        // Request code 0 with FLAG_UPDATE_CURRENT makes every call reuse one PendingIntent for
        // MainActivity.
        val openApp = PendingIntent.getActivity(
            context,
            0,
            Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        if (alerts.size == 1) {
            val alert = alerts.single()
            post(
                manager,
                context,
                openApp,
                "class_review:${alert.session.id}".hashCode(),
                if (alert.isEditOfApproved) "📝 ${resource(language, "notif_class_edit_title")}"
                else "🏫 ${resource(language, "notif_class_review_title")}",
                if (alert.isEditOfApproved) {
                    // The template receives the child name and then the session title, formatted
                    // with Locale.ROOT rather than the device locale.
                    String.format(Locale.ROOT, resource(language, "notif_class_edit_body"), childName, alert.session.title)
                } else {
                    String.format(Locale.ROOT, resource(language, "notif_class_review_body"), childName, alert.session.title)
                }
            )
        } else {
            post(
                manager,
                context,
                openApp,
                "class_reviews_summary:$childName".hashCode(),
                "🏫 ${resource(language, "notif_class_review_title")}",
                String.format(Locale.ROOT, resource(language, "notif_class_reviews_summary"), childName, alerts.size)
            )
        }
        // Every input alert is returned as given, whether one notification or a summary was
        // posted.
        return alerts
    }

    private fun resource(language: Language, key: String) =
        StringResources.get(language, key)

    private fun post(
        manager: NotificationManager,
        context: Context,
        openApp: PendingIntent,
        id: Int,
        title: String,
        body: String
    ) {
        manager.notify(
            id,
            NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true)
                .setContentIntent(openApp)
                .build()
        )
    }
}
