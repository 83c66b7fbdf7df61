/*
 * Shows one profile's appointments in a lazy list, upcoming section first and past section second,
 * and lets the user add, edit and delete them through dialogs. Preferences supply the language,
 * dark mode, kid mode and the edit lock, and editing is allowed only when it is unlocked and kid
 * mode is off. The view model is loaded with the profile id, and its upcoming() and past() lists
 * are read once a profile is present. Two state holders drive the dialogs: editor holds the
 * appointment being drafted and confirmDelete the one awaiting confirmation, and setting either to
 * null closes its dialog. Saving calls addAppointment or updateAppointment, depending on whether
 * the draft's id is already in the profile.
 */
package com.draneren.smarttimetable.ui.screens.appointments

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.draneren.smarttimetable.data.local.PreferencesStore
import com.draneren.smarttimetable.data.model.Appointment
import com.draneren.smarttimetable.ui.composables.AddKind
import com.draneren.smarttimetable.ui.composables.AddSpeedDial
import com.draneren.smarttimetable.ui.composables.ScreenHeader
import com.draneren.smarttimetable.ui.icons.ScreenIconSlot
import com.draneren.smarttimetable.ui.screens.tasks.formatHm
import com.draneren.smarttimetable.ui.screens.tasks.isoPlusDays
import com.draneren.smarttimetable.ui.screens.tasks.parseHm
import com.draneren.smarttimetable.util.IsoDate

/**
 * The appointments of one profile: upcoming first, then past ones, with an editor dialog.
 * Adding asks [onRequestUnlockForAdd] while editing is locked; [openComposeDefault] opens the
 * editor on launch. [onNavigateToTasks] and [onNavigateToChores] open those screens' editors.
 */
