/*
 * Covers the help tutorials and the parent PIN screens. The tutorial test opens an entry from the
 * list, then checks its steps and that the tutorial is recorded as seen. The PIN tests set a PIN
 * through setup and confirmation and then unlock editing with it. They also enter wrong PINs until
 * the lockout refuses even the right one and shows the time left. Waits either poll for a text or
 * idle the main looper until a preference value changes.
 */
package com.draneren.smarttimetable.ui.screens.lock

import android.app.Application
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.draneren.smarttimetable.GateTestSupport
import com.draneren.smarttimetable.data.local.PreferencesStore
import com.draneren.smarttimetable.data.security.PinLockout
import com.draneren.smarttimetable.ui.screens.help.TutorialCatalog
import com.draneren.smarttimetable.ui.screens.help.TutorialDetailScreen
import com.draneren.smarttimetable.ui.screens.help.TutorialListScreen
import com.draneren.smarttimetable.util.Language
import com.draneren.smarttimetable.util.StringResources
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w411dp-h891dp")
class PinAndHelpScreensTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Kept in a field so it can be chained inside the host rule below rather than annotated as a
     * rule itself.
     */
    private val compose = createComposeRule()

    /** A new process each test, so no PIN or failure count carries over. */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(GateTestSupport.composeHost()).around(compose)

    /**
     * Looked up on each use rather than held in a field.
     */
    private val prefs get() = PreferencesStore.getInstance(app)

    /**
     * Runs after the rule chain has set up the process, so the language is set in the fresh store.
     */
    @Before
    fun english() = prefs.setLanguage(Language.ENGLISH)

    private fun str(key: String) = StringResources.get(Language.ENGLISH, key)

    /**
     * Matches the whole text, or only part of it when substring is true.
     */
    private fun await(text: String, substring: Boolean = false) =
        compose.waitUntil(20_000) { shows(text, substring) }

    /** Lets the main looper run the view model's and the screen's coroutines until [done] holds. */
    private fun settle(done: () -> Boolean) {
        // Each pass runs the main looper's pending tasks, then idles compose, stopping as soon as
        // done holds; 400 passes with 25 ms pauses give about ten seconds.
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            compose.waitForIdle()
            if (done()) return
            Thread.sleep(25)
        }
        // Fails with a message when done never held.
        assertTrue("condition not reached", done())
    }

    private fun shows(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()

    /**
     * Each digit is pressed as the keypad button showing it.
     */
    private fun typePin(pin: String) = pin.forEach { compose.onNodeWithText(it.toString()).performClick() }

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
        // The list hands the tutorial's id to the callback.
        assertEquals("tutorial_parent_pin", openId)
        compose.onNodeWithText("Steps").assertExists()
        compose.onNodeWithText("7. Kids can view but need the PIN to edit").performScrollTo().assertExists()
        // Opening the detail screen records the tutorial as seen.
        assertTrue("tutorial_parent_pin" in prefs.tutorialsSeen.value)
        // Every step of every tutorial is a sentence, never its own lookup key.
        val rawKeys = TutorialCatalog.all(Language.ENGLISH).flatMap { it.steps }.filter { it.startsWith("tutorial_") }
        assertEquals(emptyList<String>(), rawKeys)
    }

    /** pin_setup then pin_entry, as AppNavigation's routes compose them. */
    @Test
    fun aPinSetOnSetupIsAcceptedOnEntryAndUnlocksEditing() {
        // Changing this state swaps screens the way the routes would.
        var route by mutableStateOf("pin_setup")
        var unlocked = false
        compose.setContent {
            when (route) {
                "pin_setup" -> PinSetupScreen(onDone = { route = "home" }, onBack = { route = "home" })
                "pin_entry" -> PinEntryScreen(onUnlocked = { unlocked = true; route = "home" }, onCancel = { route = "home" })
            }
        }
        // Six digits, then the same six again on the confirmation screen.
        await(str("pin_title_set_new"))
        typePin("135790")
        await(str("pin_title_confirm"))
        typePin("135790")
        // Matching entries end setup through onDone.
        compose.waitUntil(20_000) { route == "home" }
        assertTrue(prefs.hasPinSet())

        // Relocks, so the entry screen must unlock again.
        prefs.lockEdit()
        assertFalse(prefs.editUnlocked.value)
        route = "pin_entry"
        await(str("pin_entry_subtitle"))
        typePin("135790")
        compose.waitUntil(20_000) { unlocked }
        // editUnlocked is combined on the main looper.
        settle { prefs.editUnlocked.value }
    }

    @Test
    fun wrongPinsAreRefusedAndFiveLockEntryOutForTheRulesTime() {
        // The PIN is stored directly and editing locked, without the setup screen.
        prefs.setPin("135790")
        prefs.lockEdit()
        var unlocked = false
        compose.setContent { PinEntryScreen(onUnlocked = { unlocked = true }, onCancel = {}) }

        // Each refusal clears the pad; the count shows from the third one on.
        for (attempt in 1..PinLockout.MAX_ATTEMPTS) {
            typePin("000000")
            // The first two refusals show the plain wrong-PIN text; from the third on, the
            // attempts text shows with the count filled in.
            await(if (attempt < 3) str("pin_entry_error_wrong") else str("pin_entry_error_attempts").replace("{attempts}", "$attempt"))
        }

        // The fifth failure locks: even the right PIN is now refused with the time left.
        typePin("135790")
        // The text before the %s placeholder, which the time left fills in.
        val lockedPrefix = str("pin_locked_out").substringBefore("%s")
        await(lockedPrefix, substring = true)
        // The single locked-out message, its text parts joined into one string.
        val shown = compose.onAllNodesWithText(lockedPrefix, substring = true).fetchSemanticsNodes()
            .single().config[SemanticsProperties.Text].joinToString("")
        // What follows the prefix splits at ":" into minutes and seconds, so "4:59" gives 4 and
        // 59, which is 299 seconds.
        val (minutes, seconds) = shown.removePrefix(lockedPrefix).split(":").map { it.trim().toInt() }
        // The time left must be positive and no longer than the base lockout, in seconds.
        assertTrue(shown, minutes * 60 + seconds in 1..(PinLockout.BASE_LOCKOUT_MILLIS / 1000))
        // Neither the callback nor the preference shows an unlock.
        assertFalse(unlocked)
        assertFalse(prefs.editUnlocked.value)
    }
}
