/*
 * Stores the confirmed PIN through setPin on Dispatchers.Default, so the caller's thread does not
 * do the storing work.
 */
package com.draneren.smarttimetable.ui.screens.lock

import com.draneren.smarttimetable.data.local.PreferencesStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun savePinInBackground(prefs: PreferencesStore, confirmed: String) =
    withContext(Dispatchers.Default) {
        prefs.setPin(confirmed)
    }