@Composable
fun AppointmentsScreen(
    profileId: String,
    viewModel: AppointmentsViewModel,
    onBackClick: () -> Unit,
    onNavigateToTasks: () -> Unit,
    onNavigateToChores: () -> Unit,
    onRequestUnlockForAdd: (AddKind) -> Unit,
    openComposeDefault: Boolean = false,
) {
    val context = LocalContext.current
    // The store is fetched once for this screen. Its flows are collected below, so a change of
    // language or any of the modes recomposes the screen.
    val prefs = remember { PreferencesStore.getInstance(context) }
    val languageState = prefs.language.collectAsState()
    val isDarkMode by prefs.darkMode.collectAsState()
    val kidMode by prefs.kidMode.collectAsState()
    val editUnlocked by prefs.editUnlocked.collectAsState()
    // Built from the language State object rather than from its current value, and remembered
    // against that object, so it is not rebuilt when only the language value changes.
    val str = remember(languageState) { StrReference(languageState) }

    // Reloads whenever profileId changes. Until the view model publishes a profile, profile stays
    // null, which keeps both lists empty and holds back the open-on-launch effect.
    LaunchedEffect(profileId) { viewModel.loadProfile(profileId) }
    val profile by viewModel.profile.collectAsState()

    // Kid mode blocks editing even after an unlock. This one flag gates the add menu, taps on
    // cards, the delete buttons and the editor opened on launch.
    val canEdit = editUnlocked && !kidMode
    // A non-null value shows the editor dialog. It holds either a fresh draft from
    // newAppointment() or an existing appointment taken from the list.
    var editor by remember { mutableStateOf<Appointment?>(null) }
    // Saved across activity recreation, so the editor requested by openComposeDefault opens only
    // once and not again after a rotation.
    var composeConsumed by rememberSaveable { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf<Appointment?>(null) }

    // A draft for today from 16:00 to 17:00, stored as 16 * 60 = 960 and 17 * 60 = 1020 minutes
    // after midnight.
    fun newAppointment() = Appointment(date = viewModel.todayString(), startMinutes = 16 * 60, endMinutes = 17 * 60)

    // While editing is locked, the requested kind is handed to the unlock request and nothing
    // opens here. When it is unlocked, an appointment opens the local editor and the other two
    // kinds leave for their own screens.
    fun startAdd(kind: AddKind) {
        if (!canEdit) {
            onRequestUnlockForAdd(kind)
            return
        }
        when (kind) {
            AddKind.APPOINTMENT -> editor = newAppointment()
            AddKind.TASK -> onNavigateToTasks()
            AddKind.CHORE -> onNavigateToChores()
        }
    }

    // Keyed on all three inputs, so it runs again when editing becomes allowed or the profile
    // arrives. Once it has opened the editor, composeConsumed keeps it from opening again.
    LaunchedEffect(openComposeDefault, canEdit, profile != null) {
        if (openComposeDefault && !composeConsumed && canEdit && profile != null) {
            composeConsumed = true
            editor = newAppointment()
        }
    }

    // Read only while a profile is loaded. Before that both lists are empty, so the empty-state
    // row shows.
    val upcoming = profile?.let { viewModel.upcoming() }.orEmpty()
    val past = profile?.let { viewModel.past() }.orEmpty()

    Column(Modifier.fillMaxSize()) {
        ScreenHeader(
            title = str("appointments_title"),
            onBack = onBackClick,
            isDarkMode = isDarkMode,
            slot = ScreenIconSlot.APPOINTMENTS,
            actions = {
                AddSpeedDial(
                    current = AddKind.APPOINTMENT,
                    str = str,
                    onNewTask = { startAdd(AddKind.TASK) },
                    onNewChore = { startAdd(AddKind.CHORE) },
                    onNewAppointment = { startAdd(AddKind.APPOINTMENT) },
                    locked = !canEdit,
                )
            }
        )
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The placeholder appears only when both sections are empty. A profile with only past
            // appointments shows the past section and no placeholder.
            if (upcoming.isEmpty() && past.isEmpty()) {
                item {
                    Text(
                        "📅 ${str("appointments_none")}",
                        modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp),
                        color = Color.Gray
                    )
                }
            }
            // Both sections go through one loop, and a section with no entries gets neither a
            // header nor items. The section key serves as the string key for the header, as that
            // header's item key, and as the test that marks cards as past.
            listOf("appointments_upcoming" to upcoming, "appointments_past" to past).forEach { (key, list) ->
                if (list.isNotEmpty()) {
                    item(key = key) {
                        Text(str(key), fontWeight = FontWeight.Bold, fontSize = 16.sp, modifier = Modifier.padding(top = 8.dp))
                    }
                    // Cards are keyed by appointment id, so each row keeps its identity when the
                    // lists change order.
                    items(list, key = { it.id }) { appointment ->
                        AppointmentCard(
                            appointment = appointment,
                            isPast = key == "appointments_past",
                            canEdit = canEdit,
                            str = str,
                            onEdit = { editor = appointment },
                            onDelete = { confirmDelete = appointment },
                        )
                    }
                }
            }
        }
    }

    // isNew is true when the draft's id is not in the profile's list, which is the case for a
    // draft made by newAppointment().
    editor?.let { appointment ->
        AppointmentEditorDialog(
            appointment = appointment,
            isNew = profile?.appointments.orEmpty().none { it.id == appointment.id },
            today = viewModel.todayString(),
            str = str,
            onDismiss = { editor = null },
            onSave = { a ->
                if (profile?.appointments.orEmpty().any { it.id == a.id }) {
                    // An id already in the profile means an edit, so the update is addressed by
                    // that id.
                    viewModel.updateAppointment(a.id, a.title, a.date, a.startMinutes, a.endMinutes, a.location, a.withWhom, a.notes, a.reminderMinutesBefore)
                } else {
                    // Otherwise the draft is a new appointment. Its fields are passed but its id
                    // is not.
                    viewModel.addAppointment(a.title, a.date, a.startMinutes, a.endMinutes, a.location, a.withWhom, a.notes, a.reminderMinutesBefore)
                }
                editor = null
            }
        )
    }

    // Only the confirm button deletes. Dismissing or cancelling just clears confirmDelete.
    confirmDelete?.let { appointment ->
        AlertDialog(
            onDismissRequest = { confirmDelete = null },
            title = { Text(str("appointment_delete_confirm")) },
            text = { Text(appointment.title) },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.deleteAppointment(appointment.id)
                    confirmDelete = null
                }) { Text(str("common_delete"), color = Color(0xFFE53935)) }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = null }) { Text(str("common_cancel")) } }
        )
    }
}

/**
 * One row of the list. A tap opens the editor only when canEdit is true, and past entries get a
 * half-transparent background and a gray title.
 */
@Composable
private fun AppointmentCard(
    appointment: Appointment,
    isPast: Boolean,
    canEdit: Boolean,
    str: (String) -> String,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
) {
    Card(
        modifier = Modifier.fillMaxWidth().clickable(enabled = canEdit, onClick = onEdit),
        colors = CardDefaults.cardColors(
            containerColor = if (isPast) MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
            else MaterialTheme.colorScheme.surfaceVariant
        )
    ) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(appointment.title, fontWeight = FontWeight.SemiBold, color = if (isPast) Color.Gray else Color.Unspecified)
                Text("${appointment.date} · ${appointment.timeRangeLabel()}", fontSize = 13.sp, color = Color.Gray)
                // Optional parts are left out when absent and joined with two spaces. An
                // appointment with a companion and a location but no reminder shows "👤 …  📍 …",
                // and one with none of the three skips the line entirely.
                val details = listOfNotNull(
                    appointment.withWhom?.let { "👤 $it" },
                    appointment.location?.let { "📍 $it" },
                    if (appointment.wantsReminder()) "🔔 ${Appointment.formatDuration(appointment.reminderMinutesBefore)}" else null,
                )
                if (details.isNotEmpty()) Text(details.joinToString("  "), fontSize = 12.sp)
                appointment.notes?.let { Text(it, fontSize = 12.sp, color = Color.Gray) }
            }
            // While editing is locked, the delete button is not drawn at all rather than drawn
            // disabled.
            if (canEdit) TextButton(onClick = onDelete) { Text(str("common_delete"), color = Color(0xFFE53935)) }
        }
    }
}

