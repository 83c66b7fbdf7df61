/*
 * Uploads queued reliability events to the telemetry service in batches of up to MAX_BATCH (10),
 * sending them one at a time. Each event is removed once it is accepted or gets a permanent client
 * error. The first transient failure ends the run, leaving that event and the rest queued.
 * retryOrStop then returns retry or failure, depending on runAttemptCount. schedule enqueues the
 * worker as unique one-time work that needs a network connection, with exponential backoff
 * starting at 30 seconds.
 */
package com.draneren.smarttimetable.work

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.draneren.smarttimetable.data.network.RetrofitClient
import com.draneren.smarttimetable.observability.ReliabilityReporter
import com.draneren.smarttimetable.observability.ReliabilityRetryPolicy
import java.util.concurrent.TimeUnit
import retrofit2.HttpException

class ReliabilityUploadWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        // When reporting is disabled the run ends as success, so it is not retried.
        if (!ReliabilityReporter.isEnabled(applicationContext)) return Result.success()

        val apiService = RetrofitClient.getTelemetryApiService(applicationContext)
        val batch = ReliabilityReporter.pending(MAX_BATCH)
        if (batch.isEmpty()) return Result.success()

        for (event in batch) {
            try {
                val response = apiService.reportError(event.toErrorReportRequest())
                // A response with success false is treated as transient. Events already removed in
                // this run stay removed, and this one is sent again on the next attempt.
                if (!response.success) return retryOrStop()
                ReliabilityReporter.remove(event.eventId)
            } catch (error: HttpException) {
                // Client errors (except rate limiting) will never succeed, so drop the event
                if (error.code() in 400..499 && error.code() != 429) {
                    ReliabilityReporter.remove(event.eventId)
                } else {
                    // With this range check, a 404 is dropped, while a 429 or any 5xx comes here
                    // and is kept for a later attempt.
                    return retryOrStop()
                }
            } catch (e: Exception) {
                return retryOrStop()
            }
        }

        // With 25 events pending, one run sends 10 and returns retry, so backoff schedules the
        // next batch; new events queued during the run are picked up the same way.
        return if (ReliabilityReporter.hasPending()) Result.retry() else Result.success()
    }

    private fun retryOrStop(): Result {
        // runAttemptCount is 0 on the first run, so the policy sees how many retries have already
        // happened before failure gives up.
        return if (ReliabilityRetryPolicy.shouldStopRetrying(runAttemptCount)) {
            Result.failure()
        } else {
            Result.retry()
        }
    }

    companion object {
        private const val WORK_NAME = "reliability_upload_v1"
        private const val MAX_BATCH = 10

        fun schedule(context: Context) {
            // runCatching swallows any exception from building or enqueuing, so scheduling never
            // throws to the caller.
            runCatching {
                val request = OneTimeWorkRequestBuilder<ReliabilityUploadWorker>()
                    .setConstraints(
                        Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED)
                            .build()
                    )
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                    .build()
                // KEEP leaves an upload that is already queued or retrying in place, so repeated
                // calls do not reset its backoff.
                WorkManager.getInstance(context).enqueueUniqueWork(
                    WORK_NAME,
                    ExistingWorkPolicy.KEEP,
                    request
                )
            }
        }

        fun cancel(context: Context) {
            runCatching {
                WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
            }
        }
    }
}
