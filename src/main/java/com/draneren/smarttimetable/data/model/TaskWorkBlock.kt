/*
 * Holds one timed work session on a date, stored as minutes from midnight, with helpers for its
 * length and its clock labels.
 */
package com.draneren.smarttimetable.data.model

import java.util.Locale
import java.util.UUID

data class TaskWorkBlock(
    val id: String = UUID.randomUUID().toString(),

    val date: String,

    /** Minutes from midnight. */
    val startMinutes: Int,
    val endMinutes: Int,

    val remindAtStart: Boolean = false
) {
    /**
     * An end before the start reports 0 rather than wrapping past midnight, so 600 to 540 gives 0.
     */
    fun durationMinutes(): Int = (endMinutes - startMinutes).coerceAtLeast(0)

    /** Zero-padded "HH:MM" labels. */
    fun startLabel(): String = "%02d:%02d".format(Locale.ROOT, startMinutes / 60, startMinutes % 60)
    fun endLabel(): String = "%02d:%02d".format(Locale.ROOT, endMinutes / 60, endMinutes % 60)
}
