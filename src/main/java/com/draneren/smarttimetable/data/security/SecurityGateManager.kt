/*
 * Decides whether the app may be used by combining stored refusal, forced-logout,
 * license-revocation and offline-access data with a server bootstrap check. A single process-wide
 * instance starts in Checking, loads the local state on an IO coroutine when it is built, and
 * publishes each result through a StateFlow. refreshFromServer turns a server answer into a
 * Verified outcome, which is persisted and then published, or a Deferred one when nothing decisive
 * arrived. resolve loads the local state first and lets a verified server result replace it.
 */
package com.draneren.smarttimetable.data.security

import android.content.Context
import com.draneren.smarttimetable.data.network.ApiClient
import com.draneren.smarttimetable.data.network.TokenManager
import com.draneren.smarttimetable.security.SecurePreferences
import com.draneren.smarttimetable.util.DeviceFingerprint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import retrofit2.HttpException

class SecurityGateManager private constructor(private val context: Context) {
    private val tokenManager by lazy { TokenManager(context) }
    private val securePreferences by lazy { SecurePreferences(context) }
    private val refusalStore by lazy { SecurityRefusalStore(context) }
    private val licenseManager by lazy { LicenseManager.getInstance(context) }
    private val forceLogoutManager by lazy { ForceLogoutManager.getInstance(context) }
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope for later ones.
     */
    private val gateScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val _state = MutableStateFlow<SecurityGateState>(SecurityGateState.Checking)
    val state: StateFlow<SecurityGateState> = _state

    init {
        resolveLocalStateOffMainThread()
    }

    private fun resolveLocalStateOffMainThread() {
        gateScope.launch {
            runCatching {
                // compareAndSet only replaces Checking, so a state already set by
                // refreshLocalState or verified is not overwritten by this later startup load.
                // runCatching swallows any failure and leaves Checking in place.
                _state.compareAndSet(SecurityGateState.Checking, loadLocalState())
            }
        }
    }


    /**
     * Runs on the caller's thread, unlike the startup load, and always overwrites the published
     * state.
     */
    fun refreshLocalState(): SecurityGateState {
        val local = loadLocalState()
        _state.value = local
        return local
    }

    suspend fun refreshFromServer(): SecurityGateRefreshOutcome {
        // A stored refusal is checked before any network call and beats every other result.
        refusalStore.get()?.let { return verified(SecurityGateState.Refused(it)) }
        // Without a token the server is not asked, and the local state is verified as it is.
        if (!tokenManager.hasToken()) {
            val local = loadLocalState()
            return if (local == SecurityGateState.ReauthRequired) {
                verified(SecurityGateState.ReauthRequired)
            } else {
                verified(local)
            }
        }
        return try {
            val bootstrap = ApiClient.resolveSecurityBootstrap(
                DeviceFingerprint.compute(context)
            )
            // Offline-derived or undecided results leave the current state unchanged.
            SecurityGateDecision.fromResponse(bootstrap).takeIf {
                it !is SecurityGateState.Unknown &&
                    it !is SecurityGateState.OfflineGrace &&
                    it !is SecurityGateState.OfflineRenewalOffered &&
                    it != SecurityGateState.OfflineReadOnly &&
                    it != SecurityGateState.Checking
            }?.let(::verified) ?: SecurityGateRefreshOutcome.Deferred
        } catch (exception: HttpException) {
            // On 401, a refusal recorded in the meantime wins; otherwise the user must sign in
            // again.
            if (exception.code() == 401) {
                refusalStore.get()
                    ?.let { verified(SecurityGateState.Refused(it)) }
                    ?: verified(SecurityGateState.ReauthRequired)
            } else {
                // For other HTTP errors, only a persisted logout command is enforced; otherwise
                // Deferred keeps the caller's current state.
                persistedLogoutState()?.let(::verified) ?: SecurityGateRefreshOutcome.Deferred
            }
        } catch (_: Exception) {
            persistedLogoutState()?.let(::verified) ?: SecurityGateRefreshOutcome.Deferred
        }
    }

    /**
     * Example: the local state is OfflineGrace and the server call fails with no logout command
     * stored, so the outcome is Deferred and OfflineGrace is returned.
     */
    suspend fun resolve(): SecurityGateState {
        val local = refreshLocalState()
        return refreshFromServer().applyTo(local)
    }

    fun acknowledgeRefusal() {
        refusalStore.clear()
    }

