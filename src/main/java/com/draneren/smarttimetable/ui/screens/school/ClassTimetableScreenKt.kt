package com.draneren.smarttimetable.ui.screens.school

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.draneren.smarttimetable.data.model.ClassSession

// Row of day chips: one per selectable day, showing the day name and its class count.
private fun LazyListScope.dayChipsItem(
    selectableDays: List<Int>,
    allClasses: List<ClassSession>,
    selectedDay: MutableState<Int>,
    dayNames: List<String>
) {
    item {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(top = 2.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top
        ) {
            selectableDays.forEach { day ->
                val selected = day == selectedDayOf(selectedDay)
                // Counts sessions across every day, not just the selected one, so each chip shows
                // its own total. Each chip scans the full list once.
                val count = allClasses.count { it.dayOfWeek == day }
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(8.dp))
                        .background(
                            if (selected) MaterialTheme.colorScheme.primary
                            else MaterialTheme.colorScheme.surfaceVariant
                        )
                        .clickable { setSelectedDay(selectedDay, day) }
                        .padding(vertical = 6.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        dayNames.getOrElse(day - 1) { "" },
                        color = if (selected) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp, fontWeight = FontWeight.SemiBold
                    )
                    Text(
                        if (count > 0) "$count" else "·",
                        color = if (selected) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 10.sp
                    )
                }
            }
        }
    }
}

/**
 * Shown in the error colour as a standalone list item, taking the place of the chip row.
 */
private fun LazyListScope.noSchoolDaysItem(language: State<Language>) {
    item {
        Text(
            text = str(language, "class_no_school_days"),
            color = MaterialTheme.colorScheme.error,
            fontSize = 13.sp,
            modifier = Modifier.padding(vertical = 12.dp)
        )
    }
}

private fun LazyListScope.myClassesHeaderItem(
    dayNames: List<String>,
    language: State<Language>,
    selectedDay: MutableState<Int>
) {
    item {
        // Uses the same 1-based offset as the chips, so the header names the day whose chip is
        // highlighted. An out-of-range day leaves the text after the separator empty.
        SectionLabel("${str(language, "class_my_classes")} · ${dayNames.getOrElse(selectedDayOf(selectedDay) - 1) { "" }}")
    }
}
