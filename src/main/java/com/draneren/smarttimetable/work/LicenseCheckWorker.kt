package com.draneren.smarttimetable.work

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.draneren.smarttimetable.data.network.ApiClient
import com.draneren.smarttimetable.data.security.LicenseManager
import com.draneren.smarttimetable.util.SecurityNotifier
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.coroutineScope

/**
 * Background worker to check license status from backend.
 *
 * Runs every 24 hours to verify license is still valid on the backend.
 * If license is revoked, app should be disabled.
 *
 * SECURITY:
 * - Detects revocation within 24 hours maximum
 * - Runs independently of user action
 */
class LicenseCheckWorker(
    context: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(context, workerParams) {

    companion object {
        private const val TAG = "LICENSE_CHECK"
        private const val INTERVAL_HOURS = 24L

        /**
         * Schedule periodic license checks.
         *
         * @param context Application context
         */
        fun schedule(context: Context) {
            val workRequest = PeriodicWorkRequestBuilder<LicenseCheckWorker>(
                INTERVAL_HOURS, TimeUnit.HOURS
            )
                .addTag(TAG)
                .setInitialDelay(1, TimeUnit.HOURS) // First check in 1 hour after schedule
                .build()

            // KEEP leaves an already scheduled check and its timing untouched, so calling schedule
            // on every start never resets the 24 hour cycle or the one hour first delay.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                TAG,
                ExistingPeriodicWorkPolicy.KEEP, // Keep existing schedule (don't duplicate)
                workRequest
            )

            Log.d("LicenseCheckWorker", "License check scheduled: every $INTERVAL_HOURS hours")
        }

        /**
         * Cancel license check worker.
         *
         * @param context Application context
         */
        fun cancel(context: Context) {
            // Cancels by tag, not by unique name; both use TAG, so this removes the periodic
            // request enqueued in schedule.
            WorkManager.getInstance(context).cancelAllWorkByTag(TAG)
        }
    }

    /**
     * Any exception, including one thrown by the license lookup, becomes a retry rather than a
     * failure, so a periodic check is never dropped because of one bad run.
     */
    override suspend fun doWork(): Result = coroutineScope {
        return@coroutineScope try {
            Log.d("LicenseCheckWorker", "Starting license verification check...")
            // The worker may run in a fresh process before any other startup code, so the API
            // client is set up here.
            ApiClient.initialize(applicationContext)

            val licenseManager = LicenseManager.getInstance(applicationContext)

            // Check license status from backend
            val isRevoked = licenseManager.checkLicenseStatus()

            // A revoked license still returns success: the check itself worked, and retrying would
            // only repeat the notification.
            if (isRevoked) {
                Log.w("LicenseCheckWorker", "License revoked - app should be disabled")

                // Notify user
                notifyLicenseRevoked()
            } else {
                Log.d("LicenseCheckWorker", "License verification passed")
            }

            // For periodic work, success only ends this run; the next one still comes
            // INTERVAL_HOURS later.
            Result.success()
        } catch (e: Exception) {
            Log.e("LicenseCheckWorker", "License check failed", e)

            // Retry on failure (network error, timeout, etc.)
            Result.retry()
        }
    }

    /**
     * Notify user that license has been revoked.
     */
    private fun notifyLicenseRevoked() {
        SecurityNotifier.notifyLicenseRevoked(applicationContext)
    }
}
