/*
 * Declares private Compose previews for the design tooling, each rendering one UI piece inside
 * MaterialTheme with fixed inputs.
 */
package com.draneren.smarttimetable.ui.previews

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.tooling.preview.Preview
import com.draneren.smarttimetable.ui.components.AnalogClock
import com.draneren.smarttimetable.ui.composables.ScreenHeader

// Minimal preview to check that previews render at all.
@Preview()
@Composable
private fun SanityCheckPreview() {
  MaterialTheme {
    // The red background makes the Row's rendered bounds easy to spot.
    Row(modifier = Modifier.background(color = Color.Red)) { Text(text = "SanityCheckPreview") }
  }
}

@Preview(showBackground = true)
@Composable
private fun AnalogClockPreview() {
  // Literal hour and minute values keep this preview the same on every render.
  MaterialTheme { AnalogClock(currentHour = 10, currentMinute = 10, activities = emptyList()) }
}

@Preview(showBackground = true)
@Composable
private fun ScreenHeaderPreview() {
  MaterialTheme { ScreenHeader(title = "Screen") }
}
