/*
 * Merges two snapshots of child profiles into one list. mergeAccounts matches profiles by id and
 * sends each pair to mergeProfile. mergeProfile takes the winning side's scalar fields and
 * rebuilds every child list through mergeEntities or mergeNullable, the ledger through mergeLedger
 * and the conflict history through mergeConflicts. The tie-loser callbacks all append to one
 * conflicts list, which is built up in the order the lists are merged. After merging, deleted
 * profiles are slimmed and each profile is passed with the same capturedAt to
 * ConflictRetention.prune.
 */
package com.draneren.smarttimetable.data.sync

import com.draneren.smarttimetable.data.model.ChildProfile
import com.draneren.smarttimetable.data.model.ConflictRecord
import com.draneren.smarttimetable.data.model.PlanningWindow
import com.draneren.smarttimetable.data.model.RewardLedgerEntry
import com.draneren.smarttimetable.data.model.SchoolSetup
import com.draneren.smarttimetable.data.model.deriveStarsFromLedger
import com.google.gson.Gson

/**
 * Deterministic merge functions for the sync snapshot. Per entity the higher
 * revisionCounter wins, with the larger revisionDeviceId breaking ties. On
 * exact revision ties between different devices the losing side is kept as a
 * conflict record; reward ledger entries are merged by idempotency key.
 */
object SyncMerge {

    /**
     * Serialises losing entities into ConflictRecord.payloadJson in capture.
     */
    private val gson = Gson()

    /**
     * The result holds local profiles in local order, followed by remote-only profiles in remote
     * order. capturedAt stamps every conflict captured in this pass and defaults to 0.
     */
    fun mergeAccounts(
        local: List<ChildProfile>,
        remote: List<ChildProfile>,
        capturedAt: Long = 0L
    ): List<ChildProfile> {
        // Insertion order sets the output order. A repeated id within local keeps only the last
        // copy, while repeated remote ids are merged one after another against the current entry.
        val merged = LinkedHashMap<String, ChildProfile>()
        for (profile in local) merged[profile.id] = profile
        for (profile in remote) {
            val current = merged[profile.id]
            // A profile on only one side is taken as it is, so no conflict capture runs for it.
            merged[profile.id] = if (current == null) profile else mergeProfile(current, profile, capturedAt)
        }
        // Slimming runs after the merge, so a deleted profile still competes on its revision. If
        // its tombstone wins, the child lists merged for it are dropped here.
        return merged.values.map { original ->
            val slim = slimTombstone(original)
            ConflictRetention.prune(slim, capturedAt)
        }
    }

    /**
     * Strips a deleted profile down to its tombstone: entity lists, the
     * ledger, stars and conflict records are cleared, while the profile's
     * scalar fields and revision are kept.
     */
    fun slimTombstone(profile: ChildProfile): ChildProfile {
        // A live profile is returned as the same instance, unchanged.
        if (profile.deletedAt == null) return profile
        return profile.copy(
            activities = emptyList(),
            tasks = emptyList(),
            projects = null,
            chores = emptyList(),
            appointments = null,
            grades = emptyList(),
            exams = emptyList(),
            institutions = null,
            subjects = null,
            schoolYears = null,
            classSessions = null,
            ledger = emptyList(),
            totalStars = 0,
            syncConflicts = emptyList()
        )
    }

