package com.draneren.smarttimetable.data.schedule

import com.draneren.smarttimetable.data.model.ChildProfile
import com.draneren.smarttimetable.data.model.PlanningWindow
import com.draneren.smarttimetable.data.model.Task
import com.draneren.smarttimetable.util.IsoDate
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Pure engine that turns free time into concrete scheduling suggestions for a
 * task: *when* could it fit before it's due?
 *
 * Busy data is sourced from [ScheduleIntervals.busyOn]; the planning window
 * comes from the shared [PlanningWindow] resolver.
 *
 * [nowMinutes], [today] and all durations are passed in — no system clock is read.
 */
object FreeSlotEngine {

    /** Slot starts align to this step in minutes. */
    const val START_STEP_MINUTES = 5

    /** Default minimum free block worth suggesting. */
    const val DEFAULT_MIN_BLOCK = 30

    /**
     * The pattern is fixed, so date strings parse and print the same under any device locale; the
     * instance is shared by every call.
     */
    private val iso = SimpleDateFormat("yyyy-MM-dd", Locale.US)

    /**
     * Up to [maxResults] concrete suggestions for slotting [task] in, spanning
     * from [today] through the task's due date. Empty when the task has no due
     * date or no estimate, is already past due, or no eligible gap fits anywhere
     * in range.
     *
     * Days are scanned from [today] onward and scanning stops once [maxResults]
     * suggestions are collected; results are ordered by date, then start.
     *
     * @param nowMinutes Minutes since midnight; only applies to [today], where
     *   the window start is clamped to it.
     * @param minBlockMinutes Eligibility floor for gaps; the task's estimate is
     *   used instead when it is larger.
     * @param maxResults Cap on suggestions returned.
     */
    fun findSuggestions(
        profile: ChildProfile,
        task: Task,
        today: String,
        nowMinutes: Int = 0,
        minBlockMinutes: Int = DEFAULT_MIN_BLOCK,
        maxResults: Int = 3,
    ): List<SlotSuggestion> {
        val due = task.dueDate?.takeIf { it.isNotBlank() } ?: return emptyList()
        val estimate = task.estimateMinutes
        if (estimate <= 0) return emptyList()
        // Plain string comparison orders correctly only because both values are zero-padded
        // yyyy-MM-dd.
        if (due < today) return emptyList()

        val window = PlanningWindow.resolve(profile.planningWindow)
        // With the default floor of 30, a 20-minute task still needs a 30-minute gap, while a
        // 45-minute task needs 45.
        val need = maxOf(minBlockMinutes, estimate)
        val out = mutableListOf<SlotSuggestion>()
        for (date in datesBetween(today, due)) {
            val dayOfWeek = weekdayOf(date) ?: continue
            val windowStart =
                if (date == today) maxOf(window.startMinutes, nowMinutes) else window.startMinutes
            // Late in the day the clamp can push the start to or past the window end, leaving
            // nothing to scan.
            if (windowStart >= window.endMinutes) continue

            // The task's own id is passed, presumably so its current placement does not count as
            // busy against itself.
            val busy = ScheduleIntervals.busyOn(profile, date, dayOfWeek, task.id)
                ?: continue // no busy data for this date

            val busySpans = ScheduleIntervals.mergedSpans(busy)
            val gaps = ScheduleIntervals.freeSpans(windowStart, window.endMinutes, busySpans)
            val schoolEnd = busy.filter { it.kind == BusyKind.SCHOOL }.maxOfOrNull { it.end }
            val dayIsEmpty = busy.isEmpty()

            for (gap in gaps) {
                // Gaps shorter than the floor (never less than the estimate) are skipped.
                if (gap.last + 1 - gap.first < need) continue
                val start = roundUpToStep(gap.first, START_STEP_MINUTES)
                // Estimate wins over the grid: only honor the rounded start if
                // the full estimate still fits inside this gap.
                val s = if (start + estimate <= gap.last + 1) start else gap.first
                out += SlotSuggestion(date, s, s + estimate, dayOfWeek, reasonFor(s, schoolEnd, dayIsEmpty))
            }
            // Checked only after a whole day, so one day may add more than maxResults; take()
            // trims the extra.
            if (out.size >= maxResults) break // enough suggestions collected
        }
        return out.sortedWith(compareBy({ it.date }, { it.startMinutes })).take(maxResults)
    }

    /**
     * An empty busy list wins over everything, and a day with no school block is a plain gap.
     */
    private fun reasonFor(gapStart: Int, schoolEnd: Int?, dayIsEmpty: Boolean): SlotReason = when {
        dayIsEmpty -> SlotReason.FREE_DAY
        schoolEnd != null && gapStart >= schoolEnd -> SlotReason.AFTER_SCHOOL
        schoolEnd != null -> SlotReason.BEFORE_SCHOOL
        else -> SlotReason.GAP
    }

    // ----------------------- date math -----------------------

    internal fun datesBetween(fromIso: String, toIso: String, maxDays: Int = 60): List<String> {
        // Any parse failure yields no dates at all, so the caller returns no suggestions.
        return try {
            val from = iso.parse(fromIso) ?: return emptyList()
            val to = iso.parse(toIso) ?: return emptyList()
            if (to.before(from)) return emptyList()
            val cal = Calendar.getInstance().apply { time = from }
            val out = mutableListOf<String>()
            var guard = 0
            // The 60-day guard caps the scan even when the due date lies further out.
            while (!cal.time.after(to) && guard < maxDays) {
                out += iso.format(cal.time)
                cal.add(Calendar.DATE, 1)
                guard++
            }
            out
        } catch (e: Exception) {
            emptyList()
        }
    }

    internal fun weekdayOf(dateIso: String): Int? {
        if (!IsoDate.isValid(dateIso)) return null
        return try {
            val d = iso.parse(dateIso) ?: return null
            val cal = Calendar.getInstance().apply { time = d }
            // Monday = 1 .. Sunday = 7
            when (cal.get(Calendar.DAY_OF_WEEK)) {
                // Calendar counts Sunday as 1, so it is moved to the end and every other day
                // shifts down by one.
                Calendar.SUNDAY -> 7
                else -> cal.get(Calendar.DAY_OF_WEEK) - 1
            }
        } catch (e: Exception) {
            null
        }
    }

    /** Round [minute] up to the next multiple of [step] (identity when already aligned). */
    internal fun roundUpToStep(minute: Int, step: Int): Int {
        // A step of 0 would divide by zero below; steps of 0 or 1 leave the minute unchanged.
        if (step <= 1) return minute
        val rem = minute % step
        return if (rem == 0) minute else minute + (step - rem)
    }
}
