package com.draneren.smarttimetable.data.sync

import com.draneren.smarttimetable.data.model.Activity
import com.draneren.smarttimetable.data.model.Appointment
import com.draneren.smarttimetable.data.model.ChildProfile
import com.draneren.smarttimetable.data.model.Chore
import com.draneren.smarttimetable.data.model.ClassSession
import com.draneren.smarttimetable.data.model.Exam
import com.draneren.smarttimetable.data.model.Grade
import com.draneren.smarttimetable.data.model.Institution
import com.draneren.smarttimetable.data.model.RewardLedgerEntry
import com.draneren.smarttimetable.data.model.SchoolYear
import com.draneren.smarttimetable.data.model.Subject
import com.draneren.smarttimetable.data.model.Task
import com.draneren.smarttimetable.data.model.TaskProject

/**
 * Bumps the per-entity sync revisions before a child profile is stored locally.
 *
 * The diff-then-bump rule keeps callers free of revision bookkeeping. An entity whose content
 * is identical to the stored row, apart from its revision metadata, keeps its revision; a
 * changed entity (or a brand-new one) advances `revisionCounter` by exactly one and takes the
 * author's device id. So every real edit anywhere in the profile is captured, with no per-call-site
 * ceremony to forget.
 */
internal object RevisionStamper {

    // Refuses to wrap around instead of silently producing a negative revision.
    private fun nextRevision(current: Long, what: String): Long {
        // The check runs before the increment, so a stored counter of Long.MAX_VALUE makes the
        // whole stamp call throw and no partial profile is returned.
        if (current >= Long.MAX_VALUE) {
            throw RevisionOverflowException(
                "revisionCounter for $what is at Long.MAX_VALUE and cannot be incremented"
            )
        }
        return current + 1L
    }

