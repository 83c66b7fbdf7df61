/*
 * Hosts the app's Compose UI behind a security gate. onCreate sets up edge-to-edge drawing, the
 * notification permission, the API client, update checking and stored custom themes, then sets
 * content where SecurityGateRoot picks a screen from the SecurityGateManager state flow.
 * SecurityGateRoot checks the app signature and refreshes the gate once on entry, again on each
 * resume, and calls refreshIfLicenseRevoked whenever the revoked flag changes. Each new gate state
 * is logged as a breadcrumb, stored as the offline read-only flag and used to schedule or cancel
 * background workers. Update dialogs and a black status-bar strip are drawn over whatever the gate
 * shows.
 */
package com.draneren.smarttimetable

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsTopHeight
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.draneren.smarttimetable.data.local.PreferencesStore
import com.draneren.smarttimetable.data.network.ApiClient
import com.draneren.smarttimetable.data.network.TokenManager
import com.draneren.smarttimetable.data.security.LicenseManager
import com.draneren.smarttimetable.data.security.SecurityDiagnosticContext
import com.draneren.smarttimetable.data.security.SecurityDiagnostics
import com.draneren.smarttimetable.data.security.SecurityGateManager
import com.draneren.smarttimetable.data.security.SecurityGateRefreshOutcome
import com.draneren.smarttimetable.data.security.SecurityGateRouting
import com.draneren.smarttimetable.data.security.SecurityGateState
import com.draneren.smarttimetable.data.theme.CustomThemeRepository
import com.draneren.smarttimetable.observability.ReliabilityContract
import com.draneren.smarttimetable.observability.ReliabilityReporter
import com.draneren.smarttimetable.security.AppSignatureCheck
import com.draneren.smarttimetable.ui.navigation.AppNavigation
import com.draneren.smarttimetable.ui.navigation.OfflineRenewalPrompt
import com.draneren.smarttimetable.ui.screens.security.AppDisabledScreen
import com.draneren.smarttimetable.ui.screens.security.ForceLogoutScreen
import com.draneren.smarttimetable.ui.screens.security.SecurityGateStatusScreen
import com.draneren.smarttimetable.ui.screens.security.SecurityRefusalScreen
import com.draneren.smarttimetable.ui.screens.updates.CheckForPendingUpdates
import com.draneren.smarttimetable.ui.screens.updates.CheckForPostUpdateSync
import com.draneren.smarttimetable.ui.screens.updates.UpdateCheckScreen
import com.draneren.smarttimetable.ui.screens.updates.initializeUpdateChecking
import com.draneren.smarttimetable.ui.theme.SmartTimetableTheme
import com.draneren.smarttimetable.work.ChoreRolloverWorker
import com.draneren.smarttimetable.work.ForceLogoutWorker
import com.draneren.smarttimetable.work.LicenseCheckWorker
import com.draneren.smarttimetable.work.SecurityBootstrapWorker
import com.draneren.smarttimetable.work.SyncScheduleAction
import com.draneren.smarttimetable.work.SyncSecurityGate
import com.draneren.smarttimetable.work.SyncWorker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds no gate state itself; SecurityGateRoot reads it from the manager instances returned by
 * getInstance.
 */
class MainActivity : ComponentActivity() {

    /**
     * Registered as a property initializer, so registration happens during construction, before
     * the activity is STARTED, as the Activity Result API requires; the grant result is ignored,
     * so a denial is not acted on here.
     */
    private val requestPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { /* result is not used */ }

