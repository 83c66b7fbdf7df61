/*
 * Simulates two devices of one account editing the same child profile and syncing through the
 * shared StandInServer. This device uses SyncRepository and JsonStorage after signing in with
 * AuthRepository. The other device calls the app's ApiService directly with its own bearer token.
 * The test makes this device push from an old version after the other device has moved the server
 * on, then checks the server version and the conflict stored locally and on the server.
 */
package com.draneren.smarttimetable.data.repository

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.draneren.smarttimetable.data.local.JsonStorage
import com.draneren.smarttimetable.data.model.ChildProfile
import com.draneren.smarttimetable.data.model.getOpenConflicts
import com.draneren.smarttimetable.data.network.ApiService
import com.draneren.smarttimetable.data.network.RetrofitClient
import com.draneren.smarttimetable.data.network.models.LoginRequest
import com.draneren.smarttimetable.data.network.models.SyncPushRequest
import com.draneren.smarttimetable.security.SecurePreferences
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import stubs.AndroidKeyStoreStandIn
import stubs.StandInServer

/** Two devices of one account syncing one profile through the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SyncRepositoryTest {
    /**
     * Shared across tests, so the account address is made unique with nanoTime.
     */
    private val server = StandInServer.shared
    private lateinit var app: Application

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        server.pointAppHere()
        app = ApplicationProvider.getApplicationContext()
        RetrofitClient.reinitialize(app, server.baseUrl)
        SecurePreferences(app).clearAll()
        // Empties the sync preferences file, so no sync state from an earlier test carries over.
        app.getSharedPreferences("sync", android.content.Context.MODE_PRIVATE).edit().clear().commit()
    }

    /** The other device: the app's own ApiService with that device's bearer token. */
    private fun otherDevice(email: String, password: String): ApiService = runBlocking {
        // A client with no token, used only to log in.
        val public = Retrofit.Builder().baseUrl(server.baseUrl)
            .addConverterFactory(GsonConverterFactory.create()).build().create(ApiService::class.java)
        // Logs in as DEVICE-B; data!! throws and fails the test if the login is refused.
        val token = public.login(
            LoginRequest(email, password, "DEVICE-B", "Tablet", null, "5.6.33", "Android 15")
        ).data!!.token
        // Adds the other device's bearer token to every request that client sends.
        val client = OkHttpClient.Builder().addInterceptor { chain ->
            chain.proceed(chain.request().newBuilder().header("Authorization", "Bearer $token").build())
        }.build()
        Retrofit.Builder().baseUrl(server.baseUrl).client(client)
            .addConverterFactory(GsonConverterFactory.create()).build().create(ApiService::class.java)
    }

    @Test
    fun aStalePushGets409AndIsRebasedWithTheConflictKeptForReview() = runBlocking {
        val email = "sync${System.nanoTime()}@family.example"
        server.addAccount(email, "Secret-123")
        AuthRepository(app).login(email, "Secret-123").getOrThrow()
        val storage = JsonStorage(app)
        val sync = SyncRepository(app)
        // Revision 1 from DEVICE-A, the starting point both devices share.
        val mia = ChildProfile(name = "Mia", age = 8, revisionCounter = 1, revisionDeviceId = "DEVICE-A", updatedAt = 1_000L)
        storage.saveProfiles(listOf(mia))

        // The first sync publishes the profile, which takes the server to version 1.
        sync.syncNow().getOrThrow()
        assertEquals(1, server.syncVersion(email))

        // The tablet renames Mia and publishes first.
        val tablet = otherDevice(email, "Secret-123")
        val pulled = tablet.pullSync()
        // The tablet's edit bumps the revision to 2 as DEVICE-B with a later timestamp.
        val renamed = pulled.profiles.single().copy(name = "Mia B.", revisionCounter = 2, revisionDeviceId = "DEVICE-B", updatedAt = 2_000L)
        // The push names base version 1, which matches the server, so it is accepted and the
        // server moves to 2.
        assertTrue(tablet.pushSync(SyncPushRequest(pulled.version, "DEVICE-B", listOf(renamed))).isSuccessful)
        assertEquals(2, server.syncVersion(email))

        // This device changed the reward at the same revision, still on version 1.
        storage.saveProfiles(listOf(mia.copy(rewardName = "Zoo trip", revisionCounter = 2, updatedAt = 2_500L)))
        // The server is at 2, so this push is stale; publish must still end in success.
        sync.publish().getOrThrow()

        // Version 3 means one push was accepted after the stale one.
        assertEquals(3, server.syncVersion(email))
        val local = storage.loadProfiles().single()
        // The local copy keeps one open conflict of type profile.
        assertEquals(1, local.getOpenConflicts().size)
        assertEquals("profile", local.getOpenConflicts().single().entityType)
        // The published profile also carries one entry in syncConflicts.
        val published = server.syncedProfiles(email).single().asJsonObject
        assertEquals(1, published.getAsJsonArray("syncConflicts").size())
    }
}
