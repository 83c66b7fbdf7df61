package com.draneren.smarttimetable.data.sync

/**
 * A sync-health alert to surface to the user: why it was raised, the state it describes and
 * how severe it is.
 */
data class SyncHealthAlert(
    /** Stable key for what is being alerted on. */
    val reasonCode: String,
    val state: String,
    val severity: String,
)
