package com.draneren.smarttimetable.data.activity

import com.draneren.smarttimetable.data.model.Activity
import java.util.UUID

/**
 * Reconciles the recurring-activity groups of one child profile.
 *
 * Recurrence is stored by duplicating an activity across weekdays, all tagged with a shared
 * `recurringGroupId`. Saving an entry therefore diffs the rows it already owns against the
 * target weekday set and adds, refreshes or removes rows accordingly.
 *
 * This type is pure: it only computes the plan, it does not apply it.
 */
object ActivityGroupReconciler {

    /**
     * Plans the changes for one timetable entry.
     *
     * @param existing every activity of the profile; rows with `deletedAt` set are ignored.
     * @param base      the entry read from the editor: its shared fields (title, times,
     *   category, …) and, for a one-off, its `dayOfWeek`.
     * @param desiredDays the weekdays the entry should have when [isRecurring]; values outside
     *   1..7 are dropped. Ignored for a one-off, which uses [base]'s `dayOfWeek`.
     * @param isRecurring whether the entry is a group; a one-off carries no group id.
     * @param editingActivityId the activity an **individual** edit opened with, or null to create.
     * @param editingGroupId    the entry's group id for a **group** edit, or null (one-off edit /
     *   create).
     * @param newId             generates ids for new groups and inserted activities; injected so
     *   the result is deterministic under test.
     */
    fun plan(
        existing: List<Activity>,
        base: Activity,
        desiredDays: Set<Int>,
        isRecurring: Boolean,
        editingActivityId: String? = null,
        editingGroupId: String? = null,
        newId: () -> String = { UUID.randomUUID().toString() },
    ): ActivityGroupPlan {
        val live = existing.filter { it.deletedAt == null }

        // Days are deduplicated by the set; for a one-off only the base weekday counts, so a
        // one-off always plans exactly one day and never reaches the empty return.
        val days = if (isRecurring) desiredDays.filter { it in 1..7 }.toSet() else setOf(base.dayOfWeek)

        // Nowhere visible for it to live — better no rows than stranded ones.
        if (days.isEmpty()) return ActivityGroupPlan(groupId = editingGroupId)

        // A group edit keeps its existing id so surviving rows stay linked; only a new recurring
        // entry draws a fresh id, which happens before the copies below draw theirs.
        val groupId = if (isRecurring) editingGroupId ?: newId() else null

        // What the entry owns right now: its whole group, or the single row an
        // individual edit opened. A fresh create owns nothing.
        val owned = when {
            // A group edit takes precedence over editingActivityId when both are given, so the
            // whole group is owned, not just the opened row.
            editingGroupId != null -> live.filter { it.recurringGroupId == editingGroupId }
            editingActivityId != null -> live.filter { it.id == editingActivityId }
            else -> emptyList()
        }
        // Keyed by weekday: if two owned rows share a weekday, both are kept or both removed, and
        // neither triggers an add for that day.
        val ownedDays = owned.map(Activity::dayOfWeek).toSet()

        // Positional copy: a new row takes a fresh id, its weekday and the group id, and starts
        // with the remaining bookkeeping fields cleared.
        val toAdd = (days - ownedDays).map { day ->
            base.copy(
                newId(), base.title, base.category, base.subject,
                base.startHour, base.startMinute, base.endHour, base.endMinute,
                day, base.reminderEnabled, groupId, null, base.notes, base.timeLocked,
                0L, null, 0L, null,
            )
        }
        // toRemove and toUpdate split owned by the same test, so every owned row lands in exactly
        // one of them.
        val toRemove = owned.filter { it.dayOfWeek !in days }
        val toUpdate = owned.filter { it.dayOfWeek in days }
            .map { withGroupFields(it, base, groupId) }

        return ActivityGroupPlan(
            toAdd = toAdd,
            toUpdate = toUpdate,
            toRemove = toRemove,
            groupId = groupId,
        )
    }

    /** Carries the entry's shared editable fields onto a kept occurrence of the group. */
    private fun withGroupFields(
        activity: Activity,
        base: Activity,
        groupId: String?,
    ): Activity = activity.copy(
        title = base.title,
        category = base.category,
        subject = base.subject,
        startHour = base.startHour,
        startMinute = base.startMinute,
        endHour = base.endHour,
        endMinute = base.endMinute,
        reminderEnabled = base.reminderEnabled,
        recurringGroupId = groupId,
        notes = base.notes,
        timeLocked = base.timeLocked,
    )

    /**
     * The activity ids the edited entry itself owns — the set a pre-save overlap check must ignore,
     * or the entry would "conflict" with its own previous slot.
     */
    fun selfIds(
        existing: List<Activity>,
        editingActivityId: String?,
        editingGroupId: String?,
    ): Set<String> = buildSet {
        // The individual row is added even when it is not in existing, so a caller can pass an id
        // that is already deleted or not yet loaded.
        editingActivityId?.let { add(it) }
        if (editingGroupId != null) {
            // Unlike plan, deleted rows are not filtered here; they only widen the ignored set.
            existing.filter { it.recurringGroupId == editingGroupId }.forEach { add(it.id) }
        }
    }
}
