package com.draneren.smarttimetable.ui.screens.activity

import android.app.TimePickerDialog
import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import java.util.Locale

// Recurrence, day, start time, end time and reminder callbacks of AddEditActivityScreen,
// plus the time labels shown inside the time buttons.

private fun onRecurringToggled(
    viewModel: ActivityViewModel,
    checked: Boolean) = viewModel.toggleRecurring(checked)

private fun onDaySelected(
    viewModel: ActivityViewModel,
    dayNum: Int) = viewModel.toggleSelectedDay(dayNum)

private fun onDayOfWeekChanged(
    viewModel: ActivityViewModel,
    dayNumber: Int) = viewModel.updateDayOfWeek(dayNumber)

private fun showStartTimePicker(
    context: Context,
    viewModel: ActivityViewModel,
    startHour: State<Int>,
    startMinute: State<Int>) {
    // The dialog opens on the current start time, read from state when it opens, and passes true
    // to use the 24-hour view. The chosen hour and minute go to the view model only when the user
    // confirms.
    TimePickerDialog(context, { _, h, m -> viewModel.updateStartTime(h, m) }, readStartHour(startHour), readStartMinute(startMinute), true).show()
}

/**
 * Locale.ROOT keeps the digits ASCII whatever the device locale. %02d pads to two places, so 9 and
 * 5 give "09:05".
 */
@Composable private fun RowScope.startTimeButtonLabel(
    startHour: State<Int>,
    startMinute: State<Int>,
    isDarkMode: State<Boolean>) = Text(
    text = String.format(Locale.ROOT, "%02d:%02d", readStartHour(startHour), readStartMinute(startMinute)),
    color = Color(if (readIsDarkMode(isDarkMode)) 0xFFDDDDDD else 0xFF333333),
    fontSize = 20.sp, fontWeight = FontWeight.Bold)

/**
 * This mirrors the start picker but writes through updateEndTime. Nothing here checks that the end
 * comes after the start.
 */
private fun showEndTimePicker(
    context: Context,
    viewModel: ActivityViewModel,
    endHour: State<Int>,
    endMinute: State<Int>) {
    TimePickerDialog(context, { _, h, m -> viewModel.updateEndTime(h, m) }, readEndHour(endHour), readEndMinute(endMinute), true).show()
}

/**
 * The format and colours match the start label, so both time buttons read alike.
 */
@Composable private fun RowScope.endTimeButtonLabel(
    endHour: State<Int>,
    endMinute: State<Int>,
    isDarkMode: State<Boolean>) = Text(
    text = String.format(Locale.ROOT, "%02d:%02d", readEndHour(endHour), readEndMinute(endMinute)),
    color = Color(if (readIsDarkMode(isDarkMode)) 0xFFDDDDDD else 0xFF333333),
    fontSize = 20.sp, fontWeight = FontWeight.Bold)

private fun onReminderToggled(
    viewModel: ActivityViewModel,
    enabled: Boolean) = viewModel.updateReminderEnabled(enabled)
