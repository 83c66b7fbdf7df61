package com.draneren.smarttimetable.data.local

import android.content.Context
import android.content.SharedPreferences
import com.draneren.smarttimetable.data.security.PinCredentialStore
import com.draneren.smarttimetable.observability.ReliabilityContract
import com.draneren.smarttimetable.observability.ReliabilityReporter
import java.io.File
import java.util.Locale
import kotlin.concurrent.withLock

/**
 * Prevents family data from surviving an account switch on the same device.
 *
 * Profiles are stored in one local file. Without an owner boundary, signing
 * into another account would leave the previous account's cached data readable.
 */
class LocalDataOwnership(
    private val context: Context,
    private val filesDirectory: File = context.filesDir
) {
    enum class Outcome { ADOPTED, KEPT, CLEARED }

    private val ownerPrefs: SharedPreferences by lazy {
        context.getSharedPreferences(PREFS_OWNER, Context.MODE_PRIVATE)
    }

    /**
     * Runs under the profile-store lock during an explicit sign-in, so the
     * ownership decision and any reset happen atomically.
     */
    fun onAuthenticated(userId: String): Outcome {
        // Instantiated only for its constructor side effects.
        JsonStorage(context, filesDirectory)
        return JsonStorage.PROFILE_STORE_LOCK.withLock {
            // Read inside the lock so a concurrent sign-in cannot change the owner between this
            // read and the write below.
            val stored = ownerPrefs.getString(KEY_OWNER, null)
            val outcome = decide(stored, userId)
            // Sampled before any clear, so the report says whether data existed when ownership was
            // decided.
            val hadData = profilesFileHasContent()
            // Throws if the profiles file cannot be deleted, which leaves the old owner recorded
            // and the data untouched.
            if (outcome == Outcome.CLEARED) clearFamilyData()
            // ADOPTED and CLEARED both record the new owner; KEPT leaves the stored value as it
            // is.
            if (outcome != Outcome.KEPT) {
                ownerPrefs.edit().putString(KEY_OWNER, userId).apply()
            }
            report(outcome, hadData, via = VIA_SIGN_IN)
            outcome
        }
    }

    /**
     * A restored session may only *establish* ownership when none exists yet.
     * It never clears data merely because the signed-in account differs from
     * the stored owner.
     */
    fun onExistingSession(userId: String): Outcome {
        val stored = ownerPrefs.getString(KEY_OWNER, null)
        val outcome = decideForExistingSession(stored, userId)
        // KEPT returns without a breadcrumb, so only adoption through a restored session is
        // reported.
        if (outcome != Outcome.ADOPTED) return outcome
        ownerPrefs.edit().putString(KEY_OWNER, userId).apply()
        report(outcome, profilesFileHasContent(), via = VIA_EXISTING_SESSION)
        return outcome
    }

    fun currentOwner(): String? = ownerPrefs.getString(KEY_OWNER, null)

    private fun report(outcome: Outcome, hadExistingData: Boolean, via: String) {
        ReliabilityReporter.breadcrumb(
            name = "privacy",
            feature = "data_ownership",
            attributes = mapOf("outcome" to outcome.name.lowercase(Locale.US), "via" to via, "had_data" to hadExistingData.toString())
        )
        // Stamping an unowned store as belonging to the first signing-in account
        // must be visible, never silent. CLEARED stays a breadcrumb: it only ever
        // occurs inside the app's own sign-in flow.
        if (outcome == Outcome.ADOPTED && hadExistingData) {
            ReliabilityReporter.recordFailure(
                eventType = ReliabilityContract.EVENT_SECURITY_FAILURE,
                feature = "data_ownership",
                reasonCode = "adopted_existing_data",
                severity = "medium",
                attributes = mapOf("via" to via)
            )
        }
    }

    private fun profilesFileHasContent(): Boolean {
        val profilesFile = File(filesDirectory, PROFILES_FILE)
        // A zero-length file counts as no data, so adopting it does not record a failure.
        return profilesFile.isFile && profilesFile.length() > 0L
    }

    private fun clearFamilyData() {
        val profilesFile = File(filesDirectory, PROFILES_FILE)
        // A missing file needs no deletion; only a failed delete of an existing file is an error.
        if (profilesFile.exists() && !profilesFile.delete()) {
            throw IllegalStateException("Previous account data could not be cleared")
        }
        // Preferences are cleared only after the profiles file is gone, so a failed delete leaves
        // them intact as well.
        clearPrefs(PREFS_SYNC)
        clearPrefs(PREFS_TASK_REMINDERS)
        PinCredentialStore(context).clear()
    }

    private fun clearPrefs(name: String) {
        context.getSharedPreferences(name, Context.MODE_PRIVATE)
            .edit().clear().apply()
    }

    companion object {
        private const val PREFS_OWNER = "local_data_owner"
        private const val PREFS_SYNC = "sync"
        private const val PREFS_TASK_REMINDERS = "task_reminder_ledger"
        private const val KEY_OWNER = "owner_user_id"
        private const val PROFILES_FILE = "smart_timetable_data.json"
        private const val VIA_SIGN_IN = "sign_in"
        private const val VIA_EXISTING_SESSION = "existing_session"

        /**
         * A blank incoming id never changes ownership. Example: stored "a", incoming "b" gives
         * CLEARED; stored null, incoming "b" gives ADOPTED; stored "a", incoming "" gives KEPT.
         */
        fun decide(storedOwner: String?, incomingUserId: String): Outcome = when {
            incomingUserId.isBlank() -> Outcome.KEPT
            storedOwner.isNullOrBlank() -> Outcome.ADOPTED
            storedOwner == incomingUserId -> Outcome.KEPT
            else -> Outcome.CLEARED
        }

        /**
         * Never returns CLEARED, so a restored session with a different account keeps the current
         * owner and data.
         */
        fun decideForExistingSession(storedOwner: String?, sessionUserId: String): Outcome = when {
            sessionUserId.isBlank() -> Outcome.KEPT
            storedOwner.isNullOrBlank() -> Outcome.ADOPTED
            else -> Outcome.KEPT
        }
    }
}
