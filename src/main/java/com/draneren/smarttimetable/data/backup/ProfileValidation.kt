/*
 * Walks each live profile in list order, checking its activities, then tasks, appointments and
 * class sessions, and stops at the first failing row with a message naming profile and row by
 * index. Deleted profiles and rows are passed over, and null appointment or session lists count as
 * empty. Activity ranges are checked here; the other row kinds delegate to their model types.
 */
package com.draneren.smarttimetable.data.backup

import com.draneren.smarttimetable.data.model.Activity
import com.draneren.smarttimetable.data.model.Appointment
import com.draneren.smarttimetable.data.model.ChildProfile
import com.draneren.smarttimetable.data.model.ClassSession
import com.draneren.smarttimetable.data.model.Task

/**
 * Structural validation of a profile tree: the checks that are pure functions of the data.
 *
 * Rows (and profiles) with `deletedAt` set are skipped.
 */
object ProfileValidation {

    /** Returns a description of the first problem found, or null when the tree is safe. */
    fun firstProblem(profiles: List<ChildProfile>): String? {
        profiles.forEachIndexed { pi, profile ->
            if (profile.deletedAt == null) {
                profile.activities.forEachIndexed { ai, activity ->
                    if (activity.deletedAt == null) {
                        val problem = activityProblem(activity)
                        // Indices are positions in the full lists, deleted entries included, so
                        // they point at the row as it sits in the backup.
                        if (problem != null) return "Profile $pi, activity $ai: $problem"
                    }
                }
                profile.tasks.forEachIndexed { ti, task ->
                    if (task.deletedAt == null && !Task.hasValidDates(task)) {
                        return "Profile $pi, task $ti: invalid date"
                    }
                }
                (profile.appointments ?: emptyList()).forEachIndexed { ei, appointment ->
                    if (appointment.deletedAt == null && !Appointment.isValid(
                            appointment.date,
                            appointment.startMinutes,
                            appointment.endMinutes
                        )
                    ) {
                        return "Profile $pi, appointment $ei: invalid date or time range"
                    }
                }
                (profile.classSessions ?: emptyList()).forEachIndexed { ci, session ->
                    if (session.deletedAt == null && !ClassSession.isValid(session)) {
                        return "Profile $pi, class $ci: invalid title or time range"
                    }
                }
            }
        }
        // Reached only when every live row passed, including when the list or a profile has no
        // rows.
        return null
    }

    /**
     * Why an activity cannot be stored, or null when it can.
     */
    private fun activityProblem(activity: Activity): String? {
        if (activity.dayOfWeek !in 1..7) return "day of week out of range"
        if (activity.startHour !in 0..23) return "start hour out of range"
        if (activity.startMinute !in 0..59) return "start minute out of range"
        // Hour 24 is allowed so an activity can end at the day's end; the combined end time check
        // below limits what minute may follow it.
        if (activity.endHour !in 0..24) return "end hour out of range"
        if (activity.endMinute !in 0..59) return "end minute out of range"
        if (activity.endMinutes() > DAY_MINUTES) return "end time out of range"
        return null
    }

    /**
     * 1440, the minutes in one day.
     */
    private const val DAY_MINUTES = 24 * 60
}
