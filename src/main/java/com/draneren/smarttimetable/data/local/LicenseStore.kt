/*
 * Process-wide singleton that keeps license and usage counters in a private SharedPreferences file
 * and mirrors them into a StateFlow. Each mutator edits prefs with apply() and then rebuilds the
 * whole AppLicenseInfo through load(), so collectors see a fresh snapshot after every change. On
 * construction, the old user id and phone keys are removed.
 */
package com.draneren.smarttimetable.data.local

import android.content.Context
import android.content.SharedPreferences

import com.draneren.smarttimetable.data.model.AppLicenseInfo
import com.draneren.smarttimetable.util.DeviceFingerprint

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class LicenseStore private constructor(private val context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences("license_prefs", Context.MODE_PRIVATE)

    /**
     * Initialised from load() during construction, so prefs must be assigned above this line;
     * property order matters.
     */
    private val _info = MutableStateFlow(load())
    val info: StateFlow<AppLicenseInfo> = _info

    companion object {
        private const val KEY_DEVICE_HASH      = "lic_device_hash"
        private const val KEY_FIRST_INSTALL    = "lic_first_install"
        private const val KEY_LAST_VALIDATION  = "lic_last_validation"
        private const val KEY_USER_ID          = "lic_user_id"
        private const val KEY_PHONE            = "lic_phone"
        private const val KEY_SESSIONS         = "lic_sessions"
        private const val KEY_USAGE_MINUTES    = "lic_usage_minutes"
        private const val KEY_TRIAL_MINUTES    = "lic_trial_minutes"

        @Volatile private var instance: LicenseStore? = null
        fun getInstance(context: Context): LicenseStore =
            instance ?: synchronized(this) {
                // Double-checked under synchronized with a @Volatile field so only one store is
                // created, and it keeps the application context rather than the caller's.
                instance ?: LicenseStore(context.applicationContext).also { instance = it }
            }
    }

    init {
        purgeLegacyIdentity()
    }

    fun updateLastValidation() {
        prefs.edit()
            .putString(KEY_DEVICE_HASH, DeviceFingerprint.compute(context))
            .putLong(KEY_LAST_VALIDATION, System.currentTimeMillis())
            .apply()
        // apply() updates the in-memory preferences at once, so load() already sees the new values
        // here.
        _info.value = load()
    }

    fun recordSession() {
        val current = prefs.getInt(KEY_SESSIONS, 0)
        prefs.edit().putInt(KEY_SESSIONS, current + 1).apply()
        _info.value = load()
    }

    fun addUsageMinutes(minutes: Long) {
        val current = prefs.getLong(KEY_USAGE_MINUTES, 0L)
        prefs.edit().putLong(KEY_USAGE_MINUTES, current + minutes).apply()
        _info.value = load()
    }

    fun addTrialMinutes(minutes: Int) {
        val current = prefs.getInt(KEY_TRIAL_MINUTES, 0)
        prefs.edit().putInt(KEY_TRIAL_MINUTES, current + minutes).apply()
        _info.value = load()
    }

    private fun load() = AppLicenseInfo(
        deviceHash                = prefs.getString(KEY_DEVICE_HASH, "") ?: "",
        firstInstallTime          = prefs.getLong(KEY_FIRST_INSTALL, firstInstallTime()),
        lastValidationTime        = prefs.getLong(KEY_LAST_VALIDATION, 0L),
        usageSessions             = prefs.getInt(KEY_SESSIONS, 0),
        usageMinutesTotal         = prefs.getLong(KEY_USAGE_MINUTES, 0L),
        trialMinutesUsed          = prefs.getInt(KEY_TRIAL_MINUTES, 0)
    )

    private fun purgeLegacyIdentity() {
        // Writes only when either key exists, avoiding an empty edit on every start.
        if (prefs.contains(KEY_USER_ID) || prefs.contains(KEY_PHONE)) {
            prefs.edit().remove(KEY_USER_ID).remove(KEY_PHONE).apply()
        }
    }

    /**
     * Serves as the default for the first-install field in load(); any failure of the package
     * lookup falls back to the current time.
     */
    private fun firstInstallTime(): Long {
        return try {
            context.packageManager.getPackageInfo(context.packageName, 0).firstInstallTime
        } catch (e: Exception) {
            System.currentTimeMillis()
        }
    }
}
