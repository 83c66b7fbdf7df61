/*
 * Keeps at most one security refusal in encrypted preferences, so that it survives until cleared.
 * save writes all six fields under fixed keys. get rebuilds a snapshot only when the captured-at
 * key exists, and fills fallbacks for any other key that is missing. clear wipes the whole
 * preference file.
 */
package com.draneren.smarttimetable.data.security

import android.content.Context

import com.draneren.smarttimetable.security.EncryptedPreferencesRecovery

/**
 * Protected local trust state for fail-closed security/account refusals.
 *
 * Backed by the recoverable encrypted preference primitive; the stored refusal stays until
 * [clear] is called.
 */
class SecurityRefusalStore(context: Context) {
    private val preferences = EncryptedPreferencesRecovery.shared(
        context = context,
        prefsName = PREFS_NAME,
        logTag = "SecurityRefusalStore",
    )

    fun save(snapshot: SecurityRefusalSnapshot) {
        // Each save overwrites the same keys, so a newer refusal replaces the older one rather
        // than adding to it; apply commits in the background.
        preferences.edit()
            .putInt(KEY_HTTP_STATUS, snapshot.httpStatus)
            .putString(KEY_REASON, snapshot.reason)
            .putString(KEY_ENDPOINT, snapshot.endpoint)
            .putString(KEY_ACCOUNT_EMAIL, snapshot.accountEmail)
            .putString(KEY_ACCOUNT_USER_ID, snapshot.accountUserId)
            .putLong(KEY_CAPTURED_AT, snapshot.capturedAt)
            .apply()
    }

    fun get(): SecurityRefusalSnapshot? {
        // The captured-at key marks whether a refusal is stored; without it the other keys are
        // ignored and null means no block.
        if (!preferences.contains(KEY_CAPTURED_AT)) return null
        return SecurityRefusalSnapshot(
            httpStatus = preferences.getInt(KEY_HTTP_STATUS, 0),
            reason = preferences.getString(KEY_REASON, null)
                ?: "The server refused this authenticated session.",
            endpoint = preferences.getString(KEY_ENDPOINT, null) ?: "unknown",
            accountEmail = preferences.getString(KEY_ACCOUNT_EMAIL, null).orEmpty(),
            accountUserId = preferences.getString(KEY_ACCOUNT_USER_ID, null).orEmpty(),
            capturedAt = preferences.getLong(KEY_CAPTURED_AT, 0L),
        )
    }

    fun clear() {
        // Removing every key, captured-at included, makes later get calls return null.
        preferences.edit().clear().apply()
    }

    companion object {
        private const val PREFS_NAME = "smarttimetable_security_refusal"

        private const val KEY_HTTP_STATUS = "http_status"
        private const val KEY_REASON = "reason"
        private const val KEY_ENDPOINT = "endpoint"
        private const val KEY_ACCOUNT_EMAIL = "account_email"
        private const val KEY_ACCOUNT_USER_ID = "account_user_id"
        private const val KEY_CAPTURED_AT = "captured_at"
    }
}
