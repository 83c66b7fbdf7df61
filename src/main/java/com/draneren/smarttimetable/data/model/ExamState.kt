package com.draneren.smarttimetable.data.model

/**
 * Derived lifecycle of an [Exam], computed from its date and whether a result has been
 * entered. AWAITING_RESULT means the exam date has passed but no score is attached.
 */
enum class ExamState { UPCOMING, AWAITING_RESULT, COMPLETED }
