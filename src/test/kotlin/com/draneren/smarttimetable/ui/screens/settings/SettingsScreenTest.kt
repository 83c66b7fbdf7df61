/*
 * Composes SettingsScreen and AboutScreen in Robolectric against the shared StandInServer. The
 * host rule at order 0 points the app and RetrofitClient at that server before the compose rule at
 * order 1 runs. Each test starts in English and reads expected texts from StringResources, so the
 * checks follow the string tables. Waits go through awaitText and awaitMain, which poll for up to
 * 20 seconds; awaitMain also drains the main looper so view model and preference updates land
 * before its condition is read.
 */
package com.draneren.smarttimetable.ui.screens.settings

import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.test.core.app.ApplicationProvider
import com.draneren.smarttimetable.GateTestSupport
import com.draneren.smarttimetable.data.local.JsonStorage
import com.draneren.smarttimetable.data.local.PreferencesStore
import com.draneren.smarttimetable.data.model.ChildProfile
import com.draneren.smarttimetable.data.network.ApiClient
import com.draneren.smarttimetable.data.network.RetrofitClient
import com.draneren.smarttimetable.data.network.models.SyncState
import com.draneren.smarttimetable.data.repository.AuthRepository
import com.draneren.smarttimetable.ui.viewmodel.SyncViewModel
import com.draneren.smarttimetable.util.Language
import com.draneren.smarttimetable.util.StringResources
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.StandInServer

/** The settings and about screens, composed as AppNavigation's settings and about routes do. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w411dp-h891dp")
class SettingsScreenTest {
    /**
     * The shared instance is used as it is: unlike UpdateCheckTest, this class neither starts nor
     * stops a server, so accounts added here remain on it.
     */
    private val server = StandInServer.shared
    private val app: Application = ApplicationProvider.getApplicationContext()

    @get:Rule(order = 0) val host = GateTestSupport.composeHost { app ->
        server.pointAppHere()
        RetrofitClient.reinitialize(app, server.baseUrl)
    }
    @get:Rule(order = 1) val rule = createComposeRule()

    private val prefs get() = PreferencesStore.getInstance(app)

    @Before
    fun english() = prefs.setLanguage(Language.ENGLISH)

    /**
     * Counting all matching nodes gives false on zero matches and true on several, where
     * onNodeWithText would throw.
     */
    private fun shows(text: String, substring: Boolean = false) =
        rule.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()

    private fun awaitText(text: String, substring: Boolean = false) = rule.waitUntil(20_000) { shows(text, substring) }

    /** Also runs the main looper, where the view model's coroutines resume. */
    private fun awaitMain(done: () -> Boolean) = rule.waitUntil(20_000) {
        shadowOf(Looper.getMainLooper()).idle()
        done()
    }

    /**
     * The view model comes from viewModel() inside the composition, and onViewModel hands that
     * same instance out so a test can watch its state. Every navigation callback is a no-op.
     */
    private fun showSettings(onViewModel: (SyncViewModel) -> Unit = {}) = rule.setContent {
        val syncViewModel: SyncViewModel = viewModel()
        onViewModel(syncViewModel)
        SettingsScreen(onBack = {}, onNavigateToPinSetup = {}, onNavigateToAbout = {}, onNavigateToHelp = {},
            onNavigateToParentPortal = {}, onSignOut = {}, onNavigateToOnboarding = {}, syncViewModel = syncViewModel)
    }

    @Test
    fun choosingFrenchThenRussianRetextsTheScreen() {
        showSettings()
        awaitText(StringResources.get(Language.ENGLISH, "settings_title"))
        for (lang in listOf(Language.FRENCH, Language.RUSSIAN)) {
            val title = StringResources.get(lang, "settings_title")
            // Guards the checks that follow: a language sharing the English title would make
            // awaitText pass at once and the absence check fail.
            assertNotEquals("$lang has its own settings title", StringResources.get(Language.ENGLISH, "settings_title"), title)
            // The language row is labelled with its displayName and may sit below the
            // w411dp-h891dp viewport, hence the scroll.
            rule.onNodeWithText(lang.displayName).performScrollTo().performClick()
            awaitText(title)
            assertEquals(lang, prefs.language.value)
            assertFalse("English title still shown in $lang", shows(StringResources.get(Language.ENGLISH, "settings_title")))
        }
    }

    /**
     * Sync now asks the security gate first; the stand-in always answers BLOCKED, so with the gate
     * in force nothing is pushed and the last-synced line stays "never".
     */
    @Test
    fun syncNowWithASignedInAccountIsStoppedByTheStandInsSecurityRefusal() {
        // nanoTime gives each run its own address, so repeated runs against the shared server do
        // not register the same account twice.
        val email = "sync${System.nanoTime()}@family.example"
        server.addAccount(email, "Secret-123")
        ApiClient.initialize(app)
        // runBlocking waits for the login result, and getOrThrow fails the test if the login did
        // not succeed.
        runBlocking { AuthRepository(app).login(email, "Secret-123").getOrThrow() }
        JsonStorage(app).saveProfiles(listOf(ChildProfile(name = "Mia", age = 8)))
        prefs.setSyncEnabled(true)
        lateinit var vm: SyncViewModel
        showSettings { vm = it }

        rule.onNodeWithText(StringResources.get(Language.ENGLISH, "settings_cloud_sync_now")).performScrollTo().performClick()
        // The error is read from the view model first and its message is then awaited on screen,
        // so the UI must show exactly that text.
        awaitMain { vm.syncState.value is SyncState.Error }
        awaitText((vm.syncState.value as SyncState.Error).message)
        assertEquals(0, server.syncVersion(email))
        assertTrue(shows(StringResources.get(Language.ENGLISH, "settings_sync_never")))
    }

    @Test
    fun removingThePinNeedsEditingUnlocked() {
        prefs.setPin("482913")
        // A PIN is set and editing is locked, so the first Remove click must leave the PIN in
        // place.
        prefs.lockEdit()
        showSettings()
        val remove = StringResources.get(Language.ENGLISH, "settings_pin_button_remove")

        rule.onNodeWithText(remove).performScrollTo().performClick()
        rule.waitForIdle()
        assertTrue(prefs.hasPinSet())

        // verifyPin with the correct PIN unlocks editing, and awaitMain waits for editUnlocked to
        // flip before the second click.
        prefs.verifyPin("482913")
        awaitMain { prefs.editUnlocked.value }
        rule.onNodeWithText(remove).performScrollTo().performClick()
        awaitMain { !prefs.hasPinSet() }
    }

    @Test
    fun aboutShowsTheParsedVersionAndOpensItsBreakdownAndTheInfoTab() {
        rule.setContent { AboutScreen(onNavigateBack = {}, onLogout = {}) }
        fun en(key: String) = StringResources.get(Language.ENGLISH, key)
        // AppInfo's full version is "5.6.33-20260925093519": VersionParser splits it.
        rule.onNodeWithText(en("about_tab_info")).performClick()
        awaitText("Build Date: 2026-09-25 09:35", substring = true)
        rule.onNodeWithText(en("about_tab_about")).performClick()
        // The About tab's version label carries only the part before the hyphen; clicking it opens
        // the breakdown dialog.
        rule.onNodeWithText("${en("version_label")} 5.6.33").performClick()
        awaitText(en("version_title"))
        // The dialog shows the full string, the build date and time taken from the digits after
        // the hyphen, and the version's last number on its own.
        rule.onNodeWithText("5.6.33-20260925093519").assertExists()
        rule.onNodeWithText("2026-09-25 09:35").assertExists()
        rule.onNodeWithText("33").assertExists()
    }
}
