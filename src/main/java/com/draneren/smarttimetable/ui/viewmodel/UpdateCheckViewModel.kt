/*
 * Drives the in-app update flow. It checks for an update while the app is in the foreground and
 * online, decides whether the offer is optional or mandatory, downloads the package, verifies it
 * and hands it to the system installer. The screen observes the results as StateFlows, and the
 * private flags foreground, online and waitingForPermission decide which calls take effect. The
 * usual order is onForeground, then checkForUpdates, then proceedWithUpdate or deferUpdate, after
 * which downloadState moves through Downloading, Verifying and ReadyToInstall to installApk.
 * Lifecycle and network events cancel the check job and hide the prompts.
 */
package com.draneren.smarttimetable.ui.viewmodel

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.draneren.smarttimetable.data.local.PreferencesStore
import com.draneren.smarttimetable.data.network.models.UpdateInfo
import com.draneren.smarttimetable.data.repository.UpdateRepository
import com.draneren.smarttimetable.observability.ReliabilityReporter
import com.draneren.smarttimetable.update.APKDownloader
import com.draneren.smarttimetable.update.APKInstaller
import com.draneren.smarttimetable.update.DownloadState
import com.draneren.smarttimetable.update.SHA256Verifier
import com.draneren.smarttimetable.update.UpdatePolicy
import com.draneren.smarttimetable.util.StringResources
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class UpdateCheckViewModel(application: Application) : AndroidViewModel(application) {
    private val updateRepository = UpdateRepository(application)
    internal val downloader = APKDownloader(application)
    internal val installer = APKInstaller(application)
    /**
     * This separate private preferences file holds only the version code expected after an
     * install. It is written just before the installer opens and read in init on a later start.
     */
    private val installPrefs = application.getSharedPreferences("updates", android.content.Context.MODE_PRIVATE)

    private val _updateAvailable = MutableStateFlow<UpdateInfo?>(null)
    val updateAvailable: StateFlow<UpdateInfo?> = _updateAvailable

    private val _isCheckingForUpdates = MutableStateFlow(false)
    val isCheckingForUpdates: StateFlow<Boolean> = _isCheckingForUpdates

    private val _errorMessage = MutableStateFlow("")
    val errorMessage: StateFlow<String> = _errorMessage

    private val _currentVersion = MutableStateFlow("")
    val currentVersion: StateFlow<String> = _currentVersion

    private val _showUpdateDialog = MutableStateFlow(false)
    val showUpdateDialog: StateFlow<Boolean> = _showUpdateDialog

    private val _forceUpdate = MutableStateFlow(false)
    val forceUpdate: StateFlow<Boolean> = _forceUpdate

    /**
     * Unlike the other backing flows, this one is internal, so code in the same module can write
     * the download state directly.
     */
    internal val _downloadState = MutableStateFlow<DownloadState>(DownloadState.Idle)
    val downloadState: StateFlow<DownloadState> = _downloadState

    /**
     * These hold the current check and download coroutines, and the isActive guards below keep at
     * most one of each started from these methods.
     */
    private var checkJob: Job? = null
    private var downloadJob: Job? = null
    private var foreground = false
    private var online = false
    /**
     * This is set when the install-permission settings screen is opened, so the next onForeground
     * resumes the download path.
     */
    private var waitingForPermission = false

    /**
     * Looks up a localised string using the language held in PreferencesStore at the moment of the
     * call, not the language at construction.
     */
    private fun text(key: String): String {
        val language = PreferencesStore.getInstance(getApplication()).language.value
        return StringResources.get(language, key)
    }

    init {
        // The pair's second value is the display version string, and its first is the numeric code
        // compared against update version codes.
        _currentVersion.value = updateRepository.getAppVersion().second
        // Report a finished install once the running version reaches the code recorded before installing
        val expected = installPrefs.getInt(KEY_INSTALL_EXPECTED_CODE, 0)
        // For example, if 42 was recorded and the running code is 42 or higher, "installed" is
        // reported once and the key is removed. If the running code is still 41, the key stays for
        // a later start.
        if (expected > 0 && updateRepository.getAppVersion().first >= expected) {
            signal("installed")
            installPrefs.edit().remove(KEY_INSTALL_EXPECTED_CODE).apply()
        }
    }

    internal fun signal(outcome: String) {
        ReliabilityReporter.breadcrumb("update_flow", "update_check", mapOf("outcome" to outcome))
    }

    private fun failure(reason: String) {
        ReliabilityReporter.recordFailure("background_failure", "update_install", reason, "medium")
    }

    /**
     * Only a validated active network counts as online, so a connection without
     * NET_CAPABILITY_VALIDATED, such as a captive portal, is treated as offline.
     */
    private fun connected(): Boolean {
        val manager = getApplication<Application>().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = manager.activeNetwork ?: return false
        val capabilities = manager.getNetworkCapabilities(network) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    fun onForeground() {
        // Repeated foreground calls do nothing until onBackground clears the flag.
        if (foreground) return
        foreground = true
        online = connected()
        // Returning from the permission settings screen resumes the download decision before the
        // fresh check starts.
        if (waitingForPermission) {
            waitingForPermission = false
            proceedAfterPermissionGranted()
        }
        checkForUpdates()
    }

    /**
     * Only the check is cancelled, so a running download keeps going in the background.
     */
    fun onBackground() {
        foreground = false
        checkJob?.cancel()
        _isCheckingForUpdates.value = false
    }

    fun networkChanged() {
        // restored is true only on an offline-to-online transition, so repeated online events
        // don't trigger extra checks.
        viewModelScope.launch {
            val nextOnline = connected()
            val restored = !online && nextOnline
            online = nextOnline
            if (!nextOnline) {
                checkJob?.cancel()
                _isCheckingForUpdates.value = false
                _showUpdateDialog.value = false
                _forceUpdate.value = false
                signal("offline")
            } else if (restored && foreground) {
                checkForUpdates()
            }
        }
    }

    internal fun restorePrompt() {
        val update = _updateAvailable.value
        // Recomputes both prompt flags from the held update. The offer is mandatory only when
        // online and the dismissal count meets UpdatePolicy.required, and the dialog shows only
        // when foregrounded, online and holding an update.
        _forceUpdate.value = online &&
            update != null &&
            UpdatePolicy.required(updateRepository.getDismissalCount(update.versionCode))
        _showUpdateDialog.value = foreground && online && update != null
    }

    fun checkForUpdates() {
        // Foreground and network events can both call this, so a check already in flight absorbs
        // duplicate triggers.
        if (!foreground || checkJob?.isActive == true) return
        if (!connected()) {
            online = false
            _showUpdateDialog.value = false
            _forceUpdate.value = false
            signal("offline")
            return
        }
        checkJob = viewModelScope.launch {
            _isCheckingForUpdates.value = true
            try {
                val result = updateRepository.checkForUpdates()
                if (result.isSuccess) {
                    val version = result.getOrNull()
                    // If the app went to the background while the request ran, the result is
                    // dropped without touching any state.
                    if (!foreground) return@launch
                    online = true
                    val update = version?.update
                    // An update is accepted only when hasUpdate is true, update is present and
                    // UpdatePolicy.usable passes against the running version code. Anything else
                    // clears the held offer.
                    if (version?.hasUpdate == true && update != null && UpdatePolicy.usable(
                            update,
                            updateRepository.getAppVersion().first
                        )
                    ) {
                        _forceUpdate.value = UpdatePolicy.required(
                            updateRepository.getDismissalCount(update.versionCode)
                        )
                        // When a different version arrives, any download of the old one is
                        // cancelled and awaited before the state resets. This keeps a finished old
                        // file from being paired with the new metadata.
                        if (_updateAvailable.value?.versionCode != update.versionCode) {
                            downloadJob?.cancelAndJoin()
                            _downloadState.value = DownloadState.Idle
                        }
                        // The offer is replaced and the dialog shown only when no download is in
                        // progress or ready. When the same version arrives mid-download, the UI
                        // stays as it is.
                        if (_downloadState.value is DownloadState.Idle) {
                            _updateAvailable.value = update
                            _forceUpdate.value = UpdatePolicy.required(
                                updateRepository.getDismissalCount(update.versionCode)
                            )
                            _showUpdateDialog.value = true
                            updateRepository.saveUpdateStatus(update)
                            signal(if (_forceUpdate.value) "required" else "offered")
                        }
                    } else {
                        clearUpdate()
                        // hasUpdate false means up to date. A null result, a missing update or a
                        // policy rejection is reported as invalid metadata.
                        if (version?.hasUpdate == false) {
                            signal("up_to_date")
                        } else {
                            signal("invalid_metadata")
                            ReliabilityReporter.recordException(
                                "background_failure",
                                "update_check",
                                IllegalStateException("invalid_update_metadata"),
                                "medium"
                            )
                        }
                    }
                } else {
                    // A failed check marks the app offline, so the next validated-network event
                    // counts as restored and checks again.
                    online = false
                    _showUpdateDialog.value = false
                    _forceUpdate.value = false
                    signal("check_failed")
                }
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                _showUpdateDialog.value = false
                _forceUpdate.value = false
                failure("check_state_failed")
            } finally {
                // Runs on every path, cancellation included, so the spinner never stays on.
                _isCheckingForUpdates.value = false
            }
        }
    }

    fun proceedWithUpdate() {
        _showUpdateDialog.value = false
        // Without permission to install unknown apps, no download starts and the UI is sent to the
        // permission step instead.
        if (!installer.canInstallUnknownApps()) {
            _downloadState.value = DownloadState.NeedsInstallPermission
            return
        }
        startDownload()
    }

    private fun startDownload() {
        val update = _updateAvailable.value ?: return
        // A blank URL or a malformed checksum fails permanently, with no retry, before any network
        // work.
        if (update.downloadUrl.isBlank()) {
            _downloadState.value = DownloadState.Error(text("update_invalid"), canRetry = false)
            return
        }
        if (!SHA256Verifier.isValidHash(update.checksum)) {
            _downloadState.value = DownloadState.Error(text("update_invalid"), canRetry = false)
            return
        }
        // This guard comes after validation so that invalid metadata still surfaces as an error
        // while a download is running.
        if (downloadJob?.isActive == true) return
        signal("download_started")
        downloadJob = viewModelScope.launch {
            _downloadState.value = DownloadState.Downloading(0, 0, 0)
            try {
                val result = downloader.download(
                    url = update.downloadUrl,
                    fileName = "smarttimetable-${update.versionName}.apk",
                    onProgress = { percent, downloaded, total ->
                        _downloadState.value = DownloadState.Downloading(percent, downloaded, total)
                    }
                )
                if (result.isSuccess) {
                    val file = result.getOrThrow()
                    _downloadState.value = DownloadState.Verifying
                    // The hash and the release check run on the IO dispatcher, and both must pass.
                    // && skips the release check once the hash has failed.
                    val valid = withContext(Dispatchers.IO) {
                        SHA256Verifier.verify(file, update.checksum) &&
                            installer.matchesRelease(file, update.versionCode)
                    }
                    if (valid) {
                        signal("verified")
                        _downloadState.value = DownloadState.ReadyToInstall(file)
                    } else {
                        // A file that fails verification is deleted and the error cannot be
                        // retried.
                        file.delete()
                        failure("verification_failed")
                        _downloadState.value = DownloadState.Error(text("update_invalid"), canRetry = false)
                    }
                } else {
                    val error = result.exceptionOrNull()
                    signal("download_failed")
                    // A failure is recorded only while a connection remains. Losing the network
                    // instead marks the app offline and drops the mandatory flag.
                    if (connected()) failure("download_failed")
                    if (!connected()) {
                        online = false
                        _forceUpdate.value = false
                    }
                    _downloadState.value = DownloadState.Error(
                        when (error) {
                            is java.net.UnknownHostException -> text("update_no_network")
                            is java.net.SocketTimeoutException -> text("update_failed")
                            else -> text("update_failed")
                        }
                    )
                }
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                failure("verification_failed")
                _downloadState.value = DownloadState.Error(text("update_failed"), canRetry = false)
            }
        }
    }

    fun cancelDownload() {
        // The cancelled job is awaited before cleanup, so cleanup doesn't overlap writes from the
        // download being stopped. Afterwards the offer is shown again.
        downloadJob?.cancel()
        val job = downloadJob
        viewModelScope.launch {
            job?.join()
            downloader.cleanup()
            _downloadState.value = DownloadState.Idle
            restorePrompt()
            signal("download_cancelled")
        }
    }

    fun retryDownload() {
        // Resetting to Idle first clears the error, and startDownload's active-job guard still
        // prevents a parallel download.
        _downloadState.value = DownloadState.Idle
        startDownload()
    }

    fun installApk(apkFile: File) {
        val update = _updateAvailable.value ?: return
        viewModelScope.launch {
            // The file is checked again right before installing, and runCatching turns any thrown
            // error into a failed check.
            val valid = withContext(Dispatchers.IO) {
                runCatching {
                    SHA256Verifier.verify(apkFile, update.checksum) &&
                        installer.matchesRelease(apkFile, update.versionCode)
                }.getOrDefault(false)
            }
            // If the held update changed or was cleared during verification, the install is
            // abandoned silently.
            if (_updateAvailable.value != update) return@launch
            if (!valid) {
                failure("verification_failed")
                _downloadState.value = DownloadState.Error(text("update_invalid"), canRetry = false)
                return@launch
            }
            // commit writes synchronously and reports success, so the expected code is stored
            // before the installer opens. A failed write stops the install.
            val recorded = installPrefs.edit()
                .putInt(KEY_INSTALL_EXPECTED_CODE, update.versionCode)
                .commit()
            if (!recorded) {
                failure("install_state_failed")
                _downloadState.value = DownloadState.Error(text("update_failed"), canRetry = false)
                return@launch
            }
            // On success only a breadcrumb is recorded, so the state stays ReadyToInstall.
            installer.install(apkFile)
                .onSuccess { signal("installer_opened") }
                .onFailure {
                    _downloadState.value = DownloadState.Error(text("update_failed"), canRetry = false)
                }
        }
    }

    fun proceedAfterPermissionGranted() {
        _downloadState.value = DownloadState.Idle
        // If permission is still missing, the user returns to the offer instead of seeing an
        // error.
        if (installer.canInstallUnknownApps()) startDownload() else restorePrompt()
    }

    fun openInstallPermissionSettings() {
        // The flag is set before settings open so onForeground can resume, and it is cleared again
        // if opening throws.
        waitingForPermission = true
        runCatching {
            installer.openInstallPermissionSettings()
        }.onFailure {
            waitingForPermission = false
            _downloadState.value = DownloadState.Error(text("update_failed"), canRetry = false)
        }
    }

    fun dismissDownloadDialog() {
        waitingForPermission = false
        _downloadState.value = DownloadState.Idle
        restorePrompt()
    }

    fun dismissUpdate() {
        deferUpdate()
    }

    fun deferUpdate() {
        val update = _updateAvailable.value ?: return
        // Only an optional offer that is currently visible can be deferred. The dismissal is
        // recorded against this version code, whose count getDismissalCount passes to
        // UpdatePolicy.required.
        if (!_showUpdateDialog.value || _forceUpdate.value) return
        try {
            updateRepository.recordUpdateDismissal(update.versionCode)
            _showUpdateDialog.value = false
            signal("postponed")
        } catch (exception: Exception) {
            // If recording fails, the dialog stays visible.
            failure("postpone_failed")
        }
    }

    fun cancelUpdate() {
        if (!_forceUpdate.value) deferUpdate()
    }

    /**
     * The argument is ignored, and the call runs a fresh check under the usual guards.
     */
    fun showPendingUpdate(@Suppress("UNUSED_PARAMETER") update: UpdateInfo) {
        checkForUpdates()
    }

    fun getDismissalCount(): Int {
        // Returns 0 when no update is held.
        val update = _updateAvailable.value ?: return 0
        return updateRepository.getDismissalCount(update.versionCode)
    }

    fun clearUpdate() {
        // The download is cancelled without waiting, and every piece of offer state returns to its
        // empty default.
        downloadJob?.cancel()
        _updateAvailable.value = null
        _showUpdateDialog.value = false
        _forceUpdate.value = false
        _errorMessage.value = ""
        _downloadState.value = DownloadState.Idle
    }

    private companion object {
        const val KEY_INSTALL_EXPECTED_CODE = "install_expected_code"
    }
}
