package com.draneren.smarttimetable

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import com.draneren.smarttimetable.data.network.ApiClient
import com.draneren.smarttimetable.data.network.RetrofitClient
import com.draneren.smarttimetable.data.repository.AuthRepository
import com.draneren.smarttimetable.data.security.LicenseManager
import com.draneren.smarttimetable.data.security.SecurityGateDestination
import com.draneren.smarttimetable.data.security.SecurityGateManager
import com.draneren.smarttimetable.data.security.SecurityGateRefreshOutcome
import com.draneren.smarttimetable.data.security.SecurityGateRouting
import com.draneren.smarttimetable.data.security.SecurityGateState
import com.draneren.smarttimetable.security.SecurePreferences
import com.draneren.smarttimetable.ui.screens.security.AppDisabledScreen
import com.draneren.smarttimetable.util.DeviceFingerprint
import com.draneren.smarttimetable.work.LicenseCheckWorker
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.StandInServer

/**
 * After a real sign-in against the stand-in server, which refuses the licence and the security
 * bootstrap: the gate ends on the app-disabled screen, and the licence worker records the
 * revocation.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SecurityGateServerTest {
    /**
     * A single server instance is shared by both tests; signIn's unique addresses keep their
     * accounts apart.
     */
    private val server = StandInServer.shared

    /**
     * Order 0 makes this rule wrap the compose rule, so the reset singletons and the registered
     * ComponentActivity exist before createComposeRule launches its activity.
     */
    @get:Rule(order = 0) val freshProcess = GateTestSupport.composeHost { app ->
        server.pointAppHere()
        RetrofitClient.reinitialize(app, server.baseUrl)
    }
    @get:Rule(order = 1) val compose = createComposeRule()
    private val ctx: Application = ApplicationProvider.getApplicationContext()

    private fun signIn() {
        // nanoTime gives each call a different address, so addAccount registers a new account on
        // the shared server.
        val email = "parent${System.nanoTime()}@family.example"
        server.addAccount(email, "Secret-123")
        ApiClient.initialize(ctx)
        // getOrThrow fails the test at the sign-in itself if the login does not succeed, instead
        // of at a later assertion.
        runBlocking { AuthRepository(ctx).login(email, "Secret-123").getOrThrow() }
        // ApiClient is a process singleton; the worker test shows a cold worker sets it up itself.
        GateTestSupport.clearApiClient()
    }

    @Test
    fun afterSignInTheBootstrapRefusalBlocksOnTheAppDisabledScreen() {
        signIn()
        // Initialised again because signIn cleared it, and the direct licence call below needs it.
        ApiClient.initialize(ctx)
        // A revocation is not a sign-out: the session stays until the gate acts on it.
        assertTrue(runBlocking { ApiClient.checkLicenseStatus(DeviceFingerprint.compute(ctx)) }.isRevoked)
        assertNotNull(SecurePreferences(ctx).getToken())
        val gates = SecurityGateManager.getInstance(ctx)
        val outcome = runBlocking { gates.refreshFromServer() }
        // The cast fails the test whenever the refresh returns any outcome other than Verified.
        val state = (outcome as SecurityGateRefreshOutcome.Verified).state
        assertTrue(state is SecurityGateState.Blocked)
        assertEquals("This licence has been revoked.", (state as SecurityGateState.Blocked).reason)
        assertEquals(SecurityGateDestination.Restricted, SecurityGateRouting.destination(state))
        // The block is stored: a restart reads it back locally before any server answer.
        assertEquals(state, gates.refreshLocalState())

        // The screen is composed alone, outside the app's navigation.
        compose.setContent { AppDisabledScreen() }
        compose.onNodeWithText("Reason: This licence has been revoked.").assertExists()
        // performScrollTo comes first because the button may lie below the visible part of the
        // screen, where a click would not reach it.
        compose.onNodeWithText("Retry Verification").performScrollTo().performClick()
        // The retry finishes asynchronously, so waitUntil polls for up to 10 seconds until the
        // result text appears.
        compose.waitUntil(10_000) {
            compose.onAllNodesWithText("License still revoked.").fetchSemanticsNodes().isNotEmpty()
        }
        assertTrue(gates.state.value is SecurityGateState.Blocked)
    }

    @Test
    fun licenseCheckWorkerRecordsTheRevocationAndNotifies() {
        signIn()
        // The worker is built after signIn cleared ApiClient, so it has to initialise ApiClient
        // itself, as it would in a cold process.
        val worker = TestListenableWorkerBuilder<LicenseCheckWorker>(ctx).build()
        val result = runBlocking { worker.doWork() }

        // The worker reports success even though the check found the licence revoked.
        assertEquals(ListenableWorker.Result.success(), result)
        val licenses = LicenseManager.getInstance(ctx)
        assertTrue(licenses.isLicenseRevoked())
        assertEquals("This licence has been revoked.", licenses.getRevocationDetails().reason)
        // Unlike the gate refresh in the other test, which left the token in place, the worker
        // removes the stored session token.
        assertNull(SecurePreferences(ctx).getToken())
        // single() also fails the test unless exactly one notification was posted.
        val posted = shadowOf(ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .allNotifications.single()
        assertEquals("Access withdrawn", shadowOf(posted).contentTitle)
        // The next gate read lands on Blocked.
        assertTrue(SecurityGateManager.getInstance(ctx).refreshLocalState() is SecurityGateState.Blocked)
    }
}
