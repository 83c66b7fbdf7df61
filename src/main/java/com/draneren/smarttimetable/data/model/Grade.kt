package com.draneren.smarttimetable.data.model

import java.util.UUID

/**
 * A score above maxScore is not capped, so percentage() can exceed 100; 45 out of 50 gives 90.0.
 */
data class Grade(
    val id: String = UUID.randomUUID().toString(),
    val subject: String,
    val subjectId: String? = null,
    val score: Double,
    val maxScore: Double = 100.0, // out of
    val date: String,
    val term: String = "",        // optional term/period label
    val type: String = "Test",    // kind of assessment
    val notes: String? = null,
    // Revision metadata.
    val revisionCounter: Long = 0L,
    val revisionDeviceId: String? = null,
    val updatedAt: Long = 0L,
    val deletedAt: Long? = null
) {
    /** Percentage of the maximum (returns 0 if maxScore is not positive). */
    fun percentage(): Double = if (maxScore <= 0) 0.0 else (score / maxScore) * 100.0
}
