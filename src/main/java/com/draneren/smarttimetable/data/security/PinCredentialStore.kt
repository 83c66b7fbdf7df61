package com.draneren.smarttimetable.data.security

import android.content.Context

import com.draneren.smarttimetable.security.EncryptedPreferencesRecovery

/**
 * Protected local store for the parent PIN: the [PinHasher] record and the
 * wrong-attempt counter that [PinLockout] decides on.
 *
 * Backed by the recoverable encrypted preference primitive; everything stays
 * until [clear] is called.
 */
class PinCredentialStore(context: Context) {
    /**
     * The file name and keys live in the companion object. Renaming either leaves the stored
     * record behind, and hasPin then reports no PIN.
     */
    private val preferences = EncryptedPreferencesRecovery.shared(
        context = context,
        prefsName = PREFS_NAME,
        logTag = "PinCredentialStore",
    )

    /**
     * A blank record counts the same as a missing one, so an empty write lifts the parent lock.
     */
    fun hasPin(): Boolean = !readRecord().isNullOrBlank()

    fun readRecord(): String? = preferences.getString(KEY_RECORD, null)

    /**
     * Replaces any record but leaves the failure counter as it is; callers clear failures
     * themselves after a new PIN.
     */
    fun writeRecord(record: String) {
        preferences.edit().putString(KEY_RECORD, record).apply()
    }

    /**
     * Takes over a hash that older builds kept in plain SharedPreferences. A record
     * already in this store wins, so a stale legacy value never replaces a newer PIN.
     */
    fun adoptLegacyHash(legacyHash: String) {
        // A present record always wins here, even when the legacy hash is for a different PIN.
        if (hasPin()) return
        writeRecord(legacyHash)
    }

    /** Counts one wrong PIN, made at [nowMillis]. */
    fun recordFailure(nowMillis: Long) {
        // Count and time go in one editor commit, so they cannot be persisted apart.
        preferences.edit()
            .putInt(KEY_FAILURE_COUNT, failureCount() + 1)
            .putLong(KEY_LAST_FAILURE_AT, nowMillis)
            .apply()
    }

    /**
     * 0 until the first wrong PIN; the count is never capped here, and PinLockout limits the wait
     * instead.
     */
    fun failureCount(): Int = preferences.getInt(KEY_FAILURE_COUNT, 0)

    /** 0 when no failure is recorded. */
    fun lastFailureAt(): Long = preferences.getLong(KEY_LAST_FAILURE_AT, 0L)

    /**
     * The PIN record is kept; only the counter and its time are removed together.
     */
    fun clearFailures() {
        preferences.edit()
            .remove(KEY_FAILURE_COUNT)
            .remove(KEY_LAST_FAILURE_AT)
            .apply()
    }

    /**
     * Also drops the failure counter, so a new PIN starts with no lockout.
     */
    fun clear() {
        // This clears the whole preference file: record and counter.
        preferences.edit().clear().apply()
    }

    companion object {
        /**
         * Renaming this file name or any key below makes a stored PIN unreadable, so the parent
         * lock would lift silently.
         */
        private const val PREFS_NAME = "smarttimetable_parent_pin"

        /**
         * Changing any of these keys strands the stored value under the old key.
         */
        private const val KEY_RECORD = "pin_record"
        private const val KEY_FAILURE_COUNT = "failure_count"
        private const val KEY_LAST_FAILURE_AT = "last_failure_at"
    }
}
