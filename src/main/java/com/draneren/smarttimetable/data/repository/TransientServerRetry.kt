package com.draneren.smarttimetable.data.repository

import kotlinx.coroutines.delay
import retrofit2.HttpException

/**
 * Retry-with-backoff for **transient** server-side failures.
 *
 * Behaviour contract:
 *  - retryable statuses → {502, 503, 504} ONLY. Any other error is rethrown immediately.
 *  - bounded backoff: 1.5s, then 4.5s → ≤3 total attempts by default.
 *  - the ORIGINAL [HttpException] is rethrown unchanged when exhausted, so
 *    [translateError] still maps it to the user-facing transient message.
 *  - [backoffMs] is injectable; one attempt is made per entry plus a final one.
 */
object TransientServerRetry {

    // Retry ONLY on these.
    private val RETRYABLE_CODES = setOf(502, 503, 504)

    private val BACKOFF_MS = longArrayOf(1500L, 4500L)

    fun isTransient(error: Throwable): Boolean =
        error is HttpException && error.code() in RETRYABLE_CODES

    suspend fun <T> withRetry(
        backoffMs: LongArray = BACKOFF_MS,
        block: suspend () -> T,
    ): T {
        var lastError: Throwable? = null
        // The range is inclusive, so two backoff entries give three attempts; an empty array gives
        // exactly one.
        for (attempt in 0..backoffMs.size) {
            try {
                return block()
            } catch (e: Throwable) {
                // Anything but a 502, 503 or 504 HttpException, including cancellation, propagates
                // at once with no delay.
                if (!isTransient(e)) throw e
                lastError = e
                // No delay follows the final attempt; the loop simply ends and the last error is
                // rethrown.
                if (attempt < backoffMs.size) {
                    delay(backoffMs[attempt])
                }
            }
        }
        // Only reachable after every attempt failed transiently, so lastError is always set here.
        throw lastError ?: IllegalStateException("retry loop ended without a result")
    }
}
