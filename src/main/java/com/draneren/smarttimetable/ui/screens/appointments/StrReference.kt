package com.draneren.smarttimetable.ui.screens.appointments

import androidx.compose.runtime.State
import com.draneren.smarttimetable.util.Language
import com.draneren.smarttimetable.util.StringResources

/** Looks up a localized string in the current screen language. */
internal class StrReference(private val languageState: State<Language>) : (String) -> String {
    /**
     * Reads the language state on every call, so a composable using this recomposes and
     * retranslates when the language changes.
     */
    override fun invoke(key: String) = StringResources.get(languageState.value, key)
}
