package com.draneren.smarttimetable.data.schedule

import com.draneren.smarttimetable.data.model.Activity

/**
 * Shared weekly-minutes geometry for [Activity] blocks: pure functions that map a block onto the
 * minutes of the week and measure how much two blocks overlap.
 */
object WeeklyIntervals {

    const val DAY_MINUTES = 1440

    const val WEEK_MINUTES = 7 * DAY_MINUTES

    /**
     * The weekly-minute [IntRange] spans an activity covers. A block that ends before it starts runs
     * past midnight; a block running past the end of the week wraps around and is split into two
     * ranges. Empty if the activity isn't a valid interval.
     */
    fun spansOf(activity: Activity): List<IntRange> {
        val day = activity.dayOfWeek
        if (day !in 1..7) return emptyList()
        val start = activity.startMinutes()
        val end = activity.endMinutes()
        // Start must fall inside the day, 0..1439; a start of 1440 would place the block on the
        // next day.
        if (start !in 0 until DAY_MINUTES) return emptyList()
        // End may equal 1440, so a block can finish exactly at midnight.
        if (end !in 0..DAY_MINUTES) return emptyList()
        // Equal start and end gives zero duration and is rejected below rather than read as a full
        // day; e.g. 1380 to 60 gives 60 + 60 = 120 minutes.
        val duration = if (end >= start) end - start else (DAY_MINUTES - start) + end
        if (duration <= 0) return emptyList()

        val from = (day - 1) * DAY_MINUTES + start
        val to = from + duration
        return if (to <= WEEK_MINUTES) {
            listOf(from until to)
        } else {
            // Sunday 23:00 for 120 minutes gives 10020..10079 plus 0..59.
            listOf(from until WEEK_MINUTES, 0 until (to - WEEK_MINUTES))
        }
    }

    /** Total overlap in minutes between two activities, summed over every pair of their spans. */
    fun overlapMinutes(a: Activity, b: Activity): Int {
        var total = 0
        for (spanA in spansOf(a)) {
            for (spanB in spansOf(b)) {
                val lo = maxOf(spanA.first, spanB.first)
                // IntRange.last is inclusive, hence the +1 below.
                val hi = minOf(spanA.last, spanB.last)
                if (hi >= lo) total += hi - lo + 1
            }
        }
        return total
    }
}
