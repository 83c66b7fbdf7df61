package com.draneren.smarttimetable.ui.screens.lock

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.draneren.smarttimetable.util.Language
import com.draneren.smarttimetable.util.StringResources

// Writers for the PIN setup screen's state, used by handleEnteredPin and finishPinSetup, which
// run in the screen's coroutine scope.

internal fun setBusy(busy: MutableState<Boolean>, value: Boolean) {
    // Writing through the state holder makes the screen recompose, and later reads of the holder
    // in the same coroutine see the new value.
    busy.value = value
}

internal fun setStep(step: MutableIntState, value: Int) {
    step.intValue = value
}

internal fun setErrorMessage(errorMessage: MutableState<String>, message: String) {
    errorMessage.value = message
}

/** Reads the language at call time, so a language changed meanwhile applies. */
internal fun localizedString(language: State<Language>, key: String): String =
    StringResources.get(language.value, key)
