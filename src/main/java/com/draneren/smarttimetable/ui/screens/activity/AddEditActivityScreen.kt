package com.draneren.smarttimetable.ui.screens.activity

import android.app.TimePickerDialog
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.draneren.smarttimetable.data.local.PreferencesStore
import com.draneren.smarttimetable.data.model.Category
import com.draneren.smarttimetable.ui.composables.ScreenHeader
import com.draneren.smarttimetable.ui.icons.ScreenIconSlot
import com.draneren.smarttimetable.util.StringResources

@Composable
fun AddEditActivityScreen(
    profileId: String,
    activityId: String? = null,
    viewModel: ActivityViewModel = viewModel(),
    onSaved: () -> Unit = {},
    onDeleted: () -> Unit = {},
    onLockedOut: () -> Unit = {}
) {
    val context = LocalContext.current
    val prefStore = remember { PreferencesStore.getInstance(context) }
    val kidMode by prefStore.kidMode.collectAsState()
    val editUnlocked by prefStore.editUnlocked.collectAsState()
    val isDarkMode by prefStore.darkMode.collectAsState()
    val language by prefStore.language.collectAsState()

    // Kid mode / locked access guard — if locked, redirect immediately
    LaunchedEffect(kidMode, editUnlocked) {
        if (kidMode || !editUnlocked) {
            // The callback can fire more than once if the flags change again, so it should cope
            // with being called after navigation has already begun.
            onLockedOut()  // Navigate back/out
        }
    }

    val title by viewModel.title.collectAsState()
    val category by viewModel.category.collectAsState()
    val subject by viewModel.subject.collectAsState()
    val notes by viewModel.notes.collectAsState()
    val startHour by viewModel.startHour.collectAsState()
    val startMinute by viewModel.startMinute.collectAsState()
    val endHour by viewModel.endHour.collectAsState()
    val endMinute by viewModel.endMinute.collectAsState()
    val dayOfWeek by viewModel.dayOfWeek.collectAsState()
    val originalDay by viewModel.originalDayOfWeek.collectAsState()
    val reminderEnabled by viewModel.reminderEnabled.collectAsState()
    val timeLocked by viewModel.timeLocked.collectAsState()
    val isRecurring by viewModel.isRecurring.collectAsState()

    val selectedDays by viewModel.selectedDays.collectAsState()
    // Editing is decided only by whether an id was passed, not by whether loading succeeded.
    val isEditing = activityId != null

    // Cached per profileId so the lookup is not repeated on every recomposition.
    val profileName = remember(profileId) { viewModel.getProfileName(profileId) }

    // Index 0 is Monday and index 6 is Sunday, so a day number d (1 = Monday .. 7 = Sunday) maps
    // to dayNames[d - 1]; the day grids below rely on this order.
    val dayNames = listOf(
        str(language, "day_mon"), str(language, "day_tue"), str(language, "day_wed"), str(language, "day_thu"),
        str(language, "day_fri"), str(language, "day_sat"), str(language, "day_sun")
    )
    // Indexed the same way as dayNames; dayFullNames[movingFrom - 1] and dayFullNames[dayOfWeek -
    // 1] assume both values are in 1..7, or the lookup throws.
    val dayFullNames = listOf(
        str(language, "day_monday"), str(language, "day_tuesday"), str(language, "day_wednesday"), str(language, "day_thursday"),
        str(language, "day_friday"), str(language, "day_saturday"), str(language, "day_sunday")
    )

    // ── Dialog state ────────────────────────────────────────────
    var showConflictDialog by remember { mutableStateOf(false) }
    var conflictMessage by remember { mutableStateOf("") }
    var showDeleteDialog by remember { mutableStateOf(false) }

    // Keyed on activityId so a different id reloads the form; with a null id nothing is loaded and
    // the form keeps whatever state the view model already holds.
    LaunchedEffect(activityId) {
        if (activityId != null) {
            viewModel.loadActivity(profileId, activityId)
        }
    }

    Column(
        modifier = Modifier.fillMaxSize()
    ) {
        // ── Header ───────────────────────────────────────────
        ScreenHeader(
            label = if (isEditing) str(language, "activity_edit_activity") else str(language, "activity_add_activity"),
            onBackClick = onSaved,
            isDarkMode = isDarkMode,
            profileName = profileName,
            screenIcon = ScreenIconSlot.ACTIVITY_EDITOR
        )

        // ── Form ─────────────────────────────────────────────
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 8.dp)
        ) {
            Spacer(modifier = Modifier.height(12.dp))

            OutlinedTextField(
                value = title,
                onValueChange = viewModel::updateTitle,
                modifier = Modifier.fillMaxWidth(),
                label = { Text(str(language, "activity_title_label")) },
                singleLine = true,
                shape = RoundedCornerShape(12.dp)
            )

            Spacer(modifier = Modifier.height(12.dp))
            Text(str(language, "activity_category_label"), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Spacer(modifier = Modifier.height(4.dp))

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                Category.entries.forEach { cat ->
                    val isSelected = cat == category
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(20.dp))
                            .background(Color(if (isSelected) cat.colorHex else 0xFFE0E0E0))
                            .clickable { viewModel.updateCategory(cat) }
                            .padding(horizontal = 14.dp, vertical = 8.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(categoryIcon(cat), fontSize = 14.sp)
                            Spacer(modifier = Modifier.width(4.dp))
                            Text(
                                StringResources.getCategoryName(language, cat.name),
                                fontSize = 12.sp, fontWeight = FontWeight.Medium,
                                color = if (isSelected) Color.White else Color.DarkGray
                            )
                        }
                    }
                }
            }

            // Recomputed from the current category, so switching category can hide the subject
            // field while the subject text held by the view model stays as it was.
            val subcategories = Category.subcategoriesFor(category)
            // The free-text subject field sits inside this block, so categories without
            // subcategories offer no way to enter a subject here.
            if (subcategories.isNotEmpty()) {
                Spacer(modifier = Modifier.height(16.dp))
                Text(
                    text = str(language, "activity_subcategory"),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = if (isDarkMode) Color(0xFFBBBBBB) else Color(0xFF555555)
                )
                Spacer(modifier = Modifier.height(6.dp))
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    subcategories.forEach { sub ->
                        val isSub = subject.equals(sub, ignoreCase = true)
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(16.dp))
                                .background(if (isSub) Color(category.colorHex).copy(alpha = 0.8f) else Color(0xFFEEEEEE))
                                .clickable { viewModel.updateSubject(if (isSub) "" else sub) }
                                .padding(horizontal = 12.dp, vertical = 6.dp)
                        ) {
                            Text(sub, fontSize = 12.sp, fontWeight = FontWeight.Medium, color = if (isSub) Color.White else Color(0xFF444444))
                        }
                    }
                }
                Spacer(modifier = Modifier.height(8.dp))
                OutlinedTextField(
                    value = subject,
                    onValueChange = viewModel::updateSubject,
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(str(language, "activity_subject_label")) },
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp)
                )
            }

            Spacer(modifier = Modifier.height(12.dp))
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(
                    containerColor = if (isRecurring) Color(0xFFE3F2FD) else Color(0xFFF5F5F5)
                )
            ) {
                Column(modifier = Modifier.padding(12.dp)) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(str(language, "activity_recurring"), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                        Switch(checked = isRecurring, onCheckedChange = viewModel::updateRecurring)
                    }
                    if (isRecurring) {
                        Spacer(modifier = Modifier.height(8.dp))
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(6.dp)
                        ) {
                            dayNames.forEachIndexed { index, name ->
                                val day = index + 1
                                // Recurring mode toggles day numbers in a set, so several days can
                                // be chosen; single-day mode below uses dayOfWeek and allows
                                // exactly one.
                                val isDaySelected = day in selectedDays
                                Box(
                                    modifier = Modifier
                                        .weight(1f)
                                        .clip(RoundedCornerShape(12.dp))
                                        .background(if (isDaySelected) Color(0xFF42A5F5) else Color(0xFFE0E0E0))
                                        .clickable { viewModel.toggleDay(day) }
                                        .padding(vertical = 12.dp),
                                    contentAlignment = Alignment.Center
                                ) {
                                    Text(
                                        name, fontSize = 13.sp, fontWeight = FontWeight.Medium,
                                        color = if (isDaySelected) Color.White else if (isDarkMode) Color.Gray else Color.DarkGray
                                    )
                                }
                            }
                        }
                    }
                }
            }

            // The single-day picker is hidden while recurring, so dayOfWeek is not editable here
            // in that mode.
            if (!isRecurring) {
                Spacer(modifier = Modifier.height(12.dp))
                // Set only while an edited activity is being moved away from its original day
                val movingFrom = originalDay?.takeIf { it != dayOfWeek }
                Text(
                    text = if (movingFrom != null) {
                        str(language, "activity_moving_day")
                            .replace("{from}", dayFullNames[movingFrom - 1])
                            .replace("{to}", dayFullNames[dayOfWeek - 1])
                    } else if (isEditing && originalDay != null) {
                        // The !! is needed because originalDay is a delegated state property and
                        // cannot be smart-cast; the null check just above guards it.
                        str(language, "activity_editing_day").replace("{day}", dayFullNames[originalDay!! - 1])
                    } else {
                        str(language, "activity_day")
                    },
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = if (movingFrom != null) Color(0xFFC62828) else Color.Unspecified
                )
                // The move hint and warning only make sense for an existing activity with a known
                // original day, so new activities show only the plain day label.
                if (isEditing && originalDay != null) {
                    Spacer(modifier = Modifier.height(2.dp))
                    Text(
                        text = if (movingFrom != null) {
                            str(language, "activity_move_warning").replace("{from}", dayFullNames[movingFrom - 1])
                        } else {
                            str(language, "activity_day_move_hint")
                        },
                        fontSize = 11.sp,
                        color = if (movingFrom != null) Color(0xFFC62828) else Color.Gray
                    )
                }
                Spacer(modifier = Modifier.height(8.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    dayNames.forEachIndexed { index, name ->
                        val day = index + 1
                        val isDaySelected = day == dayOfWeek
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .clip(RoundedCornerShape(12.dp))
                                .background(Color(if (isDaySelected) 0xFF42A5F5 else 0xFFE0E0E0))
                                .clickable { viewModel.updateDayOfWeek(day) }
                                .padding(vertical = 12.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                name, fontSize = 13.sp, fontWeight = FontWeight.Medium,
                                color = if (isDaySelected) Color.White else Color.DarkGray
                            )
                        }
                    }
                }
            }

            Spacer(modifier = Modifier.height(12.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(str(language, "time_start"), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(modifier = Modifier.height(8.dp))
                    // The dialog opens at the currently stored start time and uses 24-hour mode;
                    // the result goes straight to the view model with no check against the end
                    // time here.
                    OutlinedButton(
                        onClick = {
                            TimePickerDialog(
                                context,
                                { _, hour, minute -> viewModel.updateStartTime(hour, minute) },
                                startHour, startMinute, true
                            ).show()
                        },
                        modifier = Modifier.fillMaxWidth().height(52.dp),
                        shape = RoundedCornerShape(12.dp)
                    ) {
                        // Hours are not zero-padded and minutes are, so 9:05 shows as "9:05" and
                        // 14:30 as "14:30".
                        Text(
                            "$startHour:${"%02d".format(startMinute)}",
                            color = if (isDarkMode) Color.White else Color.DarkGray
                        )
                    }
                }
                Column(modifier = Modifier.weight(1f)) {
                    Text(str(language, "time_end"), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(modifier = Modifier.height(8.dp))
                    // Same setup as the start picker; any ordering or overlap check has to happen
                    // in the view model or on save.
                    OutlinedButton(
                        onClick = {
                            TimePickerDialog(
                                context,
                                { _, hour, minute -> viewModel.updateEndTime(hour, minute) },
                                endHour, endMinute, true
                            ).show()
                        },
                        modifier = Modifier.fillMaxWidth().height(52.dp),
                        shape = RoundedCornerShape(12.dp)
                    ) {
                        Text(
                            "$endHour:${"%02d".format(endMinute)}",
                            color = if (isDarkMode) Color.White else Color.DarkGray
                        )
                    }
                }
            }

            Spacer(modifier = Modifier.height(12.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(str(language, "activity_reminder"), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                Switch(checked = reminderEnabled, onCheckedChange = viewModel::updateReminderEnabled)
            }

            Spacer(modifier = Modifier.height(8.dp))
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(
                    containerColor = if (timeLocked) Color(0xFFFFF3E0) else Color(0xFFF5F5F5)
                )
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(12.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        str(language, "activity_time_locked"), fontSize = 14.sp,
                        color = if (isDarkMode) Color.Gray else Color.DarkGray
                    )
                    Switch(checked = timeLocked, onCheckedChange = viewModel::updateTimeLocked)
                }
            }

            Spacer(modifier = Modifier.height(16.dp))
            OutlinedTextField(
                value = notes,
                onValueChange = viewModel::updateNotes,
                modifier = Modifier.fillMaxWidth().heightIn(min = 80.dp),
                label = { Text(str(language, "activity_notes_label")) },
                maxLines = 4,
                shape = RoundedCornerShape(12.dp)
            )

            Spacer(modifier = Modifier.height(32.dp))
            Button(
                onClick = {
                    viewModel.save(profileId, onSaved = onSaved, onConflict = { message ->
                        conflictMessage = message
                        showConflictDialog = true
                    })
                },
                modifier = Modifier.fillMaxWidth().height(56.dp),
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF42A5F5))
            ) {
                Text(
                    if (isEditing) str(language, "activity_save")
                    else if (isRecurring) "${str(language, "activity_add")} (${selectedDays.size})"
                    else str(language, "activity_add"),
                    fontWeight = FontWeight.SemiBold
                )
            }

            if (isEditing) {
                Spacer(modifier = Modifier.height(12.dp))
                OutlinedButton(
                    onClick = { showDeleteDialog = true },
                    modifier = Modifier.fillMaxWidth().height(56.dp),
                    shape = RoundedCornerShape(16.dp),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = Color(0xFFE53935))
                ) {
                    Text(str(language, "activity_delete"))
                }
            }
        }
    }

    // The dialogs are drawn outside the form Column so they overlay the whole screen and do not
    // scroll with the form.
    if (showConflictDialog) {
        AlertDialog(
            onDismissRequest = { showConflictDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    showConflictDialog = false
                    viewModel.save(profileId, onSaved = onSaved, force = true)
                }) {
                    Text(str(language, "activity_save_anyway"))
                }
            },
            dismissButton = {
                TextButton(onClick = { showConflictDialog = false }) {
                    Text(str(language, "cancel"))
                }
            },
            title = { Text(str(language, "activity_conflict_title")) },
            text = {
                Text(conflictMessage, color = if (isDarkMode) Color.LightGray else Color.DarkGray)
            }
        )
    }

    if (showDeleteDialog) {
        // Read when the dialog is shown, and the same value picks the button label, the message
        // and the deleteAll flag, so all three always agree.
        val isRecurringEdit = viewModel.isEditingRecurring()
        AlertDialog(
            onDismissRequest = { showDeleteDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    showDeleteDialog = false
                    viewModel.delete(profileId, deleteAll = isRecurringEdit, onDeleted = onDeleted)
                }) {
                    Text(
                        str(language, if (isRecurringEdit) "activity_delete_all" else "activity_delete"),
                        color = Color(0xFFE53935)
                    )
                }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteDialog = false }) {
                    Text(str(language, "cancel"))
                }
            },
            title = { Text(str(language, "activity_delete_title")) },
            text = {
                Text(str(language, if (isRecurringEdit) "activity_delete_recurring_message" else "activity_delete_message"))
            }
        )
    }
}
