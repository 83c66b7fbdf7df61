package com.draneren.smarttimetable.data.schedule

import com.draneren.smarttimetable.data.model.Activity
import com.draneren.smarttimetable.data.schedule.ScheduleIntervals.DAY_MINUTES

/**
 * Groups activities for today's stand-up by their state at the current
 * minute of the week: completed today, in progress, overdue or upcoming.
 * Activities scheduled on another day and not in progress are dropped.
 */
object StandupProjection {

    data class Standup(
        /** Some weekly span covers now. */
        val inProgress: List<Activity>,
        /** Scheduled today, first span already started, not in progress. */
        val overdue: List<Activity>,
        /** Scheduled today, first span starts after now. */
        val upcoming: List<Activity>,
        /** Completed today. */
        val completed: List<Activity>,
    ) {
        val isEmpty: Boolean
            get() = inProgress.isEmpty() && overdue.isEmpty() &&
                upcoming.isEmpty() && completed.isEmpty()
    }

    /** [today] 1=Monday … 7=Sunday; any other value gives an empty standup.
     * [nowMinuteOfDay] is clamped to [0,1440). */
    fun of(
        activities: List<Activity>,
        today: Int,
        nowMinuteOfDay: Int,
        todayString: String,
    ): Standup {
        if (today !in 1..7) return Standup(emptyList(), emptyList(), emptyList(), emptyList())
        // Minute of the week. Wednesday (3) at 10:00 gives 2*1440 + 600 = 3480. The clamp keeps
        // now inside today.
        val now = (today - 1) * DAY_MINUTES + nowMinuteOfDay.coerceIn(0, DAY_MINUTES - 1)
        val inProgress = mutableListOf<Activity>()
        val overdue = mutableListOf<Activity>()
        val upcoming = mutableListOf<Activity>()
        val completed = mutableListOf<Activity>()
        for (a in activities) {
            // Completed is checked first, so a completed activity is never also listed as in
            // progress.
            if (a.isCompletedToday(todayString)) {
                completed += a
                continue
            }
            val spans = WeeklyIntervals.spansOf(a)
            // Activities with no spans fall into no group.
            if (spans.isEmpty()) continue
            when {
                // Both ends are inclusive. A span from another day, such as an overnight one,
                // still counts, so this branch ignores dayOfWeek.
                spans.any { now <= it.last && it.first <= now } ->
                    inProgress += a
                // Order matters. Reaching this branch means no span covers now, so a started first
                // span means overdue.
                a.dayOfWeek == today && spans.first().first <= now ->
                    overdue += a
                a.dayOfWeek == today && spans.first().first > now -> upcoming += a
            }
        }
        return Standup(
            inProgress.sortedWith(byStart),
            overdue.sortedWith(byStart),
            upcoming.sortedWith(byStart),
            completed.sortedWith(byStart),
        )
    }

    // Start minute ascending, id breaks ties.
    private val byStart = compareBy<Activity>({ it.startMinutes() }, { it.id })
}