/**
 * Edits copies of the appointment's fields in local state and hands a copy of the appointment to
 * onSave. Nothing is written until Save is pressed. The fields are remembered without keys, so
 * they take their values from the appointment passed when the dialog first appears.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun AppointmentEditorDialog(
    appointment: Appointment,
    isNew: Boolean,
    today: String,
    str: (String) -> String,
    onDismiss: () -> Unit,
    onSave: (Appointment) -> Unit,
) {
    var title by remember { mutableStateOf(appointment.title) }
    var date by remember { mutableStateOf(appointment.date) }
    var startText by remember { mutableStateOf(formatHm(appointment.startMinutes)) }
    // Falls back to 60 minutes when the stored duration is zero or negative.
    var duration by remember { mutableStateOf(appointment.durationMinutes().takeIf { it > 0 } ?: 60) }
    var withWhom by remember { mutableStateOf(appointment.withWhom.orEmpty()) }
    var location by remember { mutableStateOf(appointment.location.orEmpty()) }
    var notes by remember { mutableStateOf(appointment.notes.orEmpty()) }
    var remind by remember { mutableStateOf(appointment.reminderMinutesBefore) }
    // start is null while the typed text does not parse. That marks the start field as an error
    // and disables Save.
    val start = parseHm(startText)
    // The appointment stays within its day: it ends at 24:00 at the latest.
    val end = start?.let { (it + duration).coerceAtMost(24 * 60) }
    // Save requires a non-blank title, a parsed start, and a trimmed date that Appointment.isValid
    // accepts together with the times. For the clamp above: a start of 23:30 is 1410 minutes, plus
    // 60 gives 1470, which is cut to 1440. Because Save is enabled only when this holds, the
    // fallbacks to 0 for start and end in the saved copy are never used.
    val valid = title.isNotBlank() && start != null && end != null && Appointment.isValid(date.trim(), start, end)
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (isNew) str("appointment_new") else str("appointment_edit"), fontWeight = FontWeight.Bold) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                OutlinedTextField(value = title, onValueChange = { title = it }, label = { Text(str("appointment_what")) }, singleLine = true, modifier = Modifier.fillMaxWidth())
                // The error mark checks only the date format, on the trimmed text, and the date is
                // also saved trimmed.
                OutlinedTextField(
                    value = date, onValueChange = { date = it }, label = { Text(str("time_schedule")) },
                    placeholder = { Text("yyyy-MM-dd") }, isError = !IsoDate.isValid(date.trim()), singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Quick picks for today and the following day. A chip shows as selected only
                    // when the typed date equals that value exactly.
                    listOf(today to "time_today", isoPlusDays(today, 1) to "time_tomorrow").forEach { (value, key) ->
                        FilterChip(selected = date == value, onClick = { date = value }, label = { Text(str(key)) })
                    }
                }
                OutlinedTextField(
                    value = startText, onValueChange = { startText = it }, label = { Text(str("time_start")) },
                    isError = start == null, singleLine = true
                )
                Text(str("appointment_duration"), fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 8.dp))
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // If the stored duration matches none of the presets, no chip is selected, but
                    // that duration is kept until a chip is tapped.
                    Appointment.DURATION_PRESETS.forEach { minutes ->
                        FilterChip(selected = duration == minutes, onClick = { duration = minutes }, label = { Text(Appointment.formatDuration(minutes)) })
                    }
                }
                OutlinedTextField(value = withWhom, onValueChange = { withWhom = it }, label = { Text(str("appointment_with")) }, singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(value = location, onValueChange = { location = it }, label = { Text(str("appointment_location")) }, singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(value = notes, onValueChange = { notes = it }, label = { Text(str("appointment_notes")) }, modifier = Modifier.fillMaxWidth())
                Text(str("appointment_remind_before"), fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 8.dp))
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // A preset of 0 is labelled as no reminder instead of as a duration.
                    Appointment.REMINDER_PRESETS.forEach { minutes ->
                        FilterChip(
                            selected = remind == minutes,
                            onClick = { remind = minutes },
                            label = { Text(if (minutes == 0) str("appointment_remind_none") else Appointment.formatDuration(minutes)) }
                        )
                    }
                }
            }
        },
        confirmButton = {
            TextButton(enabled = valid, onClick = {
                onSave(
                    appointment.copy(
                        title = title, date = date.trim(), startMinutes = start ?: 0, endMinutes = end ?: 0,
                        withWhom = withWhom, location = location, notes = notes, reminderMinutesBefore = remind
                    )
                )
            }) { Text(str("common_save"), fontWeight = FontWeight.Bold) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(str("common_cancel")) } }
    )
}
