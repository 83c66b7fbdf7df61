/*
 * Runs AuthRepository against the shared StandInServer over loopback and checks what the client
 * keeps in SecurePreferences and SecurityRefusalStore after each exchange. setUp points the app
 * and Retrofit at the server's base URL and empties both stores. Every test therefore starts
 * signed out with no refusal, although the server and its accounts persist across tests. The tests
 * read the server's own records (authorizations, refreshCount, lastCode) to confirm what the
 * client actually sent.
 */
package com.draneren.smarttimetable.data.repository

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.draneren.smarttimetable.data.network.ApiClient
import com.draneren.smarttimetable.data.network.RetrofitClient
import com.draneren.smarttimetable.data.security.SecurityRefusalStore
import com.draneren.smarttimetable.security.SecurePreferences
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import retrofit2.HttpException
import stubs.AndroidKeyStoreStandIn
import stubs.StandInServer

/** Sign-in, the stored session and its refusal, against the stand-in server on loopback. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AuthRepositoryTest {
    /**
     * One server for all tests, so its accounts outlive each test; uniqueEmail keeps them apart.
     */
    private val server = StandInServer.shared
    private lateinit var app: Application
    private lateinit var prefs: SecurePreferences

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        server.pointAppHere()
        // Reset each time because a test lowers it.
        server.accessTokenTtlSeconds = 3600
        app = ApplicationProvider.getApplicationContext()
        ApiClient.initialize(app)
        // Rebuilds the Retrofit client on the server's base URL, so repository calls reach this
        // server.
        RetrofitClient.reinitialize(app, server.baseUrl)
        prefs = SecurePreferences(app)
        prefs.clearAll()
        SecurityRefusalStore(app).clear()
    }

    /**
     * nanoTime makes every address new, so addAccount never meets an account an earlier test
     * registered.
     */
    private fun uniqueEmail() = "parent${System.nanoTime()}@family.example"

    @Test
    fun logInStoresTheTokenAndSendsItAndAnUnknownAccountIsNamed() = runBlocking {
        val email = uniqueEmail()
        server.addAccount(email, "Secret-123")
        val repo = AuthRepository(app)

        val login = repo.login(email, "Secret-123").getOrThrow()
        assertEquals(login.token, prefs.getToken())
        assertEquals(login.user.id, prefs.getUserId())
        // An authenticated call carries the stored token, and the server knows the account by it.
        assertEquals(email, repo.getCurrentUser().getOrThrow().email)
        // The last header the server recorded is the stored token, so the call used the session
        // saved by login.
        assertEquals("Bearer ${login.token}", server.authorizations.last())

        repo.logout()
        assertNull(prefs.getToken())
        // A fresh address has no account; the failure message names that, and the failed login
        // stores no token.
        assertEquals(
            "Account not found. Please register first.",
            repo.login(uniqueEmail(), "Secret-123").exceptionOrNull()?.message
        )
        assertNull(prefs.getToken())
    }

    @Test
    fun anExpiredTokenIsRefreshedOnceThenReused() = runBlocking {
        val email = uniqueEmail()
        server.addAccount(email, "Secret-123")
        val repo = AuthRepository(app)
        // A TTL of -120 issues a token that is already two minutes past expiry; restoring 3600
        // keeps the refreshed token valid.
        server.accessTokenTtlSeconds = -120
        val expired = repo.login(email, "Secret-123").getOrThrow().token
        server.accessTokenTtlSeconds = 3600
        val refreshesBefore = server.refreshCount

        // The first call must refresh, and the second must reuse the new token, giving exactly
        // refreshesBefore + 1.
        assertEquals(email, repo.getCurrentUser().getOrThrow().email)
        assertEquals(email, repo.getCurrentUser().getOrThrow().email)

        assertEquals(refreshesBefore + 1, server.refreshCount)
        val fresh = prefs.getToken()!!
        assertNotEquals(expired, fresh)
        // The stored token was replaced, and later requests carry the new one.
        assertEquals("Bearer $fresh", server.authorizations.last())
    }

    @Test
    fun a401OnADataCallRecordsTheRefusalAndClearsTheSession() = runBlocking {
        val email = uniqueEmail()
        server.addAccount(email, "Secret-123")
        val repo = AuthRepository(app)
        repo.login(email, "Secret-123").getOrThrow()

        // Resetting the password ends the account's sessions on the server.
        repo.forgotPassword(email).getOrThrow()
        // lastCode reads the reset code the server issued for this address.
        repo.resetPassword(email, server.lastCode(email)!!, "Newer-456").getOrThrow()
        // The client still holds its token; it learns of the server-side reset only on its next
        // call.
        assertNotNull(prefs.getToken())

        // ApiService is called directly, not through AuthRepository, so recording the refusal and
        // clearing the session happen below the repository.
        val refused = runCatching { RetrofitClient.getApiService(app).pullSyncVersion() }
        assertEquals(401, (refused.exceptionOrNull() as HttpException).code())
        val refusal = SecurityRefusalStore(app).get()!!
        assertEquals(401, refusal.httpStatus)
        // The refusal records the request path that was answered with 401.
        assertEquals("/api/profiles/sync/version", refusal.endpoint)
        assertEquals(email, refusal.accountEmail)
        assertNull(prefs.getToken())
        assertNull(prefs.getUserEmail())
    }
}
