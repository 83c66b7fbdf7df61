package com.draneren.smarttimetable.data.model

import java.util.UUID

/**
 * A child's chore, scheduled on one day of the week at a start time, with
 * revision fields for syncing and a tombstone for deletion.
 */
data class Chore(
    val id: String = UUID.randomUUID().toString(),
    val title: String,
    val description: String? = null,
    val difficulty: ChoreDifficulty = ChoreDifficulty.EASY,
    val reward: RewardBundle = RewardBundle(),
    val startHour: Int,
    val startMinute: Int,
    val dayOfWeek: Int,
    val recurringGroupId: String? = null,
    val reminderEnabled: Boolean = false,
    val approvalModeOverride: ApprovalMode? = null,
    val status: ChoreStatus = ChoreStatus.PENDING,
    val completedDate: String? = null,
    val outcome: String? = null,
    val revisionCounter: Long = 0L,
    val revisionDeviceId: String? = null,
    val updatedAt: Long = 0L,
    val deletedAt: Long? = null
) {
    /** Minutes from midnight. */
    fun startMinutes(): Int = startHour * 60 + startMinute

    /** Days from [todayDayOfWeek] until this chore's day, wrapping within one week (0..6). */
    fun daysAhead(todayDayOfWeek: Int): Int = (dayOfWeek - todayDayOfWeek + 7) % 7

    /**
     * A chore due today gives 0, so it is not upcoming; with today 6 and dayOfWeek 1, (1 - 6 + 7)
     * % 7 = 2 days ahead.
     */
    fun isUpcoming(todayDayOfWeek: Int): Boolean = daysAhead(todayDayOfWeek) > 0

    /** A missed chore can always be completed; otherwise only once its day has arrived. */
    fun isCompletableOn(todayDayOfWeek: Int): Boolean =
        status == ChoreStatus.MISSED || !isUpcoming(todayDayOfWeek)

    /**
     * Plain string equality, so [todayString] must be in the same format as [completedDate]; a
     * null completedDate never matches.
     */
    fun isCompletedToday(todayString: String): Boolean = completedDate == todayString
}
