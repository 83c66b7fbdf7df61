package com.draneren.smarttimetable.ui.screens.activity

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Card content for the repeat section: the recurring switch and, when recurring is on,
// a row of day chips that can be toggled.
@Composable
private fun ColumnScope.RepeatSection(
    viewModel: ActivityViewModel,
    languageState: State<Language>,
    darkModeState: State<Boolean>,
    recurringState: State<Boolean>,
    selectedDaysState: State<Set<Int>>,
    dayNames: List<String>
) {
    Column(modifier = Modifier.padding(12.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("🔁", fontSize = 20.sp)
                Spacer(modifier = Modifier.width(8.dp))
                Column {
                    Text(
                        text = str(languageState, "activity_repeat_multiple_days"),
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                        color = if (isDarkMode(darkModeState)) Color(0xFFECECEC) else Color(0xFF222222)
                    )
                    Text(
                        text = str(languageState, "activity_repeat_description"),
                        fontSize = 11.sp,
                        color = Color.Gray
                    )
                }
            }
            // The switch has no local state: it shows the view model's value and waits for
            // setRecurring to update it before it moves.
            Switch(checked = isRecurring(recurringState), onCheckedChange = { viewModel.setRecurring(it) })
        }

        // The day chips exist only while recurring is on; turning the switch off hides them but
        // does nothing here to the selected set.
        if (isRecurring(recurringState)) {
            Spacer(modifier = Modifier.height(12.dp))
            Text(
                text = str(languageState, "activity_select_days"),
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
                color = if (isDarkMode(darkModeState)) Color(0xFFBBBBBB) else Color(0xFF555555)
            )
            Spacer(modifier = Modifier.height(6.dp))
            // Day selection buttons
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Day numbers are 1-based: the chip at index 0 stands for day 1, so dayNames must
                // be in the order the view model numbers days, and a list of seven names gives
                // days 1 to 7.
                dayNames.forEachIndexed { index, dayName ->
                    val dayNum = index + 1
                    // Selection is read from the state on every recomposition, so a chip's colour
                    // follows the set held by the view model rather than any local flag.
                    val isSelected = selectedDays(selectedDaysState).contains(dayNum)
                    // Each chip takes weight 1f, so all days share the row width equally whatever
                    // the length of their names.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(10.dp))
                            .background(if (isSelected) Color(0xFF42A5F5) else Color(0xFFE0E0E0))
                            .clickable {
                                // The chip only reports its day number; whether a tap adds or
                                // removes it is left to selectDay, and the chip repaints when the
                                // selected set changes.
                                viewModel.selectDay(dayNum)
                            }
                            .padding(vertical = 10.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = dayName,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                            color = if (isSelected) Color.White else Color.DarkGray
                        )
                    }
                }
            }
        }
    }
}
