package com.draneren.smarttimetable.data.model

import java.util.Locale
import java.util.UUID

/**
 * A school assessment: a dated, timed event.
 * Lifecycle is DERIVED from date + [score] — see [state]. A result may be entered before the
 * exam date; such an exam is [ExamState.COMPLETED].
 */
data class Exam(
    val id: String = UUID.randomUUID().toString(),
    val subject: String,
    val subjectId: String? = null,
    val title: String = "",
    /** ISO yyyy-MM-dd */
    val date: String,
    /** Exam time of day (24h). Defaults to 08:00 when unspecified. */
    val startHour: Int = 8,
    val startMinute: Int = 0,
    val durationMinutes: Int = 60,
    val location: String? = null,
    /** Raw result, null = no result recorded yet. Scale is [maxScore]-relative. */
    val score: Double? = null,
    val maxScore: Double = 100.0,
    val notes: String? = null,
    val reminderEnabled: Boolean = false,
    /** Revision metadata: counter, device and timestamps. */
    val revisionCounter: Long = 0,
    val revisionDeviceId: String? = null,
    val updatedAt: Long = 0,
    val deletedAt: Long? = null,
) {
    fun hasResult(): Boolean = score != null

    /** Lifecycle state the UI should display. Pure function of date + [score]. */
    fun state(today: String): ExamState = when {
        // A recorded score wins even before the exam date.
        hasResult() -> ExamState.COMPLETED
        // ISO dates compare correctly as strings, so an exam dated today is still upcoming.
        date >= today -> ExamState.UPCOMING
        else -> ExamState.AWAITING_RESULT
    }

    /** Percentage for grade computation, null when the exam has no result. */
    fun percentage(): Double? = score?.let { if (maxScore <= 0) 0.0 else it / maxScore * 100.0 }

    /**
     * Minutes past midnight divided by 60; no wrap at 24, so 23:30 plus 60 minutes gives 24:30.
     */
    fun endHour(): Int = (startHour * 60 + startMinute + durationMinutes) / 60

    fun endMinute(): Int = (startHour * 60 + startMinute + durationMinutes) % 60

    /**
     * Locale.ROOT keeps ASCII digits regardless of device locale, e.g. "08:00 – 09:00".
     */
    fun timeRange(): String =
        String.format(Locale.ROOT, "%02d:%02d – %02d:%02d", startHour, startMinute, endHour(), endMinute())
}
