package com.draneren.smarttimetable.ui.screens.activity

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.draneren.smarttimetable.data.model.Category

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
    // Recurring activities get two confirm choices and the rest get one. Every choice calls
    // deleteActivity, then closes the dialog, then calls onDeleted.
    if (isRecurringEdit) {
        Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
        ) {
            // deleteAll = false removes only the copy being edited and leaves the other copies of
            // the series in place.
            TextButton(
                    onClick = {
                        viewModel.deleteActivity(profileId, deleteAll = false)
                        showDeleteDialog.value = false
                        onDeleted()
                    },
            ) {
                Text(translate(language, "activity_delete_just_this"), color = Color(0xFF42A5F5), fontWeight = FontWeight.Bold)
            }
            Spacer(modifier = Modifier.width(8.dp))
            // This is the only path that passes deleteAll = true, so it is the one choice that
            // removes every copy of the recurring activity.
            TextButton(
                    onClick = {
                        viewModel.deleteActivity(profileId, deleteAll = true)
                        showDeleteDialog.value = false
                        onDeleted()
                    },
            ) {
                Text(translate(language, "activity_delete_all_copies"), color = Color(0xFFE53935), fontWeight = FontWeight.Bold)
            }
        }
    } else {
        // A non-recurring activity has no copies, so a single delete with deleteAll = false is
        // enough.
        TextButton(
                onClick = {
                    viewModel.deleteActivity(profileId, deleteAll = false)
                    showDeleteDialog.value = false
                    onDeleted()
                },
        ) {
            Text(translate(language, "common_delete"), color = Color(0xFFE53935), fontWeight = FontWeight.Bold)
        }
    }
}

// ── Cancel button ─────────────────────────────────────────────────────────────

@Composable
private fun cancelDeleteButton(
        showDeleteDialog: MutableState<Boolean>,
        language: State<Language>
) {
    // Cancel only hides the dialog. It never calls the view model or onDeleted, so the activity
    // stays as it was.
    TextButton(onClick = { showDeleteDialog.value = false }) {
        Text(translate(language, "common_cancel"))
    }
}

// ── Helpers ───────────────────────────────────────────────────────────────────

private fun categoryIcon(category: Category): String = when (category) {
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
