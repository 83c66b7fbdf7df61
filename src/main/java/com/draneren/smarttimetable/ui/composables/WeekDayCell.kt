package com.draneren.smarttimetable.ui.composables

import androidx.compose.ui.graphics.Color

/**
 * One day of a [WeekDayStrip]: its short label, the count shown under it (null hides the count
 * and the dot), and an optional colour dot.
 */
data class WeekDayCell(
    val label: String,
    val count: Int?,
    val dotColor: Color?,
)
