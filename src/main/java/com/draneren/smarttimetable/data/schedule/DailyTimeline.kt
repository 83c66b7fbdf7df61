package com.draneren.smarttimetable.data.schedule

import com.draneren.smarttimetable.data.model.Activity

/**
 * Minute-of-day -> week-minute conversion.
 * Day 1..7, minute within day 0..1439 -> [(d-1)*1440, (d-1)*1440+1439].
 * weekMinute is strictly monotonic across the whole week.
 */
object DailyTimeline {

    data class SpillIn(val activity: Activity, val endMinute: Int)

    /**
     * Example: day 3, minute 90 gives 2*1440+90 = 2970.
     */
    fun weekMinute(dayOfWeek: Int, minuteOfDay: Int): Int = (dayOfWeek - 1) * WeeklyIntervals.DAY_MINUTES + minuteOfDay

    /**
     * Wraps day 1 back to day 7, so day 1 sees activities from day 7 spilling in.
     */
    fun previousDay(dayOfWeek: Int): Int = if (dayOfWeek == 1) 7 else dayOfWeek - 1

    /**
     * The first live activity whose WeeklyIntervals spans contain "now", or
     * null. Out-of-range day or minute values are rejected.
     */
    fun currentActivity(all: List<Activity>, nowDay: Int, nowMinute: Int): Activity? {
        if (nowDay !in 1..7) return null
        if (nowMinute !in 0..WeeklyIntervals.DAY_MINUTES - 1) return null
        // Spans are compared in week minutes, so a span running past midnight still matches
        // early-morning times on the next day.
        val now = weekMinute(nowDay, nowMinute)
        return all.firstOrNull { a ->
            a.deletedAt == null && WeeklyIntervals.spansOf(a).any { now in it.first..it.last }
        }
    }

    /**
     * Yesterday's live activities whose spans cover today's midnight, each with
     * its end minute, sorted by that end minute.
     */
    fun spillInto(all: List<Activity>, dayOfWeek: Int): List<SpillIn> {
        if (dayOfWeek !in 1..7) return emptyList()
        // Only spans that include this day's minute 0 count as spilling in; one ending at 1439 of
        // the day before does not.
        val midnight = weekMinute(dayOfWeek, 0)
        val yesterday = previousDay(dayOfWeek)
        return all
            .filter { it.deletedAt == null && it.dayOfWeek == yesterday }
            .filter { a -> WeeklyIntervals.spansOf(a).any { it.first <= midnight && midnight <= it.last } }
            .map { a -> SpillIn(a, a.endMinutes()) }
            .sortedBy { it.endMinute }
    }
}
