/*
 * Wraps settingsScreenStr as a key-to-text function bound to the given language state.
 */
package com.draneren.smarttimetable.ui.screens.settings

import androidx.compose.runtime.State

import com.draneren.smarttimetable.util.Language

internal fun settingsScreen33StrA(language: State<Language>): (String) -> String = { key -> settingsScreenStr(language, key) }
