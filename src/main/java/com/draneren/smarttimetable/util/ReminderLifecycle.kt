/*
 * Tears down and rebuilds reminder scheduling for the current session. cancelAll runs inside
 * SessionBoundary.serialized and then invalidates the ReminderSession, cancels the timer worker,
 * removes the alarms and clears posted reminder notifications. Each of these steps is wrapped so
 * that a failure is reported and the next step still runs. rearm reads the current session
 * identity and cancels everything when there is none. It then loads the profiles under that
 * identity and passes each live profile's reminders and running task timers to a
 * ReminderScheduler. legacyCodes rebuilds request codes from profile data, so alarms not tracked
 * by the session can still be cancelled on older Android versions.
 */
package com.draneren.smarttimetable.util

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import com.draneren.smarttimetable.data.local.JsonStorage
import com.draneren.smarttimetable.data.local.PreferencesStore
import com.draneren.smarttimetable.data.model.ChildProfile
import com.draneren.smarttimetable.data.network.SessionBoundary
import com.draneren.smarttimetable.observability.ReliabilityContract
import com.draneren.smarttimetable.observability.ReliabilityReporter
import com.draneren.smarttimetable.work.TaskReminderWorker

object ReminderLifecycle {

    /** Cancels all scheduled reminder alarms, the timer worker and posted reminder notifications. */
    fun cancelAll(context: Context, sdkInt: Int = Build.VERSION.SDK_INT): Result<Unit> =
        SessionBoundary.serialized {
            val session = ReminderSession(context)
            // Each attempt catches its own exception, so a failure here still lets the worker,
            // alarm and notification cleanup below run.
            attempt { session.invalidate() }
            attempt { TaskReminderWorker.cancel(context) }
            attempt {
                val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                // From API 34, AlarmManager.cancelAll removes every alarm this app set in one
                // call. Older versions must rebuild each PendingIntent from its request code.
                if (sdkInt >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    alarmManager.cancelAll()
                } else {
                    // Stored codes that do not parse as integers are dropped. The set merges them
                    // with the legacy codes, so a code found in both is cancelled once.
                    val codes = session.scheduledCodes()
                        .mapNotNull { it.toIntOrNull() }
                        .toMutableSet()
                    // This attempt is nested so that, if profile loading fails, the stored codes
                    // are still cancelled.
                    attempt {
                        legacyCodes(JsonStorage(context).loadProfilesStrict()).forEach(codes::add)
                    }
                    codes.forEach { requestCode ->
                        attempt {
                            // FLAG_NO_CREATE returns null instead of creating an intent when no
                            // match exists, so only intents that are still registered get
                            // cancelled. The Intent must match the one used at scheduling time for
                            // the lookup to find it.
                            val pendingIntent = PendingIntent.getBroadcast(
                                context, requestCode,
                                Intent(context, ReminderReceiver::class.java),
                                PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
                            )
                            if (pendingIntent != null) {
                                alarmManager.cancel(pendingIntent)
                                pendingIntent.cancel()
                            }
                        }
                    }
                }
                // This line runs only when the cancel block above did not throw, so codes are kept
                // if cancelling failed.
                session.clearCodes()
            }
            attempt {
                val notificationManager =
                    context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.activeNotifications
                    .filter {
                        // The prefix match covers every channel id that ensureReminderChannel
                        // builds, including the sound and _alarm suffixes.
                        it.notification.channelId?.startsWith(ReminderReceiver.CHANNEL_ID) == true
                    }
                    .forEach { notificationManager.cancel(it.tag, it.id) }
            }
            // runCatching keeps a reporting failure from escaping the cleanup.
            runCatching {
                ReliabilityReporter.breadcrumb(
                    "reminder_cleanup_requested", "reminders"
                )
            }
        }

    /**
     * Activity and chore codes are hashes of the raw id, and task timers hash "timer_" plus the
     * id. Tasks and appointments also add the ReminderScheduler codes, and appointments add the
     * "appt_" hash as well.
     */
    internal fun legacyCodes(profiles: List<ChildProfile>): Set<Int> = buildSet {
        profiles.forEach { profile ->
            profile.activities.forEach { add(it.id.hashCode()) }
            profile.chores.forEach { add(it.id.hashCode()) }
            profile.tasks.forEach {
                add("timer_${it.id}".hashCode())
                add(ReminderScheduler.requestCode("block", profile.id, it.id))
            }
            profile.appointments.orEmpty().forEach {
                add(ReminderScheduler.requestCode("appt", profile.id, it.id))
                add("appt_${it.id}".hashCode())
            }
        }
    }

