/*
 * Renders the form that creates or edits one activity for a profile. Every field is read from
 * ActivityViewModel's state flows and each edit goes back through a small top-level callback.
 * PreferencesStore supplies kid mode, the edit-unlock flag, dark mode and language, and either
 * lock condition triggers onLockedOut. When an activityId is passed, loadActivity fills the view
 * model, the wording switches to edit mode and a delete button appears. Saving goes through
 * onSaveClick: success calls onSaved, a conflict opens a dialog whose save-anyway button calls
 * saveActivity again with true, and delete offers one copy or all copies for a recurring edit.
 */
package com.draneren.smarttimetable.ui.screens.activity

import android.app.TimePickerDialog
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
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
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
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
import com.draneren.smarttimetable.ui.theme.DarkSurfaceElevated
import com.draneren.smarttimetable.util.Language
import com.draneren.smarttimetable.util.StringResources
import java.util.Locale

/**
 * Form values are only read here. Each change goes out through a view-model update call and comes
 * back through the collected flows. The two dialog flags and the conflict text are local
 * remembered state. onSaved is also the header's back action, so leaving by back and leaving after
 * a successful save take the same route.
 */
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
    // remember keeps one store reference across recompositions instead of calling getInstance on
    // every pass.
    val prefStore = remember { PreferencesStore.getInstance(context) }
    val kidMode by prefStore.kidMode.collectAsState()
    val editUnlocked by prefStore.editUnlocked.collectAsState()
    // Dark mode and language are kept as State objects besides the delegated values, so the helper
    // composables below can read the current value themselves when they draw.
    val darkModeState = prefStore.darkMode.collectAsState()
    val isDarkMode by darkModeState
    val languageState = prefStore.language.collectAsState()
    val language by languageState

    // Kid mode / locked access guard — if locked, redirect immediately
    LaunchedEffect(kidMode, editUnlocked) {
        // The effect restarts whenever either flag changes. Switching kid mode on or relocking
        // editing while the screen is open therefore also calls onLockedOut, not only a locked
        // state on first entry.
        if (kidMode || !editUnlocked) {
            onLockedOut()  // Navigate back/out
        }
    }

    val title by viewModel.title.collectAsState()
    val category by viewModel.category.collectAsState()
    val subject by viewModel.subject.collectAsState()
    val notes by viewModel.notes.collectAsState()
    // The time parts stay as State objects because the picker and label helpers take State and
    // read .value at the moment they run, for example when a time button is tapped.
    val startHourState = viewModel.startHour.collectAsState()
    val startMinuteState = viewModel.startMinute.collectAsState()
    val endHourState = viewModel.endHour.collectAsState()
    val endMinuteState = viewModel.endMinute.collectAsState()
    val dayOfWeek by viewModel.dayOfWeek.collectAsState()
    // originalDay is nullable. Together with dayOfWeek it decides which day caption and warning
    // are shown further down.
    val originalDay by viewModel.originalDayOfWeek.collectAsState()
    val reminderEnabled by viewModel.reminderEnabled.collectAsState()
    val timeLockedState = viewModel.timeLocked.collectAsState()
    val timeLocked by timeLockedState
    val recurringState = viewModel.isRecurring.collectAsState()
    val isRecurring by recurringState

    // Passed on as State to RepeatSection and to the save button label, which read the set
    // themselves.
    val selectedDaysState = viewModel.selectedDays.collectAsState()
    // Edit mode depends only on whether an activityId was passed, not on what loadActivity finds.
    val isEditing = activityId != null

    // Keyed on profileId, so the name lookup runs once per profile rather than on every
    // recomposition.
    val profileName = remember(profileId) { viewModel.getProfileName(profileId) }

    // Index 0 is Monday. Day numbers elsewhere are index + 1, so 1 is Monday and 7 is Sunday,
    // which is why lookups by day number subtract 1.
    val dayNames = listOf(
        str(language, "day_mon"), str(language, "day_tue"), str(language, "day_wed"), str(language, "day_thu"),
        str(language, "day_fri"), str(language, "day_sat"), str(language, "day_sun")
    )
    // Same Monday-first order as dayNames. Used for the full names in the moving and editing
    // captions.
    val dayFullNames = listOf(
        str(language, "day_monday"), str(language, "day_tuesday"), str(language, "day_wednesday"), str(language, "day_thursday"),
        str(language, "day_friday"), str(language, "day_saturday"), str(language, "day_sunday")
    )

    // ── Dialog state ────────────────────────────────────────────
    val showConflictDialogState = remember { mutableStateOf(false) }
    val showConflictDialog by showConflictDialogState
    // Filled by onSaveClick just before the conflict dialog is raised, so the dialog shows the
    // message of the latest save attempt.
    val conflictMessageState = remember { mutableStateOf("") }
    val showDeleteDialogState = remember { mutableStateOf(false) }
    val showDeleteDialog by showDeleteDialogState

    // Keyed on activityId, so the load runs once per id. For a new activity nothing is loaded and
    // the form shows the values the view model already holds.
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
            title = if (isEditing) str(language, "activity_edit_activity") else str(language, "activity_add_activity"),
            onBack = onSaved,
            isDarkMode = isDarkMode,
            userName = profileName,
            slot = ScreenIconSlot.ACTIVITY_EDITOR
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

            // The field shows the view model's title, so typed text appears only after updateTitle
            // has changed that flow.
            OutlinedTextField(
                value = title,
                onValueChange = { updateTitleFromInput(viewModel, it) },
                modifier = Modifier.fillMaxWidth(),
                label = { AddEditNameLabel(languageState) },
                singleLine = true,
                shape = RoundedCornerShape(12.dp)
            )

            Spacer(modifier = Modifier.height(12.dp))
            Text(str(language, "activity_category_label"), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Spacer(modifier = Modifier.height(4.dp))

            // Scrolls sideways because every Category entry is laid out in a single line of chips.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Chips follow Category.entries declaration order. The selected chip takes the
                // category's own colorHex and white text; the others use a fixed light grey with
                // dark text.
                Category.entries.forEach { cat ->
                    val isSelected = cat == category
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(20.dp))
                            .background(Color(if (isSelected) cat.colorHex else 0xFFE0E0E0))
                            .clickable { updateCategoryFromSelection(viewModel, cat) }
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

            // The presets depend on the currently chosen category. When the list is empty, the
            // whole subcategory block is left out, including the free-text field.
            val subcategories = Category.subcategoriesFor(category)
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
                                .clickable { selectPresetSubject(viewModel, isSub, sub) }
                                .padding(horizontal = 12.dp, vertical = 6.dp)
                        ) {
                            Text(sub, fontSize = 12.sp, fontWeight = FontWeight.Medium, color = if (isSub) Color.White else Color(0xFF444444))
                        }
                    }
                }
                Spacer(modifier = Modifier.height(8.dp))
                // Presets and this field write the same subject value. Typing over a selected
                // preset therefore unhighlights its chip unless the text still matches ignoring
                // case.
                OutlinedTextField(
                    value = subject,
                    onValueChange = { updateSubjectFromInput(viewModel, it) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { SubcategoryLabel(languageState) },
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp)
                )
            }

            Spacer(modifier = Modifier.height(12.dp))
            // The card tint follows isRecurring: a blue-grey in dark mode or light blue otherwise
            // while on, and the neutral surface while off.
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(
                    containerColor = if (isDarkMode) {
                        if (isRecurring) Color(0xFF263238) else DarkSurfaceElevated
                    } else {
                        if (isRecurring) Color(0xFFE3F2FD) else Color(0xFFF5F5F5)
                    }
                )
            ) {
                // Gets State objects rather than values, so RepeatSection reads them itself when
                // it draws.
                RepeatSection(viewModel, languageState, darkModeState, recurringState, selectedDaysState, dayNames)
            }

            // The single-day picker exists only for non-recurring activities; recurring ones pick
            // their days in RepeatSection.
            if (!isRecurring) {
                Spacer(modifier = Modifier.height(12.dp))
                // Set only while an edited activity is being moved away from its original day
                val movingFrom = originalDay?.takeIf { it != dayOfWeek }
                // Three captions are possible: moving, editing on the original day, or the plain
                // day label for a new activity. Example: originalDay 1 and dayOfWeek 3 give
                // movingFrom 1, so {from} becomes dayFullNames[0] (Monday) and {to} becomes
                // dayFullNames[2] (Wednesday), shown in red.
                Text(
                    text = if (movingFrom != null) {
                        str(language, "activity_moving_day")
                            .replace("{from}", dayFullNames[movingFrom - 1])
                            .replace("{to}", dayFullNames[dayOfWeek - 1])
                    } else if (isEditing && originalDay != null) {
                        // The !! holds because this branch is reached only after originalDay !=
                        // null was checked.
                        str(language, "activity_editing_day").replace("{day}", dayFullNames[originalDay!! - 1])
                    } else {
                        str(language, "activity_day")
                    },
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = if (movingFrom != null) Color(0xFFC62828) else Color.Unspecified
                )
                // The small hint line appears only when editing with a known original day. It
                // becomes a red warning naming the old day once the user picks another day.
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
                                .clickable { onDayOfWeekChanged(viewModel, day) }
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
                    // Opens a picker seeded with the current start time. The label updates only
                    // after updateStartTime changes the flow.
                    OutlinedButton(
                        onClick = { showStartTimePicker(context, viewModel, startHourState, startMinuteState) },
                        modifier = Modifier.fillMaxWidth().height(52.dp),
                        shape = RoundedCornerShape(12.dp)
                    ) {
                        startTimeButtonLabel(startHourState, startMinuteState, darkModeState)
                    }
                }
                Column(modifier = Modifier.weight(1f)) {
                    Text(str(language, "time_end"), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(modifier = Modifier.height(8.dp))
                    // Same as the start button, but for the end time through updateEndTime.
                    OutlinedButton(
                        onClick = { showEndTimePicker(context, viewModel, endHourState, endMinuteState) },
                        modifier = Modifier.fillMaxWidth().height(52.dp),
                        shape = RoundedCornerShape(12.dp)
                    ) {
                        endTimeButtonLabel(endHourState, endMinuteState, darkModeState)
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
                // The switch shows the view model's value and moves once updateReminderEnabled has
                // changed it.
                Switch(checked = reminderEnabled, onCheckedChange = { onReminderToggled(viewModel, it) })
            }

            Spacer(modifier = Modifier.height(8.dp))
            // Same tinting scheme as the repeat card, but in brown or orange tones while the time
            // lock is on.
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(
                    containerColor = if (isDarkMode) {
                        if (timeLocked) Color(0xFF3E2723) else DarkSurfaceElevated
                    } else {
                        if (timeLocked) Color(0xFFFFF3E0) else Color(0xFFF5F5F5)
                    }
                )
            ) {
                TimeLockContent(viewModel, languageState, darkModeState, timeLockedState)
            }

            Spacer(modifier = Modifier.height(16.dp))
            // heightIn keeps at least 80dp, and maxLines caps the visible lines at 4 for longer
            // notes.
            OutlinedTextField(
                value = notes,
                onValueChange = { onNotesChanged(viewModel, it) },
                modifier = Modifier.fillMaxWidth().heightIn(min = 80.dp),
                label = { NotesLabel(languageState) },
                maxLines = 4,
                shape = RoundedCornerShape(12.dp)
            )

            Spacer(modifier = Modifier.height(32.dp))
            // This first save passes no second argument; onSaveClick decides between leaving,
            // staying silent or opening the conflict dialog.
            Button(
                onClick = { onSaveClick(viewModel, profileId, onSaved, conflictMessageState, showConflictDialogState) },
                modifier = Modifier.fillMaxWidth().height(56.dp),
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF42A5F5))
            ) {
                // The text switches between update, add, and add-to-N-days wording; see
                // AddEditActivityButtonLabel.
                AddEditActivityButtonLabel(isEditing, languageState, recurringState, selectedDaysState)
            }

            // Delete is offered only in edit mode, because a new activity has nothing stored to
            // remove yet.
            if (isEditing) {
                Spacer(modifier = Modifier.height(12.dp))
                OutlinedButton(
                    onClick = { openDeleteDialog(showDeleteDialogState) },
                    modifier = Modifier.fillMaxWidth().height(56.dp),
                    shape = RoundedCornerShape(16.dp),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = Color(0xFFE53935))
                ) {
                    DeleteButtonLabel(languageState)
                }
            }
        }
    }

    // Shown while the flag is true. Tapping outside or the go-back button only clears the flag, so
    // the form keeps every entered value for correction.
    if (showConflictDialog) {
        AlertDialog(
            onDismissRequest = { dismissConflictDialog(showConflictDialogState) },
            confirmButton = { ConflictSaveButton(viewModel, profileId, onSaved, showConflictDialogState, languageState) },
            dismissButton = { ConflictDismissButton(showConflictDialogState, languageState) },
            title = { ConflictTitle(languageState) },
            text = { ConflictMessageText(conflictMessageState, darkModeState) }
        )
    }

    if (showDeleteDialog) {
        // Read when the dialog is shown, and the same value picks the buttons and the message, so
        // they always agree.
        val isRecurringEdit = viewModel.isEditingRecurring()
        // Each confirm path calls deleteActivity first, then closes the dialog, then calls
        // onDeleted.
        AlertDialog(
            onDismissRequest = { dismissDeleteDialog(showDeleteDialogState) },
            confirmButton = {
                deleteButtons(isRecurringEdit, viewModel, profileId, onDeleted, showDeleteDialogState, languageState)
            },
            dismissButton = { cancelDeleteButton(showDeleteDialogState, languageState) },
            title = { DeleteDialogTitle(languageState) },
            text = { DeleteDialogText(isRecurringEdit, languageState) }
        )
    }
}

