/*
 * Draws one tappable chip for each day in choices, coloured by whether the day is in days. A tap
 * reports a new set with that day added or removed. The row keeps no state of its own: a chip
 * changes only after the caller passes the reported set back in as days.
 */
package com.draneren.smarttimetable.ui.composables

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A row of day chips (1 = Monday, named by dayNames[d - 1]) for [choices]; a tap adds the day to
 * [days] or takes it out, and [onChange] gets the new set.
 */
@Composable
fun DayToggleRow(
    dayNames: List<String>,
    days: Set<Int>,
    onChange: (Set<Int>) -> Unit,
    choices: Iterable<Int> = 1..7,
) {
    // Chips sit 2dp apart and are laid out in the order of choices.
    Row(horizontalArrangement = Arrangement.spacedBy(2.dp)) {
        // Each d must lie in 1..dayNames.size, or dayNames[d - 1] throws; choices may be any
        // subset of days in any order.
        choices.forEach { d ->
            val selected = d in days
            // Example: with days = {1, 3}, tapping day 3 sends {1} and tapping day 2 sends {1, 2,
            // 3}. The click lambda captures selected from this composition.
            Text(
                dayNames[d - 1],
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .background(if (selected) Color(0xFF42A5F5) else Color(0xFFE0E0E0))
                    .clickable { onChange(if (selected) days - d else days + d) }
                    .padding(horizontal = 6.dp, vertical = 6.dp),
                fontSize = 11.sp,
                color = if (selected) Color.White else Color.DarkGray
            )
        }
    }
}
