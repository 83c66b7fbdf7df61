package com.draneren.smarttimetable.ui.screens.school

import android.app.TimePickerDialog
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Content of the class editor dialog: the title and room fields, the day picker,
// the start and end time buttons, the school window lines and the error text.
@Composable
private fun ClassEditorDialogContent(
    titleDelegate: MutableState<String>,
    roomDelegate: MutableState<String>,
    str: (String) -> String,
    multiDay: Boolean,
    selectableDays: List<Int>,
    error: String?,
    dayNames: List<String>,
    daysDelegate: MutableState<List<Int>>,
    noDayPickedDelegate: MutableState<Boolean>,
    context: Context,
    startHDelegate: MutableState<Int>,
    startMDelegate: MutableState<Int>,
    endHDelegate: MutableState<Int>,
    endMDelegate: MutableState<Int>,
    schoolWindow: (Int) -> Pair<Int, Int>?,
) {
    var title by titleDelegate
    var room by roomDelegate
    var days by daysDelegate
    var noDayPicked by noDayPickedDelegate
    var startH by startHDelegate
    var startM by startMDelegate
    var endH by endHDelegate
    var endM by endMDelegate

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        OutlinedTextField(
            value = title,
            onValueChange = remember(titleDelegate) { { title = it } },
            label = { Text(str("class_field_title")) },
            singleLine = true,
        )
        OutlinedTextField(
            value = room,
            onValueChange = remember(roomDelegate) { { room = it } },
            label = { Text(str("class_field_room")) },
            singleLine = true,
        )

        Text(
            text = str(if (multiDay) "class_field_days" else "class_field_day"),
            fontSize = 12.sp,
        )
        // With no selectable days the chip row below is empty, so this message is the only hint
        // that no day can be chosen.
        if (selectableDays.isEmpty()) {
            Text(
                text = str("class_no_school_days"),
                fontSize = 12.sp,
                color = MaterialTheme.colorScheme.error,
            )
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            for (d in selectableDays) {
                // Days are 1-based indexes into dayNames; an out-of-range day shows an empty label
                // instead of throwing.
                val name = dayNames.getOrElse(d - 1) { "" }
                val selected = d in days
                Text(
                    text = name,
                    modifier = Modifier
                        .clip(RoundedCornerShape(6.dp))
                        .background(
                            if (selected) MaterialTheme.colorScheme.primary
                            else MaterialTheme.colorScheme.surfaceVariant
                        )
                        .clickable(
                            onClick = remember(daysDelegate, multiDay, d, selected, noDayPickedDelegate) {
                                {
                                    // In multi-day mode a tap toggles the day, so the list can
                                    // become empty; in single-day mode it is replaced, so exactly
                                    // one day stays selected.
                                    days = when {
                                        multiDay && selected -> days - d
                                        multiDay -> days + d
                                        else -> listOf(d)
                                    }
                                    // Any tap clears the "pick a day" error, even one that
                                    // deselects the last day, so it reappears only when the caller
                                    // sets the flag again.
                                    noDayPicked = false
                                }
                            }
                        )
                        .padding(horizontal = 7.dp, vertical = 5.dp),
                    fontSize = 11.sp,
                    color = if (selected) MaterialTheme.colorScheme.onPrimary
                            else MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        // The hint shows only when more than one day is chosen in multi-day mode.
        if (multiDay && days.size > 1) {
            Text(
                text = str("class_days_hint"),
                fontSize = 11.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // Start and end time buttons; each opens a time picker
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            TextButton(
                onClick = remember(context, startHDelegate, startMDelegate) {
                    { TimePickerDialog(context, { _, h, min -> startH = h; startM = min }, startH, startM, true).show() }
                }
            ) {
                // Zero-padded HH:MM, for example 9 and 5 render as "09:05".
                Text(str("class_field_start") + ": " +
                    "%02d:%02d".format(startH, startM))
            }
            TextButton(
                onClick = remember(context, endHDelegate, endMDelegate) {
                    { TimePickerDialog(context, { _, h, min -> endH = h; endM = min }, endH, endM, true).show() }
                }
            ) {
                Text(str("class_field_end") + ": " +
                    "%02d:%02d".format(endH, endM))
            }
        }

        // Sorting keeps the window lines in day order no matter the order in which days were
        // tapped.
        val chosenDays = days.sorted()
        // Days with no school window are dropped, so only days that have one get a line.
        val windows = chosenDays.mapNotNull { d ->
            schoolWindow(d)?.let { d to it }
        }
        for ((d, win) in windows) {
            val (s, e) = win
            val dn = dayNames.getOrElse(d - 1) { "" }
            val wl = str("class_school_window")
            // Window bounds are minutes from midnight, for example 510 becomes "08:30" and 915
            // becomes "15:15".
            val sh = "%02d:%02d".format(s / 60, s % 60)
            val eh = "%02d:%02d".format(e / 60, e % 60)
            Text(
                text = "$dn · $wl $sh–$eh",
                fontSize = 11.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

        // The missing-day message takes precedence over the caller's error, so only one error line
        // is ever shown.
        val effectiveError = when {
            noDayPicked -> str("class_error_pick_day")
            else -> error
        }
        if (effectiveError != null) {
            Text(
                text = effectiveError,
                fontSize = 12.sp,
                color = MaterialTheme.colorScheme.error,
            )
        }
    }
}
