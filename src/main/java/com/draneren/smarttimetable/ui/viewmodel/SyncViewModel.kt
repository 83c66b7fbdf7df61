package com.draneren.smarttimetable.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.draneren.smarttimetable.data.local.PreferencesStore
import com.draneren.smarttimetable.data.network.models.SyncState
import com.draneren.smarttimetable.data.repository.SyncRepository
import com.draneren.smarttimetable.data.sync.SyncPolicy
import com.draneren.smarttimetable.update.PostUpdateSyncManager
import java.net.UnknownHostException
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * SyncViewModel - Manages data sync operations
 *
 * AUTOMATIC SYNC RULES:
 * 1. Auto-sync after app updates
 * 2. Manual sync available via UI
 *
 * Only one sync runs at a time; overlapping requests are ignored.
 */
class SyncViewModel(application: Application) : AndroidViewModel(application) {

    private val syncRepository = SyncRepository(application)
    private val syncExecutionGate = SyncExecutionGate()

    /**
     * Sync state exposed to UI.
     */
    private val _syncState = MutableStateFlow<SyncState>(SyncState.Idle)
    val syncState: StateFlow<SyncState> = _syncState

    /** Freshness indicator for the last sync. */
    private val _freshness = MutableStateFlow(currentFreshness())
    val freshness: StateFlow<SyncPolicy.Freshness> = _freshness

    /** Recompute freshness (call after syncs complete). */
    fun refreshFreshness() {
        _freshness.value = currentFreshness()
    }

    private fun currentFreshness(): SyncPolicy.Freshness =
        SyncPolicy.freshness(syncRepository.lastSyncTimeMillis(), System.currentTimeMillis())

    /**
     * Check if post-update sync should run and do it automatically.
     *
     * Only syncs for logged-in users.
     */
    fun checkAndRunPostUpdateSync() {
        val context = getApplication<Application>()

        // Quick check - avoid unnecessary coroutine
        if (!PostUpdateSyncManager.isSyncNeeded(context)) {
            return
        }

        // Run in viewModelScope
        viewModelScope.launch {
            // Check if user is logged in
            if (!syncRepository.isUserLoggedIn()) {
                return@launch
            }

            // The repeated isSyncNeeded check happens before launch; a second launch before
            // success can still reach here, and the gate drops the overlap.
            doSync()
            // markSyncComplete() is called inside doSync() only on success.
            // Do NOT call it here — doing so would permanently skip retry if sync failed.
        }
    }

    /**
     * Manually trigger sync.
     *
     * Reports an error state when the user is not signed in.
     */
    fun syncNow() {
        viewModelScope.launch {
            if (!syncRepository.isUserLoggedIn()) {
                _syncState.value = SyncState.Error("Sign in to sync your data.")
                return@launch
            }
            doSync()
        }
    }

    private suspend fun doSync() {
        // Skip when sync is disabled in preferences.
        if (!PreferencesStore.getInstance(getApplication()).isSyncEnabled()) return

        // The Boolean result is ignored: an overlapping request changes no state and reports
        // nothing to the UI.
        syncExecutionGate.runIfIdle {
            _syncState.value = SyncState.Downloading

            val app = getApplication<Application>()
            // Run the network calls on the IO dispatcher; update UI state
            // on the caller's thread.
            val gateOutcome = kotlinx.coroutines.withContext(
                kotlinx.coroutines.Dispatchers.IO
            ) {
                // The client is initialised before the gate refresh so the server call has a
                // configured client.
                com.draneren.smarttimetable.data.network.ApiClient.initialize(app)
                com.draneren.smarttimetable.data.security.SecurityGateManager
                    .getInstance(app)
                    .refreshFromServer()
            }
            if (!com.draneren.smarttimetable.work.SyncSecurityGate.canRun(gateOutcome)) {
                com.draneren.smarttimetable.observability.ReliabilityReporter.breadcrumb(
                    "sync_skipped_security_gate", "profile_sync", mapOf("source" to "ui")
                )
                _syncState.value = SyncState.Error(
                    "Security verification is required before sync. Please try again."
                )
                // Returns from the gate block only, so the finally still releases the gate and the
                // state stays Error rather than Downloading.
                return@runIfIdle
            }

            // Reached only when the security gate allows it.
            syncRepository.syncNow()
                .onSuccess {
                    // Mark sync complete for post-update sync manager
                    PostUpdateSyncManager.markSyncComplete(app)
                    _syncState.value = SyncState.Complete("Synced")
                    refreshFreshness()
                }
                .onFailure { error -> _syncState.value = syncError(error) }
        }
    }

    /**
     * UnknownHostException maps to a no-connection message; other errors fall back to their
     * message, or a generic one when it is null.
     */
    private fun syncError(error: Throwable): SyncState =
        when (error) {
            is UnknownHostException -> SyncState.Error("No internet connection. Sync will retry next launch.")
            else -> SyncState.Error("Sync failed: ${error.message ?: "Please try again."}")
        }

    /**
     * Dismiss the sync status indicator.
     */
    fun dismissSyncStatus() {
        _syncState.value = SyncState.Idle
    }

}
