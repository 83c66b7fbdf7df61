/*
 * Arms AlarmManager broadcasts to ReminderReceiver for weekly activities and chores, task focus
 * timers, dated appointments and task work blocks. Each kind builds its title and message extras,
 * works out a trigger time and hands off to scheduleAt. scheduleAt tags the intent with the
 * session identity captured at construction, records the request code in the ReminderSession
 * ledger and arms the alarm. cancelAt undoes the same request code. Request codes are string
 * hashes, so the same item maps to the same PendingIntent and rescheduling it replaces the earlier
 * alarm. Both paths act only while the captured identity is still current.
 */
package com.draneren.smarttimetable.util

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import com.draneren.smarttimetable.data.model.Activity
import com.draneren.smarttimetable.data.model.Appointment
import com.draneren.smarttimetable.data.model.Chore
import com.draneren.smarttimetable.data.model.Task
import com.draneren.smarttimetable.data.model.TaskWorkBlock

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * The identity is fixed when the scheduler is built, so an instance created before invalidate() or
 * sign-out afterwards neither schedules nor cancels anything.
 */
class ReminderScheduler(
    private val context: Context,
    private val reminderIdentity: String? = ReminderSession(context).current()
) {
    private val reminderSession = ReminderSession(context)
    private val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    /**
     * dayOfWeek uses 1=Mon..7=Sun. A single alarm is armed for the next occurrence minus the lead
     * time, keyed by the activity id hash, so calling again replaces the earlier one.
     */
    fun scheduleReminder(activity: Activity, dayOfWeek: Int) {
        if (!activity.reminderEnabled) return
        val intent = Intent(context, ReminderReceiver::class.java).apply {
            putExtra("title", "⏰ ${activity.title}")
            putExtra("message", "Starting at ${String.format(Locale.ROOT, "%02d:%02d", activity.startHour, activity.startMinute)}")
        }
        val requestCode = activity.id.hashCode()
        // Example: an activity on Monday at 09:00, called Monday at 08:57. The next occurrence is
        // today at 09:00, and minus 5 minutes that is 08:55, which has already passed, so the
        // alarm moves to next Monday at 08:55.
        val triggerTime = getNextOccurrence(dayOfWeek, activity.startHour, activity.startMinute)

        // Fire the reminder a few minutes (REMINDER_LEAD_MINUTES) before the activity starts
        triggerTime.add(Calendar.MINUTE, -REMINDER_LEAD_MINUTES)
        // If that reminder moment is already in the past (e.g. a 2-minute-away activity),
        // push it out a full week instead of firing immediately
        if (triggerTime.timeInMillis <= System.currentTimeMillis()) {
            triggerTime.add(Calendar.DAY_OF_MONTH, 7)
        }

        scheduleAt(requestCode, intent, triggerTime.timeInMillis)
    }

    fun cancelReminder(activity: Activity) {
        cancelActivityReminder(activity.id)
    }

    fun cancelActivityReminder(activityId: String) {
        // Same hash as scheduleReminder(activity), so the reminder can be cancelled knowing only
        // the id.
        cancelAt(activityId.hashCode())
    }

    fun scheduleAllReminders(activities: List<Activity>) {
        activities.forEach { activity ->
            if (activity.reminderEnabled) scheduleReminder(activity, activity.dayOfWeek)
        }
    }

    /** Reminder for a chore, keyed by the chore id. */
    fun scheduleReminder(chore: Chore, dayOfWeek: Int) {
        if (!chore.reminderEnabled) return
        val intent = Intent(context, ReminderReceiver::class.java).apply {
            putExtra("title", "🧹 ${chore.title}")
            putExtra("message", "Chore at ${String.format(Locale.ROOT, "%02d:%02d", chore.startHour, chore.startMinute)}")
        }
        // Chores use the same raw-id hash as activities, with no type prefix.
        val requestCode = chore.id.hashCode()
        val triggerTime = getNextOccurrence(dayOfWeek, chore.startHour, chore.startMinute)

        // Chores also get the small head-start notice
        triggerTime.add(Calendar.MINUTE, -REMINDER_LEAD_MINUTES)
        if (triggerTime.timeInMillis <= System.currentTimeMillis()) {
            triggerTime.add(Calendar.DAY_OF_MONTH, 7)
        }

        scheduleAt(requestCode, intent, triggerTime.timeInMillis)
    }

    fun cancelReminder(chore: Chore) = cancelAt(chore.id.hashCode())

    fun scheduleAllChoreReminders(chores: List<Chore>) {
        chores.forEach { chore ->
            if (chore.reminderEnabled) scheduleReminder(chore, chore.dayOfWeek)
        }
    }

    /**
     * Notify when a running task's focus timer ends, even with the app closed.
     */
    fun scheduleTaskTimer(taskId: String, taskTitle: String, timesUpLabel: String, endAt: Long) {
        // A timer whose end has already passed is dropped, not fired at once.
        if (endAt <= System.currentTimeMillis()) return
        val intent = Intent(context, ReminderReceiver::class.java).apply {
            putExtra("title", "⏱ $timesUpLabel")
            putExtra("message", taskTitle)
        }
        scheduleAt(timerRequestCode(taskId), intent, endAt)
    }

    fun cancelTaskTimer(taskId: String) = cancelAt(timerRequestCode(taskId))

    /**
     * The "timer_" prefix keeps a task's timer code separate from the plain id hash used for
     * activities and chores.
     */
    private fun timerRequestCode(taskId: String) = "timer_$taskId".hashCode()

    /**
     * Reminder for an occasional dated [Appointment] — fires at its due moment minus
     * the chosen lead time. Uses the same channel/style/sound path as everything else.
     * Returns false if no reminder was scheduled (none set, or already in the past).
     */
    fun scheduleAppointmentReminder(profileId: String, appointment: Appointment, label: String): Boolean {
        if (!appointment.wantsReminder()) return false
        val eventAt = appointmentStartMillis(appointment) ?: return false
        // Example: startMinutes 600 (10:00) with reminderMinutesBefore 30 fires at 09:30 on that
        // date. If 09:30 has already passed, the method returns false.
        val fireAt = eventAt - appointment.reminderMinutesBefore * 60_000L
        if (fireAt <= System.currentTimeMillis()) return false

        // Null or blank parts are dropped, so the message lists only the fields that are present,
        // separated by " · ".
        val detail = listOfNotNull(
            appointment.startLabel(),
            appointment.withWhom?.takeIf { it.isNotBlank() },
            appointment.location?.takeIf { it.isNotBlank() }
        ).joinToString(" · ")

        val intent = Intent(context, ReminderReceiver::class.java).apply {
            putExtra("title", "📅 ${appointment.title}")
            putExtra("message", "$label · $detail")
        }
        // scheduleAt yields false when the session check refuses the work, so the result also
        // reflects sign-out or invalidation.
        return scheduleAt(requestCode("appt", profileId, appointment.id), intent, fireAt)
    }

    fun cancelAppointmentReminder(profileId: String, appointmentId: String) =
        cancelAt(requestCode("appt", profileId, appointmentId))

    /**
     * Reminder fired when a task's work block starts.
     */
    fun scheduleWorkBlockReminder(
        profileId: String,
        taskId: String,
        taskTitle: String,
        block: TaskWorkBlock,
        label: String
    ): Boolean {
        if (!block.remindAtStart) return false
        val fireAt = dateTimeMillis(block.date, block.startMinutes) ?: return false
        if (fireAt <= System.currentTimeMillis()) return false
        val intent = Intent(context, ReminderReceiver::class.java).apply {
            putExtra("title", "🗓 $label")
            putExtra("message", taskTitle)
        }
        // The key is per task, not per block, so each later block scheduled for the same task
        // replaces the pending alarm of the earlier one.
        return scheduleAt(requestCode("block", profileId, taskId), intent, fireAt)
    }

    fun cancelWorkBlockReminder(profileId: String, taskId: String) =
        cancelAt(requestCode("block", profileId, taskId))

    /** Re-arm every enabled block reminder for a profile. */
    fun scheduleAllWorkBlockReminders(profileId: String, tasks: List<Task>, label: String): Int =
        tasks.filter { !it.isCompleted && !it.awaitingApproval && it.deletedAt == null }
            .sumOf { task ->
                (task.workBlocks ?: emptyList()).count { block ->
                    scheduleWorkBlockReminder(profileId, task.id, task.title, block, label)
                }
            }

    /** Re-arm every enabled appointment reminder for a profile. */
    fun scheduleAllAppointmentReminders(
        profileId: String,
        appointments: List<Appointment>,
        label: String
    ): Int = appointments.count { scheduleAppointmentReminder(profileId, it, label) }

    /**
     * The ledger entry is removed even when no matching PendingIntent exists; all of it is skipped
     * if the identity is no longer current.
     */
    private fun cancelAt(requestCode: Int) {
        reminderSession.withCurrent(reminderIdentity) {
            // FLAG_NO_CREATE returns the existing PendingIntent or null. Matching ignores extras,
            // so this bare intent finds the one built in scheduleAt with the same request code.
            val pendingIntent = PendingIntent.getBroadcast(
                context, requestCode, Intent(context, ReminderReceiver::class.java),
                PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
            )
            if (pendingIntent != null) {
                alarmManager.cancel(pendingIntent)
                pendingIntent.cancel()
            }
            reminderSession.forget(requestCode)
        }
    }

    /**
     * Arms an exact alarm, falling back to an inexact one when exact alarms aren't permitted.
     */
    private fun scheduleAt(
        requestCode: Int,
        intent: Intent,
        triggerAt: Long
    ): Boolean =
        reminderSession.withCurrent(reminderIdentity) {
            // Carry the session identity so onReceive can drop reminders from another session.
            intent.putExtra(ReminderSession.EXTRA_SESSION, reminderIdentity)
            // FLAG_UPDATE_CURRENT overwrites the extras of an existing PendingIntent with the same
            // code, so the new title, message and identity take effect.
            val pendingIntent = PendingIntent.getBroadcast(
                context, requestCode, intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            // The code is recorded before arming, so it is in the ledger whichever of the two
            // alarm calls is used.
            reminderSession.record(requestCode)
            try {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent)
            } catch (e: SecurityException) {
                alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent)
            }
            true
        } ?: false

    private fun appointmentRequestCode(appointmentId: String) = "appt_$appointmentId".hashCode()

    companion object {
        /** Single up-front notice sent this many minutes before an activity starts. */
        private const val REMINDER_LEAD_MINUTES = 5
        // Prefixing each field with its length keeps ("a|b","c") distinct from ("a","b|c") before
        // hashing. The result is still a 32-bit hash, so different inputs can collide.
        fun requestCode(type: String, profileId: String, itemId: String): Int =
            "$type|${profileId.length}:$profileId|${itemId.length}:$itemId".hashCode()
    }

    private fun appointmentStartMillis(appointment: Appointment): Long? =
        dateTimeMillis(appointment.date, appointment.startMinutes)

    /**
     * The date is parsed as midnight in the default time zone, then the minute of day is split,
     * e.g. 570 gives 09:30. Any parse failure returns null.
     */
    private fun dateTimeMillis(dateIso: String, minuteOfDay: Int): Long? = try {
        val day = SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(dateIso)
        if (day == null) null else Calendar.getInstance().apply {
            time = day
            set(Calendar.HOUR_OF_DAY, minuteOfDay / 60)
            set(Calendar.MINUTE, minuteOfDay % 60)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis
    } catch (e: Exception) {
        null
    }

    private fun getNextOccurrence(dayOfWeek: Int, hour: Int, minute: Int): Calendar {
        val cal = Calendar.getInstance()
        val today = cal.get(Calendar.DAY_OF_WEEK)
        // Map our 1-7 (Mon=1..Sun=7) to Calendar day constants
        val calDay = if (dayOfWeek == 7) Calendar.SUNDAY else dayOfWeek + 1
        // Example: today is Wednesday (4) and the target is Monday (2), so -2 becomes 5 days
        // ahead.
        var daysUntil = calDay - today
        if (daysUntil < 0) daysUntil += 7
        cal.add(Calendar.DAY_OF_YEAR, daysUntil)
        cal.set(Calendar.HOUR_OF_DAY, hour)
        cal.set(Calendar.MINUTE, minute)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        // Only same-day targets can already be past; those move to next week.
        if (daysUntil == 0 && cal.timeInMillis <= System.currentTimeMillis()) {
            cal.add(Calendar.DAY_OF_YEAR, 7)
        }
        return cal
    }
}
