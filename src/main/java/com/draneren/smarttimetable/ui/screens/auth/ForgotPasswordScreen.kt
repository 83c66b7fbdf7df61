/*
 * Shows a forgot-password form that checks the typed email, asks AuthViewModel to send a reset
 * code and moves on to code entry. A click on the send button records the attempt, then either
 * sets a local error or sets isSending and calls forgotPassword. The view model's otpSentForReset
 * and errorMessage flows then drive two LaunchedEffects that clear isSending and may call
 * onOTPSent. An error from the view model is shown in place of any local one, and a diagnostic
 * report is built from the shown error once at least one attempt has been made.
 */
package com.draneren.smarttimetable.ui.screens.auth

import android.util.Patterns
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.draneren.smarttimetable.data.local.PreferencesStore
import com.draneren.smarttimetable.data.security.SecurityDiagnosticContext
import com.draneren.smarttimetable.data.security.SecurityDiagnostics
import com.draneren.smarttimetable.ui.screens.security.SecurityDiagnosticPanel
import com.draneren.smarttimetable.ui.viewmodel.AuthViewModel
import com.draneren.smarttimetable.util.StringResources

@Composable
fun ForgotPasswordScreen(onOTPSent: (email: String, deliveryUnconfirmed: Boolean) -> Unit, onBackToLogin: () -> Unit, authViewModel: AuthViewModel = viewModel()) {
    val context = LocalContext.current
    // remember keeps one store for the screen's whole time in composition instead of fetching it
    // again on each recomposition.
    val prefs = remember { PreferencesStore.getInstance(context) }
    val language by prefs.language.collectAsState()
    // Reads the collected language, so every label is looked up again when the language setting
    // changes.
    fun str(key: String) = StringResources.get(language, key)
    var email by remember { mutableStateOf("") }
    var localError by remember { mutableStateOf("") }
    // lastAttemptedEmail holds the trimmed input from the latest click, even when validation
    // failed. resetAttemptNumber counts clicks and gates the failure report.
    var lastAttemptedEmail by remember { mutableStateOf("") }; var resetAttemptNumber by remember { mutableIntStateOf(0) }
    val focusManager = LocalFocusManager.current
    var isSending by remember { mutableStateOf(false) }
    val apiError by authViewModel.errorMessage.collectAsState()
    val otpSent by authViewModel.otpSentForReset.collectAsState()

    // The Unit key makes this run once when the screen enters composition, before any click.
    LaunchedEffect(Unit) { authViewModel.prepareForResetScreen() }
    // Keyed on otpSent, so it runs on each change of the flag but acts only when the flag is true.
    LaunchedEffect(otpSent) {
        if (otpSent) {
            isSending = false
            // Reset code was sent; continue to verification.
            onOTPSent(email, false)
        }
    }
    // If delivery of the reset code could not be confirmed, still continue to verification for a valid email.
    LaunchedEffect(apiError) {
        // Keyed on the message text, so the same error arriving twice in a row does not run this
        // again.
        if (apiError.isNotEmpty()) {
            isSending = false
            // Both checks must pass: the error must be classified as unconfirmed delivery, and the
            // last attempted address must be well formed.
            if (SecurityDiagnostics.isPasswordResetDeliveryUnconfirmed(apiError) && Patterns.EMAIL_ADDRESS.matcher(lastAttemptedEmail).matches()) {
                onOTPSent(lastAttemptedEmail, true)
            }
        }
    }
    // For example, if apiError is empty and localError is "Enter email", the local text is shown.
    // Any non-empty apiError hides the local error.
    val errorMessage = apiError.ifEmpty { localError }
    // Rebuilt only when one of the three keys changes. Requiring resetAttemptNumber > 0 hides an
    // error that was already present before the first click.
    val resetFailureReport = remember(errorMessage, lastAttemptedEmail, resetAttemptNumber) {
        if (errorMessage.isNotEmpty() && resetAttemptNumber > 0) {
            // A blank address becomes "not entered"; any other address is passed as it is.
            val maskedAttemptedEmail = if (lastAttemptedEmail.isBlank()) "not entered" else lastAttemptedEmail
            SecurityDiagnostics.build(
                context,
                SecurityDiagnosticContext(
                    state = "PASSWORD_RESET_REQUEST_FAILED",
                    message = errorMessage,
                    reason = errorMessage,
                    operation = "Forgot password / request reset code",
                    attemptedAccountIdentifier = maskedAttemptedEmail,
                    failureCategory = SecurityDiagnostics.classifyLoginFailure(errorMessage)
                )
            )
        } else {
            null
        }
    }

    Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
        Text("🔒", fontSize = 64.sp, modifier = Modifier.padding(bottom = 24.dp))
        Text(str("auth_forgot_title"), style = MaterialTheme.typography.headlineLarge, fontSize = 28.sp, modifier = Modifier.padding(bottom = 8.dp))
        Text(str("auth_forgot_subtitle"), style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp, textAlign = TextAlign.Center, modifier = Modifier.padding(bottom = 32.dp))
        // Typing clears only localError. An apiError stays on screen until the view model changes
        // it.
        OutlinedTextField(value = email, onValueChange = { email = it; localError = "" }, label = { Text(str("auth_registered_email_label")) }, placeholder = { Text(str("auth_email_placeholder")) }, modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp), singleLine = true, isError = errorMessage.isNotEmpty(), keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done), keyboardActions = KeyboardActions(onDone = { focusManager.clearFocus() }), enabled = !isSending)
        if (errorMessage.isNotEmpty()) Text(errorMessage, color = MaterialTheme.colorScheme.error, fontSize = 12.sp, modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp))
        Button(onClick = {
            lastAttemptedEmail = email.trim(); resetAttemptNumber += 1
            when {
                // The blank check comes before the pattern check. Because the attempt was already
                // recorded, an empty click gives lastAttemptedEmail "" and resetAttemptNumber 1,
                // so the report lists "not entered".
                email.isBlank() -> localError = str("auth_error_enter_email")
                !android.util.Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches() -> localError = str("auth_error_valid_email")
                else -> { focusManager.clearFocus(); localError = ""; isSending = true; authViewModel.forgotPassword(email.trim()) }
                        }
                    },
            modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp).height(50.dp),
            enabled = !isSending
        ) {
            // While the request runs, the spinner takes the label's place, and the disabled button
            // blocks repeat sends.
            if (isSending) CircularProgressIndicator(modifier = Modifier.size(24.dp), color = MaterialTheme.colorScheme.onPrimary, strokeWidth = 2.dp)
            else Text(str("auth_forgot_send_button"), fontSize = 16.sp)
        }

        // Lets the user go straight to code entry without sending. The button is enabled only for
        // a well-formed address, and it clears the reset state before navigating.
        OutlinedButton(
            onClick = { focusManager.clearFocus(); authViewModel.clearResetState(); onOTPSent(email.trim(), false) },
            modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp).height(50.dp),
            enabled = !isSending && android.util.Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()
        ) { Text(str("auth_forgot_enter_code_button"), fontSize = 16.sp) }
        // The report stays remembered while sending, but takeIf hides the panel until isSending is
        // false again.
        resetFailureReport?.takeIf { !isSending }?.let { report ->
            SecurityDiagnosticPanel(report, MaterialTheme.colorScheme.surfaceContainerHigh, MaterialTheme.colorScheme.onSurface, title = "Password reset issue diagnostic", explanation = "Describes this failed reset-code request, attempted email, device, app, network, and error category. Passwords and reset codes are never included.")
            Spacer(Modifier.height(16.dp))
        }

        Spacer(Modifier.height(24.dp))
        // Clears the view model's reset state before leaving, so a later visit does not start with
        // an old success flag or error.
        TextButton(onClick = { authViewModel.clearResetState(); onBackToLogin() }, enabled = !isSending) { Text(str("auth_back_to_login")) }
    }
}
