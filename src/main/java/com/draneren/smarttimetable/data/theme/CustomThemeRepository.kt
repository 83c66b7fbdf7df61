package com.draneren.smarttimetable.data.theme

import android.content.Context
import androidx.compose.ui.graphics.Color
import com.draneren.smarttimetable.data.local.PreferencesStore
import com.draneren.smarttimetable.ui.theme.ThemeCatalog
import com.draneren.smarttimetable.ui.theme.ThemeStyle
import com.google.gson.Gson
import java.io.File

/**
 * Custom theme styles kept in `custom_themes.json` (a JSON array in the app's files directory).
 * Each entry names its id, its mode and the colours it changes (as "#RRGGBB" or "#AARRGGBB");
 * colours it leaves out come from that mode's default style.
 */
object CustomThemeRepository {

    /**
     * A rename leaves every saved custom style unloaded, and the defaults show instead.
     */
    private const val FILE_NAME = "custom_themes.json"

    /**
     * All parameters have defaults, so Gson can build an entry through the no-arg constructor. A
     * field missing from the JSON keeps its default, so a missing "dark" reads as light.
     */
    private class StoredStyle(
        val id: String? = null,
        val dark: Boolean = false,
        val primary: String? = null,
        val secondary: String? = null,
        val background: String? = null,
        val surface: String? = null,
    )

    /**
     * Registers every persisted custom style in the [ThemeCatalog] and returns how many were
     * registered. A missing or unreadable file registers none; an entry with no id or a colour
     * that does not parse is skipped on its own.
     */
    fun loadIntoCatalog(context: Context): Int {
        val file = File(context.filesDir, FILE_NAME)
        /**
         * No file is the normal case when no custom style has been saved.
         */
        if (!file.exists()) return 0
        /**
         * Gson returns null for an empty file, and malformed JSON throws; either way nothing is
         * registered.
         */
        val stored = runCatching { Gson().fromJson(file.readText(), Array<StoredStyle>::class.java) }
            .getOrNull() ?: return 0
        var count = 0
        for (entry in stored) {
            // parseColor throws on text such as "#12" or "blue!". Catching it here skips only that
            // entry.
            val style = runCatching { toStyle(entry) }.getOrNull() ?: continue
            ThemeCatalog.register(style)
            count++
        }
        return count
    }

    private fun toStyle(entry: StoredStyle): ThemeStyle? {
        // A blank id is dropped because it could not be told apart when registered.
        val id = entry.id?.takeIf { it.isNotBlank() } ?: return null
        // The light or dark default is resolved first, so colours the entry leaves out match that
        // mode.
        val base = ThemeCatalog.resolve(
            if (entry.dark) PreferencesStore.DEFAULT_DARK_THEME_ID else PreferencesStore.DEFAULT_LIGHT_THEME_ID,
            entry.dark,
        ).colorScheme
        val scheme = base.copy(
            primary = color(entry.primary) ?: base.primary,
            secondary = color(entry.secondary) ?: base.secondary,
            background = color(entry.background) ?: base.background,
            surface = color(entry.surface) ?: base.surface,
        )
        return ThemeStyle(id, entry.dark, scheme)
    }

    /** Throws on a malformed colour, which skips the whole entry. */
    private fun color(hex: String?): Color? = hex?.let { Color(android.graphics.Color.parseColor(it)) }
}
