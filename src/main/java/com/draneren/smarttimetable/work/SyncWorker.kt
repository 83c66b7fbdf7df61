/*
 * Runs one background profile sync under WorkManager and owns the unique periodic request that
 * repeats it. Each run refreshes the security gate first, then checks the account's sync setting,
 * then checks sign-in, and only after that calls the repository. Both the gate and the setting can
 * stop the whole periodic chain through the companion's cancel. A failed sync leaves a breadcrumb
 * when it counts as offline noise and is recorded as an exception otherwise. The run asks for a
 * retry only when the failure is retryable. schedule and cancel share one unique work name.
 */
package com.draneren.smarttimetable.work

import android.content.Context
import android.util.Log
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.draneren.smarttimetable.data.local.PreferencesStore
import com.draneren.smarttimetable.data.network.ApiClient
import com.draneren.smarttimetable.data.repository.SyncHttpException
import com.draneren.smarttimetable.data.repository.SyncRepository
import com.draneren.smarttimetable.data.security.SecurityGateManager
import com.draneren.smarttimetable.data.security.SecurityGateRefreshOutcome
import com.draneren.smarttimetable.data.sync.SyncFailureClassifier
import com.draneren.smarttimetable.data.sync.SyncPolicy
import com.draneren.smarttimetable.observability.ReliabilityContract
import com.draneren.smarttimetable.observability.ReliabilityReporter
import com.draneren.smarttimetable.observability.TransportFailurePolicy
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.coroutineScope

class SyncWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result = coroutineScope {
        ApiClient.initialize(applicationContext)
        val securityOutcome = SecurityGateManager
            .getInstance(applicationContext)
            .refreshFromServer()
        // A blocked gate ends the run as success, not retry, so WorkManager waits for the next
        // period instead of backing off. The schedule is cancelled only when the outcome was
        // verified and its state maps to CANCEL, so a Deferred refresh or an offline state keeps
        // the chain alive.
        if (!SyncSecurityGate.canRun(securityOutcome)) {
            if (securityOutcome is SecurityGateRefreshOutcome.Verified &&
                SyncSecurityGate.scheduleAction(securityOutcome.state) == SyncScheduleAction.CANCEL
            ) cancel(applicationContext)
            ReliabilityReporter.breadcrumb(
                "sync_skipped_security_gate",
                "profile_sync",
                mapOf(
                    "verification" to if (securityOutcome == SecurityGateRefreshOutcome.Deferred) "deferred" else "not_active",
                ),
            )
            Log.d(TAG, "Security gate is not verified active — sync skipped")
            return@coroutineScope Result.success()
        }
        // When sync is off for this account the whole chain stands down:
        // cancelling the unique work stops further periodic runs.
        if (!PreferencesStore
                .getInstance(applicationContext).isSyncEnabled()
        ) {
            Log.d(TAG, "Sync is off for this account — skipped, chain cancelled")
            cancel(applicationContext)
            return@coroutineScope Result.success()
        }
        val repository = SyncRepository(applicationContext)

        // A signed-out run also succeeds without cancelling the schedule, so each later period
        // checks again.
        if (!repository.isUserLoggedIn()) {
            Log.d(TAG, "Not signed in — nothing to sync")
            return@coroutineScope Result.success()
        }

        // fold turns syncNow's Result into the worker's Result. reportHealth runs after either
        // branch, but not when the failure branch rethrows a cancellation.
        repository.syncNow()
            .fold(
                onSuccess = {
                    Log.d(TAG, "Background sync complete")
                    Result.success()
                },
                onFailure = { e ->
                    if (e is CancellationException) throw e
                    // Offline noise only leaves a breadcrumb; other failures are recorded.
                    val status = (e as? SyncHttpException)?.status
                    val nonRetryable = SyncFailureClassifier.isNonRetryable(e)
                    val reasonCode = SyncFailureClassifier.reasonCode(e)
                    if (TransportFailurePolicy.isOfflineNoise(
                            e.javaClass.name,
                            ReliabilityReporter.currentNetworkType(),
                        )
                    ) {
                        ReliabilityReporter.breadcrumb(
                            "sync_offline", "profile_sync",
                            mapOf("attempt" to runAttemptCount.toString()),
                        )
                    } else {
                        ReliabilityReporter.recordException(
                            eventType = ReliabilityContract.EVENT_BACKGROUND_FAILURE,
                            feature = "profile_sync",
                            error = e,
                            severity = if (nonRetryable) "high" else "medium",
                            attributes = buildMap {
                                // runAttemptCount is 0 on the first try and rises with each retry
                                // of this request.
                                put("attempt", runAttemptCount.toString())
                                if (status != null) put("status", status.toString())
                                if (reasonCode != null) put("reason_code", reasonCode)
                            },
                        )
                    }
                    Log.w(TAG, "Background sync failed (${e.javaClass.simpleName}, status=$status)")
                    if (nonRetryable) Result.success() else Result.retry()
                },
            )
            .also {
                repository.reportHealth()
            }
    }

    companion object {
        private const val TAG = "SYNC_WORKER"
        private const val WORK_NAME = "SmartTimetableSync"

        /**
         * (Re)schedules the periodic sync at the tier's interval.
         * UPDATE replaces an existing request, so calling this again
         * applies a new tier's interval.
         */
        fun schedule(context: Context, tier: SyncPolicy.Tier = SyncPolicy.Tier.FREE) {
            // The interval comes from SyncPolicy for the given tier, and FREE applies when no tier
            // is passed. The CONNECTED constraint makes WorkManager start a run only while a
            // network is available.
            val request = PeriodicWorkRequestBuilder<SyncWorker>(
                SyncPolicy.intervalMinutes(tier), TimeUnit.MINUTES
            )
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .build()

            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_NAME,
                ExistingPeriodicWorkPolicy.UPDATE,
                request
            )
            Log.d(TAG, "Sync scheduled every ${SyncPolicy.intervalMinutes(tier)} min")
        }

        /**
         * Uses the same unique name as schedule. doWork calls this itself when the gate or the
         * sync setting says to stop, and a later schedule call starts the chain again.
         */
        fun cancel(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
            Log.d(TAG, "Sync schedule cancelled")
        }
    }
}
