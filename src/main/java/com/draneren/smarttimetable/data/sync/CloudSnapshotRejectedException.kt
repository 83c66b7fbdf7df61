package com.draneren.smarttimetable.data.sync

/**
 * A rejected cloud snapshot, tagged with a stable reason code.
 */
class CloudSnapshotRejectedException(
    override val reasonCode: String,
) : Exception("Cloud snapshot rejected ($reasonCode)"), NonRetryableSyncFailure
