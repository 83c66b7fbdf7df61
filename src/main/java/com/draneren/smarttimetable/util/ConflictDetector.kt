/*
 * Checks a candidate activity against stored ones and turns any overlaps into a confirmation
 * prompt. findConflicts drops the excluded id and soft-deleted activities, asks WeeklyIntervals
 * how many minutes each remaining one shares with the candidate, and keeps one Conflict per
 * positive overlap. formatConflictMessage takes that list and renders one bullet per Conflict.
 */
package com.draneren.smarttimetable.util

import com.draneren.smarttimetable.data.model.Activity
import com.draneren.smarttimetable.data.schedule.WeeklyIntervals
import java.util.Locale

/**
 * Detects time overlaps between activities.
 * Overlap lengths come from WeeklyIntervals.
 */
class ConflictDetector {

    fun findConflicts(
        newActivity: Activity,
        existingActivities: List<Activity>,
        excludeActivityId: String? = null
    ): List<Conflict> {
        // Passing the edited activity's own id as excludeActivityId keeps it from clashing with
        // its stored copy.
        return existingActivities
            .filter { it.id != excludeActivityId }
            .filter { it.deletedAt == null }
            .mapNotNull { existing ->
                val overlap = WeeklyIntervals.overlapMinutes(newActivity, existing)
                // An overlap of zero drops the entry, so an empty list means nothing clashes.
                if (overlap > 0) Conflict(existing, overlap) else null
            }
    }

    /**
     * Build a user-friendly warning message.
     */
    fun formatConflictMessage(conflicts: List<Conflict>): String {
        // The empty string lets callers skip the dialog when there is nothing to report.
        if (conflicts.isEmpty()) return ""

        val lines = conflicts.map { conflict ->
            val a = conflict.existingActivity
            val timeStr = String.format(
                Locale.ROOT,
                "%02d:%02d–%02d:%02d",
                a.startHour, a.startMinute,
                a.endHour, a.endMinute
            )
            "• ${a.title} ($timeStr) — ${conflict.overlapMinutes}min overlap"
        }

        return "This activity overlaps with:\n\n${lines.joinToString("\n")}\n\n" +
                "Do you want to save anyway?"
    }
}
