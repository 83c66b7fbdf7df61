package com.draneren.smarttimetable.data.model

import com.draneren.smarttimetable.util.IsoDate
import java.util.Locale
import java.util.UUID

// One day at a time: every appointment has a single ISO date (yyyy-MM-dd).
// Times are minutes since midnight.
data class Appointment(
    val id: String = UUID.randomUUID().toString(),
    val title: String = "",
    val date: String = "",
    val startMinutes: Int = 0,
    val endMinutes: Int = 0,
    val location: String? = null,
    val withWhom: String? = null,
    val notes: String? = null,
    val reminderMinutesBefore: Int = 0,
    val createdDate: String = "",
    val revisionCounter: Long = 0,
    val revisionDeviceId: String? = null,
    val updatedAt: Long = 0,
    val deletedAt: Long? = null
) {
    /**
     * Clamped so an inverted range reports 0 rather than a negative length.
     */
    fun durationMinutes(): Int = (endMinutes - startMinutes).coerceAtLeast(0)

    /**
     * Zero-padded HH:mm; an end of 24 * 60 renders as "24:00", not "00:00".
     */
    fun startLabel(): String = String.format(Locale.ROOT, "%02d:%02d", startMinutes / 60, startMinutes % 60)
    fun endLabel(): String = String.format(Locale.ROOT, "%02d:%02d", endMinutes / 60, endMinutes % 60)
    fun timeRangeLabel(): String = "${startLabel()} – ${endLabel()}"

    // Past rule: the appointment has already ended (not merely started) —
    // relative to the current date/time supplied by the caller, never a
    // hardcoded date.
    fun isPast(todayIso: String, nowMinutes: Int): Boolean = when {
        // Plain string comparison orders dates correctly only because ISO yyyy-MM-dd is
        // fixed-width and zero-padded.
        date < todayIso -> true
        date > todayIso -> false
        else -> endMinutes <= nowMinutes
    }

    /**
     * Soft-deleted appointments never want a reminder, whatever offset is stored.
     */
    fun wantsReminder(): Boolean = reminderMinutesBefore > 0 && deletedAt == null

    /**
     * Can be negative when the reminder falls on the previous day, e.g. start 30 with 60 before
     * gives -30.
     */
    fun reminderMinuteOfDay(): Int = startMinutes - reminderMinutesBefore

    companion object {
        val DURATION_PRESETS = listOf(15, 30, 45, 60, 90, 120)
        val REMINDER_PRESETS = listOf(0, 10, 30, 60, 24 * 60)

        /**
         * End may be exactly 24 * 60 (midnight at day's end), while start stops at 23:59;
         * zero-length ranges fail.
         */
        fun isValid(date: String, startMinutes: Int, endMinutes: Int): Boolean =
            isStrictIsoDate(date) &&
                startMinutes in 0..(23 * 60 + 59) &&
                endMinutes in 1..(24 * 60) &&
                endMinutes > startMinutes

        // Appointment dates are ISO yyyy-MM-dd; validation is delegated to IsoDate.
        fun isStrictIsoDate(date: String): Boolean = IsoDate.isValid(date)

        /**
         * Examples: 120 gives "2h", 90 gives "1h30", 45 gives "45m", and 0 or less gives an empty
         * string.
         */
        fun formatDuration(minutes: Int): String = when {
            minutes <= 0 -> ""
            minutes % 60 == 0 -> "${minutes / 60}h"
            minutes > 60 -> "${minutes / 60}h${minutes % 60}"
            else -> "${minutes}m"
        }
    }
}
