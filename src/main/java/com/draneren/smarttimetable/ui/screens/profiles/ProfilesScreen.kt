/*
 * Shows the family's child profiles as cards and makes every change to them through
 * TimetableRepository, while settings and the active child come from PreferencesStore. The list is
 * read into state once, and only reload() refreshes it; that happens after each save, delete,
 * restore or copy, and the same call keeps the stored active child valid. Four nullable state
 * values drive the dialogs: the editor, the delete confirmation, the calendar export and the
 * import choice. A card action or button sets one of them, and its dialog clears it on close.
 * Editing controls appear only when kid mode is off and the parent session is unlocked.
 */
package com.draneren.smarttimetable.ui.screens.profiles

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.draneren.smarttimetable.data.backup.RestoreResult
import com.draneren.smarttimetable.data.local.JsonStorage
import com.draneren.smarttimetable.data.local.PreferencesStore
import com.draneren.smarttimetable.data.model.ChildProfile
import com.draneren.smarttimetable.data.profile.ProfileSelection
import com.draneren.smarttimetable.data.repository.TimetableRepository
import com.draneren.smarttimetable.ui.composables.ScreenHeader
import com.draneren.smarttimetable.ui.icons.ScreenIconSlot
import com.draneren.smarttimetable.util.ExportUtil
import com.draneren.smarttimetable.util.IcsExport
import com.draneren.smarttimetable.util.StringResources
import java.util.UUID

/** Ages the profile editor accepts, as the onboarding walkthrough states them. */
private val AGE_RANGE = 3..99

