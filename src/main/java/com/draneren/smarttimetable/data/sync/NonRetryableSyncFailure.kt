package com.draneren.smarttimetable.data.sync

/**
 * A tagged sync failure that scheduling must never retry.
 */
interface NonRetryableSyncFailure {
    /**
     * Stable code reported with the failure so it can be told apart without parsing messages.
     */
    val reasonCode: String
}
