package com.draneren.smarttimetable.data.network

import android.content.Context
import com.draneren.smarttimetable.data.network.models.RefreshTokenRequest
import com.draneren.smarttimetable.data.security.SecurityBootstrapGateCache
import com.draneren.smarttimetable.data.security.SecurityRefusalInput
import com.draneren.smarttimetable.data.security.SecurityRefusalParser
import com.draneren.smarttimetable.data.security.SecurityRefusalSnapshot
import com.draneren.smarttimetable.data.security.SecurityRefusalStore
import com.draneren.smarttimetable.security.SecurePreferences
import com.draneren.smarttimetable.util.DeviceFingerprint
import com.draneren.smarttimetable.util.ReminderLifecycle
import com.draneren.smarttimetable.util.ReminderSession
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.flow
import retrofit2.HttpException

/**
 * Manages secure storage and retrieval of authentication tokens and user info.
 *
 * Delegates all storage to [SecurePreferences].
 *
 * Token refresh: [getToken] transparently refreshes an expired token using the
 * stored refresh token.
 */
class TokenManager(
    private val context: Context,
    private val securePrefs: SecurePreferences = SecurePreferences(context),
    private val refusalStore: SecurityRefusalStore = SecurityRefusalStore(context),
    private val refreshApi: () -> ApiService = { RetrofitClient.getPublicApiService(context) },
    private val deviceId: () -> String = { DeviceFingerprint.compute(context) },
    private val cancelReminders: () -> Unit = { ReminderLifecycle.cancelAll(context) },
) {
    companion object {
        /**
         * With no replay and one extra slot, tryEmit never suspends or fails; bursts of
         * invalidations collapse, and a collector that subscribes later misses earlier ones.
         */
        private val _sessionInvalidations = MutableSharedFlow<Unit>(
            extraBufferCapacity = 1,
            onBufferOverflow = BufferOverflow.DROP_OLDEST,
        )

        /** Emits when this process clears the local session for security or sign-out reasons. */
        val sessionInvalidations: SharedFlow<Unit> = _sessionInvalidations.asSharedFlow()
    }

    // ── Token ────────────────────────────────────────────────────────────────

    /** Saves the session tokens returned immediately after sign-in. */
    fun saveToken(token: String) {
        // replace starts a new session boundary, so leases captured before this call no longer
        // match, and their pending refreshes or clears are discarded.
        SessionBoundary.replace {
            cancelReminders()
            // The new principal is never allowed to consume an old principal's queued reminder.
            ReminderSession(context).invalidate()
            // The refusal record is cleared before the new token is stored, so a stale refusal is
            // never shown alongside a valid session.
            refusalStore.clear()
            securePrefs.saveToken(token)
        }
    }

    private fun saveSessionTokens(
        accessToken: String,
        refreshToken: String?,
    ) {
        // A fresh token pair supersedes any recorded security refusal from the previous session.
        refusalStore.clear()
        securePrefs.saveToken(accessToken)
        // A blank or missing refresh token never overwrites the one already stored, so a response
        // that omits it still leaves renewal possible.
        refreshToken?.takeIf { it.isNotBlank() }?.let {
            securePrefs.saveRefreshToken(it)
        }
    }

    /**
     * Publishes a new token pair, replacing the stored access and refresh tokens rather
     * than clearing the whole encrypted store.
     */
    fun saveNewSessionTokens(
        accessToken: String,
        refreshToken: String?,
    ) {
        SessionBoundary.replace {
            // A newly authenticated principal must not consume queued reminders that were
            // authorized for a previous principal.
            ReminderSession(context).invalidate()
            clearOfflineBootstrapGate()
            // The previous session's access and refresh tokens are removed first; saveSessionTokens
            // then writes the new ones, so no earlier refresh token remains when the new one is null
            // or blank.
            securePrefs.clearToken()
            saveSessionTokens(accessToken, refreshToken)
        }
    }

    /**
     * Get the current JWT token, refreshing it if it has expired, within the given session
     * snapshot so all API calls in an operation share a principal.
     *
     * Returns:
     * - the stored token when it is still valid,
     * - a freshly-issued token when it had expired but a valid refresh token existed,
     * - `null` when there is no session, OR the refresh token itself was rejected
     *   (401/403 — user must re-authenticate), OR the phone is offline (a transient
     *   failure that must NOT destroy stored credentials).
     */
    suspend fun getToken(lease: SessionLease = SessionBoundary.capture()): String? {
        // An empty store returns null at once, with no refresh attempt and no invalidation.
        val token = SessionBoundary.withCurrent(lease) { securePrefs.getToken() } ?: return null
        // An unexpired token is returned with no network call; only an expired one reaches the
        // single-flight refresh.
        if (JwtTokenValidator.isUnexpired(token)) return token
        val refreshed = refreshAccessToken(lease)
        return when (refreshed) {
            is RefreshResult.Success -> refreshed.token
            // Only a definitive backend decision invalidates local credentials. A timeout or
            // server outage must never delete the encrypted session or force sign-in.
            RefreshResult.Rejected -> {
                // Passing the expired token lets the guard skip the clear if another caller has
                // already stored a different token for this session.
                invalidateSessionIfCurrent(lease, token)
                null
            }
            // Offline is transient: the stored session is kept and no token is returned.
            RefreshResult.Offline -> null
            // No refresh token means the expired JWT cannot be renewed. Never allow the user
            // to drift into a zombie authenticated shell where a later sync creates a late 401.
            RefreshResult.NoRefreshToken -> {
                // Same guarded clear as Rejected: an expired JWT with no refresh token leaves
                // nothing usable, so the session is dropped instead of kept as a shell.
                invalidateSessionIfCurrent(lease, token)
                null
            }
        }
    }

    /** Cold token stream — emits the current token once per collection. */
    fun getTokenFlow(): Flow<String?> = flow {
        // A new lease is captured on each collection, so every collector sees the session current
        // at that moment.
        emit(getToken())
    }

    // ── User info ────────────────────────────────────────────────────────────

    /** Saves the user's ID and email after login or registration. */
    fun saveUserInfo(userId: String, email: String, username: String) {
        // The username argument is ignored, so a refresh never updates any stored name.
        securePrefs.saveUserId(userId)
        securePrefs.saveUserEmail(email)
        // username is not stored in SecurePreferences.
    }

    // ── Email / User ID ─────────────────────────────────────────────────────

    /** Returns the user's email, or `null` if not logged in. */
    suspend fun getUserEmail(): String? = securePrefs.getUserEmail()

    /** Returns the user's ID, or `null` if not logged in. */
    suspend fun getUserId(): String? = securePrefs.getUserId()

    // ── Status checks ───────────────────────────────────────────────────────

    /** Returns `true` if the user has a valid (possibly about-to-be-refreshed) session. */
    suspend fun hasToken(): Boolean = getToken() != null

    // ── Clear all ───────────────────────────────────────────────────────────

    /**
     * Clears all stored data including tokens and user info.
     * Should only be called when the user explicitly logs out.
     */
    fun clearAll(lease: SessionLease = SessionBoundary.capture()) {
        // If another login or logout has replaced the session since the lease was captured,
        // nothing is cleared.
        SessionBoundary.replaceIfCurrent(lease) {
            clearCurrentSession()
        }
    }

    /** Removes one failed token, only if no newer login has replaced it. */
    fun invalidateSessionIfCurrent(
        lease: SessionLease,
        token: String,
        refusal: SecurityRefusalInput? = null,
    ): Boolean = SessionBoundary.replaceIfCurrent(
        lease,
        matches = { securePrefs.getToken() == token },
    ) {
        // The guard compares the stored token with the failed one, so a refresh or login that
        // already replaced it is left intact; returns false when nothing was cleared.
        clearCurrentSession(refusal)
    }

    /** Called only after a confirmed backend authentication failure. */
    fun invalidateSession(
        refusal: SecurityRefusalInput? = null,
    ) {
        SessionBoundary.replace {
            clearCurrentSession(refusal)
        }
    }

    private fun clearCurrentSession(refusal: SecurityRefusalInput? = null) {
        if (refusal != null) {
            // The snapshot is written before clearAll so the email and user ID can still be read
            // from the store being wiped.
            refusalStore.save(
                SecurityRefusalSnapshot(
                    httpStatus = refusal.httpStatus,
                    reason = SecurityRefusalParser.reason(
                        refusal.httpStatus,
                        refusal.responseBody,
                    ),
                    endpoint = refusal.endpoint,
                    accountEmail = securePrefs.getUserEmail().orEmpty(),
                    accountUserId = securePrefs.getUserId().orEmpty(),
                    capturedAt = refusal.capturedAt,
                ),
            )
        }
        // An already-accepted principal must never remain readable while the network is temporarily
        // unavailable after this sign-out.
        clearOfflineBootstrapGate()
        // clearAll runs after the refusal save and gate clear; the refusal store is separate, so
        // it survives this wipe until the next sign-in clears it.
        securePrefs.clearAll()
        cancelReminders()
        // tryEmit is used because this runs inside the non-suspending replace block; the buffer
        // policy makes it always succeed.
        _sessionInvalidations.tryEmit(Unit)
    }

    // The access and refresh tokens go; user info remains, and unlike the other clears, no
    // invalidation event is emitted.
    fun clearToken() {
        SessionBoundary.replace {
            clearOfflineBootstrapGate()
            securePrefs.clearToken()
            cancelReminders()
        }
    }

    // Clearing this cache stops offline start-up from treating a signed-out principal as already
    // verified.
    private fun clearOfflineBootstrapGate() {
        SecurityBootstrapGateCache.clearVerifiedActive(context)
    }

    // ── Internal refresh ─────────────────────────────────────────────────────

    /**
     * Outcome of an attempted token refresh.
     *
     * This distinction is essential for offline-first correctness: only a [Rejected]
     * response clears local credentials. A transient [Offline] failure is retryable and
     * must neither delete the session nor create a forced launch sign-out.
     */
    sealed interface RefreshResult {
        data class Success(val token: String) : RefreshResult

        /**
         * The backend explicitly denied authentication, or returned no usable session.
         * This is the client-side evidence that permits local invalidation.
         */
        data object Rejected : RefreshResult

        /** Transport failed before a trusted authentication decision could be made. */
        data object Offline : RefreshResult

        /** No refresh token is stored, so the session cannot be renewed. */
        data object NoRefreshToken : RefreshResult
    }

    /**
     * Refreshes the access token through a single-flight gate: if another caller already stored
     * a valid token for this session, that token is reused; otherwise a refresh is performed.
     * Returns a [RefreshResult] distinguishing a definite rejection from a retryable transient
     * failure (offline/timeout).
     */
    private suspend fun refreshAccessToken(lease: SessionLease): RefreshResult {
        return SessionRefreshGate.runSingleFlight(
            {
                // The fast path rereads storage, so a caller that waited behind another refresh
                // reuses the token it stored instead of spending the refresh token a second time.
                SessionBoundary.withCurrent(lease) {
                    securePrefs.getToken()
                        ?.takeIf { JwtTokenValidator.isUnexpired(it) }
                        ?.let(RefreshResult::Success)
                }
            },
        ) {
            // Only runs when the fast path yields null, meaning no unexpired token is stored for
            // this lease.
            performRefresh(lease)
        } ?: RefreshResult.Offline
    }

    private suspend fun performRefresh(lease: SessionLease): RefreshResult {
        val refreshToken = SessionBoundary.withCurrent(lease) { securePrefs.getRefreshToken() }
            ?: return RefreshResult.NoRefreshToken
        try {
            val response = refreshApi().refreshSession(
                RefreshTokenRequest(refreshToken, deviceId()),
            )
            val data = response.data
            // A success flag without a data payload is treated as a rejection, not as a transient
            // failure, so getToken will clear the session.
            return if (response.success && data != null) {
                // Persisting inside withCurrent ties the write to the lease, so a refresh that
                // finishes after a logout or new login cannot overwrite the newer principal's
                // tokens.
                SessionBoundary.withCurrent(lease) {
                    saveSessionTokens(data.token, data.refreshToken)
                    saveUserInfo(data.user.id, data.user.email, data.user.username)
                    RefreshResult.Success(data.token)
                }
            } else {
                RefreshResult.Rejected
            }
        } catch (stale: SessionChangedException) {
            // A logout/login completed while this old refresh was suspended. Propagate the
            // abort rather than treating it as a remote authentication failure.
            throw stale
        } catch (cancelled: CancellationException) {
            // Cooperative cancellation is not an authentication decision and must not be wrapped
            // as Offline or allowed to delete the session.
            throw cancelled
        } catch (e: HttpException) {
            // Only an explicit backend credential denial may invalidate the session. Server
            // outages and unexpected non-authentication statuses must never force the user out.
            return when (e.code()) {
                // Only 401 and 403 count as a verdict on the refresh token; every other status,
                // including 5xx, maps to Offline, so the stored session survives.
                401, 403 -> RefreshResult.Rejected
                else -> RefreshResult.Offline
            }
        } catch (e: IOException) {
            // Direct transport failure is retryable offline, not proof that credentials are invalid.
            return RefreshResult.Offline
        } catch (e: Exception) {
            // Any other failure leaves the stored credentials untouched.
            return RefreshResult.Offline
        }
    }
}
