/*
 * Checks a backend for newer app versions and keeps per-version update bookkeeping in a private
 * preferences file. checkForUpdates builds a request from the installed version and the stored
 * device ID, then wraps the reply's data in a Result. Local state is keyed by a prefix plus the
 * version code, so each offered version has its own status entries and its own dismissal count and
 * time. saveUpdateStatus writes status once per version; getUpdateStatus, isGracePeriodExpired and
 * canDeferUpdate read it back, recordUpdateDismissal advances the count, and clearUpdateStatus
 * removes every key for one version.
 */
package com.draneren.smarttimetable.data.repository

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.util.Log
import com.draneren.smarttimetable.data.network.ApiService
import com.draneren.smarttimetable.data.network.RetrofitClient
import com.draneren.smarttimetable.data.network.models.UpdateCheckRequest
import com.draneren.smarttimetable.data.network.models.UpdateCheckResponse
import com.draneren.smarttimetable.data.network.models.UpdateInfo
import com.draneren.smarttimetable.data.network.models.UpdateStatus
import com.draneren.smarttimetable.security.SecurePreferences
import com.draneren.smarttimetable.update.UpdatePolicy
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Repository for handling app update checks and tracking.
 */
class UpdateRepository(private val context: Context) {

    /**
     * Created on first access, so building the repository does no network or storage setup by
     * itself.
     */
    private val apiService: ApiService by lazy {
        RetrofitClient.getApiService(context)
    }

    private val securePrefs: SecurePreferences by lazy {
        SecurePreferences(context)
    }

    private val updatePrefs: SharedPreferences by lazy {
        context.getSharedPreferences(PREFS_UPDATES, Context.MODE_PRIVATE)
    }

