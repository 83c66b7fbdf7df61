package com.draneren.smarttimetable

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.draneren.smarttimetable.data.local.PreferencesStore
import com.draneren.smarttimetable.util.StringResources
import java.io.File
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubs.AndroidKeyStoreStandIn
import stubs.StandInServer

/**
 * The start (README's start command): the server stand-in on loopback with the app pointed at it,
 * MainActivity launched as Android launches it (SmartTimetableApplication from the manifest
 * first). It prints which screen shows and writes target/start/screenshot.png. The licence and
 * security gate stay in force: with no account the login screen shows, and after signing in the
 * stand-in's refusal closes the app.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartAppTest {
    /**
     * One server serves every test in the class; each test launches MainActivity again against it.
     */
    companion object {
        private lateinit var server: StandInServer

        @JvmStatic @BeforeClass
        fun startServer() {
            AndroidKeyStoreStandIn.install()
            // The app must be aimed at the loopback server before the rule below launches
            // MainActivity.
            server = StandInServer().start().pointAppHere()
        }

        @JvmStatic @AfterClass
        fun stopServer() = server.stop()
    }

    // Android starts WorkManager through the manifest's androidx.startup provider, which
    // Robolectric does not run: the test's WorkManager stands in before MainActivity starts.
    @get:Rule(order = 0) val workManager = object : ExternalResource() {
        override fun before() {
            WorkManagerTestInitHelper.initializeTestWorkManager(ApplicationProvider.getApplicationContext())
        }
    }

    /**
     * Order 1 makes the activity launch only after the test WorkManager exists.
     */
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Strings are looked up in the app's current language, so the checks hold whichever language
     * is stored.
     */
    private fun str(key: String) =
        StringResources.get(PreferencesStore.getInstance(rule.activity).language.value, key)

    /**
     * A substring match lets a label be found inside longer text; the wait gives up after 20 s.
     */
    private fun awaitText(text: String) = rule.waitUntil(20_000) {
        rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun report(screen: String) {
        println("SmartTimetable started: the $screen screen shows")
        val view = rule.activity.window.decorView
        // A view that has not been laid out yet has zero size, and createBitmap rejects a zero
        // dimension.
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The path is relative to the working directory, and the missing target/start folder is
        // created.
        val file = File("target/start/screenshot.png").apply { parentFile?.mkdirs() }
        // PNG is lossless, so the quality argument of 100 has no effect.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
    }

    @Test
    fun withNoAccountTheLoginScreenShows() {
        awaitText(str("auth_login_button"))
        report("login")
    }

    @Test
    fun afterSigningInTheLicenceRefusalDisablesTheApp() {
        // The account must exist on the server before the login screen submits.
        server.addAccount("parent@example.com", "Secret123!")
        awaitText(str("auth_login_button"))
        // The test relies on the login screen's field order: email first, password second.
        val fields = rule.onAllNodes(hasSetTextAction())
        fields[0].performTextInput("parent@example.com")
        fields[1].performTextInput("Secret123!")
        rule.onNodeWithText(str("auth_login_button")).performClick()
        awaitText(str("app_disabled_title"))
        assertTrue(rule.onAllNodes(hasText(str("app_disabled_title"))).fetchSemanticsNodes().isNotEmpty())
    }
}
