package com.draneren.smarttimetable.ui.screens.updates

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.draneren.smarttimetable.data.network.models.UpdateInfo
import com.draneren.smarttimetable.ui.viewmodel.SyncViewModel
import com.draneren.smarttimetable.ui.viewmodel.UpdateCheckViewModel
import com.draneren.smarttimetable.update.DownloadState
import com.draneren.smarttimetable.work.UpdateCheckManager

/**
 * Main update check screen that manages the update checking lifecycle
 *
 * This component:
 * - Observes app lifecycle (foreground ↔ background)
 * - Monitors network connectivity
 * - Shows the update, install permission and download dialogs
 */
@Composable
fun UpdateCheckScreen(
    viewModel: UpdateCheckViewModel = viewModel()
) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle

    // Lifecycle-aware effect handler
    DisposableEffect(lifecycle, viewModel) {
        // Set up lifecycle observer
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                // ON_START and ON_STOP are used because they mark the UI becoming visible or
                // hidden, not merely resumed or paused.
                Lifecycle.Event.ON_START -> {
                    // App came to foreground
                    viewModel.onForeground()
                }

                Lifecycle.Event.ON_STOP -> {
                    // App went to background
                    viewModel.onBackground()
                }

                else -> {
                    // Other lifecycle events are ignored
                }
            }
        }

        // Removed in onDispose. If it were not, the observer would outlive this composable and
        // keep driving the view model.
        lifecycle.addObserver(observer)

        // Register network callback to monitor connectivity
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE)
                as ConnectivityManager

        val networkCallback =
            object : ConnectivityManager.NetworkCallback() {
                override fun onLost(network: Network) {
                    // Network connectivity lost
                    viewModel.networkChanged()
                }

                override fun onCapabilitiesChanged(
                    network: Network,
                    caps: NetworkCapabilities
                ) {
                    // Network capabilities changed
                    viewModel.networkChanged()
                }
            }

        // onCapabilitiesChanged can fire many times for one network, so networkChanged must
        // tolerate repeated calls. Neither callback passes the network or its capabilities along.
        connectivityManager.registerDefaultNetworkCallback(networkCallback)

        // Check initial state
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            // The observer added above does not report a start that happened before it was
            // registered. Without this call, a screen entering composition while already visible
            // would never trigger onForeground.
            viewModel.onForeground()
        }

        // Cleanup callback
        onDispose {
            lifecycle.removeObserver(observer)
            // Each registerDefaultNetworkCallback call must be paired with
            // unregisterNetworkCallback on the same object. Otherwise every recomposition that
            // re-keys this effect leaves a live callback still calling into the view model.
            connectivityManager.unregisterNetworkCallback(networkCallback)
            // Treat leaving this screen as going to background
            viewModel.onBackground()
        }
    }

    // Display update available dialog
    val newUpdate by viewModel.updateAvailable.collectAsState()
    // The dialog shows only when this flag is set and updateAvailable is non-null. If either one
    // is cleared, the dialog leaves the composition.
    val dialogVisible by viewModel.showUpdateDialog.collectAsState()
    val forceUpdate by viewModel.forceUpdate.collectAsState()
    val downloadState by viewModel.downloadState.collectAsState()

    // SHOW UPDATE AVAILABLE DIALOG
    if (dialogVisible && newUpdate != null) {
        UpdateAvailableDialog(
            update = newUpdate!!,
            isForceUpdate = forceUpdate,
            dismissalCount = viewModel.getDismissalCount(),
            onDownloadClick = {
                viewModel.proceedWithUpdate()
            },
            onDeferClick = {
                viewModel.deferUpdate()
            },
            onDismiss = {
                viewModel.dismissUpdate()
            }
        )
    }

    // SHOW INSTALL PERMISSION DIALOG
    if (downloadState is DownloadState.NeedsInstallPermission) {
        // This can appear together with the update dialog, since the two conditions are checked
        // independently.
        InstallPermissionDialog(
            onConfirm = {
                viewModel.openInstallPermissionSettings()
            },
            onDismiss = {
                viewModel.dismissDownloadDialog()
            }
        )
    }

    // SHOW DOWNLOAD PROGRESS DIALOG
    when (downloadState) {
        is DownloadState.Downloading,
        is DownloadState.Verifying,
        is DownloadState.ReadyToInstall,
        is DownloadState.Error -> {
            // NeedsInstallPermission is not in this list, so the permission dialog and the
            // progress dialog are never shown at the same time.
            DownloadProgressDialog(
                state = downloadState,
                onCancel = {
                    viewModel.cancelDownload()
                },
                onRetry = {
                    viewModel.retryDownload()
                },
                onInstall = { apkFile ->
                    viewModel.installApk(apkFile)
                }
            )
        }
        else -> {
            // Other states don't show dialog
        }
    }
}

/**
 * Initialize update checking system
 */
fun initializeUpdateChecking(
    activity: Activity
) {
    // Failure to schedule is logged and swallowed, so app start never fails because of update
    // checks.
    try {
        UpdateCheckManager.schedulePeriodicUpdateCheck(activity)
    } catch (e: Exception) {
        Log.e("UpdateCheckScreen", "Failed to initialize update checking: ${e.message}")
    }
}

/**
 * Post-Update Sync Handler
 * Checks if an app update occurred and runs the post-update sync
 */
@Composable
fun CheckForPostUpdateSync(
    syncViewModel: SyncViewModel = androidx.lifecycle.viewmodel.compose.viewModel()
) {
    // Runs once per entry into the composition. Whether a sync is actually needed is decided
    // inside checkAndRunPostUpdateSync.
    LaunchedEffect(Unit) {
        // Check if app was updated and run sync automatically
        syncViewModel.checkAndRunPostUpdateSync()
    }
}

/**
 * Check for Pending Updates
 * If a pending update is stored in SharedPreferences, show update dialog
 */
@Composable
fun CheckForPendingUpdates(
    viewModel: UpdateCheckViewModel = androidx.lifecycle.viewmodel.compose.viewModel()
) {
    val context = androidx.compose.ui.platform.LocalContext.current

    // Keyed on Unit, so this runs once per entry into the composition, not on recomposition.
    LaunchedEffect(Unit) {
        // These keys are read here and removed once the update is shown.
        val prefs = context.getSharedPreferences("updates", android.content.Context.MODE_PRIVATE)
        val pendingVersionCode = prefs.getInt("pending_version_code", -1)

        // A value of -1 means nothing was stored, and a stored code of zero or less is treated the
        // same way.
        if (pendingVersionCode > 0) {
            // There's a pending update stored
            val pendingVersionName = prefs.getString("pending_version_name", "") ?: ""

            // A stored code without a version name is ignored, and its keys are left in place.
            if (pendingVersionName.isNotEmpty()) {
                // Reconstruct UpdateInfo from stored data
                val updateInfo = UpdateInfo(
                    versionCode = pendingVersionCode,
                    versionName = pendingVersionName,
                    releaseDate = "",
                    changeLog = prefs.getString("pending_changelog", "") ?: "",
                    isRequired = prefs.getBoolean("pending_is_required", false),
                    downloadUrl = prefs.getString("pending_download_url", "") ?: "",
                    checksum = prefs.getString("pending_checksum", "") ?: ""
                )

                // Show the update dialog
                viewModel.showPendingUpdate(updateInfo)

                // Clear the pending data after showing
                prefs.edit()
                    .remove("pending_version_code")
                    .remove("pending_version_name")
                    .remove("pending_changelog")
                    .remove("pending_download_url")
                    .remove("pending_checksum")
                    .remove("pending_is_required")
                    .apply()
            }
        }
    }
}
