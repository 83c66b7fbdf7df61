package com.draneren.smarttimetable.data.schedule

import com.draneren.smarttimetable.data.model.ChildProfile
import com.draneren.smarttimetable.data.school.ClassSessionService

/**
 * Interval helpers working in absolute minutes within one weekday
 * (0..DAY_MINUTES).
 */
object ScheduleIntervals {
    /**
     * One day is 1440 minutes. 1440 itself is a valid end bound meaning midnight, so ranges below
     * are 0..DAY_MINUTES inclusive.
     */
    const val DAY_MINUTES = 24 * 60

    /** Strict minute bounds for interval borders (0..1440). */
    fun inRange(minute: Int) = minute in 0..DAY_MINUTES

    /**
     * Weekdays run 1=Monday … 7=Sunday, so Monday wraps back to Sunday.
     */
    fun previousWeekday(dow: Int) = if (dow == 1) 7 else dow - 1

    /**
     * Busy intervals for [dow] on [date], or null when any relevant record
     * has a minute outside 0..[DAY_MINUTES].
     *
     * - School windows, on school days or days with a live school envelope.
     * - Non-deleted activities on [dow] other than the school envelope; an
     *   overnight one (end < start) runs until midnight.
     * - Overnight tails of yesterday's activities, from midnight.
     * - Non-deleted appointments on [date].
     * - Work blocks on [date] of open tasks, except [excludeTaskId].
     *
     * Zero-length spans are dropped, as are inverted appointment and
     * work-block spans.
     */
    fun busyOn(
        profile: ChildProfile,
        date: String,
        dow: Int,
        excludeTaskId: String?,
    ): List<BusyInterval>? {
        val spans = mutableListOf<BusyInterval>()
        // A live school envelope on this weekday adds school windows even when the day is not
        // listed in schoolDays.
        val hasEnvelope = profile.activities.any {
            it.deletedAt == null && it.dayOfWeek == dow &&
                ClassSessionService.isSchoolEnvelope(it)
        }
        if (hasEnvelope || dow in profile.schoolSetup.schoolDays) {
            for ((start, end) in ClassSessionService.schoolWindows(profile, dow)) {
                // This return leaves busyOn itself, not just the loop. One bad record makes the
                // whole day null rather than silently dropping it.
                if (start !in 0..DAY_MINUTES || end !in 0..DAY_MINUTES) return null
                if (end > start) spans += BusyInterval(start, end, BusyKind.SCHOOL, "")
            }
        }

        profile.activities
            .filter { it.dayOfWeek == dow && it.deletedAt == null && !ClassSessionService.isSchoolEnvelope(it) }
            .forEach { activity ->
                val start = activity.startMinutes()
                val end = activity.endMinutes()
                // The forEach is inline, so this return also exits busyOn with null.
                if (start !in 0..DAY_MINUTES || end !in 0..DAY_MINUTES) return null
                when {
                    end > start ->
                        spans += BusyInterval(start, end, BusyKind.ACTIVITY, activity.title)
                    // An overnight activity is clipped at midnight here. Its part after midnight
                    // is added as the next day's tail below.
                    end < start ->
                        spans += BusyInterval(start, DAY_MINUTES, BusyKind.ACTIVITY, activity.title)
                    // end == start: harmless zero-length, dropped.
                }
            }
        // Overnight tail from yesterday (Monday's tail comes from Sunday).
        val yesterday = previousWeekday(dow)
        profile.activities
            .filter { it.dayOfWeek == yesterday && it.deletedAt == null }
            .forEach { activity ->
                val start = activity.startMinutes()
                val end = activity.endMinutes()
                if (start !in 0..DAY_MINUTES || end !in 0..DAY_MINUTES) return null
                // Only true overnight spans leave a tail. For example, 22:00–01:30 gives [0,90) on
                // the following day.
                if (end < start && end > 0) { // end==0 ends at midnight: zero-length.
                    spans += BusyInterval(0, end, BusyKind.ACTIVITY, activity.title)
                }
            }

        (profile.appointments ?: emptyList())
            .filter { it.date == date && it.deletedAt == null }
            .forEach { appointment ->
                if (appointment.startMinutes !in 0..DAY_MINUTES ||
                    appointment.endMinutes !in 0..DAY_MINUTES
                ) return null
                if (appointment.endMinutes > appointment.startMinutes) {
                    spans += BusyInterval(
                        appointment.startMinutes, appointment.endMinutes,
                        BusyKind.APPOINTMENT, appointment.title,
                    )
                }
            }

        profile.tasks
            .filter { it.id != excludeTaskId && it.deletedAt == null && !it.isCompleted }
            .forEach { task ->
                (task.workBlocks ?: emptyList())
                    .filter { it.date == date }
                    .forEach { block ->
                        if (block.startMinutes !in 0..DAY_MINUTES ||
                            block.endMinutes !in 0..DAY_MINUTES
                        ) return null
                        if (block.endMinutes > block.startMinutes) {
                            spans += BusyInterval(
                                block.startMinutes, block.endMinutes,
                                BusyKind.OTHER_TASK, task.title,
                            )
                        }
                    }
            }
        return spans
    }

    /** Merge intervals into disjoint ascending spans (same-weekday, so
     * adjacency merges: a [0,660) and [660,1020) train is one busy span). */
    fun mergedSpans(busy: List<BusyInterval>): List<IntRange> {
        if (busy.isEmpty()) return emptyList()
        // Zero-length intervals are dropped before sorting, so they never start or extend a span.
        val sorted = busy.filter { it.length > 0 }.sortedBy { it.start }
        val out = mutableListOf<IntRange>()
        for (interval in sorted) {
            val last = out.lastOrNull()
            // IntRange.last is inclusive, so last.last + 1 is the exclusive end. [0,660) has last
            // 659, and a next start of 660 satisfies 660 <= 660, so the two merge.
            if (last != null && interval.start <= last.last + 1) {
                // An interval wholly inside the current span must not shrink it.
                if (interval.end > last.last) {
                    out[out.lastIndex] = last.first until interval.end
                }
            } else out += interval.start until interval.end
        }
        return out
    }

    /** Free spans left by [merged] within [windowStart, windowEnd). */
    fun freeSpans(
        windowStart: Int,
        windowEnd: Int,
        merged: List<IntRange>,
    ): List<IntRange> {
        val frees = mutableListOf<IntRange>()
        var cursor = windowStart
        for (busySpan in merged) {
            val bStart = busySpan.first
            // Convert the inclusive IntRange back to an exclusive end.
            val bEnd = busySpan.last + 1
            // Busy spans entirely outside the window are ignored. The others are clipped to it.
            if (bEnd <= windowStart || bStart >= windowEnd) continue
            val s = maxOf(bStart, windowStart)
            val e = minOf(bEnd, windowEnd)
            if (s > cursor) frees += cursor until s
            // The cursor only moves forward. This relies on merged being ascending and disjoint,
            // as mergedSpans returns.
            if (e > cursor) cursor = e
        }
        // For example, a window of 600..1200 with busy [660,720) gives free [600,660) and
        // [720,1200).
        if (cursor < windowEnd) frees += cursor until windowEnd
        // Drop empty ranges.
        return frees.filter { it.last + 1 > it.first }
    }
}
