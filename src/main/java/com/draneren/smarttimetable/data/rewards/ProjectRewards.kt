package com.draneren.smarttimetable.data.rewards

import com.draneren.smarttimetable.data.model.RewardLedgerEntry
import com.draneren.smarttimetable.data.model.Task
import com.draneren.smarttimetable.data.model.TaskProject

/**
 * Per-project completion bonus logic. The bonus is granted when the project's
 * LAST live task is completed and reversed when the project stops being
 * complete. This object is pure: every function takes the already-read
 * children it needs.
 */
object ProjectRewards {

    /** Idempotency key for a project's bonus on the ledger. */
    fun ledgerKey(projectId: String) = "project:$projectId"

    /**
     * The project iff bonus completion may COUNT: it exists, is not
     * archived, is not deleted, and is enabled (>0 stars).
     */
    fun grantableProject(projects: List<TaskProject>?, projectId: String?): TaskProject? {
        // A null project id means the task belongs to no project, so there is never a bonus to
        // grant.
        if (projectId == null) return null
        return projects.orEmpty().firstOrNull {
            // All four conditions must hold on the same row; an archived or deleted project with
            // stars still yields null.
            it.id == projectId && !it.archived && it.deletedAt == null && it.completionBonusStars > 0
        }
    }

    /**
     * True iff the project has at least one live task and EVERY live task is
     * completed. An EMPTY project is never "complete".
     */
    fun isComplete(tasks: List<Task>, projectId: String): Boolean {
        // Deleted tasks are dropped before the check, so deleting the last unfinished task can
        // make a project complete.
        val live = tasks.filter { it.projectId == projectId && it.deletedAt == null }
        return live.isNotEmpty() && live.all { it.isCompleted }
    }

    /**
     * True iff completing [taskId] COMPLETES the project: [taskId] is one of
     * the project's live tasks and every other live task is already
     * completed. [tasks] must reflect the pre-completion state.
     */
    fun wouldCompleteProject(tasks: List<Task>, projectId: String, taskId: String): Boolean {
        val live = tasks.filter { it.projectId == projectId && it.deletedAt == null }
        // A task outside the live set, whether deleted or in another project, can never trigger
        // the bonus.
        if (live.none { it.id == taskId }) return false
        // With a single live task the filtered list is empty and all() is true, so completing that
        // task completes the project.
        return live.filter { it.id != taskId }.all { it.isCompleted }
    }

    /**
     * Stars currently banked for [projectId] in the ledger
     * (takes the last matching row).
     */
    fun bankedStars(ledger: List<RewardLedgerEntry>, projectId: String): Int {
        val key = ledgerKey(projectId)
        // Rows with no matching key give 0, so a project that never earned a bonus reads as
        // nothing banked.
        return ledger.lastOrNull { it.idempotencyKey == key }?.stars ?: 0
    }

    /**
     * True iff the project has banked bonus stars but is no longer complete.
     * [tasks] must reflect the POST-mutation state.
     */
    fun needsReversal(
        projects: List<TaskProject>?,
        tasks: List<Task>,
        ledger: List<RewardLedgerEntry>,
        projectId: String?
    ): Boolean {
        if (projectId == null) return false
        // Zero or negative banked stars mean there is nothing to take back.
        if (bankedStars(ledger, projectId) <= 0) return false
        return !isComplete(tasks, projectId)
    }
}
