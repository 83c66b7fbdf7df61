package com.draneren.smarttimetable.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import com.draneren.smarttimetable.data.local.PreferencesStore
import com.draneren.smarttimetable.ui.anim.LocalReduceMotion

/**
 * The app theme: dark mode picks the dark or light style id from the preferences, the catalog
 * gives its colours, and the reduce-motion preference is provided to every animation below.
 */
@Composable
fun SmartTimetableTheme(content: @Composable () -> Unit) {
    val prefs = PreferencesStore.getInstance(LocalContext.current)
    val darkMode by prefs.darkMode.collectAsState()
    val darkStyleId by prefs.darkThemeStyleId.collectAsState()
    val lightStyleId by prefs.lightThemeStyleId.collectAsState()
    val reduceMotion by prefs.reduceMotion.collectAsState()
    // Only the id saved for the current mode is looked up, and resolve checks its mode, so an id
    // saved for the other mode falls back to this mode's default.
    val style = ThemeCatalog.resolve(if (darkMode) darkStyleId else lightStyleId, darkMode)

    // Provided around MaterialTheme, so every animation inside content reads the same
    // reduce-motion value.
    CompositionLocalProvider(LocalReduceMotion provides reduceMotion) {
        MaterialTheme(colorScheme = style.colorScheme, content = content)
    }
}
