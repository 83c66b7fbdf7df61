/*
 * Treats a sync error as non-retryable when it is a SyncHttpException flagged permanent or any
 * NonRetryableSyncFailure. Only the latter yields a reason code.
 */
package com.draneren.smarttimetable.data.sync

import com.draneren.smarttimetable.data.repository.SyncHttpException

object SyncFailureClassifier {

    fun isNonRetryable(error: Throwable): Boolean =
        (error as? SyncHttpException)?.isPermanent == true ||
            error is NonRetryableSyncFailure

    fun reasonCode(error: Throwable): String? =
        (error as? NonRetryableSyncFailure)?.reasonCode
}
