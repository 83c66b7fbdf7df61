/*
 * Refreshes the security gate from the server once the device has a network connection. doWork
 * sets up the API client, asks SecurityGateManager to refresh and maps the outcome. Verified ends
 * the work as success. Deferred returns retry, so WorkManager reruns it with exponential backoff
 * starting at 30 seconds. schedule enqueues it as unique one-time work.
 */
package com.draneren.smarttimetable.work

import android.content.Context
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.draneren.smarttimetable.data.network.ApiClient
import com.draneren.smarttimetable.data.security.SecurityGateManager
import com.draneren.smarttimetable.data.security.SecurityGateRefreshOutcome
import java.util.concurrent.TimeUnit

class SecurityBootstrapWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        // Runs on every attempt, before the manager is fetched and refreshed.
        ApiClient.initialize(applicationContext)
        val manager = SecurityGateManager.getInstance(applicationContext)
        // Only these two outcomes are handled. Deferred retries with no attempt cap, unlike the
        // upload worker's retry policy.
        return when (manager.refreshFromServer()) {
            is SecurityGateRefreshOutcome.Verified -> Result.success()
            SecurityGateRefreshOutcome.Deferred -> {
                Log.d(TAG, "Security verification deferred until the service is reachable")
                Result.retry()
            }
        }
    }

    companion object {
        private const val TAG = "SecurityBootstrap"
        private const val WORK_NAME = "SECURITY_BOOTSTRAP_ON_CONNECTIVITY"

        fun schedule(context: Context) {
            val request = OneTimeWorkRequestBuilder<SecurityBootstrapWorker>()
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .addTag(TAG)
                .build()

            // KEEP makes calls while a run is pending or retrying do nothing. This call is not
            // wrapped in runCatching, so WorkManager errors reach the caller.
            WorkManager.getInstance(context).enqueueUniqueWork(
                WORK_NAME,
                ExistingWorkPolicy.KEEP,
                request
            )
        }
    }
}
