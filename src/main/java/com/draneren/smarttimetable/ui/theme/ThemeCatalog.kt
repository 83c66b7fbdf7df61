package com.draneren.smarttimetable.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color
import com.draneren.smarttimetable.data.local.PreferencesStore

/**
 * One selectable look: [id] is what PreferencesStore keeps as the dark or light theme style id,
 * [isDark] says which of the two pickers lists it.
 */
data class ThemeStyle(
    val id: String,
    val isDark: Boolean,
    val colorScheme: ColorScheme,
)

/**
 * Every theme style the app can show, by id: the built-in styles named by the settings keys
 * (`settings_dark_theme_<id>`, `settings_light_theme_<id>`) plus the custom styles that
 * CustomThemeRepository registers at start-up.
 */
object ThemeCatalog {

    /**
     * This list must hold DEFAULT_DARK_THEME_ID as a dark style and DEFAULT_LIGHT_THEME_ID as a
     * light one. resolve falls back to them with getValue, which throws for a missing key.
     */
    private val builtIn: List<ThemeStyle> = listOf(
        ThemeStyle(PreferencesStore.DEFAULT_DARK_THEME_ID, true, darkColorScheme(
            primary = MintGreen, onPrimary = DarkBackground,
            secondary = Color(0xFF42A5F5),
            background = DarkBackground, onBackground = ChalkWhite,
            surface = DarkSurface, onSurface = ChalkWhite,
            surfaceVariant = DarkSurfaceElevated, onSurfaceVariant = Color(0xFFBDBDB6),
        )),
        ThemeStyle("midnight_cyan", true, darkColorScheme(
            primary = Color(0xFF00E5FF), onPrimary = Color(0xFF00171C),
            secondary = Color(0xFF18FFFF),
            background = Color(0xFF000000), onBackground = Color(0xFFE6FBFF),
            surface = Color(0xFF0A0F12), onSurface = Color(0xFFE6FBFF),
            surfaceVariant = Color(0xFF12202A), outline = Color(0xFF00B8D4),
        )),
        ThemeStyle("midnight2", true, darkColorScheme(
            primary = Color(0xFF4DFFF0), onPrimary = Color(0xFF002421),
            secondary = Color(0xFF64FFDA),
            background = Color(0xFF06181B), onBackground = Color(0xFFE0FAF7),
            surface = Color(0xFF0D262A), onSurface = Color(0xFFE0FAF7),
            surfaceVariant = Color(0xFF163A3F),
        )),
        ThemeStyle("midnight_focus", true, darkColorScheme(
            primary = Color(0xFF82B1FF), onPrimary = Color(0xFF0A1A3A),
            secondary = Color(0xFF9FA8DA),
            background = Color(0xFF0B1426), onBackground = Color(0xFFE3E8F4),
            surface = Color(0xFF131E33), onSurface = Color(0xFFE3E8F4),
            surfaceVariant = Color(0xFF1C2A45),
        )),
        ThemeStyle("high_contrast", true, darkColorScheme(
            primary = Color(0xFFFFEB3B), onPrimary = Color.Black,
            secondary = Color(0xFF00E676),
            background = Color.Black, onBackground = Color.White,
            surface = Color.Black, onSurface = Color.White,
            surfaceVariant = Color(0xFF1A1A1A), onSurfaceVariant = Color.White,
            outline = Color.White,
        )),
        ThemeStyle(PreferencesStore.DEFAULT_LIGHT_THEME_ID, false, lightColorScheme(
            primary = Color(0xFF1E88E5), secondary = Color(0xFF4CAF50),
            background = Color(0xFFFAFAFA), surface = Color.White,
        )),
        ThemeStyle("ocean", false, lightColorScheme(
            primary = Color(0xFF0277BD), secondary = Color(0xFF26C6DA),
            background = Color(0xFFF1F8FD), surface = Color.White,
            surfaceVariant = Color(0xFFE3F2FD),
        )),
        ThemeStyle("sunset", false, lightColorScheme(
            primary = Color(0xFFF4511E), secondary = Color(0xFFAD1457),
            background = Color(0xFFFFF8F2), surface = Color.White,
            surfaceVariant = Color(0xFFFFF3E0),
        )),
        ThemeStyle("forest", false, lightColorScheme(
            primary = Color(0xFF2E7D32), secondary = Color(0xFF8BC34A),
            background = Color(0xFFF4F8F1), surface = Color.White,
            surfaceVariant = Color(0xFFE8F5E9),
        )),
        ThemeStyle("candy", false, lightColorScheme(
            primary = Color(0xFF8E24AA), secondary = Color(0xFFEC407A),
            background = Color(0xFFFDF5FC), surface = Color.White,
            surfaceVariant = Color(0xFFF8E1F4),
        )),
    )

    /**
     * LinkedHashMap keeps insertion order, so built-in styles come first in styles(). A style put
     * again under an existing id keeps that id's original position.
     */
    private val styles = LinkedHashMap<String, ThemeStyle>().apply {
        builtIn.forEach { put(it.id, it) }
    }

    /** Adds a style, or replaces the one with the same id. */
    @Synchronized
    fun register(style: ThemeStyle) {
        // A style registered under a built-in id, including a default id, replaces it everywhere.
        // That includes the fallback that resolve uses, which does not check the fallback's mode.
        styles[style.id] = style
    }

    /** The styles of one mode, built-in first, in catalog order. */
    @Synchronized
    fun styles(dark: Boolean): List<ThemeStyle> = styles.values.filter { it.isDark == dark }

    /**
     * The style for [id] in the given mode. An unknown id, or an id of the other mode, gives that
     * mode's default style, so a stale preference never breaks the theme.
     */
    @Synchronized
    fun resolve(id: String, dark: Boolean): ThemeStyle =
        styles[id]?.takeIf { it.isDark == dark }
            ?: styles.getValue(
                if (dark) PreferencesStore.DEFAULT_DARK_THEME_ID else PreferencesStore.DEFAULT_LIGHT_THEME_ID
            )
}
