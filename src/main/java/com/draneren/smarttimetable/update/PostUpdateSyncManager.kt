package com.draneren.smarttimetable.update

import android.content.Context
import android.os.Build

/**
 * Decides when SyncViewModel should run a sync by itself: after the app was updated to another
 * version code, and after a sign-in, until one sync has completed.
 */
object PostUpdateSyncManager {
    private const val PREFS_NAME = "post_update_sync"
    private const val KEY_SYNCED_VERSION_CODE = "synced_version_code"
    private const val KEY_AUTHENTICATED_PENDING = "authenticated_pending"

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** A new session starts with its own data on the server: one sync is due. */
    fun markAuthenticated(context: Context) {
        prefs(context).edit().putBoolean(KEY_AUTHENTICATED_PENDING, true).apply()
    }

    fun isSyncNeeded(context: Context): Boolean {
        val prefs = prefs(context)
        // A first run has no stored code (-1), so it counts as due. So does any change of version
        // code, upward or downward.
        return prefs.getBoolean(KEY_AUTHENTICATED_PENDING, false) ||
            prefs.getLong(KEY_SYNCED_VERSION_CODE, -1L) != currentVersionCode(context)
    }

    fun markSyncComplete(context: Context) {
        // Both keys are written in one edit, so a finished sync records the version and clears the
        // sign-in flag together.
        prefs(context).edit()
            .putLong(KEY_SYNCED_VERSION_CODE, currentVersionCode(context))
            .putBoolean(KEY_AUTHENTICATED_PENDING, false)
            .apply()
    }

    /**
     * If the lookup fails this gives -1, the same as the unset default. On a first run, a failed
     * lookup therefore makes no version sync due.
     */
    @Suppress("DEPRECATION")
    private fun currentVersionCode(context: Context): Long = try {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode
        else info.versionCode.toLong()
    } catch (_: Exception) {
        -1L
    }
}
