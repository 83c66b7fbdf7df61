package com.draneren.smarttimetable.ui.screens.school

import android.app.TimePickerDialog
import android.content.Context
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.draneren.smarttimetable.data.model.ClassSession
import com.draneren.smarttimetable.data.school.ClassSessionService

@Composable
private fun ClassEditorDialog(existing: ClassSession?, selectableDays: List<Int>, defaultDay: Int, dayNames: List<String>, schoolWindow: (Int) -> Pair<Int, Int>?, str: (String) -> String, onDismiss: () -> Unit, onSave: (ClassSessionService.Draft, targetDays: List<Int>) -> Unit, onRemove: () -> Unit, error: String?) {
    val context = LocalContext.current
    // Adding (existing == null) may mark the class across several of the
    // selectable days at once; editing one class stays single-day.
    val initialDay = existing?.dayOfWeek
        ?: defaultDay.takeIf { it in selectableDays }
        ?: selectableDays.firstOrNull() ?: 1
    val window = schoolWindow(initialDay)
    val title = remember(existing) { mutableStateOf(existing?.title ?: "") }
    val room = remember(existing) { mutableStateOf(existing?.room ?: "") }
    val multiDay = existing == null
    // Day selection and the flags below are keyed on existing, so opening a different class resets
    // them instead of keeping the previous edit.
    val days = remember(existing) { mutableStateOf(setOf(initialDay)) }
    val noDayPicked = remember(existing) { mutableStateOf(false) }
    // With no existing class, start defaults to the school window's opening minute for the initial
    // day, split into hour and minute; e.g. 495 gives 8:15. Without a window it falls back to
    // 8:00.
    val startH = remember(existing) { mutableStateOf(existing?.startHour ?: (window?.first?.div(60) ?: 8)) }
    val startM = remember(existing) { mutableStateOf(existing?.startMinute ?: (window?.first?.rem(60) ?: 0)) }
    // Default end is one hour after the window start but never past the window end; e.g. window
    // (495, 530) gives 530, so 8:50. Without a window it is 9:00.
    val endH = remember(existing) { mutableStateOf(existing?.endHour ?: (window?.let { minOf(it.first + 60, it.second) }?.div(60) ?: 9)) }
    val endM = remember(existing) { mutableStateOf(existing?.endMinute ?: (window?.let { minOf(it.first + 60, it.second) }?.rem(60) ?: 0)) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            ClassEditorBody(days, noDayPicked, onSave, title, room, startH, startM, endH, endM, str)
        },
        dismissButton = {
            ClassEditorButtons(onRemove, onDismiss, str)
        },
        title = { Text(str(if (existing == null) "class_add" else "class_edit")) },
        text = {
            ClassEditorContent(title, room, str, multiDay, selectableDays, error, dayNames, days, noDayPicked, context, startH, startM, endH, endM, schoolWindow)
        },
    )
}

private fun pickTime(context: Context, hour: Int, minute: Int, onPicked: (Int, Int) -> Unit) {
    // The final true requests a 24-hour clock picker.
    TimePickerDialog(context, { _, h, m -> onPicked(h, m) }, hour, minute, true).show()
}
