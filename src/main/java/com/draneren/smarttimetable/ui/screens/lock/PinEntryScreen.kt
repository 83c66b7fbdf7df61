/*
 * Shows a six-digit PIN pad that unlocks through onUnlocked or switches to a recovery flow. Digits
 * build up in input, and the sixth digit starts a check with prefs.verifyPin on the Default
 * dispatcher. The result then leads to an unlock, a lockout countdown or an error message. A
 * lockout deadline keys a LaunchedEffect ticker that refreshes the remaining time every half
 * second until the deadline passes. All state is held in remembered values, so it lasts only while
 * this composable stays in composition.
 */
package com.draneren.smarttimetable.ui.screens.lock

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.draneren.smarttimetable.data.local.PreferencesStore
import com.draneren.smarttimetable.ui.composables.ScreenHeader
import com.draneren.smarttimetable.util.StringResources
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * Full-screen PIN entry.
 * Calls [onUnlocked] when the entered PIN is accepted.
 */
@Composable
fun PinEntryScreen(onUnlocked: () -> Unit = {}, onCancel: () -> Unit = {}) {
    val context = LocalContext.current
    // The store instance is obtained once and reused across recompositions, and its darkMode and
    // language flows drive the theme and every string shown.
    val prefs = remember { PreferencesStore.getInstance(context) }
    val isDarkMode by prefs.darkMode.collectAsState()
    val language by prefs.language.collectAsState()
    // Whether the PIN-recovery flow is shown instead of the PIN entry.
    var recovering by remember { mutableStateOf(false) }

    // While recovering is true, the recovery screen replaces the whole entry UI. Its cancel
    // callback resets the flag, so the next recomposition shows the PIN pad again.
    if (recovering) {
        PinRecoveryScreen(onUnlocked = onUnlocked, onCancel = { recovering = false })
        return
    }
    var input by remember { mutableStateOf("") }
    // Verification runs off the main thread. Block new submissions and the
    // recovery button while it's in flight to prevent double-submits.
    var checking by remember { mutableStateOf(false) }
    // Wall-clock timestamp when the lockout expires. 0 means no active lockout.
    var lockedUntilMillis by remember { mutableStateOf(0L) }
    // Remaining lockout millis, refreshed by the LaunchedEffect ticker.
    var lockRemaining by remember { mutableStateOf(0L) }
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    // The effect restarts each time a new deadline is stored. When the key is 0 or already in the
    // past, the loop is skipped and both values are simply reset to 0, which ends any lockout
    // display.
    LaunchedEffect(lockedUntilMillis) {
        while (lockedUntilMillis > System.currentTimeMillis()) {
            lockRemaining = lockedUntilMillis - System.currentTimeMillis()
            kotlinx.coroutines.delay(500)
        }
        lockRemaining = 0L
        lockedUntilMillis = 0L
    }

    // Error text for the most recent failure; null = no error shown.
    var errorMessage by remember { mutableStateOf<String?>(null) }
    var attempts by remember { mutableIntStateOf(0) }

    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        ScreenHeader(
            title = StringResources.get(language, "pin_entry_title"),
            onBack = onCancel,
            titleColor = Color(0xFF42A5F5),
            isDarkMode = isDarkMode,
            userName = StringResources.get(language, "header_parent")
        )
        Spacer(Modifier.height(24.dp))
        Text(text = "🔐", fontSize = 64.sp)
        Spacer(Modifier.height(16.dp))
        Text(
            text = StringResources.get(language, "pin_entry_title"),
            color = Color(0xFF42A5F5),
            fontSize = 26.sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.height(6.dp))
        Text(
            text = StringResources.get(language, "pin_entry_subtitle"),
            color = Color.Gray,
            fontSize = 14.sp
        )
        Spacer(Modifier.height(32.dp))
        PinDisplay(length = input.length)
        // An active lockout message takes precedence over any wrong-PIN error, so only one of the
        // two is ever shown.
        if (lockRemaining > 0) {
            Spacer(Modifier.height(16.dp))
            // The value is rounded down to whole seconds, but never below 1, so the final partial
            // second reads 0:01 rather than 0:00. For example, 61500 ms gives 61 seconds, shown as
            // 1:01.
            val seconds = (lockRemaining / 1000).toInt().coerceAtLeast(1)
            Text(
                text = StringResources.get(language, "pin_locked_out").replace("%s", String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60)),
                color = Color(0xFFFF9800),
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold
            )
        } else {
            errorMessage?.let {
                Spacer(Modifier.height(16.dp))
                Text(
                    text = it,
                    color = Color(0xFFE53935),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }

        // Recovery entry point. See [PinRecoveryScreen].
        Spacer(Modifier.height(24.dp))
        // The button is disabled while a check is in flight, so recovery cannot start over a
        // pending result.
        TextButton(onClick = { recovering = true }, enabled = !checking) {
            Text(StringResources.get(language, "pin_recovery_forgot"))
        }
        NumPad(
            isDarkMode = isDarkMode,
            onDigit = { digit ->
                if (input.length < 6) {
                    input += digit
                    errorMessage = null
                    // Verification starts only at exactly six digits, when no check is running and
                    // no lockout is active. During a lockout, digits are still appended up to six
                    // but are never submitted.
                    if (input.length == 6 && !checking && lockRemaining <= 0L) {
                        checking = true
                        // The PIN is captured before launching because input can change before the
                        // coroutine reads it.
                        val enteredPin = input
                        scope.launch {
                            // Run verification on the Default dispatcher.
                            val result = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Default) {
                                prefs.verifyPin(enteredPin)
                            }
                            // The checking flag is cleared before the result is handled, so the
                            // pad and the recovery button are enabled again whatever the outcome.
                            checking = false
                            when (result) {
                                is PreferencesStore.PinResult.Success -> onUnlocked()
                                is PreferencesStore.PinResult.LockedOut -> {
                                    // The remaining duration is turned into a wall-clock deadline,
                                    // which re-keys the ticker. lockRemaining is also set directly
                                    // so the message appears before the ticker's first pass.
                                    lockedUntilMillis = System.currentTimeMillis() + result.remainingMillis
                                    lockRemaining = result.remainingMillis
                                    input = ""
                                }
                                is PreferencesStore.PinResult.Wrong -> {
                                    // The attempt count is local to this screen and only goes up.
                                    // From the third wrong result onward, the message includes the
                                    // count, so a third failure replaces {attempts} with 3.
                                    attempts++
                                    errorMessage = if (attempts >= 3) {
                                        StringResources.get(language, "pin_entry_error_attempts").replace("{attempts}", "$attempts")
                                    } else {
                                        StringResources.get(language, "pin_entry_error_wrong")
                                    }
                                    input = ""
                                }
                            }
                        }
                    }
                }
            },
            onBackspace = {
                if (input.isNotEmpty()) {
                    // Deleting a digit also clears any error, in the same way that typing a new
                    // digit does.
                    input = input.dropLast(1)
                    errorMessage = null
                }
            }
        )
    }
}
