/*
 * Runs verifyPin on Dispatchers.Default and returns its result, which handleEnteredPin matches as
 * Success, LockedOut or Wrong.
 */
package com.draneren.smarttimetable.ui.screens.lock

import com.draneren.smarttimetable.data.local.PreferencesStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun verifyPinInBackground(prefs: PreferencesStore, entered: String) =
    withContext(Dispatchers.Default) {
        prefs.verifyPin(entered)
    }
