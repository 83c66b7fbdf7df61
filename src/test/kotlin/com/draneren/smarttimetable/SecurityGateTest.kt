/*
 * Drives the security gate's local decisions on Robolectric and checks where each one leaves
 * SecurityGateManager's state and routing. Each test first seeds storage: either nothing, a
 * session in SecurePreferences plus a force-logout command through ForceLogoutManager, or a
 * snapshot in SecurityRefusalStore. It then asks the manager to refresh and reads gates.state. Two
 * tests go on to compose the screen for that state and drive it. The gate's state after the
 * screen's callback shows which state the user reaches next.
 */
package com.draneren.smarttimetable

import android.app.Application
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.draneren.smarttimetable.data.security.ForceLogoutManager
import com.draneren.smarttimetable.data.security.SecurityGateDestination
import com.draneren.smarttimetable.data.security.SecurityGateManager
import com.draneren.smarttimetable.data.security.SecurityGateRefreshOutcome
import com.draneren.smarttimetable.data.security.SecurityGateRouting
import com.draneren.smarttimetable.data.security.SecurityGateState
import com.draneren.smarttimetable.data.security.SecurityRefusalSnapshot
import com.draneren.smarttimetable.data.security.SecurityRefusalStore
import com.draneren.smarttimetable.security.SecurePreferences
import com.draneren.smarttimetable.ui.screens.security.ForceLogoutScreen
import com.draneren.smarttimetable.ui.screens.security.SecurityRefusalScreen
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The gate's root decisions without the server: no session, a stored force-logout command and a
 * stored refusal. Screens are composed with the state the real SecurityGateManager reached.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SecurityGateTest {
    /** createComposeRule launches ComponentActivity, which the app's manifest does not declare. */
    @get:Rule(order = 0) val registerActivity = GateTestSupport.composeHost()
    @get:Rule(order = 1) val compose = createComposeRule()
    private val ctx: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun withNoSessionTheGateRoutesToLogin() {
        // With no session stored, refreshFromServer is expected to report Verified carrying
        // ReauthRequired, and routing maps that state to the Login destination.
        val gates = SecurityGateManager.getInstance(ctx)
        val outcome = runBlocking { gates.refreshFromServer() }
        assertEquals(SecurityGateRefreshOutcome.Verified(SecurityGateState.ReauthRequired), outcome)
        assertEquals(SecurityGateDestination.Login, SecurityGateRouting.destination(gates.state.value))
    }

    @Test
    fun storedForceLogoutCommandCountsDownThenLogsOut() {
        // A stored token and account email give the device a session for the command to end, as
        // the null token checked at the end shows.
        val secure = SecurePreferences(ctx)
        secure.saveToken("session-token")
        secure.saveUserEmail("parent@example.com")
        val now = System.currentTimeMillis()
        val manager = ForceLogoutManager.getInstance(ctx)
        // The id cmd-7 reappears in the refusal endpoint checked at the end, and the deadline ten
        // minutes after now makes the countdown start at about 10:00.
        val command = ForceLogoutManager.ForceLogoutCommand(
            "cmd-7", "LOGOUT", "Signed out from another device", now, now + 10 * 60_000L, 600, "now"
        )
        // Once the command is stored, a local refresh alone is expected to yield LogoutRequired.
        manager.applyBootstrapCommand(command)
        val gates = SecurityGateManager.getInstance(ctx)
        assertTrue(gates.refreshLocalState() is SecurityGateState.LogoutRequired)

        var loggedOut = false
        // Freezing the compose clock stops the screen's ticker, so the countdown cannot reach zero
        // and fire onLogout while the first checks run.
        compose.mainClock.autoAdvance = false
        // onLogout refreshes the gate before it sets the flag, so gates.state, read after
        // waitUntil, already holds the state that follows the logout.
        compose.setContent { ForceLogoutScreen(onLogout = { gates.refreshLocalState(); loggedOut = true }) }
        compose.onNodeWithText("Signed out from another device").assertExists()
        val shown = manager.getCountdownDisplay()
        // The pattern accepts 00:00 through 10:59, and excluding 00:00 shows time is left; with a
        // ten-minute deadline the display reads about 10:00 or 09:59.
        assertTrue(shown, shown.matches(Regex("(0\\d|10):\\d\\d")) && shown != "00:00")
        // The screen shows the countdown as MM:SS (it may be a second behind the manager's).
        compose.onNode(androidx.compose.ui.test.SemanticsMatcher("MM:SS countdown") { node ->
            node.config.getOrElseNullable(androidx.compose.ui.semantics.SemanticsProperties.Text) { null }
                ?.any { Regex("(0\\d|10):\\d\\d").matches(it.text) } == true
        }).assertExists()
        // With the clock frozen, the logout callback must not have run yet.
        assertTrue(!loggedOut)

        // The deadline arrives: the screen's ticker reads it from the stored command.
        manager.applyBootstrapCommand(command.copy(deadlineAt = System.currentTimeMillis() + 1_000L))
        // The deadline is now one second away, and letting the clock run again lets the ticker
        // reach it; waitUntil allows 15 seconds for onLogout.
        compose.mainClock.autoAdvance = true
        compose.waitUntil(15_000) { loggedOut }
        // The logout leaves a refusal naming the command, so the gate moves on to the refusal.
        val state = gates.state.value
        assertTrue(state is SecurityGateState.Refused)
        assertEquals("force-logout/cmd-7", (state as SecurityGateState.Refused).snapshot.endpoint)
        assertNull(secure.getToken())
        assertNull(ForceLogoutManager.getInstance(ctx).getPersistedCommand())
    }

    @Test
    fun storedRefusalIsShownUntilAcknowledged() {
        // The snapshot holds status 403, a message, the endpoint, an account email, a user id and
        // the time saved; the screen is expected to show the message and the email.
        val store = SecurityRefusalStore(ctx)
        store.save(
            SecurityRefusalSnapshot(
                403, "Account suspended by the owner", "/api/auth/security-bootstrap",
                "parent@example.com", "user-1", System.currentTimeMillis()
            )
        )
        val gates = SecurityGateManager.getInstance(ctx)
        // A local refresh alone finds the stored refusal.
        val state = gates.refreshLocalState()
        assertTrue(state is SecurityGateState.Refused)
        // A stored refusal outranks the server: nothing is asked until it is acknowledged.
        assertEquals(
            SecurityGateRefreshOutcome.Verified(state),
            runBlocking { gates.refreshFromServer() }
        )

        // The screen takes its snapshot from the gate's state, and its acknowledge callback passes
        // the manager to dismissRefusal.
        compose.setContent {
            SecurityRefusalScreen((state as SecurityGateState.Refused).snapshot) { dismissRefusal(gates) }
        }
        compose.onNodeWithText("Account suspended by the owner").assertExists()
        compose.onNodeWithText("Email: parent@example.com").assertExists()
        // performScrollTo brings OK into view before the click, and waitForIdle lets the click's
        // work finish before the store and state are read.
        compose.onNodeWithText("OK").performScrollTo().performClick()
        compose.waitForIdle()

        // Acknowledging empties the store and leaves the gate at ReauthRequired, which routing
        // sends to Login.
        assertNull(store.get())
        assertEquals(SecurityGateState.ReauthRequired, gates.state.value)
    }
}
