package com.draneren.smarttimetable.ui.screens.activity

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.draneren.smarttimetable.ui.Language

/**
 * Declared on ColumnScope, so it can only be placed inside a Column.
 */
@Composable
fun ColumnScope.TimeLockContent(viewModel: ActivityViewModel, language: State<Language>, isDarkMode: State<Boolean>, timeLocked: State<Boolean>) {
    // Zaman kilidi
    Row(modifier = Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            Text("🔒", fontSize = 20.sp)
            Spacer(Modifier.width(8.dp))
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // The title color follows isDarkMode, light text on dark backgrounds and dark text
                // otherwise.
                Text(str(language, "activity_lock_time"), color = Color(if (isDarkMode.value) 0xFFECECEC else 0xFF222222), fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Text(str(language, "activity_lock_description"), color = Color.Gray, fontSize = 11.sp)
            }
        }
        // The switch only forwards the new value; it shows the change once the view model updates
        // timeLocked.
        Switch(checked = timeLocked.value, onCheckedChange = { viewModel.updateTimeLocked(it) })
    }
}

fun onNotesChanged(viewModel: ActivityViewModel, notes: String) {
    viewModel.updateNotes(notes)
}

@Composable
fun NotesLabel(language: State<Language>) {
    Text(str(language, "activity_notes_optional"))
}

fun onSaveClick(viewModel: ActivityViewModel, profileId: String, onSaved: () -> Unit, conflictMessage: MutableState<String>, showConflictDialog: MutableState<Boolean>) {
    // Each SaveResult branch is handled, so adding a new result value makes this when stop
    // compiling until it is covered here.
    when (viewModel.saveActivity(profileId)) {
        ActivityViewModel.SaveResult.SUCCESS -> onSaved()
        // An empty title does nothing here: onSaved is not called and no dialog opens, so the
        // screen stays open.
        ActivityViewModel.SaveResult.EMPTY_TITLE -> {}
        ActivityViewModel.SaveResult.HAS_CONFLICTS -> {
            // The message is copied before the flag is set, so the dialog never opens showing an
            // older conflict text.
            conflictMessage.value = viewModel.conflictMessage
            showConflictDialog.value = true
        }
    }
}
