package com.draneren.smarttimetable

import com.draneren.smarttimetable.data.local.PreferencesStore
import com.draneren.smarttimetable.data.network.ApiClient
import com.draneren.smarttimetable.data.network.RetrofitClient
import com.draneren.smarttimetable.data.security.ForceLogoutManager
import com.draneren.smarttimetable.data.security.LicenseManager
import com.draneren.smarttimetable.data.security.SecurityGateManager
import com.draneren.smarttimetable.security.EncryptedPreferencesRecovery
import stubs.AndroidKeyStoreStandIn

/**
 * Robolectric gives every test a new Application, but singletons outlive it; this drops them so
 * each test starts like a new process (with the AndroidKeyStore stand-in installed).
 */
object GateTestSupport {
    fun freshProcess() {
        AndroidKeyStoreStandIn.install()
        listOf(
            SecurityGateManager::class.java to "instance",
            LicenseManager::class.java to "instance",
            ForceLogoutManager::class.java to "instance",
            PreferencesStore::class.java to "INSTANCE",
            RetrofitClient::class.java to "apiService",
            ApiClient::class.java to "context",
        ).forEach { (owner, name) ->
            owner.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        EncryptedPreferencesRecovery::class.java.getDeclaredField("cache")
            .apply { isAccessible = true }
            .let { (it.get(null) as MutableMap<*, *>).clear() }
    }

    /** Leaves ApiClient uninitialised, as in a process that no activity has started. */
    fun clearApiClient() {
        ApiClient::class.java.getDeclaredField("context").apply { isAccessible = true }.set(null, null)
    }
}