/**
 * The family's child profiles: list, add, edit, delete (after a confirmation), choose the active
 * child, shortcuts to tasks and chores, JSON export and import (restore or add as a copy) and the
 * calendar (.ics) export. Changes need the parent session unlocked and are hidden in kid mode.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ProfilesScreen(
    onProfileSelected: (String) -> Unit = {},
    onSettingsClick: () -> Unit = {},
    onAboutClick: () -> Unit = {},
    onHelpClick: () -> Unit = {},
    onTasksSelected: (String) -> Unit = {},
    onChoresSelected: (String) -> Unit = {},
) {
    val context = LocalContext.current
    // The store and repository are remembered so that recomposition, which happens on every
    // collected flow change, does not build new instances.
    val prefs = remember { PreferencesStore.getInstance(context) }
    val language by prefs.language.collectAsState()
    val isDarkMode by prefs.darkMode.collectAsState()
    val kidMode by prefs.kidMode.collectAsState()
    val editUnlocked by prefs.editUnlocked.collectAsState()
    val lastProfileId by prefs.lastProfileId.collectAsState()
    val repository = remember { TimetableRepository(JsonStorage(context)) }
    val exportUtil = remember { ExportUtil(context) }

    // Looks strings up in the collected language, so a language change recomposes the screen and
    // every label is read again.
    fun str(key: String): String = StringResources.get(language, key)

    // Read only on first composition; any repository write made here must be followed by reload()
    // or the cards keep showing the old list.
    var profiles by remember { mutableStateOf(repository.getAllProfiles()) }
    fun reload() {
        profiles = repository.getAllProfiles()
        // A deleted or replaced child must not stay the active one.
        prefs.repairLastProfileId(profiles)
    }

    // Both conditions must hold: an unlocked parent session still shows no edit, delete, add or
    // import controls while kid mode is on.
    val canEdit = !kidMode && editUnlocked
    // The card whose id equals this value gets the highlighted border; it is resolved against the
    // current list, so it follows every reload.
    val activeId = ProfileSelection.resolve(lastProfileId, profiles)

    // null = closed; a profile with a blank id = adding a new one.
    var editing by remember { mutableStateOf<ChildProfile?>(null) }
    // Holds the profile waiting for delete confirmation; nothing is removed until the dialog's
    // Delete is pressed.
    var deleting by remember { mutableStateOf<ChildProfile?>(null) }
    // The profile whose calendar export options are being chosen.
    var calendarFor by remember { mutableStateOf<ChildProfile?>(null) }
    // Profiles parsed from a picked file, waiting for the parent to choose restore or copy.
    var imported by remember { mutableStateOf<List<ChildProfile>?>(null) }

    // The picker hands back a null uri when it is cancelled, and then nothing changes.
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        // ExportUtil has already said why with a toast when it returns null.
        if (uri != null) imported = exportUtil.importProfilesFromUri(uri)
    }

    Column(modifier = Modifier.fillMaxSize()) {
        ScreenHeader(
            title = str("profiles_title"),
            isDarkMode = isDarkMode,
            showBackButton = false,
            slot = ScreenIconSlot.PROFILES,
            actions = {
                IconButton(onClick = onHelpClick) { Text("?", fontSize = 20.sp, fontWeight = FontWeight.Bold) }
                IconButton(onClick = onAboutClick) { Icon(Icons.Filled.Info, contentDescription = "About") }
                IconButton(onClick = onSettingsClick) {
                    Icon(Icons.Filled.Settings, contentDescription = str("settings_title"))
                }
            },
        )

        // weight(1f) gives this column the height left under the header, so only the list scrolls
        // and the header stays put.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // With no profiles the two hint lines replace the choose prompt; the add button below
            // still needs canEdit.
            if (profiles.isEmpty()) {
                Text(str("profiles_empty_message"), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                Text(str("profiles_add_your_first"), fontSize = 14.sp, color = Color.Gray)
            } else {
                Text(str("profiles_choose_profile"), fontSize = 14.sp, color = Color.Gray)
            }

            profiles.forEach { profile ->
                val isActive = profile.id == activeId
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            // The choice is stored before navigating, so the next screen and this
                            // card's active border both see the same child.
                            prefs.setLastProfileId(profile.id)
                            onProfileSelected(profile.id)
                        },
                    shape = RoundedCornerShape(16.dp),
                    border = if (isActive) BorderStroke(2.dp, Color(0xFF42A5F5)) else null,
                    colors = CardDefaults.cardColors(),
                ) {
                    Column(Modifier.padding(14.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Box(
                                modifier = Modifier
                                    .size(44.dp)
                                    .clip(CircleShape)
                                    .background(Color(0xFF42A5F5)),
                                contentAlignment = Alignment.Center,
                            ) {
                                // The avatar shows the uppercased first character, for example
                                // "mia" gives "M"; an empty name leaves the circle blank.
                                Text(
                                    profile.name.take(1).uppercase(),
                                    color = Color.White,
                                    fontWeight = FontWeight.Bold,
                                    fontSize = 20.sp,
                                )
                            }
                            Spacer(Modifier.width(12.dp))
                            Column(Modifier.weight(1f)) {
                                Text(profile.name, fontWeight = FontWeight.Bold, fontSize = 17.sp)
                                // Rendered as the child label, a middle dot, the age and the years
                                // label, for example "… · 8 …".
                                Text(
                                    "${str("profiles_child")} · ${profile.age} ${str("profiles_years_old")}",
                                    fontSize = 13.sp,
                                    color = Color.Gray,
                                )
                            }
                        }
                        Spacer(Modifier.height(8.dp))
                        // FlowRow wraps the actions onto further lines when a narrow screen cannot
                        // fit them in one row.
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                            SmallAction(str("profiles_assign_tasks")) {
                                prefs.setLastProfileId(profile.id)
                                onTasksSelected(profile.id)
                            }
                            SmallAction(str("profiles_assign_chores")) {
                                prefs.setLastProfileId(profile.id)
                                onChoresSelected(profile.id)
                            }
                            // Export starts straight away, with no dialog.
                            SmallAction(str("profiles_export_profile")) { exportUtil.exportProfileAsJson(profile) }
                            SmallAction(str("calendar_export_action")) { calendarFor = profile }
                            // Delete only sets deleting; the confirmation dialog below does the
                            // removal.
                            if (canEdit) {
                                SmallAction(str("common_edit")) { editing = profile }
                                SmallAction(str("common_delete"), Color(0xFFE53935)) { deleting = profile }
                            }
                        }
                    }
                }
            }

            if (canEdit) {
                Spacer(Modifier.height(4.dp))
                // A blank id marks the editor as adding. The default age of 8 lies inside
                // AGE_RANGE, so Save turns on as soon as a name is typed.
                Button(
                    onClick = { editing = ChildProfile(id = "", name = "", age = 8) },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("+ ${str("profiles_add_profile")}") }
                OutlinedButton(
                    onClick = { importLauncher.launch(arrayOf("application/json", "*/*")) },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(str("profiles_import_timetable")) }
            }
            Spacer(Modifier.height(12.dp))
        }
    }

    editing?.let { profile ->
        ProfileEditorDialog(
            profile = profile,
            str = ::str,
            onDismiss = { editing = null },
            onSave = { name, age ->
                if (profile.id.isBlank()) {
                    // The new profile is built here without an explicit id, so created.id, read
                    // below, is the one ChildProfile gives it.
                    val created = ChildProfile(name = name, age = age)
                    repository.saveProfile(created)
                    // The first child becomes the active one.
                    if (profiles.isEmpty()) prefs.setLastProfileId(created.id)
                } else {
                    // The stored profile is re-read so that fields changed since the dialog opened
                    // are kept and only name and age are overwritten. The dialog's copy is used if
                    // the id is no longer stored.
                    val current = repository.getProfile(profile.id) ?: profile
                    repository.saveProfile(current.copy(name = name, age = age))
                }
                editing = null
                reload()
            },
        )
    }

    // After the delete, reload() also runs repairLastProfileId, so a deleted active child does not
    // stay selected.
    deleting?.let { profile ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            title = { Text(str("profiles_delete_confirm_title")) },
            text = { Text(str("profiles_delete_confirm_message")) },
            confirmButton = {
                TextButton(onClick = {
                    repository.deleteProfile(profile.id)
                    deleting = null
                    reload()
                }) { Text(str("common_delete"), color = Color(0xFFE53935)) }
            },
            dismissButton = { TextButton(onClick = { deleting = null }) { Text(str("common_cancel")) } },
        )
    }

    // calendarFor is cleared before the export runs, so the dialog is closed by the time the share
    // chooser opens.
    calendarFor?.let { profile ->
        CalendarExportDialog(
            profile = profile,
            str = ::str,
            onDismiss = { calendarFor = null },
            onExport = { options ->
                calendarFor = null
                exportUtil.exportProfileAsIcs(
                    profile,
                    options,
                    IcsExport.Labels(
                        calendarName = profile.name,
                        duePrefix = str("calendar_export_summary_due"),
                        workPrefix = str("calendar_export_summary_work"),
                        examPrefix = str("calendar_export_summary_exam"),
                        withWhom = str("calendar_export_with"),
                    ),
                    str("calendar_export_chooser"),
                )
            },
        )
    }

    imported?.let { incoming ->
        AlertDialog(
            onDismissRequest = { imported = null },
            title = { Text(str("profiles_import_choose_title")) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The count fills the message's format placeholder; for three imported
                    // profiles it receives 3.
                    Text(String.format(str("profiles_import_choose_message"), incoming.size))
                    Text(str("profiles_import_restore_desc"), fontSize = 13.sp, color = Color.Gray)
                    Text(str("profiles_import_copy_desc"), fontSize = 13.sp, color = Color.Gray)
                }
            },
            confirmButton = {
                Row {
                    // On Failure the list is not reloaded and only the reason is shown as a long
                    // toast; on Success reload() picks up the restored profiles and repairs the
                    // active child.
                    TextButton(onClick = {
                        imported = null
                        when (val result = repository.restoreProfiles(incoming)) {
                            is RestoreResult.Success -> reload()
                            is RestoreResult.Failure ->
                                Toast.makeText(context, result.reason, Toast.LENGTH_LONG).show()
                        }
                    }) { Text(str("profiles_import_restore")) }
                    // Because each copy gets a fresh random id, importing the same file twice adds
                    // two separate sets of children.
                    TextButton(onClick = {
                        imported = null
                        // A copy is a new child: a fresh id and no sync history, so nothing on
                        // this phone is touched.
                        incoming.forEach { profile ->
                            repository.saveProfile(
                                profile.copy(
                                    id = UUID.randomUUID().toString(),
                                    revisionCounter = 0L,
                                    revisionDeviceId = null,
                                    updatedAt = 0L,
                                    syncConflicts = emptyList(),
                                )
                            )
                        }
                        reload()
                    }) { Text(str("profiles_import_copy")) }
                }
            },
            dismissButton = { TextButton(onClick = { imported = null }) { Text(str("common_cancel")) } },
        )
    }
}

