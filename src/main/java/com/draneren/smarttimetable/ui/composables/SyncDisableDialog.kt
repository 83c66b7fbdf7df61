/*
 * Shows a modal dialog that asks for a numeric PIN before turning sync off. The typed PIN is held
 * in local state, limited to six digits and masked. Confirm passes it to onConfirm: if that
 * returns true, the dialog closes through onDismiss, and otherwise the field is flagged as wrong
 * until the PIN is edited. All labels are looked up through str by key.
 */
package com.draneren.smarttimetable.ui.composables

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LocalTextStyle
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * onDismiss is used for cancel, for a back press or tap outside, and after onConfirm accepts the
 * PIN, so the caller should hide the dialog there.
 */
@Composable
fun SyncDisableDialog(
    str: (String) -> String,
    onDismiss: () -> Unit,
    onConfirm: (pin: String) -> Boolean,
) {
    var pin by remember { mutableStateOf("") }
    // Set only when onConfirm rejects the PIN; it drives both the field's error styling and the
    // message below it.
    var pinWrong by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                if (onConfirm(pin)) onDismiss() else pinWrong = true
            }) { Text(str("settings_sync_off_confirm"), fontWeight = FontWeight.Bold) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(str("common_cancel")) } },
        title = { Text(str("settings_sync_off_pin_title"), fontWeight = FontWeight.Bold) },
        text = {
            Column {
                Text(
                    str("settings_sync_off_pin_message"),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 13.sp,
                )
                Spacer(Modifier.height(10.dp))
                OutlinedTextField(
                    value = pin,
                    // Only digits, at most 6 of them
                    onValueChange = {
                        if (it.all { ch -> ch.isDigit() } && it.length <= 6) {
                            // Rejected edits leave the old value in place: "12a" or "1234567" is
                            // ignored, while "" passes because all() is true on an empty string,
                            // so the field can still be cleared.
                            pin = it
                            // Any accepted edit hides the error from the last failed confirm.
                            pinWrong = false
                        }
                    },
                    textStyle = LocalTextStyle.current.copy(fontSize = 18.sp),
                    isError = pinWrong,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    singleLine = true,
                )
                // The spacer and message are composed only while the PIN is marked wrong, so the
                // dialog's height changes with them.
                if (pinWrong) {
                    Spacer(Modifier.height(6.dp))
                    Text(
                        str("pin_entry_error_wrong"),
                        color = Color(0xFFE53935),
                        fontSize = 12.sp,
                    )
                }
            }
        },
    )
}
