/*
 * Holds one tutorial entry with ordered steps, an icon and an estimated time defaulting to 2
 * minutes.
 */
package com.draneren.smarttimetable.data.model

data class TutorialItem(
    val id: String,
    val title: String,
    val description: String,
    val steps: List<String>,
    val icon: String,
    val estimatedMinutes: Int = 2,
    val category: String = "General"
)
