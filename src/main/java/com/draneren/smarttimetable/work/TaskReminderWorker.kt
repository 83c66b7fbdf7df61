package com.draneren.smarttimetable.work

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.draneren.smarttimetable.data.local.JsonStorage
import com.draneren.smarttimetable.data.repository.TimetableRepository
import com.draneren.smarttimetable.observability.ReliabilityContract
import com.draneren.smarttimetable.observability.ReliabilityReporter
import com.draneren.smarttimetable.util.ReminderSession
import com.draneren.smarttimetable.util.TaskDeadlineNotifier
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.coroutineScope

/**
 * Background pass that surfaces timetable **Tasks** as per-task OS notifications:
 * once in the morning stamped with TODAY, and once in the evening stamped with
 * TOMORROW. Runs for every profile on the device and de-duplicates so a task is
 * notified at most once per window.
 *
 * Eligibility (per task): not completed, not deleted, `remindersEnabled`, has a due
 * date. Window for "tomorrow" is checked in the evening; overdue-but-unfinished tasks
 * get one catch-up nudge in a morning pass.
 */
class TaskReminderWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    /**
     * Any exception below is reported and turned into a retry, so one failing pass never drops the
     * schedule.
     */
    override suspend fun doWork(): Result = coroutineScope {
        try {
            val session = ReminderSession(applicationContext)
            // Without a current identity nothing is read or posted, and the run still counts as a
            // success rather than a retry.
            val identity = session.current()
                ?: return@coroutineScope Result.success() // no current identity → exit quietly
            val profiles = session.withCurrent(identity) {
                TimetableRepository(JsonStorage(applicationContext)).getAllProfiles()
            } ?: return@coroutineScope Result.success()
            // Locale.US keeps the digits ASCII and zero-padded, so the plain string comparisons
            // below order dates by time.
            val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            val cal = Calendar.getInstance()
            val today = sdf.format(cal.time)
            cal.add(Calendar.DAY_OF_YEAR, 1)
            val tomorrow = sdf.format(cal.time)
            // This step puts cal back on today, because the cutoff below is counted from cal and
            // would otherwise be one day late.
            cal.add(Calendar.DAY_OF_YEAR, -1)

            val hour = cal.get(Calendar.HOUR_OF_DAY)
            // The 08:00 pass gives 8 (morning) and the 18:00 pass gives 18 (evening). A run
            // delayed past 15:00 is handled as an evening pass.
            val eveningPass = hour >= 15 // only the evening window stamps "tomorrow"

            val prefs = applicationContext.getSharedPreferences(LEDGER_PREFS, Context.MODE_PRIVATE)
            // De-dup ledger of "taskId:dueDate:window" already notified.
            val sent = (prefs.getStringSet(LEDGER_KEY, emptySet()) ?: emptySet()).toMutableSet()
            val liveOverdue = mutableSetOf<String>()
            var posted = 0

            for (profile in profiles) {
                for (task in profile.tasks.filter {
                    !it.isCompleted && it.deletedAt == null && it.remindersEnabled && !it.dueDate.isNullOrBlank()
                }) {
                    // The filter above already ruled out a null or blank dueDate, so this
                    // assertion cannot fail.
                    val due = task.dueDate!!
                    if (due < today) liveOverdue.add("${task.id}:$due:overdue")
                    val window = when {
                        eveningPass && due == tomorrow -> "tomorrow"
                        !eveningPass && due == today -> "today"
                        // Overdue & still open: one catch-up nudge in the morning.
                        !eveningPass && due < today -> "overdue"
                        else -> null
                    } ?: continue
                    // Because the due date is part of the key, moving a task's due date lets it be
                    // notified again.
                    val key = "${task.id}:$due:$window"
                    if (key in sent) continue
                    session.withCurrent(identity) {
                        TaskDeadlineNotifier.notify(applicationContext, profile.name, task.id, task.title, window)
                        // The key is recorded only after notify returns, so a throwing notify
                        // leaves the task open to a later attempt.
                        sent.add(key)
                        posted++
                    }
                }
            }

            // Bound the ledger: drop entries whose due date is more than ~a month old.
            val cutoff = (cal.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, -30) }
            val cutoffDate = sdf.format(cutoff.time)
            // Only entries that split into exactly three parts are ever pruned. With a cutoff 30
            // days back, a key whose due date falls 31 days back is removed, unless it belongs to
            // a task that is still open and overdue.
            sent.removeAll { it !in liveOverdue && it.split(":").let { parts -> parts.size == 3 && parts[1] < cutoffDate } }
            // The ledger is written once, after every profile has been handled.
            session.withCurrent(identity) { prefs.edit().putStringSet(LEDGER_KEY, sent).apply() }

            Log.d(TAG, "Task reminder pass done (evening=$eveningPass): $posted posted")
            Result.success()
        } catch (e: Exception) {
            Log.e(TAG, "Task reminder pass failed (${e.javaClass.simpleName})")
            ReliabilityReporter.recordException(
                ReliabilityContract.EVENT_BACKGROUND_FAILURE, "task_reminders", e,
                attributes = mapOf("attempt" to runAttemptCount.toString())
            )
            Result.retry()
        }
    }

    companion object {
        private const val TAG = "TASK_REMINDER"
        private const val TAG_MORNING = "TASK_REMINDER_MORNING"
        private const val TAG_EVENING = "TASK_REMINDER_EVENING"
        private const val LEDGER_PREFS = "task_reminder_ledger"
        private const val LEDGER_KEY = "sent"
        private const val INTERVAL_HOURS = 24L

        fun schedule(context: Context) {
            val session = ReminderSession(context)
            // Scheduled under the current identity; the worker re-derives identity each run.
            session.withCurrent(session.current()) {
                // 8 is below the 15:00 split, so this pass covers today and overdue tasks. 18 is
                // above it, so the evening pass covers tomorrow.
                scheduleWindow(context, TAG_MORNING, 8)  // overdue + due-today
                scheduleWindow(context, TAG_EVENING, 18) // due-tomorrow preview
                Log.d(TAG, "Task reminder passes scheduled (08:00 + 18:00 daily)")
            }
        }

        fun cancel(context: Context) {
            // Cancel both pass tags (not a single unique-work id).
            WorkManager.getInstance(context).cancelAllWorkByTag(TAG_MORNING)
            WorkManager.getInstance(context).cancelAllWorkByTag(TAG_EVENING)
        }

        private fun scheduleWindow(context: Context, uniqueName: String, hourOfDay: Int) {
            val request = PeriodicWorkRequestBuilder<TaskReminderWorker>(INTERVAL_HOURS, TimeUnit.HOURS)
                .addTag(uniqueName)
                .setInitialDelay(millisUntilNext(hourOfDay), TimeUnit.MILLISECONDS)
                .build()
            // KEEP leaves an existing schedule as it is, so a new initial delay only applies when
            // no pass with this name exists.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                uniqueName, ExistingPeriodicWorkPolicy.KEEP, request
            )
        }

        private fun millisUntilNext(hourOfDay: Int): Long {
            val now = Calendar.getInstance()
            val target = (now.clone() as Calendar).apply {
                set(Calendar.HOUR_OF_DAY, hourOfDay)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }
            // When the target hour is now or already past, it moves to tomorrow. At 19:30 with a
            // target of 18, the delay is 22.5 hours.
            if (!target.after(now)) {
                target.add(Calendar.DAY_OF_YEAR, 1)
            }
            return target.timeInMillis - now.timeInMillis
        }
    }
}