    /**
     * The countdown is refreshed each time this state is built.
     */
    private fun persistedLogoutState(): SecurityGateState.LogoutRequired? {
        val command = forceLogoutManager.getPersistedCommand() ?: return null
        return SecurityGateState.LogoutRequired(command, forceLogoutManager.refreshCountdown())
    }

    /**
     * Priority order is refusal, then pending logout, then license revocation, then the offline
     * policy fed from cached values.
     */
    private fun loadLocalState(): SecurityGateState {
        refusalStore.get()?.let { return SecurityGateState.Refused(it) }
        persistedLogoutState()?.let { return it }
        if (licenseManager.isLicenseRevoked()) {
            val revocation = licenseManager.getRevocationDetails()
            return SecurityGateState.Blocked(
                revocation.reason,
                revocation.revokedAt,
            )
        }
        // The policy gets its time from the cache's evaluationTime instead of reading the clock
        // here.
        return when (
            val offline = OfflineAccessPolicy.decide(
                hasSession = hasCachedSession(),
                lastVerifiedActiveAt = SecurityBootstrapGateCache.lastVerifiedActiveAt(context),
                renewalsUsed = SecurityBootstrapGateCache.renewalsUsed(context),
                nowMillis = SecurityBootstrapGateCache.evaluationTime(context),
            )
        ) {
            is OfflineAccessPolicy.Decision.FullAccess -> SecurityGateState.OfflineGrace(
                offline.expiresAt,
                offline.renewalsUsed,
            )
            is OfflineAccessPolicy.Decision.RenewalOffered -> {
                SecurityGateState.OfflineRenewalOffered(offline.renewalsRemaining)
            }
            OfflineAccessPolicy.Decision.ReadOnly -> SecurityGateState.OfflineReadOnly
            is OfflineAccessPolicy.Decision.ReauthRequired -> SecurityGateState.ReauthRequired
        }
    }

    /**
     * Either an access token or a refresh token counts as a cached session.
     */
    private fun hasCachedSession() =
        securePreferences.getToken() != null || securePreferences.getRefreshToken() != null


    /**
     * Records an offline renewal and re-evaluates the local state.
     */
    fun claimOfflineRenewal(): SecurityGateState {
        // The renewal is recorded first, so the reload below reads the updated renewal count.
        SecurityBootstrapGateCache.recordRenewal(context)
        return refreshLocalState()
    }

    /**
     * The state is persisted before it is published, so stored data already matches when the flow
     * emits.
     */
    private fun verified(state: SecurityGateState): SecurityGateRefreshOutcome.Verified {
        persistResolvedState(state)
        _state.value = state
        return SecurityGateRefreshOutcome.Verified(state)
    }

    /**
     * Active stores the verification time that later offline decisions read; the other server
     * verdicts clear it. Offline and undecided states write nothing.
     */
    private fun persistResolvedState(state: SecurityGateState) = when (state) {
        SecurityGateState.Active -> {
            persistVerifiedActive()
            licenseManager.applyBootstrapActive()
            forceLogoutManager.clearConfirmedNoCommand()
        }
        is SecurityGateState.Blocked -> {
            clearVerifiedActive()
            licenseManager.applyBootstrapBlocked(state.reason, state.effectiveAt)
            forceLogoutManager.clearConfirmedNoCommand()
        }
        is SecurityGateState.LogoutRequired -> {
            clearVerifiedActive()
            forceLogoutManager.applyBootstrapCommand(state.command)
        }
        is SecurityGateState.Refused -> clearVerifiedActive()
        SecurityGateState.ReauthRequired -> clearVerifiedActive()
        SecurityGateState.Checking,
        is SecurityGateState.Unknown,
        is SecurityGateState.OfflineGrace,
        is SecurityGateState.OfflineRenewalOffered,
        SecurityGateState.OfflineReadOnly -> Unit
    }

    private fun persistVerifiedActive() {
        SecurityBootstrapGateCache.persistVerifiedActive(
            context,
            System.currentTimeMillis(),
        )
    }

    private fun clearVerifiedActive() {
        SecurityBootstrapGateCache.clearVerifiedActive(context)
    }

    companion object {
        /**
         * Double-checked locking: the volatile read skips the lock once the instance exists.
         */
        @Volatile private var instance: SecurityGateManager? = null

        fun getInstance(context: Context): SecurityGateManager {
            return instance ?: synchronized(this) {
                // The application context is kept, so the singleton never holds an Activity.
                instance ?: SecurityGateManager(context.applicationContext).also {
                    instance = it
                }
            }
        }
    }
}
