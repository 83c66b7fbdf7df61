package com.draneren.smarttimetable.ui.composables

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.ranges.coerceAtLeast

/**
 * Settings dialog for a reward goal.
 *
 * Lets the user name the reward, set the star threshold, and configure
 * the on-time bonus.
 *
 * @param currentGoal     Existing star threshold to display in the field
 * @param currentName     Existing reward name to display in the field
 * @param currentStars    Stars available now (read-only display)
 * @param currentOnTimeBonus Existing on-time bonus (0 = empty field)
 * @param str             Looks up a localized string by key
 * @param onDismiss       Called when the user cancels
 * @param onSave          Called with (newGoal, newName, newOnTimeBonus) when the user taps SAVE
 * @param onReset         Called when the user confirms the reset; when null
 *                        the reset button is not shown.
 */
@Composable
fun RewardGoalDialog(
    currentGoal: Int,
    currentName: String,
    currentStars: Int,
    currentOnTimeBonus: Int,
    str: (String) -> String,
    onDismiss: () -> Unit,
    onSave: (Int, String, Int) -> Unit,
    onReset: (() -> Unit)? = null
) {
    // The fields are seeded once and not keyed on the parameters, so if the caller passes new
    // values while the dialog stays open, the fields keep what the user has typed.
    var goalText by remember { mutableStateOf(currentGoal.toString()) }
    var nameText by remember { mutableStateOf(currentName) }
    // A bonus of 0 or less shows as an empty field. An empty field saves as 0, so leaving it
    // untouched keeps the value unchanged.
    var bonusText by remember { mutableStateOf(if (currentOnTimeBonus > 0) currentOnTimeBonus.toString() else "") }
    // Inner confirmation step for the full reset (a button on the
    // dialog opens a second AlertDialog).
    var showConfirmReset by remember { mutableStateOf(false) }

    // On SAVE, a blank or unparseable goal falls back to 20, and any parsed goal is raised to at
    // least 1. A blank name falls back to the localized default, and a blank bonus saves as 0.
    // SAVE only calls onSave and does not close the dialog, so the caller must hide it.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                val goal = goalText.toIntOrNull()?.coerceAtLeast(1) ?: 20
                val name = nameText.ifBlank { str("rewards_default_name") }
                val bonus = bonusText.toIntOrNull()?.coerceAtLeast(0) ?: 0
                onSave(goal, name, bonus)
            }) {
                Text(str("common_save"), color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(str("common_cancel"), color = Color.Gray)
            }
        },
        title = {
            Text("⭐ ${str("rewards_settings")}", fontWeight = FontWeight.Bold, color = Color(0xFFF57F17))
        },
        text = {
            Column {
                Text(
                    "${str("rewards_current_stars")}: $currentStars",
                    color = Color.Gray,
                    fontSize = 13.sp
                )

                Spacer(modifier = Modifier.height(12.dp))

                OutlinedTextField(
                    value = nameText,
                    onValueChange = { nameText = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(str("rewards_name")) },
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp)
                )

                Spacer(modifier = Modifier.height(10.dp))

                // Only digits and at most 3 characters are accepted, so the goal never exceeds 999
                // and parsing cannot overflow. An empty string is allowed while editing, for
                // example "0" becomes 1 and "" becomes 20 on save.
                OutlinedTextField(
                    value = goalText,
                    onValueChange = { new ->
                        if (new.all { it.isDigit() } && new.length <= 3) goalText = new
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(str("rewards_stars_needed")) },
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp)
                )

                Spacer(modifier = Modifier.height(10.dp))

                // On-time completion bonus — star value, digits only.
                // Left blank it is saved as 0.
                OutlinedTextField(
                    value = bonusText,
                    onValueChange = { new ->
                        if (new.all { it.isDigit() } && new.length <= 2) bonusText = new
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(str("tasks_on_time_bonus")) },
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp)
                )
                Spacer(modifier = Modifier.height(6.dp))
                Text(
                    str("rewards_on_time_bonus_hint"),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 11.sp
                )

                // Full-reset button, shown only when a reset callback is given.
                if (onReset != null) {
                    Spacer(modifier = Modifier.height(10.dp))
                    // This only opens the confirmation step, and the reset itself runs from the
                    // second dialog.
                    TextButton(onClick = { showConfirmReset = true }) {
                        Text(
                            str("rewards_reset_stars"),
                            color = Color(0xFFE53935),
                            fontWeight = FontWeight.Medium
                        )
                    }
                }
            }
        }
    )

    // Second-tier confirmation for the full reset.
    if (showConfirmReset && onReset != null) {
        // This dialog is drawn after the settings dialog so it appears on top. The settings dialog
        // stays open underneath.
        AlertDialog(
            onDismissRequest = { showConfirmReset = false },
            confirmButton = {
                TextButton(onClick = {
                    showConfirmReset = false
                    onReset()
                }) {
                    Text(
                        str("rewards_reset_stars"),
                        color = Color(0xFFE53935)
                    )
                }
            },
            dismissButton = {
                TextButton(onClick = { showConfirmReset = false }) {
                    Text(str("common_cancel"))
                }
            },
            title = { Text(str("rewards_reset_confirm_title"), fontWeight = FontWeight.Bold) },
            text = { Text(str("rewards_reset_confirm_message")) }
        )
    }
}
