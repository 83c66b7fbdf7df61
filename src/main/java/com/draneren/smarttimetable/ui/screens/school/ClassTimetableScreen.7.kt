/*
 * Shows the add-or-edit dialog for one class on the school timetable and hands the result back
 * through callbacks. A null slot means a new class: one day can be chosen, and the start defaults
 * to 09:00 with the end derived from the start plus durationMinutes. An existing slot seeds title,
 * room, days and times from its sessions, lets several days be toggled, and may show which days
 * share its label with per-day remove buttons. Save refuses an empty day set, otherwise builds a
 * draft from the current state and passes it along with the chosen days in ascending order.
 */
package com.draneren.smarttimetable.ui.screens.school

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.draneren.smarttimetable.data.school.ClassSessionService

/**
 * Here str turns a resource key into display text, and onSave gets the draft plus every chosen day
 * sorted ascending. onDelete is never called in this dialog, but whether it is null decides if the
 * shared-label warning and remove buttons appear.
 */
@Composable
private fun ClassEditorDialog(
    str: (String) -> String,
    slot: SchoolSlot?,
    initialDay: Int,
    durationMinutes: Int,
    onSave: (ClassSessionService.Draft, List<Int>) -> Unit,
    onDelete: (() -> Unit)?,
    onDismiss: () -> Unit,
) {
    // Title and room are keyed on slot, so opening the dialog for a different slot reseeds them. A
    // new class starts with both fields empty.
    var title by remember(slot) { mutableStateOf(slot?.session?.title ?: "") }
    var room by remember(slot) { mutableStateOf(slot?.session?.room ?: "") }
    // Days come from all of the slot's sessions, then from its single session, then from
    // initialDay. For a new class, initialDay 3 gives {3}, while 0 or 8 falls back to {1}.
    var days by remember(slot, initialDay) {
        mutableStateOf(
            slot?.sessions?.map { it.dayOfWeek }?.toSet()
                ?: slot?.session?.let { setOf(it.dayOfWeek) }
                ?: setOf(if (initialDay in 1..7) initialDay else 1),
        )
    }
    // Save sets this flag when no day is chosen, and any chip click clears it. It has no key, so
    // it does not reset when slot changes.
    var noDayPicked by remember { mutableStateOf(false) }
    // The end defaults to the start when the stored session has no length, otherwise to the
    // start plus the configured duration.
    val startTimeRef = slot?.session?.startTime
    val endTimeRef = slot?.session?.endTime
    // A new class starts at 09:00. For an existing one, the start is read from the session, and
    // picking a new start later does not move the end.
    var startH by remember(slot) { mutableStateOf(slot?.session?.startHour ?: 9) }
    var startM by remember(slot) { mutableStateOf(slot?.session?.startMinute ?: 0) }
    // For a new class the end hour comes from the start plus the full duration, the same way as
    // for existing sessions. The state resets when durationMinutes changes. The end is
    // not recomputed when the start is picked later.
    var endH by remember(slot, durationMinutes) {
        // The equal-times branch applies only to an existing slot whose session has a start time.
        // In every other case the end is worked out from the start and durationMinutes.
        mutableStateOf(
            if (slot != null && startTimeRef != null && startTimeRef == endTimeRef) startH
            else slot?.session?.let { endStampFor(it.startHour, it.startMinute, durationMinutes).first }
                ?: endStampFor(startH, startM, durationMinutes).first
        )
    }
    // For a new class the end minute comes from the start plus the full duration.
    // For example, 09:00 with 90 minutes gives an end of 10:30.
    var endM by remember(slot, durationMinutes) {
        mutableStateOf(
            if (slot != null && startTimeRef != null && startTimeRef == endTimeRef) startM
            else slot?.session?.let { endStampFor(it.startHour, it.startMinute, durationMinutes).second }
                ?: endStampFor(startH, startM, durationMinutes).second
        )
    }
    // Editing an existing slot allows several days. A new class keeps exactly one day.
    val multiDay = slot != null
    // The context is read during composition because a composition local cannot be read inside the
    // click lambdas that open the time pickers.
    val context = LocalContext.current

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(str(if (slot == null) "class_add" else "class_edit")) },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                OutlinedTextField(
                    value = title,
                    onValueChange = { title = it },
                    singleLine = true,
                    label = { Text(str("class_field_title")) },
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = room,
                    onValueChange = { room = it },
                    singleLine = true,
                    label = { Text(str("class_field_room")) },
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(12.dp))
                Text(str(if (multiDay) "class_field_days" else "day"))
                Row(modifier = Modifier.horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.CenterVertically) {
                    for (d in 1..7) {
                        val selected = d in days
                        // With multiDay false, a click replaces the set, so {3} then a click on 5
                        // gives {5}. With multiDay true, a click toggles, so {1,3} then a click on
                        // 3 gives {1}, and a further click on 1 empties the set, which Save then
                        // rejects.
                        FilterChip(
                            selected = selected,
                            onClick = {
                                days = if (!multiDay) setOf(d)
                                else if (selected) days - d else days + d
                                noDayPicked = false
                            },
                            label = { Text(str("day_$d")) },
                            modifier = Modifier.padding(end = 4.dp),
                        )
                    }
                }
                // The error stays visible until the next chip click, even if days are filled some
                // other way.
                if (noDayPicked) {
                    Text(str("class_day_required"), color = MaterialTheme.colorScheme.error)
                }
                Spacer(Modifier.height(12.dp))
                Text(str("class_field_time"))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Each picker opens at the current value and writes the chosen hour and minute
                    // back into state. Because endH and endM are plain state, changing the start
                    // leaves the end unchanged.
                    TextButton(onClick = { pickTime(context, startH, startM) { h, m -> startH = h; startM = m } }) {
                        Text("${str("class_field_start")} ${"%02d:%02d".format(startH, startM)}")
                    }
                    TextButton(onClick = { pickTime(context, endH, endM) { h, m -> endH = h; endM = m } }) {
                        Text("${str("class_field_end")} ${"%02d:%02d".format(endH, endM)}")
                    }
                }
                if (slot != null) {
                    Spacer(Modifier.height(12.dp))
                    // This block appears only when the label covers more than one session and a
                    // delete handler was given. Otherwise the else branch shows just the start
                    // time.
                    if (slot.sessions.size > 1 && onDelete != null) {
                        // Several periods share this label: list the days, grouped into
                        // consecutive runs, before anyone edits it.
                        val labelDays = slot.sessions.map { it.dayOfWeek }.sorted()
                        val groups = labelDays.groupConsecutive()
                        // If the groups came out as [1,2,3] and [5], the text would join
                        // "first–third; fifth day names" and use class_split_warn. A single run
                        // uses class_group_warn instead.
                        Text(
                            str(if (groups.size > 1) "class_split_warn" else "class_group_warn")
                                .format(groups.joinToString("; ") { g ->
                                    if (g.size == 1) dayName(g[0])
                                    else "${dayName(g.first())}–${dayName(g.last())}"
                                }),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        if (labelDays.size > 1) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // Every day row shows the slot's cell start time. Remove only
                                // edits the local day set, and it can empty the set, which is then
                                // caught at Save.
                                labelDays.forEach { d ->
                                    Text(
                                        "${dayName(d)} ${"%02d:%02d".format(slot.cellStartHour, slot.cellStartMinute)}",
                                        style = MaterialTheme.typography.bodySmall,
                                        modifier = Modifier.padding(end = 8.dp),
                                    )
                                    // Removes this day alone from the slot's days; Save applies it.
                                    TextButton(onClick = { days = days - d }) {
                                        Text(str("class_remove_day"))
                                    }
                                }
                            }
                        }
                    } else {
                        // One period: say when it starts.
                        val at = "%02d:%02d".format(slot.cellStartHour, slot.cellStartMinute)
                        // Several sessions reach this branch only when onDelete is null. In that
                        // case no single day is named, and only the time is shown.
                        val onText = if (slot.sessions.size > 1) "" else " · ${dayName(slot.dayOfWeek)}"
                        Text(
                            str("block_starts_at") + " $at" + onText,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                if (days.isEmpty()) {
                    // Nothing is saved while the set is empty. Only the error text appears.
                    noDayPicked = true
                } else {
                    // Days {5,2} become [2,5]. The draft takes day 2 as its dayOfWeek, and the
                    // full list goes to onSave beside it.
                    val ordered = days.sorted()
                    onSave(
                        ClassSessionService.Draft(
                            title = title,
                            room = room,
                            dayOfWeek = ordered.first(),
                            startHour = startH,
                            startMinute = startM,
                            endHour = endH,
                            endMinute = endM,
                        ),
                        ordered,
                    )
                }
            }) { Text(str("dialog_save")) }
        },
        dismissButton = {
            if (onDelete != null) {
                TextButton(onClick = onDismiss) { Text(str("dialog_cancel")) }
            } else {
                TextButton(onClick = onDismiss) { Text(str("dialog_cancel")) }
            }
        },
    )
}