/**
 * Plain-value form of localizedString for the main composable, which already holds language as an
 * unwrapped value.
 */
private fun str(language: Language, key: String): String = StringResources.get(language, key)

// Top-level helpers behind the add/edit activity screen.
// They hold small no-op callbacks, state readers and writers for the screen's flags and fields,
// a localised string helper, and the UI and callback helpers that forward input to the view model.

internal val noop1 = { }

internal val noop2 = { }

internal val noop3 = { }

/**
 * Each reader below only returns .value. Called during composition, that read subscribes the
 * caller to later changes of the state.
 */
private fun isKidMode(kidMode: State<Boolean>): Boolean = kidMode.value

private fun isEditUnlocked(editUnlocked: State<Boolean>): Boolean = editUnlocked.value

private fun isDarkMode(darkMode: State<Boolean>): Boolean = darkMode.value

private fun title(title: State<String>): String = title.value

private fun selectedCategory(category: State<Category>): Category = category.value

private fun subject(subject: State<String>): String = subject.value

private fun notes(notes: State<String>): String = notes.value

private fun startHour(startHour: State<Int>): Int = startHour.value

private fun startMinute(startMinute: State<Int>): Int = startMinute.value

private fun endHour(endHour: State<Int>): Int = endHour.value

private fun endMinute(endMinute: State<Int>): Int = endMinute.value

