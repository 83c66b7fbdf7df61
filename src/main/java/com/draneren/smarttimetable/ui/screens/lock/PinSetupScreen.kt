/*
 * Runs a PIN set-or-change flow as a three-step state machine: an optional check of the existing
 * PIN, entry of a new six-digit PIN, and its confirmation. PinSetupScreen keeps the step, the
 * typed digits, the pending new PIN, a busy flag and the error text in remembered Compose state.
 * NumPad reports digit and backspace taps that drive those steps, and PinDisplay draws one dot per
 * typed digit. A sixth digit triggers the step's action: a coroutine check through
 * handleEnteredPin on step 0, storing the PIN on step 1, and comparing then saving through
 * finishPinSetup on step 2.
 */
package com.draneren.smarttimetable.ui.screens.lock

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.draneren.smarttimetable.data.local.PreferencesStore
import com.draneren.smarttimetable.ui.composables.ScreenHeader
import com.draneren.smarttimetable.ui.theme.DarkSurfaceElevated
import com.draneren.smarttimetable.util.StringResources
import kotlinx.coroutines.launch

@Composable
fun PinSetupScreen(
    onDone: () -> Unit = {},
    onBack: () -> Unit = {}
) {
    val context = LocalContext.current
    // remember keeps one PreferencesStore reference across recompositions instead of calling
    // getInstance on every recomposition.
    val prefs = remember { PreferencesStore.getInstance(context) }
    val isDarkMode by prefs.darkMode.collectAsState()
    // The State object is kept, not just its delegated value, so that it can be passed to
    // handleEnteredPin along with the other states.
    val languageState = prefs.language.collectAsState()
    val language by languageState

    // Each lookup uses the current language value, so every text on the screen recomposes in the
    // new language when the preference changes.
    fun str(key: String) = StringResources.get(language, key)

    // "recovering" shows PinRecoveryScreen instead
    var recovering by remember { mutableStateOf(false) }

    // Everything remembered below is only composed while this branch is not taken, so cancelling
    // recovery creates it again and the flow restarts with empty input.
    if (recovering) {
        PinRecoveryScreen(
            onUnlocked = onDone,
            onCancel = { recovering = false }
        )
        return
    }

    // Read once and remembered, so the starting step is fixed for the life of this screen even
    // after a PIN is saved.
    val hasPin = remember { prefs.hasPinSet() }
    val scope = rememberCoroutineScope()
    // busy, input, step and error are held as State objects so handleEnteredPin can update them
    // from inside the coroutine.
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState

    // Steps: 0 = verify current PIN (if hasPin), 1 = enter new PIN, 2 = confirm new PIN
    val stepState = remember { mutableIntStateOf(if (hasPin) 0 else 1) }
    var step by stepState
    val currentInputState = remember { mutableStateOf("") }
    var currentInput by currentInputState
    var newPin by remember { mutableStateOf("") }
    // Error text for the last failure; empty = no error shown.
    val errorState = remember { mutableStateOf("") }
    var error by errorState

    // Example: with no stored PIN the flow starts at step 1 and shows pin_title_set_new. With a
    // stored PIN, step 1 shows pin_title_enter_new.
    val title = when (step) {
        0 -> str("pin_title_verify_current")
        1 -> str(if (hasPin) "pin_title_enter_new" else "pin_title_set_new")
        else -> str("pin_title_confirm")
    }
    val sub = when (step) {
        0 -> str("pin_subtitle_verify")
        1 -> str("pin_subtitle_choose")
        else -> str("pin_subtitle_confirm")
    }

    Column(
        modifier            = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        ScreenHeader(
            title      = title,
            onBack     = onBack,
            titleColor = Color(0xFF42A5F5),
            isDarkMode = isDarkMode,
            userName   = str("header_parent")
        )
        Spacer(Modifier.height(24.dp))

        Text("🔒", fontSize = 64.sp)
        Spacer(Modifier.height(16.dp))
        Text(title, fontSize = 26.sp, fontWeight = FontWeight.Bold, color = Color(0xFF42A5F5))
        Spacer(Modifier.height(6.dp))
        Text(sub, fontSize = 14.sp, color = Color.Gray)

        Spacer(Modifier.height(32.dp))
        // Only the input length is passed. For example, three typed digits give three blue dots
        // and three grey ones.
        PinDisplay(currentInput.length)

        // An empty string means no error, so neither the spacer nor the red text is composed.
        error.takeIf { it.isNotEmpty() }?.let {
            Spacer(Modifier.height(16.dp))
            Text(it, color = Color(0xFFE53935), fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        }

        Spacer(Modifier.height(24.dp))

        // "Forgot PIN?" only on step 0 (verify existing PIN)
        if (step == 0) {
            TextButton(
                onClick  = { recovering = true },
                enabled  = !busy
            ) {
                Text(str("pin_recovery_forgot"))
            }
        }

        // Digits are ignored once six are typed or while busy is set. Every step transition
        // happens only on the sixth digit.
        NumPad(
            isDarkMode = isDarkMode,
            onDigit = { digit ->
                if (currentInput.length < 6 && !busy) {
                    currentInput += digit
                    error = ""
                    // Example on step 1: typing 1,2,3,4,5,6 stores "123456" as newPin, empties the
                    // input and moves to step 2 for confirmation.
                    if (currentInput.length == 6) {
                        when (step) {
                            0 -> {
                                val input = currentInput
                                busy = true
                                // The 6-digit input is copied into input so the coroutine verifies
                                // exactly what was typed; busy blocks further digits and the
                                // recovery button until the check ends. handleEnteredPin clears
                                // busy and the typed digits whatever the result.
                                scope.launch {
                                    handleEnteredPin(prefs, input, busyState, currentInputState, stepState, languageState, errorState)
                                }
                            }
                            1 -> {
                                // newPin holds the first entry until the confirmation on step 2
                                // either matches it or resets it.
                                newPin = currentInput
                                currentInput = ""; step = 2
                            }
                            2 -> {
                                // Only an exact six-digit match is saved. A mismatch drops both
                                // entries and returns to step 1, not to step 0, so the old PIN is
                                // not asked for again.
                                if (currentInput == newPin) {
                                    val pin = newPin
                                    busy = true
                                    scope.launch {
                                        try {
                                            // onDone runs only after the PIN is saved; on failure
                                            // busy is cleared but the entered digits stay, so the
                                            // pad stays full and backspace is needed before
                                            // retrying.
                                            finishPinSetup(prefs, pin, onDone, busyState)
                                        } catch (e: Exception) {
                                            // Saving failed: clear busy so the user can retry
                                            busy = false
                                        }
                                    }
                                } else {
                                    // The error is set along with the reset and stays visible on
                                    // step 1 until the next digit or backspace clears it.
                                    error = str("pin_error_mismatch")
                                    currentInput = ""; newPin = ""; step = 1
                                }
                            }
                        }
                    }
                }
            },
            onBackspace = {
                if (currentInput.isNotEmpty()) { currentInput = currentInput.dropLast(1); error = "" }
            }
        )
    }
}

/**
 * Draws totalDigits circles and fills those with an index below length. A length above totalDigits
 * fills all of them, and zero or less fills none.
 */
@Composable
fun PinDisplay(length: Int, totalDigits: Int = 6) {
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        repeat(totalDigits) { i ->
            Box(
                modifier = Modifier.size(18.dp).clip(CircleShape)
                    .background(if (i < length) Color(0xFF42A5F5) else Color(0xFFE0E0E0))
            )
        }
    }
}

