package com.draneren.smarttimetable.data.school

import com.draneren.smarttimetable.data.model.Activity
import com.draneren.smarttimetable.data.model.Category
import com.draneren.smarttimetable.data.model.ClassSession
import com.draneren.smarttimetable.data.model.DaySchoolTime

/**
 * Derives one recurring School block per school weekday and stable-ID
 * reconciles it against an activity snapshot. Pure: the caller injects the
 * wall clock.
 *
 * Ownership is stable-ID based with single-envelope adoption as the only
 * ambiguity guard:
 *  - **Management:** exactly `school_day_1`…`school_day_7` are app-managed.
 *    Their category is forced to SCHOOL here and they are tombstoned when
 *    their day needs no block. Non-reserved SCHOOL rows are never deleted.
 *  - **Adoption:** a non-reserved, non-deleted, **non-mirror** SCHOOL row is
 *    adopted only when it is the sole candidate for its weekday and no
 *    reserved row exists. Two or more candidates for one weekday route that
 *    day to [Plan.ambiguousDays] and change nothing — never delete, dedupe or
 *    silently pick a winner. Adoption rewrites the row's envelope in place,
 *    keeping its id.
 *  - Mirror rows are never a school block, so they never adopt or block a day.
 */
object SchoolSetupReconciler {

    data class Plan(
        val activities: List<Activity>,
        val changed: Boolean,
        val removedDays: List<Int>,
        val ambiguousDays: List<Int> = emptyList(),
    )

    fun reservedId(day: Int): String = "school_day_$day"

    /** True for the seven app-managed reserved ids. */
    fun isReserved(activityId: String): Boolean = activityId in RESERVED_IDS

    private val RESERVED_IDS = (1..7).map(::reservedId).toSet()

    private fun isUsable(time: DaySchoolTime): Boolean {
        // End hour may be 24 to allow a block ending at midnight. Other fields must be valid clock
        // values.
        if (time.startHour !in 0..23 || time.startMinute !in 0..59) return false
        if (time.endHour !in 0..24 || time.endMinute !in 0..59) return false
        val start = time.startHour * 60 + time.startMinute
        val end = time.endHour * 60 + time.endMinute
        // Rejects empty or inverted ranges and anything past midnight: 24:30 gives end 1470 >
        // 1440, so it is refused, while 24:00 gives exactly 1440 and is accepted.
        return end > start && end <= 24 * 60
    }

    /**
     * @param existing active+deleted activities (any category; deleted
     * reserved rows are resurrected in place when a day becomes scheduled
     * again).
     * @param dayTimes the Day Times domain model, keyed by weekday.
     * @param schoolDays the school weekdays; values outside 1..7 are ignored.
     * @param now caller-injected wall clock for tombstone `deletedAt`.
     */
    fun reconcile(
        existing: List<Activity>,
        dayTimes: List<DaySchoolTime>,
        schoolDays: List<Int>,
        now: Long,
    ): Plan {
        // If ids are duplicated, the last row wins for the reserved lookup. Merging still maps
        // every row in the snapshot.
        val byId = existing.associateBy { it.id }
        // Duplicates collapse here, so a weekday listed twice is reconciled once.
        val active = schoolDays.filter { it in 1..7 }.toSet()
        // If two entries share a weekday, the last one wins.
        val timeByDay = dayTimes.associateBy { it.dayOfWeek }
        val removed = mutableListOf<Int>()
        val ambiguous = mutableListOf<Int>()
        val staged = LinkedHashMap<String, Activity>()

        for (day in 1..7) {
            val reserved = byId[reservedId(day)]
            val time = timeByDay[day]
            val wanted = day in active && time != null && isUsable(time)
            if (wanted) {
                val envelopes = adoptableEnvelopes(existing, day)
                // A reserved row, even a tombstoned one, wins over any envelope, so envelopes
                // never matter once it exists. An envelope is adopted only when it is the sole
                // one; with zero envelopes current stays null and a fresh reserved row is built.
                val current = reserved ?: envelopes.singleOrNull()
                if (current == null && envelopes.size > 1) {
                    // Two or more non-reserved SCHOOL envelopes for one day:
                    // never mutate, delete, dedupe or pick a winner.
                    ambiguous += day
                    continue
                }
                // Safe: wanted is only true when time is non-null. If an adopted row is passed,
                // its own id is kept, so staged is keyed by that id rather than the reserved id.
                val desired = canonicalBlock(current, day, time!!)
                // Data-class equality skips rows already in canonical form, so a second run over
                // its own output stages nothing and reports changed = false.
                if (current != desired) staged[desired.id] = desired
            } else {
                val current = reserved
                // An already-tombstoned reserved row is left alone, so its deletedAt keeps its
                // first value and the day is not reported as removed again.
                if (current != null && current.deletedAt == null) {
                    staged[current.id] = current.copy(deletedAt = now)
                    removed += day
                }
                // A non-reserved envelope on a non-school day is left
                // untouched.
            }
        }

        if (staged.isEmpty()) {
            // Ambiguous days are still reported when nothing changed, so the caller can surface
            // them.
            return Plan(existing, changed = false, removedDays = emptyList(),
                ambiguousDays = ambiguous)
        }

        val seen = HashSet<String>()
        // Staged rows replace their originals in place, keeping the snapshot order. Ids never
        // matched in existing are fresh reserved rows, appended in weekday order because staged is
        // a LinkedHashMap filled for days 1..7.
        val merged = existing.map { activity ->
            val desired = staged[activity.id]
            if (desired != null) { seen += activity.id; desired } else activity
        } + staged.filterKeys { it !in seen }.values
        return Plan(merged, changed = true, removedDays = removed,
            ambiguousDays = ambiguous)
    }

    // ── private ─────────────────────────────────────────────────────────────

    /**
     * The adoptable envelopes for [day]: non-deleted SCHOOL-category rows on
     * that weekday, excluding the reserved ids and mirror rows.
     */
    private fun adoptableEnvelopes(existing: List<Activity>, day: Int): List<Activity> =
        existing.filter {
            it.deletedAt == null &&
                it.dayOfWeek == day &&
                it.category == Category.SCHOOL &&
                !isReserved(it.id) &&
                !ClassSession.isMirror(it)
        }

    /**
     * The reserved-block contract applied to [current] (the existing row,
     * kept under its own id) or a fresh reserved row: category, times and
     * weekday are overwritten, and any tombstone is cleared.
     */
    private fun canonicalBlock(
        current: Activity?,
        day: Int,
        time: DaySchoolTime,
    ): Activity {
        // Seeds only the id and title. The copy below enforces the contract for both new and
        // adopted rows.
        val base = current ?: Activity(
            id = reservedId(day),
            title = "School",
            category = Category.SCHOOL,
            startHour = time.startHour,
            startMinute = time.startMinute,
            endHour = time.endHour,
            endMinute = time.endMinute,
            dayOfWeek = day,
        )
        return base.copy(
            category = Category.SCHOOL,
            startHour = time.startHour,
            startMinute = time.startMinute,
            endHour = time.endHour,
            endMinute = time.endMinute,
            dayOfWeek = day,
            deletedAt = null,
        )
    }
}