private fun dayOfWeek(dayOfWeek: State<Int>): Int = dayOfWeek.value

private fun originalDay(originalDay: State<Int?>): Int? = originalDay.value

private fun reminderEnabled(reminderEnabled: State<Boolean>): Boolean = reminderEnabled.value

private fun timeLocked(timeLocked: State<Boolean>): Boolean = timeLocked.value

private fun isRecurring(isRecurring: State<Boolean>): Boolean = isRecurring.value

private fun selectedDays(selectedDays: State<Set<Int>>): Set<Int> = selectedDays.value

private fun showConflictDialog(showConflictDialog: MutableState<Boolean>): Boolean = showConflictDialog.value

/**
 * Writing .value recomposes every composable that read this flag, which is how the dialogs appear
 * and disappear.
 */
private fun setShowConflictDialog(showConflictDialog: MutableState<Boolean>, value: Boolean) {
    showConflictDialog.value = value
}

private fun conflictMessage(conflictMessage: MutableState<String>): String = conflictMessage.value

private fun setConflictMessage(conflictMessage: MutableState<String>, value: String) {
    conflictMessage.value = value
}

private fun showDeleteDialog(showDeleteDialog: MutableState<Boolean>): Boolean = showDeleteDialog.value

private fun setShowDeleteDialog(showDeleteDialog: MutableState<Boolean>, value: Boolean) {
    showDeleteDialog.value = value
}

