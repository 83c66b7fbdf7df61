package com.draneren.smarttimetable.ui.screens.activity

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// Button and dialog content for the add/edit activity screen. Uses these helpers declared
// elsewhere in this file:
// private fun str(language: State<Language>, key: String): String
// private fun readIsDarkMode(isDarkMode: State<Boolean>): Boolean
// private fun readIsRecurring(isRecurring: State<Boolean>): Boolean
// private fun readSelectedDays(selectedDays: State<Set<Int>>): Set<Int>
// private fun writeShowConflictDialog(showConflictDialog: MutableState<Boolean>, value: Boolean)
// private fun readConflictMessage(conflictMessage: MutableState<String>): String
// private fun writeShowDeleteDialog(showDeleteDialog: MutableState<Boolean>, value: Boolean)
@Composable
internal fun RowScope.AddEditActivityButtonLabel(
    isEditing: Boolean,
    language: State<Language>,
    isRecurring: State<Boolean>,
    selectedDays: State<Set<Int>>
) {
    Text(
        text = if (isEditing) {
            str(language, "activity_update")
        } else if (readIsRecurring(isRecurring) && readSelectedDays(selectedDays).size > 1) {
            // The {count} placeholder is replaced with the selected day count, so three days gives
            // the translated text with "3" in place.
            str(language, "activity_add_to_days").replace("{count}", "${readSelectedDays(selectedDays).size}")
        } else {
            str(language, "activity_add_activity")
        },
        fontSize = 18.sp,
        fontWeight = FontWeight.SemiBold
    )
}

@Composable
internal fun RowScope.DeleteButtonLabel(
    language: State<Language>
) {
    Text(
        text = str(language, "activity_delete_title"),
        fontSize = 18.sp,
        fontWeight = FontWeight.SemiBold
    )
}

internal fun openDeleteDialog(showDeleteDialog: MutableState<Boolean>) {
    writeShowDeleteDialog(showDeleteDialog, true)
}

internal fun dismissConflictDialog(showConflictDialog: MutableState<Boolean>) {
    writeShowConflictDialog(showConflictDialog, false)
}

@Composable
internal fun ConflictTitle(
    language: State<Language>
) {
    Text(str(language, "activity_time_conflict"), color = Color(0xFFE53935), fontWeight = FontWeight.Bold)
}

@Composable
internal fun ConflictMessageText(
    conflictMessage: MutableState<String>,
    isDarkMode: State<Boolean>
) {
    Text(
        readConflictMessage(conflictMessage),
        color = if (readIsDarkMode(isDarkMode)) Color(0xFFDDDDDD) else Color(0xFF333333),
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
    // Keyed on viewModel, profileId and onSaved so the click lambda is rebuilt when any of them
    // changes, instead of saving under a stale profile or calling an old callback.
    TextButton(onClick = remember(viewModel, profileId, onSaved) {
        {
        // Passing true saves despite the reported time conflict, since this button only shows
        // inside the conflict dialog.
        val result = viewModel.saveActivity(profileId, true)
        // The dialog closes and onSaved runs only on SUCCESS; any other result leaves the dialog
        // open so the user can go back.
        if (result == ActivityViewModel.SaveResult.SUCCESS) {
            writeShowConflictDialog(showConflictDialog, false)
            onSaved()
        }
    }
    }) { Text(str(language, "activity_save_anyway"), color = Color(0xFFE53935), fontWeight = FontWeight.Bold) }
}

@Composable
internal fun ConflictDismissButton(
    showConflictDialog: MutableState<Boolean>,
    language: State<Language>
) {
    // Remembered with no keys, so the lambda keeps the first showConflictDialog it saw; callers
    // must keep passing the same state object.
    TextButton(onClick = remember {
        {
        writeShowConflictDialog(showConflictDialog, false)
    }
    }) { Text(str(language, "activity_go_back_fix"), color = Color(0xFF42A5F5), fontWeight = FontWeight.Bold) }
}

internal fun dismissDeleteDialog(showDeleteDialog: MutableState<Boolean>) {
    writeShowDeleteDialog(showDeleteDialog, false)
}

@Composable
internal fun DeleteDialogTitle(
    language: State<Language>
) {
    Text(str(language, "activity_delete_title"), fontWeight = FontWeight.Bold)
}

@Composable
internal fun DeleteDialogText(
    isRecurringEdit: Boolean,
    language: State<Language>
) {
    // A recurring edit gets its own confirmation text, separate from the single-activity text.
    Text(
        if (isRecurringEdit)
            str(language, "activity_delete_recurring")
        else
            str(language, "activity_delete_confirm")
    )
}
