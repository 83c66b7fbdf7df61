package com.draneren.smarttimetable.ui.screens.lock

import android.app.Application
import android.content.ComponentName
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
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
import com.draneren.smarttimetable.util.Language
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.AndroidKeyStoreStandIn

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PinAndHelpScreensTest {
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

    @Before
    fun installKeyStore() = AndroidKeyStoreStandIn.install()

    /** Lets the main looper run the view model's and the screen's coroutines until [done] holds. */
    private fun settle(done: () -> Boolean) {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            compose.waitForIdle()
            if (done()) return
            Thread.sleep(25)
        }
        assertTrue("condition not reached", done())
    }

    private fun shows(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()

    private fun typePin(pin: String) = pin.forEach { compose.onNodeWithText(it.toString()).performClick() }

    @Test
    fun pinSetOnSetupIsRequiredOnceEditingIsLocked() {
        prefs.clearPin()
        var screen by mutableStateOf("setup")
        var unlocked = 0
        compose.setContent {
            when (screen) {
                "setup" -> PinSetupScreen(onDone = { screen = "settings" })
                "settings" -> Unit
                else -> PinEntryScreen(onUnlocked = { unlocked++ })
            }
        }
        typePin("482913")
        compose.onNodeWithText("Confirm New PIN").assertExists()
        typePin("482913")
        settle { screen == "settings" }
        assertTrue(prefs.hasPinSet())

        assertTrue(prefs.editUnlocked.value)
        // What Settings' "Lock Now" does.
        prefs.lockEdit()
        assertFalse(prefs.editUnlocked.value)

        screen = "entry"
        typePin("111111")
        settle { shows("Wrong PIN. Try again.") }
        assertEquals(0, unlocked)
        assertFalse(prefs.editUnlocked.value)
        typePin("482913")
        settle { unlocked == 1 }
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
            settle { shows(expected) }
        }
        // The right PIN is refused now: the lockout runs before any comparison.
        compose.mainClock.autoAdvance = false
        typePin("482913")
        settle { shows("Too many wrong attempts. Try again in", substring = true) }
        assertEquals(0, unlocked)
        assertFalse(prefs.editUnlocked.value)
    }
}
