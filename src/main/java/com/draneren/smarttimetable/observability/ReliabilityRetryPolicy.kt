/*
 * Upload retries stop once the run attempt count reaches five.
 */
package com.draneren.smarttimetable.observability

object ReliabilityRetryPolicy {
    const val MAX_RETRIES = 5
    const val MAX_INVOCATIONS = 6

    fun shouldStopRetrying(runAttemptCount: Int): Boolean = runAttemptCount >= MAX_RETRIES
}