    /**
     * Runs its side effects as separate effects keyed on what they depend on, then renders exactly
     * one screen chosen by the current gate state.
     */
    @Composable
    private fun SecurityGateRoot() {
        val app = this@MainActivity
        // remember keeps the same manager reference across recompositions instead of calling
        // getInstance on every pass.
        val gates = remember { SecurityGateManager.getInstance(applicationContext) }
        val licenses = remember { LicenseManager.getInstance(applicationContext) }
        val gateState by gates.state.collectAsState()
        // Kept as a State object rather than a delegate, so the State itself can go to
        // refreshIfLicenseRevoked while its value keys the effect below.
        val revoked = licenses.isRevoked.collectAsState()
        // remember keeps the flow reference stable, so collectAsState does not restart collection
        // on each recomposition.
        val syncEnabledPref by remember {
            PreferencesStore.getInstance(applicationContext).syncEnabled
        }.collectAsState()
        val lifecycleOwner = LocalLifecycleOwner.current
        // Scope of this composition: refreshes launched from the resume observer and from button
        // callbacks are cancelled when SecurityGateRoot leaves composition.
        val resumeScope = rememberCoroutineScope()

        // Keyed on Unit, so it runs once each time SecurityGateRoot enters composition, not on
        // recomposition. A failed signature check is only reported and does not stop the gate
        // refresh that follows.
        LaunchedEffect(Unit) {
            val signature = withContext(Dispatchers.IO) { checkSignature() }
            // Every result other than MATCH is reported at high severity; MISMATCH gets its own
            // reason and any other result is reported as unreadable.
            if (signature != AppSignatureCheck.Result.MATCH) {
                ReliabilityReporter.recordFailure(
                    ReliabilityContract.EVENT_SECURITY_FAILURE,
                    "app_integrity",
                    if (signature == AppSignatureCheck.Result.MISMATCH) {
                        "signing_cert_mismatch"
                    } else {
                        "signing_cert_unreadable"
                    },
                    "high"
                )
            }
            val outcome = withContext(Dispatchers.IO) { refreshOutcome(gates) }
            // A deferred outcome hands verification to the background bootstrap worker instead of
            // retrying here.
            if (outcome is SecurityGateRefreshOutcome.Deferred) {
                scheduleDeferredVerification(app)
            }
        }

        // Restarts whenever the revoked value changes, and also runs once with the initial value.
        LaunchedEffect(revoked.value) {
            refreshIfLicenseRevoked(gates, revoked)
        }

        // If the lifecycle owner or manager changes, the old effect is disposed and a new observer
        // registered; the value returned at the end is what runs on disposal.
        DisposableEffect(lifecycleOwner, gates) {
            // addObserver replays events up to the current state, so an already-resumed activity
            // gets ON_RESUME at once and this refresh may overlap the startup refresh above.
            val observer = LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_RESUME) resumeScope.refreshSecurityNow(gates, app)
            }
            lifecycleOwner.lifecycle.addObserver(observer)
            LifecycleObserverDisposable(lifecycleOwner, observer)
        }

        // Runs once per distinct gate state; only OfflineReadOnly stores true, and every other
        // state writes false, clearing the flag after leaving read-only mode.
        LaunchedEffect(gateState) {
            ReliabilityReporter.breadcrumb(
                "security_gate_state",
                "security",
                mapOf("state" to gateState.telemetryName())
            )
            PreferencesStore.getInstance(applicationContext)
                .setOfflineReadOnly(gateState == SecurityGateState.OfflineReadOnly)
        }
        // Re-runs when either the state or the sync preference changes. Only Active and
        // OfflineGrace schedule the license, force-logout and chore workers and reschedule
        // notifications; OfflineRenewalOffered, OfflineReadOnly and the rest make no such calls
        // here.
        LaunchedEffect(gateState, syncEnabledPref) {
            if (
                gateState == SecurityGateState.Active ||
                gateState is SecurityGateState.OfflineGrace
            ) {
                LicenseCheckWorker.schedule(applicationContext)
                ForceLogoutWorker.schedule(applicationContext)
                ChoreRolloverWorker.schedule(applicationContext)
                // Notification rescheduling runs on the IO dispatcher, off the main thread.
                withContext(Dispatchers.IO) {
                    com.draneren.smarttimetable.notifications.NotificationHelper
                        .rescheduleOnline(app)
                }
            }
            // RETAIN leaves any sync work that is already scheduled untouched.
            when (SyncSecurityGate.scheduleAction(gateState, syncEnabledPref)) {
                SyncScheduleAction.SCHEDULE -> SyncWorker.schedule(applicationContext)
                SyncScheduleAction.CANCEL -> SyncWorker.cancel(applicationContext)
                SyncScheduleAction.RETAIN -> Unit
            }
        }
        // The post-update sync check is composed only while the gate allows sync; when canRun
        // turns false it leaves composition.
        if (SyncSecurityGate.canRun(gateState)) {
            CheckForPostUpdateSync()
        }

        // Bound to a local val because the delegated gateState cannot be smart-cast; this lets
        // branches read state.snapshot, state.renewalsRemaining and state.message.
        when (val state = gateState) {
            SecurityGateState.Checking -> SecurityGateStatusScreen(
                checking = true,
                message = "Verifying account and device access..."
            )
            // Every reconnection callback in this when does the same two steps: refresh local
            // state, then hand server verification to the bootstrap worker.
            SecurityGateState.Active -> AppNavigation(
                gateDestination = SecurityGateRouting.destination(state),
                onReconnectionSucceeded = {
                    gates.refreshLocalState()
                    scheduleDeferredVerification(app)
                }
            )
            is SecurityGateState.Blocked -> {
                AppDisabledScreen(onLogout = {
                    // Signs out only when the server still blocks; the revoked flag keeps the
                    // gate on this screen afterwards.
                    resumeScope.launch {
                        // Order matters: tokens are cleared before refreshLocalState, so the local
                        // refresh runs against the signed-out tokens.
                        if (!gateAllowsAccess(state, gates)) {
                            TokenManager(app).clearAll()
                            gates.refreshLocalState()
                        }
                    }
                })
            }
            is SecurityGateState.LogoutRequired -> {
                // Only a local refresh; this callback does not clear tokens or contact the server.
                ForceLogoutScreen(onLogout = { gates.refreshLocalState() })
            }
            is SecurityGateState.Refused -> SecurityRefusalScreen(
                snapshot = state.snapshot,
                onAcknowledge = { dismissRefusal(gates) }
            )
            // Unlike the reconnection callbacks, a successful reauthentication triggers an
            // immediate full refresh instead of deferring to the worker.
            SecurityGateState.ReauthRequired -> AppNavigation(
                gateDestination = SecurityGateRouting.destination(state),
                onReauthenticationSucceeded = {
                    gates.refreshLocalState()
                    resumeScope.refreshSecurityNow(gates, app)
                }
            )
            is SecurityGateState.OfflineGrace -> AppNavigation(
                gateDestination = SecurityGateRouting.destination(state),
                onReconnectionSucceeded = {
                    gates.refreshLocalState()
                    scheduleDeferredVerification(app)
                }
            )
            is SecurityGateState.OfflineRenewalOffered -> AppNavigation(
                gateDestination = SecurityGateRouting.destination(state),
                offlineRenewalPrompt = OfflineRenewalPrompt(
                    renewalsRemaining = state.renewalsRemaining,
                    onRenew = { gates.claimOfflineRenewal() }
                ),
                onReconnectionSucceeded = {
                    gates.refreshLocalState()
                    scheduleDeferredVerification(app)
                }
            )
            // forceReadOnly matches the offline read-only flag stored by the gate-state effect
            // above.
            SecurityGateState.OfflineReadOnly -> AppNavigation(
                gateDestination = SecurityGateRouting.destination(state),
                forceReadOnly = true,
                onReconnectionSucceeded = {
                    gates.refreshLocalState()
                    scheduleDeferredVerification(app)
                }
            )
            is SecurityGateState.Unknown -> {
                // Keyed on the message, so diagnostics are rebuilt only when the error text
                // changes, not on every recomposition.
                val diagnostics = remember(state.message) {
                    SecurityDiagnostics.build(
                        context = applicationContext,
                        diagnosticContext = SecurityDiagnosticContext(
                            state = "UNKNOWN",
                            message = state.message
                        )
                    )
                }
                SecurityGateStatusScreen(
                    checking = false,
                    message = state.message,
                    onRetry = { resumeScope.refreshSecurityNow(gates, app) },
                    diagnostics = diagnostics
                )
            }
        }
    }

    /**
     * Launches the refresh in the receiver scope; every caller here passes resumeScope. The
     * callback receives the activity and schedules the bootstrap worker for it.
     */
    private fun CoroutineScope.refreshSecurityNow(
        gates: SecurityGateManager,
        app: MainActivity
    ) {
        launch { app.refreshSecurityNow(gates) { scheduleDeferredVerification(it) } }
    }

    /**
     * Uses the application context, so scheduling the worker keeps no reference to the activity.
     */
    private fun scheduleDeferredVerification(app: MainActivity) {
        SecurityBootstrapWorker.schedule(app.applicationContext)
    }

    private fun requestNotificationPermission() {
        // Below API 33, POST_NOTIFICATIONS is not a runtime permission, so no request is made
        // there; on 33 and later the request is made only while it is not yet granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
            ) {
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    /**
     * ApiClient and update checking are set up before setContent, so they are in place when the
     * first composition runs its effects.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ReliabilityReporter.breadcrumb("main_activity_created", "app")
        // Content draws behind a transparent status bar; the black strip added at the end of the
        // content supplies the visible backdrop.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT)
        )
        requestNotificationPermission()
        ApiClient.initialize(this)
        initializeUpdateChecking(this)
        // Activate persisted custom themes.
        CustomThemeRepository.loadIntoCatalog(applicationContext)

        setContent {
            SmartTimetableTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    // Box draws its children in order, so the update screens and the status-bar
                    // strip are layered over the gate UI.
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                        SecurityGateRoot()
                        // Update checks run independently of the
                        // security gate; an update the worker stored opens the same dialog.
                        UpdateCheckScreen()
                        CheckForPendingUpdates()
                        // Black backdrop behind the status bar.
                        Box(
                            modifier = Modifier
                                .align(Alignment.TopCenter)
                                .fillMaxWidth()
                                .windowInsetsTopHeight(WindowInsets.statusBars)
                                .background(Color.Black)
                        )
                    }
                }
            }
        }
    }
}

/**
 * The when has no else branch, so adding a gate state fails to compile until it is given a
 * telemetry name here.
 */
private fun SecurityGateState.telemetryName(): String {
    return when (this) {
        SecurityGateState.Checking -> "checking"
        SecurityGateState.Active -> "active"
        is SecurityGateState.Refused -> "refused"
        is SecurityGateState.Unknown -> "unknown"
        is SecurityGateState.Blocked -> "blocked"
        SecurityGateState.ReauthRequired -> "reauth_required"
        is SecurityGateState.LogoutRequired -> "logout_required"
        is SecurityGateState.OfflineGrace -> "offline_grace"
        is SecurityGateState.OfflineRenewalOffered -> "offline_renewal_offered"
        SecurityGateState.OfflineReadOnly -> "offline_read_only"
    }
}
