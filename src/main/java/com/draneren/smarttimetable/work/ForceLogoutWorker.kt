/*
 * Runs a periodic background check for a remote force-logout command and acts on it. doWork
 * initialises the API client and asks ForceLogoutManager for a pending command. If one exists, it
 * logs out at once when the refreshed countdown has run out, or otherwise posts a countdown
 * notification. The companion's schedule enqueues the check as unique periodic work, and cancel
 * removes it by the same tag.
 */
package com.draneren.smarttimetable.work

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.draneren.smarttimetable.data.network.ApiClient
import com.draneren.smarttimetable.data.security.ForceLogoutManager
import com.draneren.smarttimetable.util.SecurityNotifier
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.coroutineScope

class ForceLogoutWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result = coroutineScope {
        try {
            Log.d("ForceLogoutWorker", "Starting force logout check...")
            // Set up here because the worker may run in a fresh process; an uninitialised client
            // would fail, be read as "no command" and clear a pending command.
            ApiClient.initialize(applicationContext)

            val forceLogoutManager = ForceLogoutManager.getInstance(applicationContext)

            // Check for force logout command
            val command = forceLogoutManager.checkForceLogoutCommand()

            if (command != null) {
                Log.w("ForceLogoutWorker", "Force logout command received: ${command.commandType}")

                val remainingSeconds = forceLogoutManager.refreshCountdown()
                // Zero and negative values are treated alike, so a deadline that passed between
                // two 15-minute runs still leads straight to logout.
                if (remainingSeconds <= 0) {
                    // Deadline passed, execute logout immediately
                    forceLogoutManager.executeLogout()
                } else {
                    // Send notification warning user
                    notifyForceLogout(command)
                }
            } else {
                Log.d("ForceLogoutWorker", "No force logout command")
            }

            Result.success()
        } catch (e: Exception) {
            Log.e("ForceLogoutWorker", "Force logout check failed", e)
            // Any exception asks WorkManager to retry this run instead of counting it as done; the
            // periodic schedule stays in place.
            Result.retry()
        }
    }

    private fun notifyForceLogout(command: ForceLogoutManager.ForceLogoutCommand) {
        // Send notification showing the user the remaining countdown
        val forceLogoutManager = ForceLogoutManager.getInstance(applicationContext)
        // The countdown is read again here rather than passed in, so the notification shows the
        // value at the moment it is posted.
        val countdown = forceLogoutManager.refreshCountdown()
        SecurityNotifier.notifyForceLogout(applicationContext, countdown)
    }

    companion object {
        private const val TAG = "FORCE_LOGOUT_CHECK"
        private const val INTERVAL_MINUTES = 15L // Check every 15 minutes

        fun schedule(context: Context) {
            val forceLogoutCheckRequest = PeriodicWorkRequestBuilder<ForceLogoutWorker>(
                INTERVAL_MINUTES,
                TimeUnit.MINUTES
            )
                .addTag(TAG)
                .setInitialDelay(1, TimeUnit.MINUTES) // Start after 1 minute
                .build()

            // KEEP leaves an already enqueued job with this name untouched, so repeated schedule
            // calls neither restart the cycle nor reset the one-minute delay.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                TAG,
                ExistingPeriodicWorkPolicy.KEEP,
                forceLogoutCheckRequest
            )

            Log.d("ForceLogoutWorker", "Force logout check scheduled: every $INTERVAL_MINUTES minutes")
        }

        fun cancel(context: Context) {
            // The tag equals the unique work name used in schedule, so this removes the job
            // schedule enqueued.
            WorkManager.getInstance(context).cancelAllWorkByTag(TAG)
        }
    }
}
