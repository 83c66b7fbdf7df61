/*
 * Saves the confirmed PIN off the main thread, then clears the busy flag and calls onDone, so
 * onDone only runs once setPin has returned.
 */
package com.draneren.smarttimetable.ui.screens.lock

import androidx.compose.runtime.MutableState
import com.draneren.smarttimetable.data.local.PreferencesStore

internal suspend fun finishPinSetup(
    prefs: PreferencesStore,
    confirmed: String,
    onDone: () -> Unit,
    busy: MutableState<Boolean>
) {
    savePinInBackground(prefs, confirmed)
    setBusy(busy, false)
    onDone()
}
