package com.draneren.smarttimetable.ui.screens.auth

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.draneren.smarttimetable.GateTestSupport
import com.draneren.smarttimetable.data.local.PreferencesStore
import com.draneren.smarttimetable.data.network.RetrofitClient
import com.draneren.smarttimetable.security.SecurePreferences
import com.draneren.smarttimetable.ui.viewmodel.AuthViewModel
import com.draneren.smarttimetable.util.StringResources
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.StandInServer

/**
 * Sign-up, sign-in and password reset through the real screens and AuthViewModel against the
 * stand-in server, each screen given its own view model as its route's back-stack entry does.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AuthScreensTest {
    /**
     * One server instance is shared across tests, so each test uses an email of its own.
     */
    private val server = StandInServer.shared
    private val app: Application = ApplicationProvider.getApplicationContext()

    /** A fresh process pointed at the stand-in; createComposeRule's ComponentActivity registered. */
    @get:Rule(order = 0) val freshProcess = GateTestSupport.composeHost { app ->
        server.pointAppHere()
        RetrofitClient.reinitialize(app, server.baseUrl)
        // Android starts WorkManager through the manifest's startup provider; sign-in cancels
        // the reminder worker through it.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
    }
    @get:Rule(order = 1) val rule = createComposeRule()

    private fun str(key: String) = StringResources.get(PreferencesStore.getInstance(app).language.value, key)

    /**
     * True when any node shows exactly this text; fetching all nodes avoids failing on zero or
     * several matches.
     */
    private fun shows(text: String) = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    /**
     * Waits for [done], idling the UI on each pass: the view model resumes on the main looper
     * after the stand-in answers, and Robolectric runs that looper only when the rule idles.
     */
    private fun await(done: () -> Boolean) = rule.waitUntil(20_000) { rule.waitForIdle(); done() }

    private fun awaitText(text: String) = await { shows(text) }

    /**
     * Types values into the text fields in screen order, the first value into the first field.
     * performTextInput adds to what a field already holds.
     */
    private fun type(vararg values: String) {
        val fields = rule.onAllNodes(hasSetTextAction())
        values.forEachIndexed { i, value -> fields[i].performTextInput(value) }
    }

    /**
     * Only clickable nodes with the localised text are matched, so a heading with the same words
     * is never pressed; the node is scrolled into view first.
     */
    private fun press(key: String) =
        rule.onNode(hasText(str(key)) and hasClickAction()).performScrollTo().performClick()

    /**
     * nanoTime keeps emails distinct across tests that share the server.
     */
    private fun uniqueEmail() = "parent${System.nanoTime()}@family.example"

    @Test
    fun registerThenTheEmailedCodeSignsIn() {
        val email = uniqueEmail()
        // While null, the register screen shows; its continue callback stores email, username and
        // password, which switches to the code screen.
        var draft by mutableStateOf<List<String>?>(null)
        var signedIn = false
        rule.setContent {
            val d = draft
            if (d == null) {
                // The "register" key gives this screen an AuthViewModel apart from the code
                // screen's.
                RegisterScreen(
                    onContinueToOTP = { e, u, p -> draft = listOf(e, u, p) },
                    onNavigateToLogin = {},
                    authViewModel = viewModel(key = "register"),
                )
            } else {
                OTPVerificationScreen(
                    email = d[0], username = d[1], password = d[2],
                    onVerificationSuccess = { signedIn = true },
                    onResendOTP = {},
                    onNavigateToLogin = {},
                    authViewModel = viewModel<AuthViewModel>(),
                )
            }
        }
        // With every field empty, the screen reports the missing email and never continues.
        press("auth_continue_verify")
        awaitText(str("auth_error_email_required"))
        assertNull(draft)

        // Fields in order: email, username, password and its confirmation.
        type(email, "parent", "Secret-123", "Secret-123")
        press("auth_continue_verify")
        await { server.lastCode(email) != null && shows(str("auth_otp_verify_button")) }

        // An empty code is refused by the screen itself.
        press("auth_otp_verify_button")
        awaitText(str("auth_error_otp_invalid"))
        val code = server.lastCode(email)!!
        // Any six digits other than the real code; the field was empty, so it now holds exactly
        // this value.
        type(if (code == "000000") "111111" else "000000")
        press("auth_otp_verify_button")
        // The stand-in's 400 for a wrong code, as the repository words it.
        awaitText("Invalid request. Please check your input.")
        assertFalse(signedIn)
        // A refused code stores no token.
        assertNull(SecurePreferences(app).getToken())

        rule.onAllNodes(hasSetTextAction())[0].performTextReplacement(code)
        press("auth_otp_verify_button")
        await { signedIn }
        // Signing in stores the account's email.
        assertEquals(email, SecurePreferences(app).getUserEmail())
    }

    @Test
    fun loginRefusesAWrongPasswordThenSignsIn() {
        val email = uniqueEmail()
        server.addAccount(email, "Secret-123")
        var signedIn = false
        rule.setContent {
            LoginScreen(onLoginSuccess = { signedIn = true }, onRegisterClick = {}, onForgotPasswordClick = {})
        }
        // Pressed with both fields still empty.
        press("auth_login_button")
        awaitText(str("auth_fill_all_fields"))

        type(email, "Wrong-123")
        press("auth_login_button")
        awaitText("Incorrect email or password.")
        assertFalse(signedIn)

        // Field 1 is the password; the email in field 0 is kept.
        rule.onAllNodes(hasSetTextAction())[1].performTextReplacement("Secret-123")
        press("auth_login_button")
        await { signedIn }
        assertEquals(email, SecurePreferences(app).getUserEmail())
    }

    @Test
    fun forgotPasswordSendsACodeAndTheResetLetsTheNewPasswordLogIn() {
        val email = uniqueEmail()
        server.addAccount(email, "Secret-123")
        // Changing this state swaps screens the way navigation routes would.
        var screen by mutableStateOf("forgot_password")
        var resetEmail = ""
        var signedIn = false
        rule.setContent {
            when (screen) {
                "forgot_password" -> ForgotPasswordScreen(
                    onOTPSent = { e, _ -> resetEmail = e; screen = "reset_password" },
                    onBackToLogin = {},
                    authViewModel = viewModel(key = "forgot_password"),
                )
                "reset_password" -> ResetPasswordScreen(
                    email = resetEmail,
                    onResetSuccess = { screen = "login" },
                    onBackToForgotPassword = {},
                    authViewModel = viewModel(key = "reset_password"),
                )
                else -> LoginScreen(
                    onLoginSuccess = { signedIn = true },
                    onRegisterClick = {},
                    onForgotPasswordClick = {},
                    authViewModel = viewModel(key = "login"),
                )
            }
        }
        type(email)
        press("auth_forgot_send_button")
        await { shows(str("auth_reset_button")) }
        assertEquals(email, resetEmail)
        val code = server.lastCode(email)!!

        // A new password without an uppercase letter: the checklist marks the rule and the
        // screen refuses it before asking the server.
        type(code, "weakpass1", "weakpass1")
        press("auth_reset_button")
        awaitText(str("auth_error_password_uppercase"))
        rule.onNodeWithText("• " + str("auth_password_rule_uppercase")).assertExists()
        rule.onNodeWithText("✓ " + str("auth_password_rule_length")).assertExists()
        assertFalse(server.requests.contains("/api/auth/reset-password"))

        val fields = rule.onAllNodes(hasSetTextAction())
        // Fields 1 and 2 hold the new password and its confirmation; field 0 keeps the code.
        fields[1].performTextReplacement("Newer-456")
        fields[2].performTextReplacement("Newer-456")
        press("auth_reset_button")
        // A successful reset switches to the login screen.
        await { shows(str("auth_login_button")) }

        type(email, "Secret-123")
        press("auth_login_button")
        // After the reset, the old password is refused.
        awaitText("Incorrect email or password.")
        rule.onAllNodes(hasSetTextAction())[1].performTextReplacement("Newer-456")
        press("auth_login_button")
        await { signedIn }
    }
}
