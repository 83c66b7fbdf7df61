package com.draneren.smarttimetable.ui.screens.activity

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.draneren.smarttimetable.data.model.Category
import com.draneren.smarttimetable.util.Language
import com.draneren.smarttimetable.util.StringResources

// Top-level helpers behind the add/edit activity screen.
// They hold small no-op callbacks, state readers and writers for the screen's flags and fields,
// a localised string helper, and the UI and callback helpers that forward input to the view model.

internal val noop1 = { }

/**
 * Shares its empty body with noop1 and noop3; each is a separate lambda value, not the same
 * object.
 */
internal val noop2 = { }

internal val noop3 = { }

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

/**
 * Nullable, unlike dayOfWeek: null means there is no earlier day to compare against, as when
 * adding rather than editing.
 */
private fun originalDay(originalDay: State<Int?>): Int? = originalDay.value

private fun reminderEnabled(reminderEnabled: State<Boolean>): Boolean = reminderEnabled.value

private fun timeLocked(timeLocked: State<Boolean>): Boolean = timeLocked.value

private fun isRecurring(isRecurring: State<Boolean>): Boolean = isRecurring.value

/**
 * Days held as a Set, so picking the same day twice keeps one entry.
 */
private fun selectedDays(selectedDays: State<Set<Int>>): Set<Int> = selectedDays.value

private fun showConflictDialog(showConflictDialog: MutableState<Boolean>): Boolean = showConflictDialog.value

/**
 * Writes straight into the MutableState, so any composable that read this flag recomposes and the
 * conflict dialog appears or goes away.
 */
private fun setShowConflictDialog(showConflictDialog: MutableState<Boolean>, value: Boolean) {
    showConflictDialog.value = value
}

private fun conflictMessage(conflictMessage: MutableState<String>): String = conflictMessage.value

/**
 * Sets the text the conflict dialog shows; pair it with setShowConflictDialog(true), or the
 * message is stored but never displayed.
 */
private fun setConflictMessage(conflictMessage: MutableState<String>, value: String) {
    conflictMessage.value = value
}

private fun showDeleteDialog(showDeleteDialog: MutableState<Boolean>): Boolean = showDeleteDialog.value

private fun setShowDeleteDialog(showDeleteDialog: MutableState<Boolean>, value: Boolean) {
    showDeleteDialog.value = value
}

private fun currentLanguage(language: State<Language>): Language = language.value

/**
 * Reads the language State on each call, so composable labels built from this text recompose and
 * switch to the new language when it changes.
 */
private fun localizedString(language: State<Language>, key: String): String {
    return StringResources.get(currentLanguage(language), key)
}

private fun updateTitleFromInput(viewModel: ActivityViewModel, input: String): Unit = viewModel.updateTitle(input)

@Composable
private fun AddEditNameLabel(language: State<Language>) {
    Text(localizedString(language, "activity_name_label"))
}

private fun updateCategoryFromSelection(viewModel: ActivityViewModel, category: Category): Unit = viewModel.updateCategory(category)

// Tapping the already selected preset clears the subject; otherwise the preset becomes the subject.
private fun selectPresetSubject(viewModel: ActivityViewModel, isSelected: Boolean, preset: String): Unit = viewModel.updateSubject(if (isSelected) "" else preset)

/**
 * Passes free text as typed, with no trimming; an empty input clears the subject, just as a
 * deselected preset does.
 */
private fun updateSubjectFromInput(viewModel: ActivityViewModel, input: String): Unit = viewModel.updateSubject(input)

@Composable
private fun SubcategoryLabel(language: State<Language>) {
    Text(localizedString(language, "activity_custom_subcategory"))
}