    private fun mergeProfile(local: ChildProfile, remote: ChildProfile, capturedAt: Long): ChildProfile {
        val remoteWins = wins(
            remote.revisionCounter, remote.revisionDeviceId,
            local.revisionCounter, local.revisionDeviceId
        )
        // The winner supplies every scalar field through the copy below, and only the lists are
        // replaced.
        val winner = if (remoteWins) remote else local
        val conflicts = mutableListOf<ConflictRecord>()

        val localScalars = profileScalars(local)
        val remoteScalars = profileScalars(remote)
        // A profile conflict needs equal counters, different device ids and differing scalar
        // payloads. A null device equals an empty one, so null against "" is never a conflict. For
        // example, at counter 5 on both sides, remote device "b" beats local "a", and local's
        // scalars are stored if they differ.
        if (local.revisionCounter == remote.revisionCounter &&
            (local.revisionDeviceId ?: "") != (remote.revisionDeviceId ?: "") &&
            localScalars != remoteScalars
        ) {
            val loser = if (remoteWins) local else remote
            // The stored payload is the scalar subset only, not the full profile with its lists.
            conflicts += capture("profile", loser.id, profileScalars(loser), loser.revisionDeviceId, capturedAt)
        }

        // Merged in a fixed order so captured conflicts keep a stable order.
        val activities = mergeEntities(
            local.activities,
            remote.activities,
            id = { it.id },
            rev = { it.revisionCounter },
            dev = { it.revisionDeviceId },
            onTieLoser = { loser ->
                conflicts += capture("activity", loser.id, loser, loser.revisionDeviceId, capturedAt)
            }
        )
        val tasks = mergeEntities(
            local.tasks,
            remote.tasks,
            id = { it.id },
            rev = { it.revisionCounter },
            dev = { it.revisionDeviceId },
            onTieLoser = { loser ->
                conflicts += capture("task", loser.id, loser, loser.revisionDeviceId, capturedAt)
            }
        )
        val chores = mergeEntities(
            local.chores,
            remote.chores,
            id = { it.id },
            rev = { it.revisionCounter },
            dev = { it.revisionDeviceId },
            onTieLoser = { loser ->
                conflicts += capture("chore", loser.id, loser, loser.revisionDeviceId, capturedAt)
            }
        )
        val grades = mergeEntities(
            local.grades,
            remote.grades,
            id = { it.id },
            rev = { it.revisionCounter },
            dev = { it.revisionDeviceId },
            onTieLoser = { loser ->
                conflicts += capture("grade", loser.id, loser, loser.revisionDeviceId, capturedAt)
            }
        )
        val exams = mergeEntities(
            local.exams,
            remote.exams,
            id = { it.id },
            rev = { it.revisionCounter },
            dev = { it.revisionDeviceId },
            onTieLoser = { loser ->
                conflicts += capture("exam", loser.id, loser, loser.revisionDeviceId, capturedAt)
            }
        )
        // These lists may be null on the model. mergeNullable keeps null only when both sides are
        // null.
        val projects = mergeNullable(
            local.projects,
            remote.projects,
            id = { it.id },
            rev = { it.revisionCounter },
            dev = { it.revisionDeviceId },
            onTieLoser = { loser ->
                conflicts += capture("project", loser.id, loser, loser.revisionDeviceId, capturedAt)
            }
        )
        val appointments = mergeNullable(
            local.appointments,
            remote.appointments,
            id = { it.id },
            rev = { it.revisionCounter },
            dev = { it.revisionDeviceId },
            onTieLoser = { loser ->
                conflicts += capture("appointment", loser.id, loser, loser.revisionDeviceId, capturedAt)
            }
        )
        val classSessions = mergeNullable(
            local.classSessions,
            remote.classSessions,
            id = { it.id },
            rev = { it.revisionCounter },
            dev = { it.revisionDeviceId },
            onTieLoser = { loser ->
                conflicts += capture("class_session", loser.id, loser, loser.revisionDeviceId, capturedAt)
            }
        )
        val institutions = mergeNullable(
            local.institutions,
            remote.institutions,
            id = { it.id },
            rev = { it.revisionCounter },
            dev = { it.revisionDeviceId },
            onTieLoser = { loser ->
                conflicts += capture("institution", loser.id, loser, loser.revisionDeviceId, capturedAt)
            }
        )
        val subjects = mergeNullable(
            local.subjects,
            remote.subjects,
            id = { it.id },
            rev = { it.revisionCounter },
            dev = { it.revisionDeviceId },
            onTieLoser = { loser ->
                conflicts += capture("subject", loser.id, loser, loser.revisionDeviceId, capturedAt)
            }
        )
        val schoolYears = mergeNullable(
            local.schoolYears,
            remote.schoolYears,
            id = { it.id },
            rev = { it.revisionCounter },
            dev = { it.revisionDeviceId },
            onTieLoser = { loser ->
                conflicts += capture("school_year", loser.id, loser, loser.revisionDeviceId, capturedAt)
            }
        )
        // Ledger merging never adds to conflicts.
        val ledger = mergeLedger(local.ledger, remote.ledger)
        // Conflicts captured in this pass go after those already stored locally and remotely.
        val syncConflicts = mergeConflicts(local.syncConflicts, remote.syncConflicts, conflicts)

        return winner.copy(
            activities = activities,
            tasks = tasks,
            projects = projects,
            chores = chores,
            appointments = appointments,
            grades = grades,
            exams = exams,
            institutions = institutions,
            subjects = subjects,
            schoolYears = schoolYears,
            classSessions = classSessions,
            ledger = ledger,
            totalStars = deriveStarsFromLedger(ledger).coerceAtLeast(0),
            syncConflicts = syncConflicts
        )
    }

