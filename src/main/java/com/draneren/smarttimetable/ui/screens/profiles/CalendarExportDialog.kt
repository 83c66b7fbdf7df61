/*
 * Shows a Compose alert dialog in which the user picks which kinds of items from a child profile
 * go into a calendar export. Counts are worked out from the profile and today's date. Each type's
 * tick flag starts from whether its count is positive, and the three flags are turned into an
 * IcsExport.Options on every recomposition. Confirming passes those options to onExport, and
 * TypeRow draws each type as a checkbox, a label and a count.
 */
package com.draneren.smarttimetable.ui.screens.profiles

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.draneren.smarttimetable.data.model.ChildProfile
import com.draneren.smarttimetable.util.IcsExport
import java.time.LocalDate

/**
 * The calendar (ICS) export picker. Offers three item types with their counts: a type with
 * nothing to export is still shown, greyed and unticked, so the dialog says what *could* be
 * exported.
 */
@Composable
fun CalendarExportDialog(
    profile: ChildProfile,
    str: (String) -> String,
    onDismiss: () -> Unit,
    onExport: (IcsExport.Options) -> Unit,
) {
    // Keyed on profile, so the counts are worked out again only when the profile changes. The date
    // is read at that moment and is not refreshed while the same profile stays shown.
    val counts = remember(profile) { IcsExport.counts(profile, LocalDate.now().toString()) }

    // Each flag starts ticked only if its type has items; for example, an exams count of 0 leaves
    // exams unticked.
    var tasks by remember { mutableStateOf(counts.tasks > 0) }
    var appointments by remember { mutableStateOf(counts.appointments > 0) }
    var exams by remember { mutableStateOf(counts.exams > 0) }
    // Rebuilt from the current flags on each recomposition, so onExport gets the latest choice.
    val options = IcsExport.Options(tasks, appointments, exams)
    // The confirm button is enabled only while this value is above zero.
    val selected = counts.selected(options)

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onExport(options) }, enabled = selected > 0) {
                Text(str("calendar_export_confirm"))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(str("common_cancel")) }
        },
        title = {
            Text("📅 ${str("calendar_export_title")}", fontWeight = FontWeight.Bold)
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    str("calendar_export_subtitle"),
                    fontSize = 13.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                TypeRow(str("calendar_export_tasks"), counts.tasks, tasks) { tasks = it }
                TypeRow(str("calendar_export_appointments"), counts.appointments, appointments) {
                    appointments = it
                }
                TypeRow(str("calendar_export_exams"), counts.exams, exams) { exams = it }

                // The footer shows the empty message when counts.total() is zero, and the snapshot
                // note otherwise.
                Text(
                    text = if (counts.total() == 0) str("calendar_export_nothing")
                    else str("calendar_export_snapshot_note"),
                    fontSize = 12.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        },
    )
}

/**
 * The label takes the space left between the checkbox and the count, which keeps counts aligned at
 * the row's end.
 */
@Composable
private fun TypeRow(label: String, count: Int, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.fillMaxWidth(),
    ) {
        // A zero count disables the checkbox, so a type with nothing in it cannot be ticked.
        Checkbox(checked = checked, onCheckedChange = onCheckedChange, enabled = count > 0)
        // A zero count also dims the label to onSurfaceVariant, the colour the count always uses.
        Text(
            label,
            fontSize = 15.sp,
            modifier = Modifier.weight(1f),
            color = if (count > 0) MaterialTheme.colorScheme.onSurface
            else MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(
            count.toString(),
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
