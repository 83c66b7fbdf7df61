/*
 * Shows a full-width offline banner and, when a PIN is needed, a dialog for extending offline use.
 * Three remembered values link the two parts: whether the dialog is open, the PIN typed so far,
 * and whether the last attempt was rejected. The banner's extend button resets the PIN and the
 * error, then either calls onRenew directly with an empty string or opens the dialog. In the
 * dialog, confirm passes the typed PIN to onRenew and closes only on true.
 */
package com.draneren.smarttimetable.ui.composables

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Offline status banner. Read-only mode shows a passive notice; otherwise
 * the banner offers a renewal, which asks for the PIN in a dialog when one
 * is set.
 */
@Composable
fun OfflineStatusBanner(
    str: (String) -> String,
    readOnly: Boolean,
    renewalsRemaining: Int,
    hasPin: Boolean,
    onRenew: (pin: String) -> Boolean,
) {
    // Controls whether the dialog is shown. It is remembered across recompositions but starts
    // false again if the banner leaves composition.
    var askingForPin by remember { mutableStateOf(false) }
    var pin by remember { mutableStateOf("") }
    // Set only after onRenew rejects a PIN. An accepted edit or a new tap on the extend button
    // clears it.
    var pinWrong by remember { mutableStateOf(false) }

    val amber = androidx.compose.ui.graphics.Color(0xFFFF9800)
    // In read-only mode the theme's muted colour tints the background. Otherwise amber tints it at
    // 14% alpha, and amber also colours the extend button text.
    val accent = if (readOnly) MaterialTheme.colorScheme.onSurfaceVariant else amber

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(accent.copy(alpha = 0.14f))
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(if (readOnly) "🔒" else "📴", fontSize = 18.sp)
        Spacer(Modifier.width(10.dp))
        // The weight lets the text column take the leftover width, so the extend button stays at
        // the row's end.
        Column(Modifier.weight(1f)) {
            Text(
                if (readOnly) str("offline_read_only_title")
                else str("offline_renewal_title"),
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.onSurface
            )
            Text(
                if (readOnly) str("offline_read_only_message")
                else str("offline_renewal_message"),
                fontSize = 11.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        // Read-only mode shows no button, so the dialog cannot be opened from this banner.
        if (!readOnly) {
            Spacer(Modifier.width(8.dp))
            // Clearing pin and pinWrong before branching means each opening of the dialog starts
            // empty and shows no earlier error. Without a PIN, the result of onRenew("") gets no
            // visible response here.
            TextButton(
                onClick = {
                    pin = ""
                    pinWrong = false
                    if (hasPin) askingForPin = true else onRenew("")
                }
            ) {
                Text(
                    str("offline_renewal_extend"),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    color = amber
                )
            }
        }
    }

    if (askingForPin) {
        // Dismissing or cancelling closes the dialog without calling onRenew. Confirm calls
        // onRenew even when the field is empty, leaving the check to the callback.
        AlertDialog(
            onDismissRequest = { askingForPin = false },
            title = { Text(str("offline_renewal_pin_title"), fontWeight = FontWeight.Bold) },
            text = {
                Column {
                    Text(
                        str("offline_renewal_pin_message"),
                        fontSize = 13.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    Spacer(Modifier.height(10.dp))
                    OutlinedTextField(
                        value = pin,
                        onValueChange = {
                            // Digits only, at most six
                            if (it.all(Character::isDigit) && it.length <= 6) {
                                // A non-digit or a seventh character rejects the whole edit. For
                                // example, pasting "12a4" keeps the previous value. An empty
                                // string passes because all is true on empty text, so the field
                                // can be fully cleared.
                                pin = it
                                pinWrong = false
                            }
                        },
                        singleLine = true,
                        isError = pinWrong,
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                        textStyle = LocalTextStyle.current.copy(fontSize = 18.sp)
                    )
                    // This message appears only after a rejected confirm and goes away on the next
                    // accepted keystroke.
                    if (pinWrong) {
                        Spacer(Modifier.height(6.dp))
                        Text(
                            str("pin_entry_error_wrong"),
                            fontSize = 12.sp,
                            color = androidx.compose.ui.graphics.Color(0xFFE53935)
                        )
                    }
                    Spacer(Modifier.height(8.dp))
                    // This uses plain text replacement rather than String.format, so every "%d" in
                    // the looked-up text becomes the count. For example, renewalsRemaining = 2
                    // puts "2" in each place.
                    Text(
                        str("offline_renewal_remaining")
                            .replace("%d", renewalsRemaining.toString()),
                        fontSize = 11.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        val ok = onRenew(pin)
                        if (ok) askingForPin = false else pinWrong = true
                    }
                ) {
                    // The confirm button reuses the banner's extend label, so both buttons show
                    // the same text.
                    Text(str("offline_renewal_extend"), fontWeight = FontWeight.Bold)
                }
            },
            dismissButton = {
                TextButton(onClick = { askingForPin = false }) {
                    Text(str("common_cancel"))
                }
            }
        )
    }
}
