package com.draneren.smarttimetable.ui.screens.school

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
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
import androidx.compose.ui.unit.dp

// Action row of the class editor dialog: the remove button with its confirmation dialog,
// and the dismiss button.
@Composable
private fun ClassEditorActions(
    onRemove: (() -> Unit)?,
    onDismiss: () -> Unit,
    str: (String) -> String
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        if (onRemove != null) {
            // The flag lives inside this branch, so it exists only while a remove action is
            // offered; if onRemove turns null, the pending confirmation is discarded.
            var confirming by remember { mutableStateOf(false) }
            // The first tap only opens the confirmation dialog; onRemove never runs without a
            // second, confirming tap.
            TextButton(onClick = { confirming = true }) {
                Text(str("class_remove"), color = MaterialTheme.colorScheme.error)
            }
            if (confirming) {
                // Tapping outside or pressing back clears the flag without removing anything.
                AlertDialog(
                    onDismissRequest = { confirming = false },
                    confirmButton = {
                        TextButton(onClick = {
                            confirming = false
                            onRemove()
                        }) {
                            // The error colour marks both remove buttons as destructive.
                            Text(str("class_remove"), color = MaterialTheme.colorScheme.error)
                        }
                    },
                    dismissButton = {
                        TextButton(onClick = { confirming = false }) { RemoveLabel(str) }
                    },
                    title = { Text(str("class_remove_confirm_title")) },
                    text = { Text(str("class_remove_confirm")) }
                )
            }
            // The gap appears only when a remove button precedes the dismiss button.
            Spacer(Modifier.width(4.dp))
        }
        // Dismiss is always shown, whether or not removal is allowed.
        TextButton(onClick = onDismiss) { DismissLabel(str) }
    }
}
