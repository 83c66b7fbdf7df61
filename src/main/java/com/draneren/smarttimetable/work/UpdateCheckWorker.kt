package com.draneren.smarttimetable.work

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.edit
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.draneren.smarttimetable.data.network.models.UpdateInfo
import com.draneren.smarttimetable.data.repository.UpdateRepository
import com.draneren.smarttimetable.observability.ReliabilityContract
import com.draneren.smarttimetable.observability.ReliabilityReporter
import com.draneren.smarttimetable.observability.TransportFailurePolicy
import java.util.concurrent.CancellationException
import kotlinx.coroutines.coroutineScope

/**
 * UpdateCheckWorker: Background update checker
 *
 * Checks the backend for app updates.
 *
 * Features:
 * - Mandatory updates: Always notified
 * - Optional updates: Only notified after grace period expires
 * - Persists update info for app module to consume
 *
 * Integration points:
 * - Consumes UpdateRepository for version checking
 * - Produces update events (via SharedPreferences and broadcast)
 * - Persists data for app UI consumption
 */
class UpdateCheckWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    private val updateRepository = UpdateRepository(context)

    /**
     * Executes the update check work
     *
     * Success flow:
     * 1. Check for available updates
     * 2. If update available, persist info to SharedPreferences
     * 3. Notify listeners via broadcast (optional updates only after grace period)
     * 4. Return Result.success()
     *
     * Failure flow:
     * 1. Log error
     * 2. Return Result.retry() (WorkManager will retry with backoff)
     */
    override suspend fun doWork(): Result = coroutineScope {
        // This catch covers exceptions thrown outside the Result, e.g. by checkForUpdates itself
        // or by the reporter calls; both failure paths end in Result.retry().
        try {
            val updateResult = updateRepository.checkForUpdates()

            // A failed Result, which includes a response with no data, means retry; a successful
            // one means success, and a payload without an update is counted as up to date.
            updateResult.fold(
                onSuccess = { updateCheckResult ->
                    val outcome = if (updateCheckResult.hasUpdate == true && updateCheckResult.update != null) {
                        "update_available"
                    } else {
                        "up_to_date"
                    }
                    if (updateCheckResult.hasUpdate == true && updateCheckResult.update != null) {
                        // Smart cast holds because update was checked non-null in the condition
                        // above.
                        val update = updateCheckResult.update
                        // The update is persisted whether or not a broadcast follows, so the app
                        // can read a pending optional update still inside its grace period.
                        saveUpdateInfoForApp(update)

                        // Order matters: a required update is broadcast at once and never waits on
                        // the grace period check.
                        when {
                            update.isRequired -> notifyMandatoryUpdate(update)
                            // Reached only for non-required updates; if the grace period has not
                            // expired, nothing is broadcast on this run.
                            updateRepository.isGracePeriodExpired(update) ->
                                notifyOptionalUpdate(update)
                            else -> {
                                // Grace period not expired, don't notify yet
                            }
                        }

                        Log.d("UpdateCheckWorker", "Update available: ${update.versionName}")
                    }

                    ReliabilityReporter.breadcrumb(
                        name = "update_check_completed",
                        feature = "update_check",
                        attributes = mapOf("outcome" to outcome, "attempt" to runAttemptCount.toString())
                    )
                    Log.d("UpdateCheckWorker", "Update check completed: $outcome")
                    Result.success()
                },
                onFailure = { error ->
                    val className = error.javaClass.name
                    if (
                        TransportFailurePolicy.isOfflineNoise(
                            exceptionClass = className,
                            networkType = ReliabilityReporter.currentNetworkType()
                        )
                    ) {
                        // Failures judged as offline noise leave only a breadcrumb instead of a
                        // recorded exception, so lost connectivity doesn't fill exception reports;
                        // the run still retries.
                        ReliabilityReporter.breadcrumb(
                            name = "update_check_offline",
                            feature = "update_check",
                            attributes = mapOf("attempt" to runAttemptCount.toString())
                        )
                    } else {
                        // Any other failure class is recorded with medium severity, tagged with
                        // the attempt count so repeated backoff retries can be told apart.
                        ReliabilityReporter.recordException(
                            eventType = ReliabilityContract.EVENT_BACKGROUND_FAILURE,
                            feature = "update_check",
                            error = error,
                            severity = "medium",
                            attributes = mapOf("attempt" to runAttemptCount.toString())
                        )
                    }
                    Log.e("UpdateCheckWorker", "Update check failed (${error.javaClass.simpleName})")
                    Result.retry()
                }
            )
        } catch (cancellation: CancellationException) {
            // Cancellation must be rethrown so WorkManager sees the stop; the general Exception
            // catch below would otherwise swallow it and return retry for work that was cancelled.
            throw cancellation
        } catch (e: Exception) {
            // No severity is passed here, unlike the failed-Result path.
            ReliabilityReporter.recordException(
                eventType = ReliabilityContract.EVENT_BACKGROUND_FAILURE,
                feature = "update_check",
                error = e,
                attributes = mapOf("attempt" to runAttemptCount.toString())
            )
            Log.e("UpdateCheckWorker", "Worker failed (${e.javaClass.simpleName})")
            Result.retry()
        }
    }

    /**
     * Saves update information to SharedPreferences for app module consumption
     *
     * Allows app module to access update info without tight coupling to UpdateRepository.
     *
     * @param update UpdateInfo to persist
     */
    private fun saveUpdateInfoForApp(update: UpdateInfo) {
        // Storage errors are reported and swallowed, so a save failure never changes the worker's
        // Result and never stops the broadcast step.
        try {
            val prefs = applicationContext.getSharedPreferences(
                "updates",
                Context.MODE_PRIVATE
            )

            // All keys go in one edit block so readers don't see a mix of fields from two
            // different updates.
            prefs.edit {
                putInt("pending_version_code", update.versionCode)
                putString("pending_version_name", update.versionName)
                putString("pending_changelog", update.changeLog)
                putString("pending_download_url", update.downloadUrl)
                putString("pending_checksum", update.checksum)
                putBoolean("pending_is_required", update.isRequired)
                // Wall-clock time of this save, not the release time of the update.
                putLong("pending_update_time", System.currentTimeMillis())
            }
        } catch (e: Exception) {
            // Non-fatal: just log
            ReliabilityReporter.recordException(
                eventType = ReliabilityContract.EVENT_BACKGROUND_FAILURE,
                feature = "update_state_storage",
                error = e,
                attributes = mapOf("attempt" to runAttemptCount.toString())
            )
            Log.e("UpdateCheckWorker", "Update state save failed (${e.javaClass.simpleName})")
        }
    }

    /**
     * Notifies about mandatory update (broadcast event)
     *
     * @param update Mandatory UpdateInfo
     */
    private fun notifyMandatoryUpdate(update: UpdateInfo) {
        try {
            val intent =
                Intent("com.draneren.smarttimetable.UPDATE_AVAILABLE").apply {
                    putExtra("version_code", update.versionCode)
                    putExtra("version_name", update.versionName)
                    putExtra("is_required", true)
                    putExtra("download_url", update.downloadUrl)
                }
            // Sent as an implicit broadcast with the same extras as the optional one, except
            // is_required is true and the action differs.
            applicationContext.sendBroadcast(intent)
        } catch (e: Exception) {
            // Non-fatal: just log
            ReliabilityReporter.recordException(
                eventType = ReliabilityContract.EVENT_BACKGROUND_FAILURE,
                feature = "update_notification",
                error = e,
                attributes = mapOf("outcome" to "mandatory_failed")
            )
            Log.e("UpdateCheckWorker", "Mandatory update notification failed (${e.javaClass.simpleName})")
        }
    }

    /**
     * Notifies about optional update (broadcast event)
     *
     * @param update Optional UpdateInfo
     */
    private fun notifyOptionalUpdate(update: UpdateInfo) {
        try {
            val intent =
                Intent("com.draneren.smarttimetable.UPDATE_OPTIONAL").apply {
                    putExtra("version_code", update.versionCode)
                    putExtra("version_name", update.versionName)
                    putExtra("is_required", false)
                    putExtra("download_url", update.downloadUrl)
                }
            // A failed broadcast is only reported; the worker still returns success.
            applicationContext.sendBroadcast(intent)
        } catch (e: Exception) {
            // Non-fatal: just log
            ReliabilityReporter.recordException(
                eventType = ReliabilityContract.EVENT_BACKGROUND_FAILURE,
                feature = "update_notification",
                error = e,
                attributes = mapOf("outcome" to "optional_failed")
            )
            Log.e("UpdateCheckWorker", "Optional update notification failed (${e.javaClass.simpleName})")
        }
    }

    /**
     * 1440 minutes with a 30 minute flex lets each run land in the last half hour of every 24 hour
     * period. WORK_NAME keeps a single periodic schedule under that name.
     */
    companion object {
        /**
         * Repeat interval in minutes (1440 = 24 hours)
         */
        const val REPEAT_INTERVAL_MINUTES = 1440

        /**
         * Flex interval for periodic task (30 minutes)
         */
        const val FLEX_INTERVAL_MINUTES = 30

        /**
         * Unique work name for periodic update check
         */
        const val WORK_NAME = "update_check_periodic"
    }
}
