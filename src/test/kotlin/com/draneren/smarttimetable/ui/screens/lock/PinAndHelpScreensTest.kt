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