    /**
     * Each local item stays in its position, replaced by the remote item if the remote one wins,
     * and remote-only items follow in remote order. Unlike profiles, an entity tie calls
     * onTieLoser even when both payloads are identical.
     */
    private fun <T> mergeEntities(
        local: List<T>,
        remote: List<T>,
        id: (T) -> String,
        rev: (T) -> Long,
        dev: (T) -> String?,
        onTieLoser: (T) -> Unit
    ): List<T> {
        // associateBy keeps the last remote item for a duplicated id.
        val remoteById = remote.associateBy { id(it) }
        val result = ArrayList<T>(local.size + remote.size)
        // seen stops remote items that were already matched from being appended a second time.
        val seen = HashSet<String>(local.size)
        for (localItem in local) {
            seen += id(localItem)
            val remoteItem = remoteById[id(localItem)]
            if (remoteItem == null) {
                result.add(localItem)
                continue
            }
            // This mirrors the tie rule used for profiles: equal counters and device ids that
            // differ after null becomes "".
            val tie = rev(localItem) == rev(remoteItem) &&
                (dev(localItem) ?: "") != (dev(remoteItem) ?: "")
            // With equal counters and equal devices wins returns false, so the local item is kept
            // and no conflict is raised.
            if (wins(rev(remoteItem), dev(remoteItem), rev(localItem), dev(localItem))) {
                result.add(remoteItem)
                if (tie) onTieLoser(localItem)
            } else {
                result.add(localItem)
                if (tie) onTieLoser(remoteItem)
            }
        }
        for (remoteItem in remote) {
            // Every remote item with an unmatched id is appended, including repeats of the same
            // id.
            if (id(remoteItem) !in seen) result.add(remoteItem)
        }
        return result
    }

    /**
     * Uses the same algorithm as mergeEntities, but a null side counts as empty. A null side
     * merged with a non-null one yields a non-null list.
     */
    private fun <T> mergeNullable(
        local: List<T>?,
        remote: List<T>?,
        id: (T) -> String,
        rev: (T) -> Long,
        dev: (T) -> String?,
        onTieLoser: (T) -> Unit
    ): List<T>? {
        // Both null is the only case that returns null. One empty list and one null list give an
        // empty list.
        if (local == null && remote == null) return null
        val localItems = local ?: emptyList()
        val remoteItems = remote ?: emptyList()
        val remoteById = remoteItems.associateBy { id(it) }
        val result = ArrayList<T>(localItems.size + remoteItems.size)
        val seen = HashSet<String>(localItems.size)
        for (localItem in localItems) {
            seen += id(localItem)
            val remoteItem = remoteById[id(localItem)]
            if (remoteItem == null) {
                result.add(localItem)
                continue
            }
            val tie = rev(localItem) == rev(remoteItem) &&
                (dev(localItem) ?: "") != (dev(remoteItem) ?: "")
            if (wins(rev(remoteItem), dev(remoteItem), rev(localItem), dev(localItem))) {
                result.add(remoteItem)
                if (tie) onTieLoser(localItem)
            } else {
                result.add(localItem)
                if (tie) onTieLoser(remoteItem)
            }
        }
        for (remoteItem in remoteItems) {
            if (id(remoteItem) !in seen) result.add(remoteItem)
        }
        return result
    }

