package com.draneren.smarttimetable.work

import android.content.Context
import android.util.Log
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/**
 * Helper class to setup and manage background update checks
 */
object UpdateCheckManager {

    /**
     * Constraint to only run when device is connected to network
     */
    private val requiresNetwork = Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .build()

    /**
     * Schedule periodic update checks every 24 hours
     * This will check for new versions daily
     */
    fun schedulePeriodicUpdateCheck(context: Context) {
        // Failures are only logged, so a caller cannot tell whether scheduling worked.
        try {
            // Create periodic work request - runs every 24 hours
            val updateCheckWork = PeriodicWorkRequestBuilder<UpdateCheckWorker>(
                UpdateCheckWorker.REPEAT_INTERVAL_MINUTES.toLong(), TimeUnit.MINUTES, // Repeat interval: every 24 hours
                UpdateCheckWorker.FLEX_INTERVAL_MINUTES.toLong(), TimeUnit.MINUTES // Flex interval: can run within last 30 minutes of execution period
            )
                .setConstraints(requiresNetwork)
                .build()

            // Enqueue unique work - update it if already scheduled
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                UpdateCheckWorker.WORK_NAME,
                ExistingPeriodicWorkPolicy.UPDATE, // Update existing work if parameters changed
                updateCheckWork
            )

            Log.d("UpdateCheckManager", "Scheduled periodic update checks (every 24 hours)")
        } catch (e: Exception) {
            Log.e("UpdateCheckManager", "Error scheduling update checks: ${e.message}")
        }
    }

    /**
     * Cancel all scheduled update checks
     */
    fun cancelPeriodicUpdateCheck(context: Context) {
        try {
            // This name must match the one used in schedulePeriodicUpdateCheck, or the cancel does
            // nothing.
            WorkManager.getInstance(context).cancelUniqueWork(UpdateCheckWorker.WORK_NAME)
            Log.d("UpdateCheckManager", "Cancelled periodic update checks")
        } catch (e: Exception) {
            Log.e("UpdateCheckManager", "Error cancelling update checks: ${e.message}")
        }
    }

    /**
     * Manually trigger an immediate update check
     */
    fun checkForUpdatesNow(context: Context) {
        try {
            // This is plain enqueue, not unique work, so repeated calls each queue their own
            // check. Each one also waits for a network connection.
            val updateCheckWork = OneTimeWorkRequestBuilder<UpdateCheckWorker>()
                .setConstraints(requiresNetwork)
                .build()

            WorkManager.getInstance(context).enqueue(updateCheckWork)
            Log.d("UpdateCheckManager", "Scheduled immediate update check")
        } catch (e: Exception) {
            Log.e("UpdateCheckManager", "Error scheduling immediate update check: ${e.message}")
        }
    }
}