    /**
     * Check for app updates.
     * Sends current app version and device ID to backend.
     * Returns the response data wrapped in a Result, or a failure on error.
     */
    suspend fun checkForUpdates(): Result<UpdateCheckResponse> = withContext(Dispatchers.IO) {
        try {
            val appVersion = getAppVersion()
            // When no device ID is stored, the request still goes out with the literal "unknown".
            val deviceId = securePrefs.getDeviceId() ?: "unknown"

            val request = UpdateCheckRequest(
                currentVersionCode = appVersion.first,
                currentVersionName = appVersion.second,
                deviceId = deviceId
            )

            val response = apiService.checkForUpdates(request)
            // When the reply has no data, checkNotNull throws an IllegalStateException carrying
            // the server's error text or the default message, and the catch below turns it into a
            // failed Result.
            Result.success(checkNotNull(response.data) { response.error ?: "Update check returned no data" })
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Get APK versionCode (version number) and versionName (display string).
     *
     * @return Pair of (versionCode, versionName)
     */
    fun getAppVersion(): Pair<Int, String> {
        return try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            // A missing versionName becomes "unknown", while the code keeps the real number.
            Pair(packageInfo.versionCode, packageInfo.versionName ?: "unknown")
        } catch (e: PackageManager.NameNotFoundException) {
            // If the package lookup fails, version code 0 is reported.
            Pair(0, "unknown")
        }
    }

    /**
     * Save update status.
     * Records when update was first seen (for grace period calculation).
     */
    fun saveUpdateStatus(updateInfo: UpdateInfo) {
        // Only save if this version doesn't exist yet
        if (getUpdateStatus(updateInfo.versionCode) != null) {
            // Returning early keeps the first-seen time and grace deadline from the first
            // sighting, so repeated checks never push the deadline later.
            return
        }

        // The Long literals keep the arithmetic in Long; for example, gracePeriodDays = 3 gives 3
        // × 86,400,000 = 259,200,000 ms after now.
        val status = UpdateStatus(
            versionCode = updateInfo.versionCode,
            versionName = updateInfo.versionName,
            firstSeenTime = System.currentTimeMillis(),
            gracePeriodEndTime = System.currentTimeMillis() +
                (updateInfo.gracePeriodDays * 24L * 60L * 60L * 1000L),
            isUpdateRequired = updateInfo.isRequired
        )

        // apply() writes asynchronously and reports no failure, unlike the commit() used for
        // dismissals.
        updatePrefs.edit().apply {
            putInt("$KEY_STATUS_VERSION_CODE${updateInfo.versionCode}", status.versionCode)
            putString("$KEY_STATUS_VERSION_NAME${updateInfo.versionCode}", status.versionName)
            putLong("$KEY_STATUS_FIRST_SEEN_TIME${updateInfo.versionCode}", status.firstSeenTime)
            putLong("$KEY_STATUS_GRACE_PERIOD_END_TIME${updateInfo.versionCode}", status.gracePeriodEndTime)
            putBoolean("$KEY_STATUS_REQUIRED${updateInfo.versionCode}", status.isUpdateRequired)
            apply()
        }
    }

    /**
     * Check if grace period has expired.
     */
    fun isGracePeriodExpired(updateInfo: UpdateInfo): Boolean {
        // A version with no saved status is treated as not expired.
        val status = getUpdateStatus(updateInfo.versionCode) ?: return false
        val now = System.currentTimeMillis()
        // Strictly greater, so at the exact end millisecond the grace period still holds.
        return now > status.gracePeriodEndTime
    }

    /**
     * Get update status for a given version.
     */
    fun getUpdateStatus(versionCode: Int): UpdateStatus? {
        return try {
            // The first-seen key marks whether status exists; dismissal keys alone do not make a
            // status.
            if (!updatePrefs.contains("$KEY_STATUS_FIRST_SEEN_TIME$versionCode")) {
                return null
            }

            // The dismissal time and count come from keys that recordUpdateDismissal writes
            // independently of saveUpdateStatus.
            UpdateStatus(
                versionCode = updatePrefs.getInt("$KEY_STATUS_VERSION_CODE$versionCode", versionCode),
                versionName = updatePrefs.getString("$KEY_STATUS_VERSION_NAME$versionCode", "") ?: "",
                firstSeenTime = updatePrefs.getLong("$KEY_STATUS_FIRST_SEEN_TIME$versionCode", 0L),
                lastDismissedTime = getLastDismissalTime(versionCode),
                gracePeriodEndTime = updatePrefs.getLong("$KEY_STATUS_GRACE_PERIOD_END_TIME$versionCode", 0L),
                isUpdateRequired = updatePrefs.getBoolean("$KEY_STATUS_REQUIRED$versionCode", false),
                dismissedCount = getDismissalCount(versionCode)
            )
        } catch (e: Exception) {
            // Any read error, such as a key holding another type, is treated the same as no
            // status.
            null
        }
    }

    /**
     * Check if user can defer this update.
     */
    fun canDeferUpdate(updateInfo: UpdateInfo): Boolean {
        // Decided only from the stored dismissal count; the saved required flag and grace period
        // are not consulted here.
        return !UpdatePolicy.required(getDismissalCount(updateInfo.versionCode))
    }

    /**
     * Record that user dismissed update notification.
     */
    fun recordUpdateDismissal(versionCode: Int) {
        try {
            // A version never dismissed starts from 0 before UpdatePolicy.nextPostponement
            // computes the new count.
            val currentCount = updatePrefs.getInt("$KEY_DISMISS_COUNT$versionCode", 0)
            val updatedCount = UpdatePolicy.nextPostponement(currentCount)
            // commit() is synchronous and returns whether the write succeeded, so a failed save
            // can be detected here.
            val saved = updatePrefs.edit()
                .putInt("$KEY_DISMISS_COUNT$versionCode", updatedCount)
                .putLong("$KEY_DISMISS_TIME$versionCode", System.currentTimeMillis())
                .commit()
            check(saved) { "Update preference write failed" }
        } catch (e: Exception) {
            // Both a false commit and any other error reach callers as an IllegalStateException.
            throw IllegalStateException("Update preference write failed", e)
        }
    }

    /**
     * Get dismissal count for a version.
     */
    fun getDismissalCount(versionCode: Int): Int {
        return try {
            // Read errors yield 0, which canDeferUpdate treats like no dismissals.
            updatePrefs.getInt("$KEY_DISMISS_COUNT$versionCode", 0)
        } catch (e: Exception) {
            0
        }
    }

    /**
     * Get last dismissal time.
     */
    fun getLastDismissalTime(versionCode: Int): Long {
        return try {
            // 0 means no dismissal has been recorded.
            updatePrefs.getLong("$KEY_DISMISS_TIME$versionCode", 0)
        } catch (e: Exception) {
            0
        }
    }

    /**
     * Clear update status.
     */
    fun clearUpdateStatus(versionCode: Int) {
        try {
            // Removing all seven keys makes getUpdateStatus return null, so a later
            // saveUpdateStatus records fresh times.
            updatePrefs.edit().apply {
                remove("$KEY_DISMISS_COUNT$versionCode")
                remove("$KEY_DISMISS_TIME$versionCode")
                remove("$KEY_STATUS_VERSION_CODE$versionCode")
                remove("$KEY_STATUS_VERSION_NAME$versionCode")
                remove("$KEY_STATUS_FIRST_SEEN_TIME$versionCode")
                remove("$KEY_STATUS_GRACE_PERIOD_END_TIME$versionCode")
                remove("$KEY_STATUS_REQUIRED$versionCode")
                apply()
            }
        } catch (e: Exception) {
            // Failures are only logged; callers are not told the keys may remain.
            Log.e("UpdateRepository", "Error clearing update status: ${e.message}")
        }
    }

    /**
     * Each key is a prefix followed by the version code, e.g. version 42 gives "dismiss_count_42".
     */
    private companion object {
        private const val PREFS_UPDATES = "updates"

        private const val KEY_DISMISS_COUNT = "dismiss_count_"
        private const val KEY_DISMISS_TIME = "dismiss_time_"
        private const val KEY_STATUS_VERSION_CODE = "status_version_code_"
        private const val KEY_STATUS_VERSION_NAME = "status_version_name_"
        private const val KEY_STATUS_FIRST_SEEN_TIME = "status_first_seen_time_"
        private const val KEY_STATUS_GRACE_PERIOD_END_TIME = "status_grace_period_end_time_"
        private const val KEY_STATUS_REQUIRED = "status_required_"
    }
}
