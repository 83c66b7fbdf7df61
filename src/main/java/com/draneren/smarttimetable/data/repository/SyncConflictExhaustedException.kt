package com.draneren.smarttimetable.data.repository

import com.draneren.smarttimetable.data.sync.NonRetryableSyncFailure

/**
 * Thrown when sync conflicts persist after the given number of attempts.
 * Marked [NonRetryableSyncFailure] so it is not retried.
 */
class SyncConflictExhaustedException(val attempts: Int) :
    Exception("Sync conflict: $attempts attempts exhausted"),
    NonRetryableSyncFailure {
    /**
     * Stable machine-readable code, separate from the message text that embeds the attempt count.
     */
    override val reasonCode: String = "sync_conflict_exhausted"
}
