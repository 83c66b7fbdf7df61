/*
 * Checks that PreferencesStore.verifyPin honours failures recorded in PinCredentialStore.
 * Backdated failures show that a lockout expires, and further failures show that the next lockout
 * lasts longer.
 */
package com.draneren.smarttimetable.data.local

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.draneren.smarttimetable.data.local.PreferencesStore.PinResult
import com.draneren.smarttimetable.data.security.PinCredentialStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.AndroidKeyStoreStandIn

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ParentPinTest {
    private val context: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun installKeyStore() = AndroidKeyStoreStandIn.install()

    @Test
    fun aLockoutRunsOutAndTheNextOneLastsLonger() {
        val prefs = PreferencesStore.getInstance(context)
        // Clearing first means setPin starts from no PIN, whatever an earlier test left.
        prefs.clearPin()
        prefs.setPin("246810")
        prefs.lockEdit()

        // Five failures made long enough ago: the lockout has run out.
        val store = PinCredentialStore(context)
        // Failures start from zero, so exactly five are counted.
        store.clearFailures()
        // Failures backdated 31 seconds count only if the first lockout is 31 seconds or shorter.
        repeat(5) { store.recordFailure(System.currentTimeMillis() - 31_000L) }
        assertEquals(PinResult.Success, prefs.verifyPin("246810"))
        assertEquals(0, store.failureCount())
        // A wrong PIN after a lockout locks again at once, for longer.
        repeat(5) { store.recordFailure(System.currentTimeMillis() - 31_000L) }
        assertEquals(PinResult.Wrong(0), prefs.verifyPin("000000"))
        // The correct PIN is refused: the new lockout already has more than 30 seconds left.
        assertTrue((prefs.verifyPin("246810") as PinResult.LockedOut).remainingMillis > 30_000L)
    }
}
