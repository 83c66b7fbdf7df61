package com.draneren.smarttimetable.util

import android.content.Context
import android.os.Build
import android.provider.Settings
import java.security.MessageDigest
import java.util.Locale

/**
 * Generates a stable device-specific fingerprint.
 * Uses Android ID + first install timestamp + device model, hashed.
 */
object DeviceFingerprint {
    /**
     * Returns 16 uppercase hex characters, the first 64 bits of a SHA-256 over ID, install time,
     * model and salt.
     */
    fun compute(context: Context): String {
        // Android ID
        val androidId = Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ANDROID_ID
        ) ?: "unknown"

        // First install time
        var installTime: String = "0"
        // A failed package lookup falls back to "0" rather than throwing, so a fingerprint is
        // always produced.
        try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            installTime = packageInfo.firstInstallTime.toString()
        } catch (_: Exception) {
            // keep "0"
        }

        // Device model
        val model = "${Build.MANUFACTURER}_${Build.MODEL}"

        // Hash everything together with an app-specific salt
        val salt = "SALT_PLACEHOLDER"
        val combined = "$androidId|$installTime|$model|$salt"

        // Uppercasing with Locale.ROOT keeps hex letters ASCII under locales like Turkish.
        return sha256(combined).take(16).uppercase(Locale.ROOT)
    }

    fun sha256(input: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val bytes = digest.digest(input.toByteArray(Charsets.UTF_8))
        // Two lowercase hex digits per byte, so 32 bytes give 64 characters.
        return bytes.joinToString("") { "%02x".format(it) }
    }
}
