/*
 * Hands out one cached EncryptedSharedPreferences per store name, all sealed by a single
 * AES-256-GCM MasterKey. shared() first reads a ConcurrentHashMap without locking. On a miss it
 * takes a process-wide lock, checks the map again, and builds the store through create(). If
 * opening the store throws, create() deletes the store's file and tries once more. The cache and
 * the key both use this double-checked pattern, so concurrent first calls create at most one store
 * per name and one key.
 */
package com.draneren.smarttimetable.security

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.util.concurrent.ConcurrentHashMap

object EncryptedPreferencesRecovery {
    /**
     * Volatile so that a key published inside the lock is seen by the unlocked first read in
     * masterKey().
     */
    @Volatile
    private var sharedMasterKey: MasterKey? = null
    private val lock = Any()
    private val cache = ConcurrentHashMap<String, SharedPreferences>()

    fun shared(
        context: Context,
        prefsName: String,
        logTag: String,
    ): SharedPreferences {
        // Lock-free fast path: a hit skips both the applicationContext lookup and the lock.
        cache[prefsName]?.let { return it }
        val appContext = context.applicationContext
        return synchronized(lock) {
            // The second check runs under the lock, so a thread that lost the race gets the store
            // the winner cached. masterKey() takes the same lock again here, which reentrant
            // monitors allow.
            cache[prefsName] ?: create(
                context = appContext,
                prefsName = prefsName,
                masterKey = masterKey(appContext),
                logTag = logTag,
            ).also { cache[prefsName] = it }
        }
    }

    /**
     * Every crypto-prefs store shares this one MasterKey, built once under the
     * process-wide lock.
     */
    private fun masterKey(appContext: Context): MasterKey =
        sharedMasterKey
            ?: synchronized(lock) {
                sharedMasterKey
                    ?: MasterKey
                        .Builder(appContext)
                        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                        .build()
                        .also { sharedMasterKey = it }
            }

    fun create(
        context: Context,
        prefsName: String,
        masterKey: MasterKey,
        logTag: String,
    ): SharedPreferences =
        try {
            createEncrypted(context, prefsName, masterKey)
        } catch (firstFailure: Exception) {
            Log.w(logTag, "Encrypted preferences '$prefsName' were unreadable; resetting secure store.", firstFailure)
            // Deleting the file discards every value the store held, so a recovered store starts
            // empty.
            context.deleteSharedPreferences(prefsName)
            try {
                createEncrypted(context, prefsName, masterKey)
            } catch (secondFailure: Exception) {
                Log.e(logTag, "Encrypted preferences '$prefsName' could not be recreated after reset.", secondFailure)
                // The rethrown failure reaches shared() before caching, so nothing is cached and
                // the next call tries again.
                throw secondFailure
            }
        }

    private fun createEncrypted(
        context: Context,
        prefsName: String,
        masterKey: MasterKey,
    ): SharedPreferences =
        EncryptedSharedPreferences.create(
            context,
            prefsName,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
}
