/*
 * Keeps a per-device revocation flag, with its reason, its time and the last check time, in
 * SharedPreferences, and mirrors them in StateFlows for observers. Status arrives either from
 * bootstrap results through the two applyBootstrap methods or from checkLicenseStatus, which
 * queries the backend with the device fingerprint. A revoked answer also invalidates the session.
 * A failed check only sets offline mode and returns the cached flag, so the last known state stays
 * in force.
 */
package com.draneren.smarttimetable.data.security

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.draneren.smarttimetable.data.network.ApiClient
import com.draneren.smarttimetable.data.network.TokenManager
import com.draneren.smarttimetable.util.DeviceFingerprint
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * LicenseManager — tracks revocation state and runs license checks.
 *
 * Tracks:
 * - Is device revoked?
 * - Last check timestamp
 * - Revocation reason
 * - Offline mode (last check failed)
 */
class LicenseManager private constructor(private val context: Context) {

    companion object {
        private const val KEY_IS_REVOKED = "lic_is_revoked"
        private const val KEY_LAST_CHECK = "lic_last_check"
        private const val KEY_REVOKED_AT = "lic_revoked_at"
        private const val KEY_REVOKE_REASON = "lic_revoke_reason"

        @Volatile
        private var instance: LicenseManager? = null

        /**
         * Double-checked locking: the volatile read skips the lock once an instance exists, and
         * the second check inside synchronized stops two threads from both constructing one. Only
         * the application context is kept.
         */
        fun getInstance(context: Context): LicenseManager {
            return instance ?: synchronized(this) {
                instance ?: LicenseManager(context.applicationContext).also { instance = it }
            }
        }
    }

    private val prefs: SharedPreferences = context.getSharedPreferences(
        "license_revocation", Context.MODE_PRIVATE
    )

    /**
     * Seeded from prefs at construction, so the flag survives restarts; prefs must be declared
     * above, because property initializers run in order.
     */
    private val _isRevoked = MutableStateFlow(loadRevokedStatus())
    val isRevoked: StateFlow<Boolean> = _isRevoked

    private val _lastCheckTime = MutableStateFlow(loadLastCheckTime())
    val lastCheckTime: StateFlow<Long> = _lastCheckTime

    /**
     * Not persisted, so every new process starts online until a check fails.
     */
    private val _isOfflineMode = MutableStateFlow(false)
    val isOfflineMode: StateFlow<Boolean> = _isOfflineMode

    /**
     * Check if license is currently revoked (cached state).
     */
    fun isLicenseRevoked(): Boolean = _isRevoked.value

    /**
     * Clears revocation on disk and in memory and stamps the check time, using one timestamp for
     * both the stored and the published value.
     */
    fun applyBootstrapActive() {
        val now = System.currentTimeMillis()
        prefs.edit()
            .putBoolean(KEY_IS_REVOKED, false)
            .putLong(KEY_LAST_CHECK, now)
            .remove(KEY_REVOKED_AT)
            .remove(KEY_REVOKE_REASON)
            .apply()
        _isRevoked.value = false
        _lastCheckTime.value = now
        _isOfflineMode.value = false
    }

    fun applyBootstrapBlocked(reason: String, effectiveAt: Long) {
        // The revocation is saved before the flow flips, so the stored reason and time are
        // readable when observers react.
        saveLicenseRevoked(effectiveAt, reason)
        _isRevoked.value = true
        _isOfflineMode.value = false
    }

    /**
     * Check license status with backend.
     */
    suspend fun checkLicenseStatus(): Boolean {
        return try {
            val deviceFingerprint = DeviceFingerprint.compute(context)
            val response = ApiClient.checkLicenseStatus(deviceFingerprint)

            if (response.isRevoked) {
                // Device licence revoked — update cache and clear tokens
                saveLicenseRevoked(
                    revokedAt = response.effectiveRevokedAt,
                    reason = response.effectiveReason
                )
                _isRevoked.value = true
                logAuditEvent("LICENSE_REVOKED", response.effectiveReason)
                // Session invalidation happens only on the revoked branch; an active answer leaves
                // tokens alone.
                clearTokens()
                true  // Return true = license is revoked
            } else {
                updateLastCheck()
                _isRevoked.value = false
                _isOfflineMode.value = false
                logAuditEvent("LICENSE_VERIFICATION_PASSED")
                false  // Return false = license is active
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Check failed — use offline fallback
            Log.e("LicenseManager", "License check failed: ${e.message}")
            useOfflineFallback()
            // The flag is not changed here: a cached true stays true and a cached false stays
            // false.
            _isRevoked.value  // Return cached state
        }
    }

    /**
     * Offline fallback: mark offline mode.
     */
    private fun useOfflineFallback() {
        _isOfflineMode.value = true
        logAuditEvent("OFFLINE_MODE_ENTERED")
    }

    /**
     * Mark license as revoked.
     */
    private fun saveLicenseRevoked(revokedAt: Long, reason: String) {
        prefs.edit().apply {
            putBoolean(KEY_IS_REVOKED, true)
            putLong(KEY_REVOKED_AT, revokedAt)
            putString(KEY_REVOKE_REASON, reason)
            // Also stamps the last-check time in prefs, so a revocation counts as a check.
            putLong(KEY_LAST_CHECK, System.currentTimeMillis())
            apply()
        }
    }

    private fun updateLastCheck() {
        prefs.edit().apply {
            putLong(KEY_LAST_CHECK, System.currentTimeMillis())
            apply()
        }
        // Reads the clock a second time, so the published value can be slightly later than the
        // stored one.
        _lastCheckTime.value = System.currentTimeMillis()
    }

    private fun loadRevokedStatus(): Boolean {
        return prefs.getBoolean(KEY_IS_REVOKED, false)
    }

    private fun loadLastCheckTime(): Long {
        return prefs.getLong(KEY_LAST_CHECK, 0L)
    }

    /**
     * Get revocation details for display to user.
     */
    fun getRevocationDetails(): RevocationDetails {
        val revokedAt = prefs.getLong(KEY_REVOKED_AT, 0L)
        val reason = prefs.getString(KEY_REVOKE_REASON, "Unknown") ?: "Unknown"
        return RevocationDetails(
            isRevoked = _isRevoked.value,
            revokedAt = revokedAt,
            reason = reason,
            formattedDate = SimpleDateFormat("MMM dd, yyyy HH:mm", Locale.getDefault()).format(Date(revokedAt))
        )
    }

    /**
     * Invalidate the local session on revocation.
     */
    private suspend fun clearTokens() {
        val tokenManager = TokenManager(context)
        tokenManager.invalidateSession()
    }

    /**
     * Audit logging for security events.
     */
    private fun logAuditEvent(eventType: String, details: String = "") {
        val timestamp = System.currentTimeMillis()
        // Recomputes the fingerprint for each event, so a revoked check computes it twice.
        val deviceId = DeviceFingerprint.compute(context)
        Log.i("AuditLog", "[$timestamp] $eventType - Device: $deviceId | $details")
    }

    data class RevocationDetails(
        val isRevoked: Boolean,
        val revokedAt: Long,
        val reason: String,
        val formattedDate: String
    )
}