    // Ledger entries are unioned by idempotency key (falling back to id); the
    // newer revision wins per key and no conflicts are recorded.
    private fun mergeLedger(
        local: List<RewardLedgerEntry>,
        remote: List<RewardLedgerEntry>
    ): List<RewardLedgerEntry> {
        val byKey = LinkedHashMap<String, RewardLedgerEntry>()
        for (entry in local + remote) {
            // The prefixes keep keys and ids in separate namespaces, so an idempotency key "7"
            // never collides with an entry whose id is "7".
            val key = entry.idempotencyKey?.let { "key:$it" } ?: "id:${entry.id}"
            val current = byKey[key]
            // Local entries come first, so on a full tie (same counter and same device) the local
            // entry is kept. Duplicates within one side also collapse here.
            if (current == null || wins(
                    entry.revisionCounter, entry.revisionDeviceId,
                    current.revisionCounter, current.revisionDeviceId
                )
            ) {
                byKey[key] = entry
            }
        }
        // Each key keeps the position where it first appeared, with local order first.
        return byKey.values.toList()
    }

    // Identical conflict records (same type, id, payload and device) are
    // collapsed into one that keeps the latest dismissal.
    private fun mergeConflicts(
        local: List<ConflictRecord>,
        remote: List<ConflictRecord>,
        captured: List<ConflictRecord>
    ): List<ConflictRecord> {
        // Grouping preserves first-seen order, so the first record of each group comes from local
        // when local has one. That record's capturedAt and other fields survive, and only
        // dismissedAt is taken as the largest value in the group.
        val all = local + remote + captured
        return all.groupBy { listOf(it.entityType, it.entityId, it.payloadJson, it.revisionDeviceId) }
            .map { (_, entries) ->
                entries.first().copy(dismissedAt = entries.maxOf { it.dismissedAt })
            }
    }

    /**
     * Type strings such as "activity" and "class_session" label the record, while id and dev come
     * from the losing entity.
     */
    private fun <T> capture(type: String, id: String, loser: T, dev: String?, capturedAt: Long): ConflictRecord =
        ConflictRecord(
            entityType = type,
            entityId = id,
            payloadJson = gson.toJson(loser),
            revisionDeviceId = dev,
            capturedAt = capturedAt
        )

    /**
     * This payload is compared for profile conflicts and serialised into their records.
     * schemaVersion is fixed at 1 unless it is passed in.
     */
    private data class ProfileScalarConflictPayload(
        val schemaVersion: Int = 1,
        val name: String,
        val age: Int,
        val schoolSetup: SchoolSetup,
        val planningWindow: PlanningWindow?,
        val rewardGoal: Int,
        val rewardName: String,
        val onTimeBonusStars: Int,
        val revisionCounter: Long,
        val deletedAt: Long?
    )

    /**
     * This excludes lists, ledger, stars and device id, so only these fields decide whether a
     * profile tie is a conflict.
     */
    private fun profileScalars(profile: ChildProfile) = ProfileScalarConflictPayload(
        name = profile.name,
        age = profile.age,
        schoolSetup = profile.schoolSetup,
        planningWindow = profile.planningWindow,
        rewardGoal = profile.rewardGoal,
        rewardName = profile.rewardName,
        onTimeBonusStars = profile.onTimeBonusStars,
        revisionCounter = profile.revisionCounter,
        deletedAt = profile.deletedAt
    )

    /**
     * Returns true only if a is strictly newer. wins(6,"a",5,"z") is true, wins(5,"b",5,"a") is
     * true by string order, and wins(5,null,5,"") is false.
     */
    private fun wins(aCounter: Long, aDevice: String?, bCounter: Long, bDevice: String?): Boolean {
        if (aCounter != bCounter) return aCounter > bCounter
        // A null device sorts as "", which is lowest, so any non-empty device beats it at an equal
        // counter.
        return (aDevice ?: "") > (bDevice ?: "")
    }
}