    /**
     * @param old the stored profile, or `null` on first save.
     * @param profile the profile as produced by the caller, with fields it does not manage usually
     *   at their defaults (revisions 0, device ids null).
     * @param deviceId the id of the device performing this write.
     * @param now `updatedAt` to apply to entities whose content changed.
     */
    fun stamp(old: ChildProfile?, profile: ChildProfile, deviceId: String, now: Long): ChildProfile {
        // Every stampList call passes the same shape of lambdas. The first copy clears
        // revisionCounter, revisionDeviceId and updatedAt so content alone is compared, and the
        // second stamps revision, device and time.
        val activities = stampList(
            profile.activities, old?.activities, "activity", Activity::id, Activity::revisionCounter,
            { it.copy(revisionCounter = 0L, revisionDeviceId = null, updatedAt = 0L) },
            { item, r -> item.copy(revisionCounter = r, revisionDeviceId = deviceId, updatedAt = now) },
        )
        val tasks = stampList(
            profile.tasks, old?.tasks, "task", Task::id, Task::revisionCounter,
            { it.copy(revisionCounter = 0L, revisionDeviceId = null, updatedAt = 0L) },
            { item, r -> item.copy(revisionCounter = r, revisionDeviceId = deviceId, updatedAt = now) },
        )
        val chores = stampList(
            profile.chores, old?.chores, "chore", Chore::id, Chore::revisionCounter,
            { it.copy(revisionCounter = 0L, revisionDeviceId = null, updatedAt = 0L) },
            { item, r -> item.copy(revisionCounter = r, revisionDeviceId = deviceId, updatedAt = now) },
        )
        val grades = stampList(
            profile.grades, old?.grades, "grade", Grade::id, Grade::revisionCounter,
            { it.copy(revisionCounter = 0L, revisionDeviceId = null, updatedAt = 0L) },
            { item, r -> item.copy(revisionCounter = r, revisionDeviceId = deviceId, updatedAt = now) },
        )
        val exams = stampList(
            profile.exams, old?.exams, "exam", Exam::id, Exam::revisionCounter,
            { it.copy(revisionCounter = 0L, revisionDeviceId = null, updatedAt = 0L) },
            { item, r -> item.copy(revisionCounter = r, revisionDeviceId = deviceId, updatedAt = now) },
        )

        // Nullable collections: left null when the new profile does not carry them, otherwise
        // stamped like a normal collection (every entry counts as new if the old side lacks them).
        val projects = profile.projects?.let { current ->
            stampList(
                current, old?.projects, "project", TaskProject::id, TaskProject::revisionCounter,
                { it.copy(revisionCounter = 0L, revisionDeviceId = null, updatedAt = 0L) },
                { item, r -> item.copy(revisionCounter = r, revisionDeviceId = deviceId, updatedAt = now) },
            )
        }
        // A null collection in the new profile stays null even if the old profile had entries, and
        // no revision changes for it.
        val appointments = profile.appointments?.let { current ->
            stampList(
                current, old?.appointments, "appointment", Appointment::id, Appointment::revisionCounter,
                { it.copy(revisionCounter = 0L, revisionDeviceId = null, updatedAt = 0L) },
                { item, r -> item.copy(revisionCounter = r, revisionDeviceId = deviceId, updatedAt = now) },
            )
        }
        val classSessions = profile.classSessions?.let { current ->
            stampList(
                current, old?.classSessions, "class_session", ClassSession::id, ClassSession::revisionCounter,
                { it.copy(revisionCounter = 0L, revisionDeviceId = null, updatedAt = 0L) },
                { item, r -> item.copy(revisionCounter = r, revisionDeviceId = deviceId, updatedAt = now) },
            )
        }
        val institutions = profile.institutions?.let { current ->
            stampList(
                current, old?.institutions, "institution", Institution::id, Institution::revisionCounter,
                { it.copy(revisionCounter = 0L, revisionDeviceId = null, updatedAt = 0L) },
                { item, r -> item.copy(revisionCounter = r, revisionDeviceId = deviceId, updatedAt = now) },
            )
        }
        val subjects = profile.subjects?.let { current ->
            stampList(
                current, old?.subjects, "subject", Subject::id, Subject::revisionCounter,
                { it.copy(revisionCounter = 0L, revisionDeviceId = null, updatedAt = 0L) },
                { item, r -> item.copy(revisionCounter = r, revisionDeviceId = deviceId, updatedAt = now) },
            )
        }
        // The label is only used in the overflow message, so its spelling has no effect on
        // matching.
        val schoolYears = profile.schoolYears?.let { current ->
            stampList(
                current, old?.schoolYears, "school year", SchoolYear::id, SchoolYear::revisionCounter,
                { it.copy(revisionCounter = 0L, revisionDeviceId = null, updatedAt = 0L) },
                { item, r -> item.copy(revisionCounter = r, revisionDeviceId = deviceId, updatedAt = now) },
            )
        }

        // Entries already stored are kept as stored. A new entry with an `idempotencyKey` takes the
        // next revision after the highest one seen for that key, so the key's revision never moves
        // backwards. New entries without a key get revision 1.
        val oldLedgerById = old?.ledger?.associateBy { it.id }.orEmpty()
        // The map holds the highest revision per key among stored entries. New entries in this
        // save raise it as they are stamped.
        val ledgerRevisionByKey = HashMap<String, Long>()
        old?.ledger?.forEach { entry ->
            entry.idempotencyKey?.let { key ->
                ledgerRevisionByKey[key] = maxOf(ledgerRevisionByKey[key] ?: 0L, entry.revisionCounter)
            }
        }
        // The match is by id only, with no content comparison. A stored entry is returned as it
        // was stored, whatever fields the caller passed for it.
        val ledger = profile.ledger.map { entry ->
            if (entry.id in oldLedgerById) oldLedgerById.getValue(entry.id)
            else {
                val key = entry.idempotencyKey
                // Unkeyed new entries always get 1, even when several are added in one save.
                val revision = if (key == null) 1L else {
                    // Keyed ledger entries share one counter per key across old and new entries.
                    // With stored entries for key "k" at revisions 2 and 5, the first new "k"
                    // entry gets 6 and a second one in the same save gets 7.
                    val next = nextRevision(ledgerRevisionByKey[key] ?: 0L, "ledger slot")
                    ledgerRevisionByKey[key] = next
                    next
                }
                entry.copy(revisionCounter = revision, revisionDeviceId = deviceId, updatedAt = now)
            }
        }

        // Top-level scalars: bump the profile's own revision on first save or when setup-level data changed.
        val scalarsChanged = old == null ||
            old.name != profile.name ||
            old.age != profile.age ||
            old.schoolSetup != profile.schoolSetup ||
            old.rewardGoal != profile.rewardGoal ||
            old.rewardName != profile.rewardName ||
            old.planningWindow != profile.planningWindow ||
            old.onTimeBonusStars != profile.onTimeBonusStars ||
            old.deletedAt != profile.deletedAt

        // Collections are stamped independently of the profile's own revision. Editing one task
        // does not bump the profile counter, which only follows the listed scalar fields.
        return profile.copy(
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
            // Unchanged scalars keep the stored revision metadata.
            revisionCounter = if (scalarsChanged) nextRevision(old?.revisionCounter ?: 0L, "profile") else old.revisionCounter,
            revisionDeviceId = if (scalarsChanged) deviceId else old.revisionDeviceId,
            updatedAt = if (scalarsChanged) now else old.updatedAt,
        )
    }

    /**
     * Matches [list] against [old] by [id]; an item whose [sig] differs from its stored counterpart,
     * or that has no counterpart, is passed to [bump] with its next revision.
     */
    private inline fun <T> stampList(
        list: List<T>,
        old: List<T>?,
        entityLabel: String,
        id: (T) -> String,
        rev: (T) -> Long,
        sig: (T) -> Any?,
        bump: (T, Long) -> T,
    ): List<T> {
        // When old is null every item has no prior and is bumped from 0 to revision 1. If old
        // holds duplicate ids, associateBy keeps the last one, so that entry is the one compared.
        val byId = old?.associateBy { id(it) }.orEmpty()
        return list.map { item ->
            val prior = byId[id(item)]
            // Both sides pass through sig, which clears revisionCounter, revisionDeviceId and
            // updatedAt. Only content changes count, so a caller passing defaults for those fields
            // does not trigger a bump.
            if (prior == null || sig(prior) != sig(item)) {
                // The new revision is prior's counter plus one, not the caller's value. A stored
                // revision of 4 becomes 5 whatever the incoming item carried.
                bump(item, nextRevision(if (prior != null) rev(prior) else 0L, entityLabel))
            } else {
                // An unchanged item is returned as stored, with its stored revision metadata.
                prior
            }
        }
    }
}
