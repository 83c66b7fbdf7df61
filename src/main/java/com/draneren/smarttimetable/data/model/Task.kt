package com.draneren.smarttimetable.data.model

import com.draneren.smarttimetable.util.IsoDate
import java.util.UUID

data class Task(
    val id: String = UUID.randomUUID().toString(),
    val title: String,
    val description: String? = null,
    val dueDate: String? = null, // ISO date (yyyy-MM-dd)
    val priority: Int = PRIORITY_NORMAL,
    val recurrence: String? = null,
    val recurrenceSeriesId: String? = null, // ties every copy of one recurring task into a single series
    val remindersEnabled: Boolean = true, // per-item reminder toggle for tasks; default on
    val followUpOf: String? = null, // id of the task this one follows up from
    val projectId: String? = null, // id of the Project this task belongs to
    val timerEndAt: Long = 0, // epoch millis when the task's timer runs out; 0 = no timer active
    val estimateMinutes: Int = 0, // estimated time to complete, in minutes; 0 = no estimate
    val workBlocks: List<TaskWorkBlock>? = null,
    val starsReward: Int = 1, // stars awarded per completion; pinned once the task's terms are locked
    val approvalModeOverride: ApprovalMode? = null, // overrides approvalMode when non-null; locked once completed/awaiting approval
    val awaitingApproval: Boolean = false, // set while a completed task waits for approval
    val status: String? = null, // "in_progress" or null (todo)
    val isCompleted: Boolean = false,
    val completedDate: String? = null,
    val createdDate: String = "",
    val outcome: String? = null, // optional note recorded when the task is completed
    // Backup/sync bookkeeping; deletedAt marks a deleted (tombstoned) task.
    val revisionCounter: Long = 0L,
    val revisionDeviceId: String? = null,
    val updatedAt: Long = 0L,
    val deletedAt: Long? = null,
) {

    companion object {
        /**
         * effectiveStatus returns these; the stored status field only ever holds in_progress or
         * null.
         */
        const val STATUS_TODO = "todo"
        const val STATUS_IN_PROGRESS = "in_progress"
        const val STATUS_DONE = "done"

        const val PROJECT_DEFAULT_EMOJI = "📁"

        // priorityRank orders these as high, normal, low.
        const val PRIORITY_HIGH = 1
        /**
         * Normal is 0 so that the default priority needs no stored value.
         */
        const val PRIORITY_NORMAL = 0
        const val PRIORITY_LOW = 2

        /**
         * Maps the stored values to a sort key so high sorts first even though its stored value is
         * 1; unknown values rank with normal.
         */
        fun priorityRank(priority: Int): Int = when (priority) {
            PRIORITY_HIGH -> 0
            PRIORITY_LOW -> 2
            else -> 1
        }

        // Whole minutes render as "30m", whole hours as "1h", and anything with a remainder as hours followed by the bare minute count ("1h56").
        fun formatEstimate(minutes: Int): String = when {
            // Zero or negative means no estimate, so nothing is shown.
            minutes <= 0 -> ""
            minutes >= 60 -> {
                val hours = minutes / 60
                val rem = minutes % 60
                // 116 minutes gives hours 1 and rem 56, rendering "1h56"; 120 gives "2h".
                if (rem == 0) "${hours}h" else "${hours}h$rem"
            }
            else -> "${minutes}m"
        }

        // ISO-format dates (yyyy-MM-dd) are lexicographically ordered, so a plain String comparison is a correct date comparison. Missing dates never count as on time.
        fun isOnTime(dueDate: String?, completedDate: String?): Boolean {
            if (dueDate.isNullOrBlank() || completedDate.isNullOrBlank()) return false
            // With "2024-05-03" due and "2024-05-03" completed this is true; completing a day
            // later gives false.
            return completedDate <= dueDate
        }

        // True when every date field, including each work block's date, is absent or a valid ISO date.
        fun hasValidDates(task: Task): Boolean {
            // createdDate defaults to "", which passes here as absent.
            if (!isAbsentOrValidDate(task.dueDate) || !isAbsentOrValidDate(task.completedDate) || !isAbsentOrValidDate(task.createdDate)) return false
            val blocks = task.workBlocks ?: emptyList()
            return blocks.all { isAbsentOrValidDate(it.date) }
        }

        // Returns true for null/blank since every date-ish field on Task is optional.
        fun isAbsentOrValidDate(date: String?): Boolean = date.isNullOrBlank() || IsoDate.isValid(date)

        // A task's terms are locked once it is completed or awaiting approval.
        fun termsAreLocked(task: Task): Boolean = task.isCompleted || task.awaitingApproval

        // When `existing` is locked, pins dueDate, projectId, starsReward and
        // approvalModeOverride back to its stored values; otherwise returns
        // `incoming` unchanged.
        fun preserveLockedTerms(existing: Task, incoming: Task): Task {
            // Unlocked tasks take every incoming field; locked ones keep the four fields below
            // while other edits still apply.
            if (!termsAreLocked(existing)) return incoming
            return incoming.copy(
                dueDate = existing.dueDate,
                projectId = existing.projectId,
                starsReward = existing.starsReward,
                approvalModeOverride = existing.approvalModeOverride,
            )
        }

        // null for non-recurring tasks (blank/missing recurrence). Otherwise
        // the explicit recurrenceSeriesId when set, else a "legacy:" key built
        // from the recurrence rule and the trimmed, lowercased title.
        fun seriesIdOf(task: Task): String? {
            if (task.recurrence.isNullOrBlank()) return null
            // A blank recurrenceSeriesId counts as absent and falls through to the legacy key.
            task.recurrenceSeriesId?.takeIf { it.isNotBlank() }?.let { return it }
            // Tasks without an explicit series id are grouped by rule and normalised title, so
            // "Gym " and "gym" with the same recurrence share one series.
            return "legacy:${task.recurrence}:${task.title.trim().lowercase()}"
        }

        // Drops blocks dated today or later that are shorter than the new estimate, keeping the rest. Returns null when there are no blocks or none remain.
        fun retainBlocksForEstimate(
            blocks: List<TaskWorkBlock>?,
            newEstimateMinutes: Int,
            today: String,
        ): List<TaskWorkBlock>? {
            val existing = blocks ?: emptyList()
            if (existing.isEmpty()) return null
            // A zero or negative estimate sets no minimum, so the list is returned as given, not
            // as a copy.
            if (newEstimateMinutes <= 0) return blocks // no estimate to enforce; leave unchanged
            val remaining = existing.filterNot {
                // Filtering only on date >= today keeps past blocks even when short, so work
                // already scheduled or done is never erased by a later estimate change.
                it.date >= today && it.durationMinutes() < newEstimateMinutes
            }
            return remaining.ifEmpty { null }
        }
    }

    fun effectiveStatus(): String = when {
        isCompleted -> STATUS_DONE
        status == STATUS_IN_PROGRESS -> STATUS_IN_PROGRESS
        else -> STATUS_TODO
    }

    // The first block in the list is treated as the planned one; null when there are no blocks.
    fun plannedBlock(): TaskWorkBlock? = workBlocks?.firstOrNull()
}
