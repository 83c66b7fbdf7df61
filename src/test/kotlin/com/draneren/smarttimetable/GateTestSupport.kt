package com.draneren.smarttimetable

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.draneren.smarttimetable.data.local.PreferencesStore
import com.draneren.smarttimetable.data.network.ApiClient
import com.draneren.smarttimetable.data.network.RetrofitClient
import com.draneren.smarttimetable.data.security.ForceLogoutManager
import com.draneren.smarttimetable.data.security.LicenseManager
import com.draneren.smarttimetable.data.security.SecurityGateManager
import com.draneren.smarttimetable.security.EncryptedPreferencesRecovery
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import stubs.AndroidKeyStoreStandIn

/**
 * Robolectric gives every test a new Application, but singletons outlive it; this drops them so
 * each test starts like a new process (with the AndroidKeyStore stand-in installed).
 */
object GateTestSupport {
    fun freshProcess() {
        AndroidKeyStoreStandIn.install()
        // Each named static field is set to null by reflection. A renamed field makes
        // getDeclaredField throw NoSuchFieldException.
        listOf(
            SecurityGateManager::class.java to "instance",
            LicenseManager::class.java to "instance",
            ForceLogoutManager::class.java to "instance",
            PreferencesStore::class.java to "INSTANCE",
            RetrofitClient::class.java to "apiService",
            ApiClient::class.java to "context",
            // The default view-model factory holds the first test's application (and its files).
            ViewModelProvider.AndroidViewModelFactory::class.java to "_instance",
        ).forEach { (owner, name) ->
            owner.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        // The map is cleared in place rather than the field set to null, so the field keeps its
        // map.
        EncryptedPreferencesRecovery::class.java.getDeclaredField("cache")
            .apply { isAccessible = true }
            .let { (it.get(null) as MutableMap<*, *>).clear() }
    }

    /**
     * The outer rule of a compose test: a fresh process, then [setUp] (e.g. pointing the app at
     * the stand-in), then ComponentActivity registered, since createComposeRule launches it before
     * any @Before and the app's manifest does not declare it.
     */
    fun composeHost(setUp: (Application) -> Unit = {}) = object : ExternalResource() {
        override fun before() {
            // The process is reset first, so setUp works on new singletons rather than those of
            // the previous test.
            freshProcess()
            val app = ApplicationProvider.getApplicationContext<Application>()
            setUp(app)
            // An activity already registered is left alone, so calling this for every test is
            // harmless.
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }

    /** Leaves ApiClient uninitialised, as in a process that no activity has started. */
    fun clearApiClient() {
        ApiClient::class.java.getDeclaredField("context").apply { isAccessible = true }.set(null, null)
    }
}
