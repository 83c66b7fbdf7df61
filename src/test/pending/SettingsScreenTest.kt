package com.draneren.smarttimetable.ui.screens.settings

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.draneren.smarttimetable.data.local.PreferencesStore
import com.draneren.smarttimetable.ui.screens.help.TutorialDetailScreen
import com.draneren.smarttimetable.ui.screens.help.TutorialListScreen
import com.draneren.smarttimetable.ui.screens.lock.PinEntryScreen
import com.draneren.smarttimetable.ui.screens.lock.PinSetupScreen
import com.draneren.smarttimetable.util.Language
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SettingsPinHelpScreensTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val compose = createComposeRule()

    /** createComposeRule launches a ComponentActivity, which the app's manifest does not declare. */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }).around(compose)

    private val prefs get() = PreferencesStore.getInstance(app)

    private fun shows(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()

    private fun typePin(pin: String) = pin.forEach { compose.onNodeWithText(it.toString()).performClick() }

    @Test
    fun switchingLanguageChangesTheSettingsTexts() {
        prefs.setLanguage(Language.ENGLISH)
        compose.setContent { SettingsScreen() }
        compose.onNodeWithText("Settings").assertExists()
        compose.onNodeWithText("Français").performScrollTo().performClick()
        compose.waitForIdle()
        assertEquals(Language.FRENCH, prefs.language.value)
        compose.onNodeWithText("Paramètres").assertExists()
        compose.onNodeWithText("Settings").assertDoesNotExist()
    }

    @Test
    fun pinSetOnSetupIsRequiredAfterLockNow() {
        prefs.clearPin()
        var screen by mutableStateOf("setup")
        var unlocked = 0
        compose.setContent {
            when (screen) {
                "setup" -> PinSetupScreen(onDone = { screen = "settings" })
                "settings" -> SettingsScreen()
                else -> PinEntryScreen(onUnlocked = { unlocked++ })
            }
        }
        typePin("482913")
        compose.onNodeWithText("Confirm New PIN").assertExists()
        typePin("482913")
        compose.waitUntil(5_000) { screen == "settings" }
        assertTrue(prefs.hasPinSet())

        compose.onNodeWithText("Lock Now").performScrollTo().performClick()
        compose.waitForIdle()
        assertFalse(prefs.editUnlocked.value)

        screen = "entry"
        typePin("111111")
        compose.waitUntil(5_000) { shows("Wrong PIN. Try again.") }
        assertEquals(0, unlocked)
        assertFalse(prefs.editUnlocked.value)
        typePin("482913")
        compose.waitUntil(5_000) { unlocked == 1 }
        assertTrue(prefs.editUnlocked.value)
    }

    @Test
    fun pinEntryLocksOutAfterFiveWrongTries() {
        prefs.setPin("482913")
        prefs.lockEdit()
        var unlocked = 0
        compose.setContent { PinEntryScreen(onUnlocked = { unlocked++ }) }
        repeat(5) { attempt ->
            typePin("000000")
            val expected = if (attempt + 1 >= 3) "Incorrect PIN (attempt ${attempt + 1})" else "Wrong PIN. Try again."
            compose.waitUntil(5_000) { shows(expected) }
        }
        // The right PIN is refused now: the lockout runs before any comparison.
        compose.mainClock.autoAdvance = false
        typePin("482913")
        compose.waitUntil(5_000) { shows("Too many wrong attempts. Try again in", substring = true) }
        assertEquals(0, unlocked)
        assertFalse(prefs.editUnlocked.value)
    }

    @Test
    fun tutorialListOpensATutorialWithItsStepsAndMarksItSeen() {
        prefs.setLanguage(Language.ENGLISH)
        var openId by mutableStateOf<String?>(null)
        compose.setContent {
            val id = openId
            if (id == null) TutorialListScreen(onOpenTutorial = { openId = it })
            else TutorialDetailScreen(tutorialId = id, onBack = { openId = null })
        }
        compose.onNodeWithText("Setting Up Parent PIN").performScrollTo().performClick()
        compose.waitForIdle()
        assertEquals("tutorial_parent_pin", openId)
        compose.onNodeWithText("Steps").assertExists()
        compose.onNodeWithText("7. Kids can view but need the PIN to edit").performScrollTo().assertExists()
        assertTrue("tutorial_parent_pin" in prefs.tutorialsSeen.value)
    }
}
