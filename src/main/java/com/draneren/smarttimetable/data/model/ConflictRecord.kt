package com.draneren.smarttimetable.data.model

/**
 * A captured sync conflict for one entity. It counts as dismissed once dismissedAt is set.
 */
data class ConflictRecord(
    val entityType: String,
    val entityId: String,
    val payloadJson: String,
    val revisionDeviceId: String? = null,
    val capturedAt: Long = 0L,
    val dismissedAt: Long = 0L
) {
    /**
     * Zero means not dismissed, so a real dismissal time must be positive.
     */
    val isDismissed: Boolean get() = dismissedAt > 0L
}

/**
 * Only conflicts whose dismissedAt is still zero or less.
 */
fun ChildProfile.getOpenConflicts(): List<ConflictRecord> =
    syncConflicts.filterNot(ConflictRecord::isDismissed)