@Composable
fun NumPad(isDarkMode: Boolean, onDigit: (Int) -> Unit, onBackspace: () -> Unit) {
    // The keys are laid out as three rows of three, with a fourth row for 0 and backspace.
    val rows = listOf(listOf(1,2,3), listOf(4,5,6), listOf(7,8,9))
    Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        rows.forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                row.forEach { n -> NumKey(n.toString(), isDarkMode, { onDigit(n) }) }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            // The spacer has the same 72 dp size as a key, so 0 sits under 8 and backspace sits
            // under 9.
            Spacer(Modifier.size(72.dp))
            NumKey("0", isDarkMode, { onDigit(0) })
            // isAction gives backspace its own background and font size. It calls onBackspace
            // rather than onDigit.
            NumKey("⌫", isDarkMode, onBackspace, isAction = true)
        }
    }
}

@Composable
fun NumKey(label: String, isDarkMode: Boolean, onClick: () -> Unit, isAction: Boolean = false) {
    // The background depends on dark mode and on whether the key is an action key. The clip comes
    // before the background and clickable, so both are circular.
    Box(
        modifier = Modifier.size(72.dp).clip(CircleShape)
            .background(
                if (isDarkMode) { if (isAction) Color(0xFF3A3A3A) else DarkSurfaceElevated }
                else { if (isAction) Color(0xFFEEEEEE) else Color(0xFFF5F5F5) }
            )
            .clickable { onClick() },
        contentAlignment = Alignment.Center
    ) {
        // The label colour follows dark mode only. Action keys use 24 sp text and digit keys use
        // 28 sp.
        Text(
            label,
            color    = if (isDarkMode) Color(0xFFDDDDDD) else Color(0xFF333333),
            fontSize = if (isAction) 24.sp else 28.sp,
            fontWeight = FontWeight.Medium
        )
    }
}
