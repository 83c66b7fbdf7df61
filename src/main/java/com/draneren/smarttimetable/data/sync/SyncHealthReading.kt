package com.draneren.smarttimetable.data.sync

/**
 * A single reading of the sync engine's health: whether it has converged, when it last synced,
 * the current time, the number of pending conflicts and the payload size.
 *
 * @param lastSyncMillis epoch-ms of the last successful convergence.
 */
data class SyncHealthReading(
    val converged: Boolean,
    val lastSyncMillis: Long,
    val nowMillis: Long,
    val conflicts: Int,
    val payloadBytes: Int,
)
