/*
 * Wraps the one encrypted store named PREFS_NAME with typed getters and setters for session
 * tokens, user identity and device details. The store comes from EncryptedPreferencesRecovery's
 * cache, so every instance shares the same SharedPreferences and sees the others' writes. Writes
 * use apply(), which updates memory at once and persists later. Getters return null for an absent
 * key. isLoggedIn() reads two of these keys together.
 */
package com.draneren.smarttimetable.security

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

/**
 * Handles secure storage of sensitive data using Android Keystore encryption,
 * through the shared EncryptedPreferencesRecovery store.
 */
class SecurePreferences(context: Context) {

    /**
     * Resolved at construction, so the constructor throws if the store cannot be recreated after a
     * reset.
     */
    private val encryptedPrefs: SharedPreferences =
        EncryptedPreferencesRecovery.shared(
            context = context,
            prefsName = PREFS_NAME,
            logTag = "SecurePreferences",
        )

    companion object {
        private const val PREFS_NAME = "smarttimetable_secure_prefs"
        private const val KEY_JWT_TOKEN = "jwt_token"
        private const val KEY_REFRESH_TOKEN = "refresh_token"
        private const val KEY_USER_ID = "user_id"
        private const val KEY_USER_EMAIL = "user_email"
        private const val KEY_DEVICE_ID = "device_id"
        private const val KEY_DEVICE_LABEL = "device_label"
        private const val KEY_ACTIVE_DEVICE_COUNT = "active_device_count"
    }

    fun saveToken(token: String) {
        encryptedPrefs.edit().putString(KEY_JWT_TOKEN, token).apply()
        Log.d("SecurePreferences", "JWT token saved (encrypted)")
    }

    fun getToken(): String? =
        encryptedPrefs.getString(KEY_JWT_TOKEN, null)

    fun saveRefreshToken(token: String) {
        encryptedPrefs.edit().putString(KEY_REFRESH_TOKEN, token).apply()
    }

    fun getRefreshToken(): String? =
        encryptedPrefs.getString(KEY_REFRESH_TOKEN, null)

    /**
     * Removes only the two tokens and keeps user id, email and device fields, yet isLoggedIn()
     * turns false.
     */
    fun clearToken() {
        encryptedPrefs.edit()
            .remove(KEY_JWT_TOKEN)
            .remove(KEY_REFRESH_TOKEN)
            .apply()
        Log.d("SecurePreferences", "JWT token cleared")
    }

    fun saveUserId(userId: String) {
        encryptedPrefs.edit().putString(KEY_USER_ID, userId).apply()
    }

    fun getUserId(): String? =
        encryptedPrefs.getString(KEY_USER_ID, null)

    fun saveUserEmail(email: String) {
        encryptedPrefs.edit().putString(KEY_USER_EMAIL, email).apply()
    }

    fun getUserEmail(): String? =
        encryptedPrefs.getString(KEY_USER_EMAIL, null)

    fun saveDeviceId(deviceId: String) {
        encryptedPrefs.edit().putString(KEY_DEVICE_ID, deviceId).apply()
    }

    fun getDeviceId(): String? =
        encryptedPrefs.getString(KEY_DEVICE_ID, null)

    /** Stores the trimmed label, capped at 60 chars; a blank label removes it. */
    fun saveDeviceLabel(label: String) {
        // Example: "  Kitchen tablet  " is stored as "Kitchen tablet". A 70-char label keeps its
        // first 60 chars. "   " trims to empty and removes the key.
        val trimmed = label.trim().take(60)
        // Kotlin's scope apply builds the edit, and the trailing SharedPreferences apply() commits
        // it.
        encryptedPrefs.edit().apply {
            if (trimmed.isEmpty()) remove(KEY_DEVICE_LABEL) else putString(KEY_DEVICE_LABEL, trimmed)
        }.apply()
    }

    fun getDeviceLabel(): String? =
        encryptedPrefs.getString(KEY_DEVICE_LABEL, null)

    fun saveActiveDeviceCount(count: Int) {
        encryptedPrefs.edit().putInt(KEY_ACTIVE_DEVICE_COUNT, count).apply()
    }

    /** Null when no count has been stored. */
    fun getActiveDeviceCount(): Int? =
        if (encryptedPrefs.contains(KEY_ACTIVE_DEVICE_COUNT)) {
            // The default 0 is never returned for a missing key because contains() guards the
            // read. A stored 0 still reads back as 0.
            encryptedPrefs.getInt(KEY_ACTIVE_DEVICE_COUNT, 0)
        } else {
            null
        }

    fun clearAll() {
        encryptedPrefs.edit().clear().apply()
        Log.d("SecurePreferences", "All encrypted preferences cleared")
    }

    fun isLoggedIn(): Boolean {
        // Both values must be present: a token without a user id, or a user id without a token,
        // counts as logged out.
        return getToken() != null && getUserId() != null
    }
}
