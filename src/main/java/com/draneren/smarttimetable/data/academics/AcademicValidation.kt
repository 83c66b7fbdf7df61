/*
 * Checks grades and exams for values that cannot be stored or scored. Each check returns the first
 * problem found as a short message, or null when there is none. The checks run in a fixed order,
 * so input with several faults reports only the earliest. isRecordableScore applies the same score
 * bounds to a candidate score, and the Grade extension counts a grade only when no problem is
 * found.
 */
package com.draneren.smarttimetable.data.academics

import com.draneren.smarttimetable.data.model.Exam
import com.draneren.smarttimetable.data.model.Grade
import com.draneren.smarttimetable.util.IsoDate

object AcademicValidation {
    private const val DAY_MINUTES = 24 * 60

    fun problemWith(grade: Grade): String? {
        if (!IsoDate.isValid(grade.date)) return "invalid date"
        // isFinite rejects NaN and infinities, and the maximum is checked before the score so that
        // the later score comparison is against a valid bound.
        if (!grade.maxScore.isFinite() || grade.maxScore <= 0.0) return "maximum must be above zero"
        if (!grade.score.isFinite()) return "score is not a number"
        if (grade.score < 0.0) return "score below zero"
        if (grade.score > grade.maxScore) return "score above the maximum"
        return null
    }

    fun problemWith(exam: Exam): String? {
        if (!IsoDate.isValid(exam.date)) return "invalid date"
        if (exam.startHour !in 0..23) return "start hour out of range"
        if (exam.startMinute !in 0..59) return "start minute out of range"
        if (exam.durationMinutes <= 0) return "duration must be above zero"
        val startMinutes = exam.startHour * 60 + exam.startMinute
        // At a start of 22:30 (1350 minutes), a 90-minute exam ends at 1440 and passes, while 91
        // minutes gives 1441 and is rejected.
        if (startMinutes + exam.durationMinutes > DAY_MINUTES) return "ends after midnight"
        if (!exam.maxScore.isFinite() || exam.maxScore <= 0.0) return "maximum must be above zero"
        val score = exam.score
        // A null score means the exam has no result yet and is accepted; only a present score is
        // range-checked.
        if (score != null) {
            if (!score.isFinite()) return "score is not a number"
            if (score < 0.0) return "score below zero"
            if (score > exam.maxScore) return "score above the maximum"
        }
        return null
    }

    fun isRecordableScore(exam: Exam, score: Double): Boolean {
        // With maxScore 20, scores of 0 and 20 are accepted, while 20.5, -1 and NaN are rejected.
        return score.isFinite() && score >= 0.0 && exam.maxScore > 0.0 && score <= exam.maxScore
    }
}

/**
 * A grade only takes part in averages when validation finds no problem with it.
 */
internal fun Grade.isUsableForAverages(): Boolean {
    return AcademicValidation.problemWith(this) == null
}