private fun currentLanguage(language: State<Language>): Language = language.value

/**
 * Reads the language at call time, so a composable calling this recomposes when the language
 * preference changes.
 */
private fun localizedString(language: State<Language>, key: String): String {
    return StringResources.get(currentLanguage(language), key)
}

/**
 * Forwards the raw text unchanged; any trimming or length rule is up to updateTitle.
 */
private fun updateTitleFromInput(viewModel: ActivityViewModel, input: String): Unit = viewModel.updateTitle(input)

@Composable
private fun AddEditNameLabel(language: State<Language>) {
    Text(localizedString(language, "activity_name_label"))
}

/**
 * Called from a category chip; the chip highlight follows once the category flow changes.
 */
private fun updateCategoryFromSelection(viewModel: ActivityViewModel, category: Category): Unit = viewModel.updateCategory(category)

// Tapping the already selected preset clears the subject; otherwise the preset becomes the subject.
private fun selectPresetSubject(viewModel: ActivityViewModel, isSelected: Boolean, preset: String): Unit = viewModel.updateSubject(if (isSelected) "" else preset)

/**
 * Free text goes straight to updateSubject, the same target the preset chips use.
 */
private fun updateSubjectFromInput(viewModel: ActivityViewModel, input: String): Unit = viewModel.updateSubject(input)

