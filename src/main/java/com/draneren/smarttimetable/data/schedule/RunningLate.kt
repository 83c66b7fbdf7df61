package com.draneren.smarttimetable.data.schedule

import com.draneren.smarttimetable.data.model.Activity

/**
 * One tap: "we're running X min late".
 *
 * Pure function over a full activity list. Only live, unlocked activities on
 * the given day that start at or after [plan]'s `fromMinute` are shifted; all
 * others stay exactly where they are.
 *
 * A shift that would push an activity past the next time-locked activity's
 * start, or past midnight when no lock follows, leaves that activity in place
 * instead — it is reported in [Plan.skipped] for the caller to surface.
 */
object RunningLate {

    private const val DAY_MINUTES = 24 * 60

    data class Plan(
        /** The full activity list with the eligible activities shifted
         *  (skipped ones included unchanged). */
        val reordered: List<Activity>,
        /** The activities that were actually moved, with their new times. */
        val moved: List<Activity>,
        /** Activities that should move but would cross midnight or a time lock; they were
         *  left untouched. */
        val skipped: List<Activity> = emptyList(),
    ) {
        val changed: Boolean get() = moved.isNotEmpty()
    }

    /**
     * @param activities the whole activity list
     * @param dayOfWeek weekday of the day being planned
     * @param fromMinute minute-of-day; only activities starting at or after it are moved
     * @param minutesToAdd shift in minutes; zero or negative moves nothing
     */
    fun plan(
        activities: List<Activity>,
        dayOfWeek: Int,
        fromMinute: Int,
        minutesToAdd: Int,
    ): Plan {
        // Zero or negative: nothing moves.
        if (minutesToAdd <= 0) return Plan(activities, emptyList())

        // Locks are taken only from live activities on this day, so deleted or other-day locks
        // never block a shift.
        val dayActivities = activities.filter { it.deletedAt == null && it.dayOfWeek == dayOfWeek }
        val locks = dayActivities.filter { it.timeLocked }.map { it.startMinutes() }.sorted()

        val moved = mutableListOf<Activity>()
        val skipped = mutableListOf<Activity>()
        val reordered = activities.map { a ->
            val start = a.startMinutes()
            // Locked, deleted, other-day, out-of-range, zero-length and earlier activities are
            // returned as the same instance and never reported as moved or skipped.
            if (a.deletedAt != null || a.dayOfWeek != dayOfWeek || a.timeLocked ||
                start < 0 || start >= DAY_MINUTES || start < fromMinute || a.durationMinutes() <= 0
            ) a else {
                val newStart = start + minutesToAdd
                val newEnd = newStart + a.durationMinutes()
                // Only locks starting after this activity bound it; a lock at or before its start
                // is ignored.
                val nextLock = locks.firstOrNull { it > start }
                // With no lock ahead the end must stay strictly before 1440, so an end of exactly
                // midnight is skipped; ending right at a lock's start is allowed.
                val clearAhead = if (nextLock == null) newEnd < DAY_MINUTES else newEnd <= nextLock
                if (!clearAhead) {
                    // Would cross midnight or slide under a time lock: leave it,
                    // but never let it pass silently as untouched.
                    skipped += a; a
                } else {
                    // A 90-minute activity at 17:30 shifted by 20 becomes 17:50 to 19:20.
                    a.copy(
                        startHour = newStart / 60, startMinute = newStart % 60,
                        endHour = newEnd / 60, endMinute = newEnd % 60,
                    ).also { moved += it }
                }
            }
        }
        return Plan(
            reordered = reordered,
            moved = moved,
            skipped = skipped,
        )
    }
}
