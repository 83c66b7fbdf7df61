/*
 * Models one scheduled activity by day, start and end hour and minute, plus sync fields; helpers
 * derive minutes of the day, a duration that wraps past midnight, and its readable form.
 */
package com.draneren.smarttimetable.data.model

import java.util.UUID

data class Activity(
    val id: String = UUID.randomUUID().toString(),
    val title: String,
    val category: Category,
    val subject: String? = null,
    val startHour: Int,
    val startMinute: Int,
    val endHour: Int,
    val endMinute: Int,
    val dayOfWeek: Int,
    val reminderEnabled: Boolean = false,
    val recurringGroupId: String? = null,
    val completedDate: String? = null,
    val notes: String? = null,
    val timeLocked: Boolean = false,

    // ── Sync fields ────────────────────────────────────────────────────────────
    val revisionCounter: Long = 0L,
    val revisionDeviceId: String? = null,
    val updatedAt: Long = 0L,
    val deletedAt: Long? = null

) {

    /** Duration in minutes; an end before the start wraps past midnight */
    fun durationMinutes(): Int {
        val start = startHour * 60 + startMinute
        val end   = endHour   * 60 + endMinute
        // An end earlier than the start counts as the next day: 23:00 to 01:30 gives 1440 - 1380 +
        // 90 = 150; equal times give 0.
        return if (end >= start) end - start else 24 * 60 - start + end
    }

    /** Pretty duration string like "1h 30m" */
    fun durationFormatted(): String {
        val total = durationMinutes()
        val h = total / 60
        val m = total % 60
        return when {
            h > 0 && m > 0 -> "${h}h ${m}m"
            h > 0           -> "${h}h"
            else            -> "${m}m"
        }
    }

    fun startMinutes(): Int = startHour * 60 + startMinute
    /**
     * Unlike durationMinutes, these do not wrap, so an overnight activity has endMinutes below
     * startMinutes.
     */
    fun endMinutes():   Int = endHour   * 60 + endMinute

    fun isCompletedToday(todayString: String): Boolean = completedDate == todayString
}
