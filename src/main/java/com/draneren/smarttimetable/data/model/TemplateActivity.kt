/*
 * Describes a template entry by start and end hour and minute, and derives its length in minutes
 * and a display time range.
 */
package com.draneren.smarttimetable.data.model

import java.util.Locale

data class TemplateActivity(
    val title: String,
    val category: Category,
    val subject: String? = null,
    val startHour: Int,
    val startMinute: Int,
    val endHour: Int,
    val endMinute: Int
) {
    fun durationMinutes(): Int {
        val start = startHour * 60 + startMinute
        val end   = endHour   * 60 + endMinute
        // An end earlier than the start wraps past midnight, so 22:30 to 01:00 gives 1440 - 1350 +
        // 60 = 150 minutes.
        return if (end >= start) end - start else (24 * 60 - start + end)
    }
    fun timeRange(): String =
        "%02d:%02d – %02d:%02d".format(Locale.ROOT, startHour, startMinute, endHour, endMinute)
}
