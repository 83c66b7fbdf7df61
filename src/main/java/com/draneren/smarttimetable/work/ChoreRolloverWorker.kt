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
import java.util.Calendar
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.coroutineScope

/**
 * Periodic worker that maintains the chore lifecycle.
 *
 * Two-phase logic:
 *   Phase 1 — Mark Missed: marks chores still overdue from yesterday as missed.
 *   Phase 2 — Rollover: resets every child's chores back to pending.
 *
 * Scheduled every 24 hours with an initial delay up to the next 00:10 AM so the
 * first pass fires just past midnight.
 */
class ChoreRolloverWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result = coroutineScope {
        try {
            val storage = JsonStorage(applicationContext)
            val repository = TimetableRepository(storage)

            // Today's day of week (1..7)
            val todayDay = repository.currentDayOfWeek()

            // Yesterday's day — chores overdue from yesterday can be marked MISSED
            val yesterdayDay = if (todayDay == 1) 7 else todayDay - 1

            // These totals feed the log line only. They do not affect the result.
            var totalMissed = 0
            var totalReset = 0

            // Both phases run per profile before moving to the next one. If either call throws,
            // later profiles are skipped, and the retry runs every profile again from the first.
            repository.getAllProfiles().forEach { child ->
                // Phase 1: Mark overdue chores as MISSED
                val missed = repository.markOverdueChoresMissed(child.id, yesterdayDay)
                totalMissed += missed

                // Phase 2: Reset chores back to PENDING
                val reset = repository.rolloverChores(child.id)
                totalReset += reset
            }

            Log.d(TAG, "Chore rollover done: $totalMissed marked missed, $totalReset reset to pending")
            Result.success()
        } catch (e: Exception) {
            // Only the exception class name is logged. The full throwable goes to the reporter,
            // tagged with the attempt count.
            Log.e(TAG, "Chore rollover failed (${e.javaClass.simpleName})")
            ReliabilityReporter.recordException(
                eventType = ReliabilityContract.EVENT_BACKGROUND_FAILURE,
                feature = "chore_rollover",
                error = e,
                attributes = mapOf("attempt" to runAttemptCount.toString())
            )
            // Retry reruns the whole pass, so profiles already handled in this run are processed a
            // second time.
            Result.retry()
        }
    }

    companion object {
        private const val TAG = "CHORE_ROLLOVER"
        private const val INTERVAL_HOURS = 24L

        /**
         * Enqueues the worker as a daily periodic job.
         * The first run is delayed until the next 00:10 AM.
         * KEEP ensures that re-invoking on app startup does not duplicate the job.
         */
        fun schedule(context: Context) {
            // The delay applies to the first run only. Later runs follow the 24 hour interval, so
            // they are not re-aligned to 00:10.
            val delayMillis = millisUntilNextMidnightPass()

            val request = PeriodicWorkRequestBuilder<ChoreRolloverWorker>(
                INTERVAL_HOURS, TimeUnit.HOURS
            )
                .addTag(TAG)
                .setInitialDelay(delayMillis, TimeUnit.MILLISECONDS)
                .build()

            // Under KEEP an existing job keeps its original timing, so the delay computed here is
            // unused whenever the job is already enqueued.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                TAG,
                ExistingPeriodicWorkPolicy.KEEP,
                request
            )

            Log.d(TAG, "Chore rollover scheduled: every $INTERVAL_HOURS hours")
        }

        fun cancel(context: Context) {
            WorkManager.getInstance(context).cancelAllWorkByTag(TAG)
        }

        /**
         * Returns milliseconds until the next 00:10 AM wall-clock time.
         */
        private fun millisUntilNextMidnightPass(): Long {
            val now = Calendar.getInstance()
            val target = (now.clone() as Calendar).apply {
                set(Calendar.HOUR_OF_DAY, 0)
                set(Calendar.MINUTE, 10)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
                // If we are already past 00:10 today, aim for 00:10 tomorrow
                if (!after(now)) add(Calendar.DAY_OF_YEAR, 1)
            }
            // Example: now at 23:00 gives a target of 00:10 the next day, so the delay is 70
            // minutes. At exactly 00:10 the target is not after now, so the delay becomes a full
            // day rather than zero.
            return target.timeInMillis - now.timeInMillis
        }
    }
}