/**
 * Compact text action used for every card button; Delete passes its own colour in place of the
 * default.
 */
@Composable
private fun SmallAction(label: String, color: Color = Color(0xFF1E88E5), onClick: () -> Unit) {
    TextButton(onClick = onClick) { Text(label, fontSize = 12.sp, color = color) }
}

/** Name and age of a new or existing child; Save stays off until both are valid. */
@Composable
private fun ProfileEditorDialog(
    profile: ChildProfile,
    str: (String) -> String,
    onDismiss: () -> Unit,
    onSave: (String, Int) -> Unit,
) {
    // The fields are seeded once from the profile. The dialog leaves composition whenever editing
    // becomes null, so each opening starts from the profile again.
    var name by remember { mutableStateOf(profile.name) }
    var ageText by remember { mutableStateOf(profile.age.toString()) }
    // An empty or whitespace-only field parses to null, which disables Save and marks the field as
    // an error.
    val age = ageText.trim().toIntOrNull()
    // For example "2" parses but is below 3, so Save stays off; "12" passes.
    val valid = name.isNotBlank() && age != null && age in AGE_RANGE

    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(str(if (profile.id.isBlank()) "profiles_add_profile" else "profiles_edit_profile"))
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text(str("profiles_name_label")) },
                    singleLine = true,
                )
                // Digits only and at most two of them, so typing or pasting "1a05" leaves "10";
                // the two-digit limit matches the range's upper end of 99.
                OutlinedTextField(
                    value = ageText,
                    onValueChange = { ageText = it.filter(Char::isDigit).take(2) },
                    label = { Text(str("profiles_age_label")) },
                    singleLine = true,
                    isError = age == null || age !in AGE_RANGE,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                )
            }
        },
        confirmButton = {
            TextButton(onClick = { age?.let { onSave(name.trim(), it) } }, enabled = valid) {
                // The confirm click passes the trimmed name, so " Mia " is saved as "Mia"; the
                // age?.let guard skips the call when the age did not parse.
                Text(str("common_save"))
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(str("common_cancel")) } },
    )
}
