/*
 * Pairs a label and a colour with a float value for one slice.
 */
package com.draneren.smarttimetable.ui.screens.summary

import androidx.compose.ui.graphics.Color

data class PieSlice(
    val label: String,
    val value: Float,
    val color: Color
)
