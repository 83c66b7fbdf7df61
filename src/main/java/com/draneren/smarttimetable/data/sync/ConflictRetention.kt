/*
 * Keeps each profile's list of sync conflict records bounded and marks records as dismissed. Every
 * operation takes the current time from the caller and returns either a copy of the profile with a
 * rewritten syncConflicts list or the same profile when nothing changes.
 */
package com.draneren.smarttimetable.data.sync

import com.draneren.smarttimetable.data.model.ChildProfile
import com.draneren.smarttimetable.data.model.ConflictRecord
import com.draneren.smarttimetable.data.model.getOpenConflicts
import java.util.concurrent.TimeUnit

object ConflictRetention {

    const val MAX_PER_PROFILE = 200

    val MIN_AGE_TO_EXPIRE_MS: Long = TimeUnit.DAYS.toMillis(90)

    // A record with a known capture time that is old enough may be dropped.
    private fun expirable(record: ConflictRecord, nowMillis: Long): Boolean =
        record.capturedAt > 0L && nowMillis - record.capturedAt >= MIN_AGE_TO_EXPIRE_MS

    fun prune(profile: ChildProfile, nowMillis: Long): ChildProfile {
        val all = profile.syncConflicts
        if (all.size <= MAX_PER_PROFILE) return profile

        // Only the oldest expirable records are dropped, and only up to the excess. Records with
        // no capture time are never expirable. With 230 records of which 12 are expirable, all 12
        // go and 218 remain, so the list can stay above the cap.
        val excess = all.size - MAX_PER_PROFILE
        val expiredRecords = all
            .filter { expirable(it, nowMillis) }
            .sortedBy { it.capturedAt }
            .take(excess)
            .toSet()

        if (expiredRecords.isEmpty()) return profile
        return profile.copy(syncConflicts = all.filterNot { it in expiredRecords })
    }

    /**
     * Dismisses every open record that matches on entity type, entity id, payload and revision
     * device. Matches that are already dismissed keep their first dismissal time.
     */
    fun resolve(profile: ChildProfile, record: ConflictRecord, nowMillis: Long): ChildProfile {
        val updated = profile.syncConflicts.map { candidate ->
            if (candidate.isDismissed || !candidate.sameRecordAs(record)) {
                candidate
            } else {
                candidate.markDismissed(nowMillis)
            }
        }
        return profile.copy(syncConflicts = updated)
    }

    fun resolveAll(profile: ChildProfile, nowMillis: Long): ChildProfile {
        if (profile.getOpenConflicts().isEmpty()) return profile
        val updated = profile.syncConflicts.map { candidate ->
            if (candidate.isDismissed) candidate else candidate.markDismissed(nowMillis)
        }
        return profile.copy(syncConflicts = updated)
    }

    /**
     * The time is clamped to at least 1, so a zero or negative clock still stores a positive
     * dismissal time.
     */
    private fun ConflictRecord.markDismissed(nowMillis: Long): ConflictRecord =
        copy(dismissedAt = nowMillis.coerceAtLeast(1L))

    private fun ConflictRecord.sameRecordAs(other: ConflictRecord): Boolean =
        entityType == other.entityType &&
            entityId == other.entityId &&
            payloadJson == other.payloadJson &&
            revisionDeviceId == other.revisionDeviceId
}
