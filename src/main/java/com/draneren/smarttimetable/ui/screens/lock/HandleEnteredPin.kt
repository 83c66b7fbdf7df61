/*
 * Checks an entered PIN off the main thread, then clears the busy flag and the typed input, and
 * moves to step 1 or shows an error message depending on the result.
 */
package com.draneren.smarttimetable.ui.screens.lock

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.draneren.smarttimetable.data.local.PreferencesStore
import com.draneren.smarttimetable.util.Language
import java.util.Locale

internal suspend fun handleEnteredPin(
    prefs: PreferencesStore,
    entered: String,
    busy: MutableState<Boolean>,
    currentInput: MutableState<String>,
    step: MutableIntState,
    language: State<Language>,
    errorMessage: MutableState<String>
) {
    val result = verifyPinInBackground(prefs, entered)
    setBusy(busy, false)
    // The input is cleared on every outcome, so a wrong or locked-out attempt starts again from
    // empty.
    currentInput.value = ""
    when (result) {
        is PreferencesStore.PinResult.Success -> setStep(step, 1)
        is PreferencesStore.PinResult.LockedOut -> {
            // Remaining lockout shown as m:ss, never less than one second
            val secs = (result.remainingMillis / 1000).toInt().coerceAtLeast(1)
            // For example, 125400 ms left truncates to 125 s and fills %s with 2:05, and
            // Locale.ROOT keeps the digits ASCII whatever the device locale.
            setErrorMessage(
                errorMessage,
                localizedString(language, "pin_locked_out").replace(
                    "%s",
                    String.format(
                        Locale.ROOT,
                        "%d:%02d",
                        secs / 60,
                        secs % 60
                    )
                )
            )
        }
        is PreferencesStore.PinResult.Wrong ->
            setErrorMessage(errorMessage, localizedString(language, "pin_error_wrong_pin"))
    }
}
