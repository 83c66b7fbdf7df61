package com.draneren.smarttimetable.ui.screens.auth

import android.app.Application
import android.content.ComponentName
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.draneren.smarttimetable.data.local.PreferencesStore
import com.draneren.smarttimetable.data.network.ApiClient
import com.draneren.smarttimetable.data.network.RetrofitClient
import com.draneren.smarttimetable.data.repository.AuthRepository
import com.draneren.smarttimetable.security.SecurePreferences
import com.draneren.smarttimetable.ui.viewmodel.AuthViewModel
import com.draneren.smarttimetable.util.Language
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.AndroidKeyStoreStandIn
import stubs.StandInServer

/** Sign-up, sign-in and the reset form, with the real AuthViewModel against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AuthScreensTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val server = StandInServer.shared
    private val compose = createComposeRule()

    /** createComposeRule launches a ComponentActivity, which the app's manifest does not declare. */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }).around(compose)

    private lateinit var secure: SecurePreferences

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        server.pointAppHere()
        ApiClient.initialize(app)
        RetrofitClient.reinitialize(app, server.baseUrl)
        secure = SecurePreferences(app)
        secure.clearAll()
        PreferencesStore.getInstance(app).setLanguage(Language.ENGLISH)
    }

    /** Lets the main looper run the view model's and the screen's coroutines until [done] holds. */
    private fun settle(done: () -> Boolean) {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            compose.waitForIdle()
            if (done()) return
            Thread.sleep(25)
        }
        assertTrue("condition not reached", done())
    }

    private fun uniqueEmail() = "parent${System.nanoTime()}@family.example"

    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    @Test
    fun loginRefusesAWrongPasswordWithTheAppsMessageThenSignsIn() {
        val email = uniqueEmail()
        server.addAccount(email, "Secret-123")
        var signedIn = 0
        compose.setContent {
            LoginScreen(onLoginSuccess = { signedIn++ }, onRegisterClick = {}, onForgotPasswordClick = {}, authViewModel = AuthViewModel(app))
        }
        compose.onNodeWithText("Login").performClick()
        compose.onNodeWithText("Please fill in all fields").assertExists()

        field("Email").performTextInput(email)
        field("Password").performTextInput("Wrong-123")
        compose.onNodeWithText("Login").performClick()
        settle { shows("Incorrect email or password.") }
        assertEquals(0, signedIn)
        assertNull(secure.getToken())

        field("Password").performTextReplacement("Secret-123")
        compose.onNodeWithText("Login").performClick()
        settle { signedIn == 1 }
        assertNotNull(secure.getToken())
        assertEquals(email, secure.getUserEmail())
    }

    @Test
    fun registerThenTheEmailedCodeOnStepTwoCreatesTheAccount() {
        val email = uniqueEmail()
        val vm = AuthViewModel(app)
        var draft by mutableStateOf<List<String>?>(null)
        var verified = 0
        compose.setContent {
            val d = draft
            if (d == null) {
                RegisterScreen(onContinueToOTP = { e, u, p -> draft = listOf(e, u, p) }, onNavigateToLogin = {}, authViewModel = vm)
            } else {
                OTPVerificationScreen(
                    email = d[0], username = d[1], password = d[2],
                    onVerificationSuccess = { verified++ },
                    onResendOTP = { vm.resendOTP(d[0], d[1]) },
                    onNavigateToLogin = {},
                    authViewModel = vm
                )
            }
        }
        field("Email").performTextInput(email)
        field("Username").performTextInput("parent")
        field("Password").performTextInput("Secret-123")
        field("Confirm Password").performTextInput("Secret-123")
        compose.onNodeWithText("Continue to Verify Email").performClick()
        settle { draft != null && server.lastCode(email) != null && !vm.isLoading.value }
        compose.onNodeWithText("Step 2 of 2").assertExists()
        compose.onNodeWithText(email).assertExists()

        compose.onNodeWithText("Verify & Create Account").performClick()
        compose.onNodeWithText("Please enter a valid 6-digit code").assertExists()

        val code = server.lastCode(email)!!
        field("Verification Code").performTextInput(if (code == "000000") "111111" else "000000")
        compose.onNodeWithText("Verify & Create Account").performClick()
        settle { shows("Invalid request. Please check your input.") }
        assertEquals(0, verified)

        field("Verification Code").performTextReplacement(code)
        compose.onNodeWithText("Verify & Create Account").performClick()
        settle { verified == 1 }
        assertEquals(email, secure.getUserEmail())
        assertNotNull(secure.getToken())
    }

    @Test
    fun forgotPasswordCodeResetsThePasswordOnlyPastTheChecklist() {
        val email = uniqueEmail()
        server.addAccount(email, "Secret-123")
        val vm = AuthViewModel(app)
        var resetFor by mutableStateOf<String?>(null)
        var resetDone = 0
        compose.setContent {
            val target = resetFor
            if (target == null) {
                ForgotPasswordScreen(onOTPSent = { e, _ -> resetFor = e }, onBackToLogin = {}, authViewModel = vm)
            } else {
                ResetPasswordScreen(email = target, onResetSuccess = { resetDone++ }, onBackToForgotPassword = {}, authViewModel = vm)
            }
        }
        field("Registered email").performTextInput(email)
        compose.onNodeWithText("Send Reset Code").performClick()
        settle { resetFor == email }
        val code = server.lastCode(email)!!

        field("Verification Code").performTextInput(code)
        field("New Password").performTextInput("abc")
        field("Confirm New Password").performTextInput("abc")
        val submit = compose.onNode(hasText("Reset Password") and hasClickAction())
        submit.performClick()
        compose.onNodeWithText("Password must be at least 6 characters").assertExists()
        assertFalse(server.requests.any { it.contains("reset-password") })

        field("New Password").performTextReplacement("Better-456")
        field("Confirm New Password").performTextReplacement("Better-456")
        submit.performClick()
        settle { resetDone == 1 }
        assertNull(secure.getToken())
        runBlocking { AuthRepository(app).login(email, "Better-456").getOrThrow() }
        assertNotNull(secure.getToken())
    }
}
