package com.draneren.smarttimetable.ui.navigation

import androidx.compose.runtime.MutableState

/**
 * Clears the screen's error message.
 *
 * [showError] — mutable state to write "" into
 */
internal fun clearShowErrorStepThree(showError: MutableState<String>) {
    // An empty string stands for "no error"; null is not allowed.
    showError.value = ""
}