    /**
     * Any Exception raised while rearming is swallowed and reported as alarm_restore_failed, so it
     * never reaches the caller.
     */
    fun rearm(context: Context, deliverMissedTimers: Boolean = false) {
        try {
            rearmCurrent(context, deliverMissedTimers)
        } catch (_: Exception) {
            runCatching {
                ReliabilityReporter.recordFailure(
                    ReliabilityContract.EVENT_BACKGROUND_FAILURE, "reminders", "alarm_restore_failed", "high"
                )
            }
        }
    }

    private fun rearmCurrent(context: Context, deliverMissedTimers: Boolean) {
        val session = ReminderSession(context)
        // A null identity cancels all reminders and ends rearming.
        val identity = SessionBoundary.serialized {
            session.current().also {
                if (it == null) cancelAll(context)
            }
        } ?: return
        val scheduler = ReminderScheduler(context, identity)
        // Profiles load only through withCurrent for this identity, and a null result stops
        // rearming.
        val profiles = session.withCurrent(identity) {
            JsonStorage(context).loadProfilesStrict()
        } ?: return

        // The texts are resolved once in the stored language and reused for every profile.
        val language = PreferencesStore.getInstance(context).getLanguage()
        val notifTimeUp = StringResources.get(language, "notif_task_time_up")
        val notifAppointment = StringResources.get(language, "notif_appointment_soon")
        val notifWorkNow = StringResources.get(language, "task_reminder_work_now")
        val now = System.currentTimeMillis()

        // Soft-deleted profiles, activities and chores are skipped, while appointments and work
        // blocks are passed on unfiltered.
        profiles
            .filter { it.deletedAt == null }
            .forEach { profile ->
                scheduler.scheduleAllReminders(profile.activities.filter { it.deletedAt == null })
                scheduler.scheduleAllChoreReminders(profile.chores.filter { it.deletedAt == null })
                scheduler.scheduleAllAppointmentReminders(
                    profile.id, profile.appointments.orEmpty(), notifAppointment
                )
                scheduler.scheduleAllWorkBlockReminders(profile.id, profile.tasks, notifWorkNow)
                // Only open, unapproved-pending, non-deleted tasks whose timerEndAt is positive
                // are considered.
                profile.tasks.filter {
                    !it.isCompleted && !it.awaitingApproval && it.deletedAt == null && it.timerEndAt > 0L
                }.forEach { task ->
                    if (task.timerEndAt > now) {
                        // A future end time gets a fresh alarm. A past one is handled below only
                        // when deliverMissedTimers is set and the end falls within 86,400,000 ms,
                        // so a timer that ended 2 hours ago fires now and one that ended 25 hours
                        // ago is dropped.
                        scheduler.scheduleTaskTimer(task.id, task.title, notifTimeUp, task.timerEndAt)
                    } else if (deliverMissedTimers && task.timerEndAt > now - 24 * 60 * 60_000L) {
                        // Timer ended within the last day: deliver it right away.
                        session.withCurrent(identity) {
                            // The broadcast carries the session identity alongside the title and
                            // message.
                            val intent = Intent(context, ReminderReceiver::class.java).apply {
                                putExtra("title", "\u23F1 $notifTimeUp")
                                putExtra("message", task.title)
                                putExtra(ReminderSession.EXTRA_SESSION, identity)
                            }
                            context.sendBroadcast(intent)
                        }
                    }
                }
            }
    }

    /**
     * This is the shared wrapper for the cancelAll steps. It swallows the exception and reports
     * alarm_cleanup_failed, and the report itself is guarded by runCatching.
     */
    private fun attempt(block: () -> Unit) {
        try {
            block()
        } catch (_: Exception) {
            runCatching {
                ReliabilityReporter.recordFailure(
                    ReliabilityContract.EVENT_BACKGROUND_FAILURE, "reminders", "alarm_cleanup_failed", "high"
                )
            }
        }
    }
}
