package com.draneren.smarttimetable.ui.navigation

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.draneren.smarttimetable.GateTestSupport
import com.draneren.smarttimetable.data.local.JsonStorage
import com.draneren.smarttimetable.data.local.PreferencesStore
import com.draneren.smarttimetable.data.model.ChildProfile
import com.draneren.smarttimetable.data.repository.TimetableRepository
import com.draneren.smarttimetable.data.security.SecurityGateRouting
import com.draneren.smarttimetable.data.security.SecurityGateState
import com.draneren.smarttimetable.ui.theme.SmartTimetableTheme
import com.draneren.smarttimetable.util.StringResources
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The shell behind the gate, composed as MainActivity composes it for an open gate (Active, or
 * OfflineReadOnly with forceReadOnly and the read-only flag it mirrors into PreferencesStore),
 * over a profile stored through the real repository.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w411dp-h891dp")
class AppShellTest {
    /**
     * Read on each use, so every test sees the application Robolectric created for it.
     */
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    // Singletons outlive a test; the activity that the compose rule launches is not in the manifest.
    @get:Rule(order = 0) val host = GateTestSupport.composeHost()

    // As on Android's main dispatcher, a screen's coroutine that resumes from another dispatcher
    // (the PIN check runs on Default) continues on the main thread; the rule's default unconfined
    // dispatcher would run the PIN screen's navigation on a worker thread.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1) val rule = createAndroidComposeRule<ComponentActivity>(StandardTestDispatcher())

    private val prefs get() = PreferencesStore.getInstance(app)

    /**
     * Looks keys up in whatever language the preferences hold, so the expected texts follow the
     * app's language, not a fixed one.
     */
    private fun str(key: String) = StringResources.get(prefs.language.value, key)

    /** A parent who finished onboarding, with one child profile selected. */
    private fun seedProfile(): ChildProfile {
        val profile = ChildProfile(name = "Mia", age = 8)
        TimetableRepository(JsonStorage(app)).saveProfile(profile)
        prefs.setLastProfileId(profile.id)
        prefs.markOnboardingComplete()
        return profile
    }

    /** The parent PIN as the PIN setup screen stores it, then the session locked. */
    private fun lockWithPin(pin: String) {
        prefs.setPin(pin)
        prefs.lockEdit()
    }

    private fun showShell(state: SecurityGateState = SecurityGateState.Active) {
        val readOnly = state == SecurityGateState.OfflineReadOnly
        // Written for Active as well, as false, so the stored read-only flag always matches the
        // state the shell is composed with.
        prefs.setOfflineReadOnly(readOnly)
        rule.setContent {
            SmartTimetableTheme {
                AppNavigation(gateDestination = SecurityGateRouting.destination(state), forceReadOnly = readOnly)
            }
        }
    }

    /**
     * Substring match, so a title inside a longer line still counts. Fetching nodes instead of
     * asserting lets this be polled without throwing.
     */
    private fun shows(text: String) = rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    /**
     * The 20 s limit applies only when a screen never appears. A passing wait returns as soon as
     * the text shows.
     */
    private fun awaitText(text: String) = rule.waitUntil(timeoutMillis = 20_000) { shows(text) }

    /**
     * Text alone would also match a screen title with the same words. The Tab role keeps the match
     * to the bar item.
     */
    private fun tab(key: String) =
        hasText(str(key)) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)

    private fun hasTab(key: String) = rule.onAllNodes(tab(key)).fetchSemanticsNodes().isNotEmpty()

    /**
     * Settles the composition after the destination title shows, so the next click does not land
     * on a screen still being composed.
     */
    private fun openTab(key: String, screenKey: String) {
        rule.waitUntil(timeoutMillis = 20_000) { hasTab(key) }
        rule.onNode(tab(key)).performClick()
        awaitText(str(screenKey))
        rule.waitForIdle()
    }

    /**
     * Each digit is clicked as its own keypad key, so each digit must appear as exactly one
     * single-character text node, or onNodeWithText fails.
     */
    private fun typePin(pin: String) = pin.forEach { rule.onNodeWithText(it.toString()).performClick() }

    /** The tasks tab's add speed dial, "New task". */
    private fun addTask() {
        // The add button only opens the speed dial. The "New task" item is a second click.
        rule.onNode(hasContentDescription(str("common_add"))).performClick()
        rule.onNodeWithText(str("tasks_new_task")).performClick()
    }

    @Test
    fun parentBarReachesEveryTab() {
        seedProfile()
        showShell()
        awaitText(str("dashboard_title"))
        openTab("nav_schedule", "weekly_title")
        openTab("nav_tasks", "tasks_projects")
        openTab("nav_focus", "focus_title")
        openTab("nav_family", "profiles_title")
        openTab("nav_home", "dashboard_title")
    }

    @Test
    fun lockedAddAsksForThePinAndOpensTheAddScreenAfterUnlock() {
        seedProfile()
        lockWithPin("482916")
        showShell()
        awaitText(str("dashboard_title"))
        openTab("nav_schedule", "weekly_title")
        // The schedule's add control carries a "+ " prefix, unlike the add screen's title.
        rule.onNodeWithText("+ ${str("activity_add_activity")}").performClick()
        awaitText(str("pin_entry_subtitle"))
        // Lets the PIN keypad finish composing before its keys are clicked.
        rule.waitForIdle()
        typePin("482916")
        // Exact match, since hasText defaults to no substring. It finds the add screen's title,
        // not the "+ " button that was clicked.
        rule.waitUntil(timeoutMillis = 20_000) {
            rule.onAllNodes(hasText(str("activity_add_activity"))).fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test
    fun kidModeShowsTheKidBarAndBackReturnsToKidHome() {
        seedProfile()
        prefs.setKidMode(true)
        showShell()
        // The dashboard hands a kid on to kid home, the week grid.
        awaitText(str("weekly_title"))
        // The stand-up tab exists only on the kid bar, so its presence shows the kid bar is up.
        rule.waitUntil(timeoutMillis = 20_000) { hasTab("nav_standup") }
        listOf("nav_home", "nav_today", "nav_tasks", "nav_focus", "nav_standup").forEach {
            check(hasTab(it)) { "kid bar lacks $it" }
        }
        check(!hasTab("nav_family")) { "kid bar shows the parent's family tab" }
        openTab("nav_tasks", "tasks_projects")
        // The tasks tab has replaced the week grid on screen.
        check(!shows(str("weekly_title")))
        // Back dispatch must run on the main thread.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        awaitText(str("weekly_title"))
        rule.waitForIdle()
        // An ordinary pop would have shown the parent dashboard under the tab.
        check(!shows(str("dashboard_title")))
    }

    @Test
    fun readOnlyModeKeepsTheEditorClosedEvenAfterThePin() {
        seedProfile()
        lockWithPin("482916")
        showShell(SecurityGateState.OfflineReadOnly)
        // The offline banner shows the read-only flag reached the shell.
        awaitText(str("offline_read_only_message"))
        openTab("nav_tasks", "tasks_projects")
        addTask()
        awaitText(str("pin_entry_subtitle"))
        rule.waitForIdle()
        typePin("482916")
        // After the PIN the shell returns to the task list, not the editor.
        awaitText(str("tasks_projects"))
        rule.waitForIdle()
        // The task title field belongs to the editor, so its absence means the editor stayed
        // closed.
        check(!shows(str("tasks_task_title"))) { "the task editor opened in read-only mode" }
        check(shows(str("offline_read_only_message")))
    }
}
