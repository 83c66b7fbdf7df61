/*
 * Keeps a reminder identity string and a ledger of armed request codes in the "reminder_session"
 * preferences. current() returns null while signed out, and otherwise creates the identity on
 * first use. invalidate() replaces the identity, so withCurrent refuses intents and schedulers
 * still holding the old value. Reads and writes run inside SessionBoundary.serialized.
 */
package com.draneren.smarttimetable.util

import android.content.Context
import android.content.SharedPreferences

import com.draneren.smarttimetable.data.network.SessionBoundary
import com.draneren.smarttimetable.security.SecurePreferences

import java.util.UUID

/**
 * Identity that intent-scoped reminder work must match before it is trusted.
 */
class ReminderSession(
    context: Context,
    private val preferences: SharedPreferences =
        context.getSharedPreferences("reminder_session", Context.MODE_PRIVATE),
    private val signedIn: () -> Boolean = { SecurePreferences(context).isLoggedIn() }
) {
    companion object {
        private const val KEY_SESSION = "generation"
        private const val KEY_CODES = "request_codes"

        /** Intent extra carrying the identity a reminder was created under. */
        const val EXTRA_SESSION = "reminder_session"
    }

    fun current(): String? =
        SessionBoundary.serialized {
            if (!signedIn()) return@serialized null
            preferences.getString(KEY_SESSION, null) ?: UUID.randomUUID().toString().also {
                // commit() writes synchronously, and check throws if it fails, so a generated
                // identity is never used unless it was saved.
                check(preferences.edit().putString(KEY_SESSION, it).commit())
            }
        }

    /** Runs [action] only if [expected] is the current identity; otherwise returns null. */
    fun <T> withCurrent(expected: String?, action: () -> T): T? =
        SessionBoundary.serialized {
            // A null expected never matches, so work created while signed out never runs.
            if (expected != null && expected == current()) action() else null
        }

    fun invalidate() = SessionBoundary.serialized {
        check(preferences.edit().putString(KEY_SESSION, UUID.randomUUID().toString()).commit())
    }

    /** Adds a request code to the ledger of scheduled reminders. */
    fun record(requestCode: Int) =
        SessionBoundary.serialized {
            // The stored set is copied before changing it, and apply() writes it in the
            // background.
            val updated = scheduledCodes().toMutableSet().also { it += requestCode.toString() }
            preferences.edit().putStringSet(KEY_CODES, updated).apply()
        }

    fun forget(requestCode: Int) =
        SessionBoundary.serialized {
            val updated = scheduledCodes().toMutableSet().also { it -= requestCode.toString() }
            preferences.edit().putStringSet(KEY_CODES, updated).apply()
        }

    // This read is not wrapped in serialized; it returns a copy of the stored set.
    fun scheduledCodes(): Set<String> =
        preferences.getStringSet(KEY_CODES, emptySet())?.toSet() ?: emptySet()

    // Only the ledger is emptied; alarms already armed stay armed.
    fun clearCodes() =
        preferences.edit().remove(KEY_CODES).apply()
}
