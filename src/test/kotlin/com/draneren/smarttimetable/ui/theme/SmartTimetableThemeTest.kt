/*
 * Composes SmartTimetableTheme and captures MaterialTheme.colorScheme and LocalReduceMotion from
 * inside its content. It then changes PreferencesStore values and waits for idle, so the theme
 * recomposes with the new dark mode, style ids and motion setting. A second test writes
 * custom_themes.json, loads it into ThemeCatalog and checks that only the well-formed style joins
 * the catalog.
 */
package com.draneren.smarttimetable.ui.theme

import android.app.Application
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.test.core.app.ApplicationProvider
import com.draneren.smarttimetable.GateTestSupport
import com.draneren.smarttimetable.data.local.PreferencesStore
import com.draneren.smarttimetable.data.theme.CustomThemeRepository
import com.draneren.smarttimetable.ui.anim.LocalReduceMotion
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SmartTimetableThemeTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    /**
     * Order 0 puts GateTestSupport's host rule outside the compose rule.
     */
    @get:Rule(order = 0) val registerActivity = GateTestSupport.composeHost()
    @get:Rule(order = 1) val rule = createComposeRule()

    @Test
    fun themeFollowsDarkModeStyleIdsAndReduceMotion() {
        val prefs = PreferencesStore.getInstance(app)
        prefs.setDarkMode(false)
        prefs.setLightThemeStyleId("forest")
        prefs.setDarkThemeStyleId(PreferencesStore.DEFAULT_DARK_THEME_ID)
        prefs.setReduceMotion(false)
        var scheme: ColorScheme? = null
        var reduce: Boolean? = null
        rule.setContent {
            // The lambda runs again on each recomposition, so scheme and reduce track the latest
            // composition.
            SmartTimetableTheme { scheme = MaterialTheme.colorScheme; reduce = LocalReduceMotion.current }
        }
        rule.waitForIdle()
        assertEquals(Color(0xFF2E7D32), scheme!!.primary)
        assertEquals(false, reduce)

        // These values change after composition; the following waitForIdle lets the theme pick up
        // the change.
        prefs.setDarkMode(true)
        prefs.setReduceMotion(true)
        rule.waitForIdle()
        // Dark mode with the default dark id gives DarkBackground.
        assertEquals(DarkBackground, scheme!!.background)
        assertEquals(true, reduce)

        prefs.setDarkThemeStyleId("high_contrast")
        rule.waitForIdle()
        assertEquals(Color.Black, scheme!!.background)

        // A light style id or an unknown id never leaves dark mode without its default style.
        prefs.setDarkThemeStyleId("forest")
        rule.waitForIdle()
        assertEquals(DarkBackground, scheme!!.background)
    }

    @Test
    fun persistedCustomStylesJoinTheCatalog() {
        // The file holds three entries: a valid light style, a dark style whose colour cannot be
        // parsed, and an entry with no id.
        File(app.filesDir, "custom_themes.json").writeText(
            """[{"id":"berry","dark":false,"primary":"#AD1457"},
                {"id":"broken","dark":true,"primary":"not a colour"},
                {"dark":true,"primary":"#FFFFFF"}]"""
        )
        // The count of 1 covers only berry: the entry with the bad colour and the entry with no id
        // are both skipped.
        assertEquals(1, CustomThemeRepository.loadIntoCatalog(app))
        val prefs = PreferencesStore.getInstance(app)
        prefs.setDarkMode(false)
        prefs.setLightThemeStyleId("berry")
        var scheme: ColorScheme? = null
        rule.setContent { SmartTimetableTheme { scheme = MaterialTheme.colorScheme } }
        rule.waitForIdle()
        assertEquals(Color(0xFFAD1457), scheme!!.primary)
        // Colours the custom style leaves out come from the light default.
        assertEquals(ThemeCatalog.resolve(PreferencesStore.DEFAULT_LIGHT_THEME_ID, false).colorScheme.background,
            scheme!!.background)
        // Filtering to berry shows that it appears once among the light styles, with no duplicate.
        assertEquals(listOf("berry"), ThemeCatalog.styles(dark = false).map { it.id }.filter { it == "berry" })
        // The dark style with an unparsable colour is not in the dark list.
        assertEquals(null, ThemeCatalog.styles(dark = true).firstOrNull { it.id == "broken" })
    }
}
