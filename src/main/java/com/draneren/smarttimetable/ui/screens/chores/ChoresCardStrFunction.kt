package com.draneren.smarttimetable.ui.screens.chores

import com.draneren.smarttimetable.util.Language
import com.draneren.smarttimetable.util.StringResources

/** A chore card's string lookup in the language the screen passes down. */
internal fun choresCardStr(language: Language): (String) -> String =
    { key -> StringResources.get(language, key) }
