package com.draneren.smarttimetable.ui.screens.chores

import androidx.compose.runtime.State
import com.draneren.smarttimetable.util.Language
import com.draneren.smarttimetable.util.StringResources

/**
 * The chores screen's string lookup. Reads language on each call, so a changed language applies
 * to later lookups.
 */
internal fun choresScreenStr(language: State<Language>): (String) -> String =
    { key -> StringResources.get(language.value, key) }
