package com.draneren.smarttimetable.ui.screens.settings

import androidx.compose.runtime.State
import com.draneren.smarttimetable.util.Language
import com.draneren.smarttimetable.util.StringResources

/**
 * The settings screen's text lookup; the language is read at call time.
 */
internal fun settingsScreenStr(language: State<Language>, key: String): String =
    StringResources.get(language.value, key)