@Composable
private fun SubcategoryLabel(language: State<Language>) {
    Text(localizedString(language, "activity_custom_subcategory"))
}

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
    // Inner padding lives here because the caller's card has none.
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
                        text = localizedString(languageState, "activity_repeat_multiple_days"),
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                        color = if (isDarkMode(darkModeState)) Color(0xFFECECEC) else Color(0xFF222222)
                    )
                    Text(
                        text = localizedString(languageState, "activity_repeat_description"),
                        fontSize = 11.sp,
                        color = Color.Gray
                    )
                }
            }
            // The switch has no local state: it shows the view model's value and waits for
            // toggleRecurring to update it before it moves.
            Switch(checked = isRecurring(recurringState), onCheckedChange = { onRecurringToggled(viewModel, it) })
        }

        // The day chips appear only while recurring is on. Turning it off hides them without
        // changing the selected set held by the view model.
        if (isRecurring(recurringState)) {
            Spacer(modifier = Modifier.height(12.dp))
            Text(
                text = localizedString(languageState, "activity_select_days"),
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
                dayNames.forEachIndexed { index, dayName ->
                    val dayNum = index + 1
                    // dayNum is 1-based like dayOfWeek. A chip is blue when its number is in
                    // selectedDays; for example, the set {1, 3} lights Monday and Wednesday.
                    val isSelected = selectedDays(selectedDaysState).contains(dayNum)
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(10.dp))
                            .background(if (isSelected) Color(0xFF42A5F5) else Color(0xFFE0E0E0))
                            .clickable {
                                // The chip only reports its day number; whether a tap adds or
                                // removes it is left to toggleSelectedDay, and the chip repaints when the
                                // selected set changes.
                                onDaySelected(viewModel, dayNum)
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

// Recurrence, day, start time, end time and reminder callbacks of AddEditActivityScreen,
// plus the time labels shown inside the time buttons.

private fun onRecurringToggled(
    viewModel: ActivityViewModel,
    checked: Boolean) = viewModel.toggleRecurring(checked)

/**
 * Recurring day chips go to toggleSelectedDay, a different view-model call than the single-day
 * picker's updateDayOfWeek.
 */
private fun onDaySelected(
    viewModel: ActivityViewModel,
    dayNum: Int) = viewModel.toggleSelectedDay(dayNum)

/**
 * Sets the single day for non-recurring activities; a value differing from originalDay starts the
 * moving-day warning.
 */
private fun onDayOfWeekChanged(
    viewModel: ActivityViewModel,
    dayNumber: Int) = viewModel.updateDayOfWeek(dayNumber)

/**
 * Opens the platform TimePickerDialog in 24-hour mode, which is the final true. It is seeded with
 * the current start hour and minute. The listener runs only when a time is set, so cancelling
 * leaves the start time as it was.
 */
private fun showStartTimePicker(
    context: Context,
    viewModel: ActivityViewModel,
    startHour: State<Int>,
    startMinute: State<Int>) {
    TimePickerDialog(context, { _, h, m -> viewModel.updateStartTime(h, m) }, startHour(startHour), startMinute(startMinute), true).show()
}

/**
 * Locale.ROOT with %02d keeps the digits plain and two wide. For example, hour 7 and minute 5 show
 * as 07:05.
 */
@Composable private fun RowScope.startTimeButtonLabel(
    startHour: State<Int>,
    startMinute: State<Int>,
    isDarkMode: State<Boolean>) = Text(
    text = String.format(Locale.ROOT, "%02d:%02d", startHour(startHour), startMinute(startMinute)),
    color = Color(if (isDarkMode(isDarkMode)) 0xFFDDDDDD else 0xFF333333),
    fontSize = 20.sp, fontWeight = FontWeight.Bold)

/**
 * Mirrors the start picker, but the listener sends the picked values to updateEndTime.
 */
private fun showEndTimePicker(
    context: Context,
    viewModel: ActivityViewModel,
    endHour: State<Int>,
    endMinute: State<Int>) {
    TimePickerDialog(context, { _, h, m -> viewModel.updateEndTime(h, m) }, endHour(endHour), endMinute(endMinute), true).show()
}

/**
 * Same formatting as the start label: hour 18 and minute 0 show as 18:00.
 */
@Composable private fun RowScope.endTimeButtonLabel(
    endHour: State<Int>,
    endMinute: State<Int>,
    isDarkMode: State<Boolean>) = Text(
    text = String.format(Locale.ROOT, "%02d:%02d", endHour(endHour), endMinute(endMinute)),
    color = Color(if (isDarkMode(isDarkMode)) 0xFFDDDDDD else 0xFF333333),
    fontSize = 20.sp, fontWeight = FontWeight.Bold)

/**
 * The reminder switch moves only after updateReminderEnabled has changed the flow.
 */
private fun onReminderToggled(
    viewModel: ActivityViewModel,
    enabled: Boolean) = viewModel.updateReminderEnabled(enabled)

/**
 * Reads dark mode and the lock flag directly through .value. The switch writes through
 * updateTimeLocked and moves once the flow reports the new value.
 */
@Composable
fun ColumnScope.TimeLockContent(viewModel: ActivityViewModel, language: State<Language>, isDarkMode: State<Boolean>, timeLocked: State<Boolean>) {
    // Zaman kilidi
    Row(modifier = Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            Text("🔒", fontSize = 20.sp)
            Spacer(Modifier.width(8.dp))
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(localizedString(language, "activity_lock_time"), color = Color(if (isDarkMode.value) 0xFFECECEC else 0xFF222222), fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Text(localizedString(language, "activity_lock_description"), color = Color.Gray, fontSize = 11.sp)
            }
        }
        // The card tint in the caller follows the same timeLocked value, so switch and card always
        // change together.
        Switch(checked = timeLocked.value, onCheckedChange = { viewModel.updateTimeLocked(it) })
    }
}

/**
 * Notes are forwarded as typed; the field has no length limit of its own.
 */
fun onNotesChanged(viewModel: ActivityViewModel, notes: String) {
    viewModel.updateNotes(notes)
}

@Composable
fun NotesLabel(language: State<Language>) {
    Text(localizedString(language, "activity_notes_optional"))
}

/**
 * Calls saveActivity without the extra argument. SUCCESS leaves through onSaved. EMPTY_TITLE does
 * nothing here, so the form stays open with no message. HAS_CONFLICTS copies the view model's
 * conflict text into local state before raising the flag, so the dialog shows this attempt's
 * message.
 */
fun onSaveClick(viewModel: ActivityViewModel, profileId: String, onSaved: () -> Unit, conflictMessage: MutableState<String>, showConflictDialog: MutableState<Boolean>) {
    when (viewModel.saveActivity(profileId)) {
        ActivityViewModel.SaveResult.SUCCESS -> onSaved()
        ActivityViewModel.SaveResult.EMPTY_TITLE -> {}
        ActivityViewModel.SaveResult.HAS_CONFLICTS -> {
            conflictMessage.value = viewModel.getConflictMessage()
            showConflictDialog.value = true
        }
    }
}

// Button and dialog content for the add/edit activity screen. Uses these helpers declared
// elsewhere in this file:
// private fun localizedString(language: State<Language>, key: String): String
// private fun isDarkMode(isDarkMode: State<Boolean>): Boolean
// private fun isRecurring(isRecurring: State<Boolean>): Boolean
// private fun selectedDays(selectedDays: State<Set<Int>>): Set<Int>
// private fun setShowConflictDialog(showConflictDialog: MutableState<Boolean>, value: Boolean)
// private fun conflictMessage(conflictMessage: MutableState<String>): String
// private fun setShowDeleteDialog(showDeleteDialog: MutableState<Boolean>, value: Boolean)
@Composable
internal fun RowScope.AddEditActivityButtonLabel(
    isEditing: Boolean,
    language: State<Language>,
    isRecurring: State<Boolean>,
    selectedDays: State<Set<Int>>
) {
    // Editing always shows the update wording. When adding with recurring on and days {1, 3, 5},
    // {count} becomes 3. With only one selected day, or with recurring off, the plain add label is
    // used.
    Text(
        text = if (isEditing) {
            localizedString(language, "activity_update")
        } else if (isRecurring(isRecurring) && selectedDays(selectedDays).size > 1) {
            localizedString(language, "activity_add_to_days").replace("{count}", "${selectedDays(selectedDays).size}")
        } else {
            localizedString(language, "activity_add_activity")
        },
        fontSize = 18.sp,
        fontWeight = FontWeight.SemiBold
    )
}

@Composable
internal fun RowScope.DeleteButtonLabel(
    language: State<Language>
) {
    // Reuses the delete title key as the button text, so the button and the dialog title read the
    // same.
    Text(
        text = localizedString(language, "activity_delete_title"),
        fontSize = 18.sp,
        fontWeight = FontWeight.SemiBold
    )
}

/**
 * Only raises the flag; nothing is deleted until a confirm button in the dialog is pressed.
 */
internal fun openDeleteDialog(showDeleteDialog: MutableState<Boolean>) {
    setShowDeleteDialog(showDeleteDialog, true)
}

internal fun dismissConflictDialog(showConflictDialog: MutableState<Boolean>) {
    setShowConflictDialog(showConflictDialog, false)
}

@Composable
internal fun ConflictTitle(
    language: State<Language>
) {
    // Red bold text marks the conflict title apart from ordinary dialogs.
    Text(localizedString(language, "activity_time_conflict"), color = Color(0xFFE53935), fontWeight = FontWeight.Bold)
}

@Composable
internal fun ConflictMessageText(
    conflictMessage: MutableState<String>,
    isDarkMode: State<Boolean>
) {
    // Reads the text stored by onSaveClick, so it stays fixed while the dialog is open even if the
    // form changes.
    Text(
        conflictMessage(conflictMessage),
        color = if (isDarkMode(isDarkMode)) Color(0xFFDDDDDD) else Color(0xFF333333),
        fontSize = 14.sp
    )
}

@Composable
internal fun ConflictSaveButton(
    viewModel: ActivityViewModel,
    profileId: String,
    onSaved: () -> Unit,
    showConflictDialog: MutableState<Boolean>,
    language: State<Language>
) {
    // The lambda is remembered with viewModel, profileId and onSaved as keys. It calls
    // saveActivity again with true as the second argument. Only on SUCCESS does it close the
    // dialog and call onSaved; any other result leaves the dialog open.
    TextButton(onClick = remember(viewModel, profileId, onSaved) {
        {
        val result = viewModel.saveActivity(profileId, true)
        if (result == ActivityViewModel.SaveResult.SUCCESS) {
            setShowConflictDialog(showConflictDialog, false)
            onSaved()
        }
    }
    }) { Text(localizedString(language, "activity_save_anyway"), color = Color(0xFFE53935), fontWeight = FontWeight.Bold) }
}

@Composable
internal fun ConflictDismissButton(
    showConflictDialog: MutableState<Boolean>,
    language: State<Language>
) {
    // Closing only clears the flag; the entered values stay in the view model so they can be
    // corrected and saved again.
    TextButton(onClick = remember {
        {
        setShowConflictDialog(showConflictDialog, false)
    }
    }) { Text(localizedString(language, "activity_go_back_fix"), color = Color(0xFF42A5F5), fontWeight = FontWeight.Bold) }
}

/**
 * Used for taps outside the delete dialog; like cancel, it deletes nothing.
 */
internal fun dismissDeleteDialog(showDeleteDialog: MutableState<Boolean>) {
    setShowDeleteDialog(showDeleteDialog, false)
}

@Composable
internal fun DeleteDialogTitle(
    language: State<Language>
) {
    // Shares its text key with DeleteButtonLabel.
    Text(localizedString(language, "activity_delete_title"), fontWeight = FontWeight.Bold)
}

@Composable
internal fun DeleteDialogText(
    isRecurringEdit: Boolean,
    language: State<Language>
) {
    // Picks its wording from the same isRecurringEdit value that deleteButtons uses, so the
    // message matches the buttons offered.
    Text(
        if (isRecurringEdit)
            localizedString(language, "activity_delete_recurring")
        else
            localizedString(language, "activity_delete_confirm")
    )
}

// ── Delete button block ───────────────────────────────────────────────────────

// Confirm buttons of the delete dialog: a recurring activity can be deleted
// either as this single copy or together with all of its copies.
@Composable
private fun deleteButtons(
        isRecurringEdit: Boolean,
        viewModel: ActivityViewModel,
        profileId: String,
        onDeleted: () -> Unit,
        showDeleteDialog: MutableState<Boolean>,
        language: State<Language>
) {
    // A recurring edit gets two buttons side by side; any other edit gets a single delete button.
    if (isRecurringEdit) {
        Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
        ) {
            // deleteAllRecurring = false removes only the copy being edited and leaves the other copies of
            // the series in place.
            TextButton(
                    onClick = {
                        viewModel.deleteActivity(profileId, deleteAllRecurring = false)
                        showDeleteDialog.value = false
                        onDeleted()
                    },
            ) {
                // Blue for the narrower delete, set against the red of the delete-all button
                // beside it.
                Text(localizedString(language, "activity_delete_just_this"), color = Color(0xFF42A5F5), fontWeight = FontWeight.Bold)
            }
            Spacer(modifier = Modifier.width(8.dp))
            // This is the only path that passes deleteAllRecurring = true, so it is the one choice that
            // removes every copy of the recurring activity.
            TextButton(
                    onClick = {
                        viewModel.deleteActivity(profileId, deleteAllRecurring = true)
                        showDeleteDialog.value = false
                        onDeleted()
                    },
            ) {
                Text(localizedString(language, "activity_delete_all_copies"), color = Color(0xFFE53935), fontWeight = FontWeight.Bold)
            }
        }
    } else {
        // A non-recurring activity has no copies, so a single delete with deleteAllRecurring = false is
        // enough.
        TextButton(
                onClick = {
                    viewModel.deleteActivity(profileId, deleteAllRecurring = false)
                    showDeleteDialog.value = false
                    onDeleted()
                },
        ) {
            // Uses the generic delete text, since there is no copy choice to name.
            Text(localizedString(language, "common_delete"), color = Color(0xFFE53935), fontWeight = FontWeight.Bold)
        }
    }
}

// ── Cancel button ─────────────────────────────────────────────────────────────

@Composable
private fun cancelDeleteButton(
        showDeleteDialog: MutableState<Boolean>,
        language: State<Language>
) {
    // Cancel only clears the flag: nothing is deleted and onDeleted is not called, so the screen
    // stays open.
    TextButton(onClick = { showDeleteDialog.value = false }) {
        Text(localizedString(language, "common_cancel"))
    }
}

// ── Helpers ───────────────────────────────────────────────────────────────────

private fun categoryIcon(category: Category): String = when (category) {
    // The when has no else branch, so it covers every Category entry. A new entry added to
    // Category stops this from compiling until it gets an icon here.
    Category.SLEEP -> "💤"
    Category.SCHOOL -> "🏫"
    Category.WORK -> "💼"
    Category.PLAY -> "⚽"
    Category.STUDY -> "📚"
    Category.MEAL -> "🍽️"
    Category.SPORTS -> "🏃"
    Category.FREE -> "🎨"
    Category.OTHER -> "⭐"
}
