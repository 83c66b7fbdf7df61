package com.draneren.smarttimetable.data.security

import android.content.Context
import android.content.SharedPreferences

import com.draneren.smarttimetable.security.EncryptedPreferencesRecovery

/**
 * The offline-access inputs of [OfflineAccessPolicy]: when the server last answered ACTIVE, how
 * many offline renewals have been claimed since, and the latest wall time seen, so a clock set
 * backwards cannot reopen a lapsed window. Kept in encrypted prefs beside the refusal store.
 */
object SecurityBootstrapGateCache {

    /**
     * Renaming the file or any key forgets the verification, the renewals spent and the highest
     * time observed.
     */
    private const val PREFS_NAME = "smarttimetable_security_gate"
    private const val KEY_VERIFIED_ACTIVE_AT = "verified_active_at"
    private const val KEY_RENEWALS_USED = "renewals_used"
    private const val KEY_LAST_OBSERVED_AT = "last_observed_at"

    private fun prefs(context: Context): SharedPreferences =
        EncryptedPreferencesRecovery.shared(
            context = context,
            prefsName = PREFS_NAME,
            logTag = "SecurityBootstrapGateCache",
        )

    /** 0 when the server has never answered ACTIVE for this session. */
    fun lastVerifiedActiveAt(context: Context): Long =
        prefs(context).getLong(KEY_VERIFIED_ACTIVE_AT, 0L)

    fun renewalsUsed(context: Context): Int =
        prefs(context).getInt(KEY_RENEWALS_USED, 0)

    /** The current wall time, never earlier than one already observed; the result is remembered. */
    fun evaluationTime(context: Context): Long {
        // Prefs are fetched on every call through the shared recoverable instance; nothing is
        // cached in this object.
        val prefs = prefs(context)
        val time = OfflineAccessPolicy.monotonicWallTime(
            System.currentTimeMillis(),
            prefs.getLong(KEY_LAST_OBSERVED_AT, 0L),
        )
        // Writing back the result makes each call ratchet the floor, so a later backwards clock
        // still reads at least this value.
        prefs.edit().putLong(KEY_LAST_OBSERVED_AT, time).apply()
        return time
    }

    /** Spends one offline renewal; the count never exceeds [OfflineAccessPolicy.MAX_RENEWALS]. */
    fun recordRenewal(context: Context) {
        val prefs = prefs(context)
        // Repeated calls past the limit stay at MAX_RENEWALS instead of climbing further.
        val used = (prefs.getInt(KEY_RENEWALS_USED, 0) + 1)
            .coerceAtMost(OfflineAccessPolicy.MAX_RENEWALS)
        prefs.edit().putInt(KEY_RENEWALS_USED, used).apply()
    }

    /** A verified ACTIVE answer opens a fresh window with no renewals spent. */
    fun persistVerifiedActive(context: Context, atMillis: Long) {
        // Time, count and observed floor go in one editor apply.
        val prefs = prefs(context)
        prefs.edit()
            .putLong(KEY_VERIFIED_ACTIVE_AT, atMillis)
            .putInt(KEY_RENEWALS_USED, 0)
            .putLong(KEY_LAST_OBSERVED_AT, maxOf(atMillis, prefs.getLong(KEY_LAST_OBSERVED_AT, 0L)))
            .apply()
    }

    /** Forgets the verification, so offline start-up needs the server again. */
    fun clearVerifiedActive(context: Context) {
        // KEY_LAST_OBSERVED_AT stays, so the backwards-clock floor survives losing the
        // verification.
        prefs(context).edit()
            .remove(KEY_VERIFIED_ACTIVE_AT)
            .remove(KEY_RENEWALS_USED)
            .apply()
    }
}
