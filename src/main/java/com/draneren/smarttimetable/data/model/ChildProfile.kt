/*
 * Holds one child's schedule items, school records, star reward settings and sync metadata, with
 * helpers that derive reward progress and pick the approval mode for chores and tasks.
 */
package com.draneren.smarttimetable.data.model

import java.util.UUID

data class ChildProfile(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val age: Int,
    val schoolSetup: SchoolSetup = SchoolSetup(),
    val activities: List<Activity> = emptyList(),
    val tasks: List<Task> = emptyList(),
    val projects: List<TaskProject>? = null,
    val chores: List<Chore> = emptyList(),
    val appointments: List<Appointment>? = null,
    val planningWindow: PlanningWindow? = null,
    val grades: List<Grade> = emptyList(),
    val exams: List<Exam> = emptyList(),
    val institutions: List<Institution>? = null,
    val subjects: List<Subject>? = null,
    val schoolYears: List<SchoolYear>? = null,
    val classSessions: List<ClassSession>? = null,
    val ledger: List<RewardLedgerEntry> = emptyList(),
    val totalStars: Int = 0,
    val rewardGoal: Int = 20,
    val rewardName: String = "Special Treat",
    val onTimeBonusStars: Int = 0,
    val revisionCounter: Long = 0,
    val revisionDeviceId: String? = null,
    val updatedAt: Long = 0L,
    val deletedAt: Long? = null,
    val syncConflicts: List<ConflictRecord> = emptyList()
) {
    /**
     * The goal is raised to at least 1 so a zero or negative goal cannot divide by zero; for
     * example, 47 stars with goal 20 gives progress 7.
     */
    fun rewardProgress(): Int = totalStars % rewardGoal.coerceAtLeast(1)
    /**
     * With the same clamped goal, 47 stars and goal 20 give 2 rewards earned.
     */
    fun rewardsEarned(): Int = totalStars / rewardGoal.coerceAtLeast(1)

    fun resolveApprovalMode(chore: Chore, ageThreshold: Int = DEFAULT_APPROVAL_AGE): ApprovalMode =
        resolveApprovalMode(chore.approvalModeOverride, ageThreshold)

    fun resolveApprovalMode(task: Task, ageThreshold: Int = DEFAULT_APPROVAL_AGE): ApprovalMode =
        resolveApprovalMode(task.approvalModeOverride, ageThreshold)

    /**
     * A non-null override always wins; otherwise, with the default threshold of 10, age 9 resolves
     * to PARENT and age 10 to AUTO.
     */
    fun resolveApprovalMode(override: ApprovalMode?, ageThreshold: Int = DEFAULT_APPROVAL_AGE): ApprovalMode =
        override ?: if (age < ageThreshold) ApprovalMode.PARENT else ApprovalMode.AUTO

    companion object {
        const val DEFAULT_APPROVAL_AGE: Int = 10
    }
}
