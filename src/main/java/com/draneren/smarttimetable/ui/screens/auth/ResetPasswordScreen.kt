/*
 * Renders the password-reset step for the given email, where the user types a six-digit code, a
 * new password and its confirmation, then submits them through AuthViewModel.resetPassword. Local
 * state holds the field values, a submit flag and a resend flag that together disable the form,
 * and a seconds countdown that gates resending the code. The view model's error and reset-success
 * flows end the loading state, and a true success flag calls onResetSuccess. Inputs pass through
 * validateResetInputs before submission. When the caller reports an unconfirmed delivery, a notice
 * card and a SecurityDiagnostics report are shown.
 */
package com.draneren.smarttimetable.ui.screens.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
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
import kotlinx.coroutines.delay

/**
 * The caller supplies the email the code was sent to; deliveryUnconfirmed defaults to false, which
 * hides both the timeout notice card and the diagnostic panel.
 */
@Composable
fun ResetPasswordScreen(
    email: String,
    deliveryUnconfirmed: Boolean = false,
    onResetSuccess: () -> Unit,
    onBackToForgotPassword: () -> Unit,
    authViewModel: AuthViewModel = viewModel()
) {
    val context = LocalContext.current
    // remember keeps the same store across recompositions, and collecting language makes every
    // str() label recompose when the stored language changes.
    val prefs = remember { PreferencesStore.getInstance(context) }
    val language by prefs.language.collectAsState()

    var otp by remember { mutableStateOf("") }
    var newPassword by remember { mutableStateOf("") }
    var confirmPassword by remember { mutableStateOf("") }
    var showPassword by remember { mutableStateOf(false) }
    var showPasswordRequirementsError by remember { mutableStateOf(false) }
    var localError by remember { mutableStateOf("") }
    // Seconds left before another code may be requested; 0 means resend is allowed.
    var resendCooldown by remember { mutableStateOf(0) }
    val focusManager = LocalFocusManager.current

    // Resend OTP loading state
    var isResending by remember { mutableStateOf(false) }

    // Reset submission loading state; either flag disables the form
    var isSubmitting by remember { mutableStateOf(false) }
    // Recomputed on every recomposition, so setting either flag at once disables every field and
    // button that checks it.
    val isLoading = isSubmitting || isResending

    // An empty message counts as no error; this flow is read together with localError below to
    // pick the shown message.
    val apiError by authViewModel.errorMessage.collectAsState()
    val resetSuccess by authViewModel.passwordResetSuccess.collectAsState()

    // The Unit key runs this only once, when the screen first enters composition, not on later
    // recompositions.
    LaunchedEffect(Unit) {
        authViewModel.prepareForResetScreen()
    }

    // Notify the caller on successful reset
    LaunchedEffect(resetSuccess) {
        // The effect re-runs on every change of resetSuccess but acts only on true, clearing the
        // spinner before handing control to the caller.
        if (resetSuccess) {
            isSubmitting = false
            onResetSuccess()
        }
    }

    // Surface API errors back to stop any loading spinner
    LaunchedEffect(apiError) {
        // Only the loading flags are reset here; the error text stays on screen until the flow
        // changes again.
        if (apiError.isNotEmpty()) {
            isSubmitting = false
            isResending = false
        }
    }

    // Manage resend cooldown timer
    LaunchedEffect(resendCooldown) {
        // Each decrement changes the key, which relaunches this effect, so it counts down one step
        // per second. Example: 30 becomes 29 after one second and reaches 0 after thirty seconds,
        // after which the effect does nothing.
        if (resendCooldown > 0) {
            delay(1000)
            resendCooldown--
        }
    }

    // Looks up a localized string for the language read in this composition; any key missing from
    // StringResources is handled by StringResources.get itself.
    fun str(key: String): String = StringResources.get(language, key)

    // Keyed on email and deliveryUnconfirmed, so the report is built once for each pair rather
    // than on every recomposition. It stays null when delivery is confirmed, and that null hides
    // the panel further down. The context carries the email as the attempted account but no code
    // or password.
    val unconfirmedDeliveryReport = remember(email, deliveryUnconfirmed) {
        if (!deliveryUnconfirmed) null else SecurityDiagnostics.build(
            context,
            SecurityDiagnosticContext(
                state = "PASSWORD_RESET_DELIVERY_UNCONFIRMED",
                message = "The reset request timed out before the app received the server response.",
                reason = "The email may still have been delivered.",
                operation = "Continue to password reset after request timeout",
                attemptedAccountIdentifier = email,
                failureCategory = "CONNECTIVITY"
            )
        )
    }

    // A server error takes precedence over a local validation error. Example: apiError "A" with
    // localError "B" shows "A"; the local message appears only while apiError is empty.
    val errorMessage = apiError.ifEmpty { localError }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        Spacer(modifier = Modifier.height(32.dp))

        // Title
        Text(text = "🔑", fontSize = 64.sp, modifier = Modifier.padding(bottom = 24.dp))
        Text(
            text = str("auth_reset_title"),
            style = MaterialTheme.typography.headlineLarge,
            modifier = Modifier.padding(bottom = 8.dp),
            fontSize = 28.sp
        )
        // The subtitle and the target email go on separate lines so the user can see which address
        // the code was sent to.
        Text(
            text = str("auth_reset_subtitle") + "\n" + email,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(bottom = 24.dp),
            fontSize = 14.sp
        )
        // The notice appears only when the caller passed deliveryUnconfirmed = true.
        if (deliveryUnconfirmed) {
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 16.dp),
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.secondaryContainer
                )
            ) {
                Text(
                    text = "The reset request timed out before the app received confirmation. A reset email may still have been delivered; use the latest code received and request another if needed.",
                    modifier = Modifier.padding(12.dp),
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }

        // OTP Field (6 digits)
        OutlinedTextField(
            value = otp,
            onValueChange = {
                if (it.length <= 6 && it.all { c -> c.isDigit() }) {
                    // An edit is kept only if the whole new text has at most six characters and
                    // all of them are digits. Otherwise the field keeps its old value, so pasting
                    // "12a4" or "1234567" changes nothing. Empty text passes, which lets the user
                    // clear the field. An accepted edit also clears any local error.
                    otp = it
                    localError = ""
                }
            },
            label = { Text(str("auth_otp_label")) },
            placeholder = { Text(text = "000000", fontSize = 24.sp, letterSpacing = 8.sp) },
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 24.dp),
            enabled = !isLoading,
            isError = errorMessage.isNotEmpty(),
            singleLine = true,
            textStyle = LocalTextStyle.current.copy(
                fontSize = 24.sp,
                letterSpacing = 8.sp,
                textAlign = TextAlign.Center
            ),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Number,
                imeAction = ImeAction.Next
            )
        )

        // New Password Field
        OutlinedTextField(
            value = newPassword,
            onValueChange = { newPassword = it; localError = ""; if (PasswordPolicy.evaluate(it).isSatisfied) showPasswordRequirementsError = false },
            label = { Text(str("auth_new_password_label")) },
            placeholder = { Text(str("auth_password_hint")) },
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 16.dp),
            enabled = !isLoading,
            isError = errorMessage.isNotEmpty(),
            singleLine = true,
            visualTransformation = if (showPassword) VisualTransformation.None
            else PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
            trailingIcon = {
                Button(
                    onClick = { showPassword = !showPassword },
                    modifier = Modifier.size(24.dp),
                    enabled = !isLoading,
                    colors = ButtonDefaults.textButtonColors(),
                    contentPadding = PaddingValues(0.dp)
                ) {
                    // A single showPassword flag controls the masking of both the new and the
                    // confirm password fields.
                    Text(text = if (showPassword) "👁️" else "👁️‍🗨️", fontSize = 16.sp)
                }
            }
        )

        // The checklist shows its error state only after a submit with a password that fails the
        // policy. The new-password field clears that flag as soon as the policy is satisfied.
        PasswordRequirementChecklist(
            password = newPassword,
            showError = showPasswordRequirementsError,
            strings = { key -> str(key) },
            modifier = Modifier.padding(bottom = 16.dp)
        )

        // Confirm Password Field
        OutlinedTextField(
            value = confirmPassword,
            onValueChange = { confirmPassword = it; localError = "" },
            label = { Text(str("auth_confirm_new_password_label")) },
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 8.dp),
            enabled = !isLoading,
            isError = errorMessage.isNotEmpty(),
            singleLine = true,
            visualTransformation = if (showPassword) VisualTransformation.None
            else PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { focusManager.clearFocus() })
        )

        // This error text is shared by all three fields, and each of them also turns red through
        // isError while it is shown.
        if (errorMessage.isNotEmpty()) {
            Text(
                text = errorMessage,
                color = MaterialTheme.colorScheme.error,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 16.dp),
                fontSize = 12.sp
            )
        }

        // Submit reset password
        Button(
            onClick = {
                val validation = validateResetInputs(otp, newPassword, confirmPassword, ::str)
                showPasswordRequirementsError = !PasswordPolicy.evaluate(newPassword).isSatisfied
                if (validation.isValid) {
                    // By this point the requirements error flag has already been set from the
                    // policy, whether or not the full validation passed. The button is enabled
                    // only once the code has six digits.
                    focusManager.clearFocus()
                    localError = ""
                    // The spinner and the disabled form stay until the success or error effect
                    // above clears this flag.
                    isSubmitting = true
                    // The email comes from the screen argument, not from user input on this
                    // screen.
                    authViewModel.resetPassword(email, otp, newPassword)
                } else {
                    // The validation message shows only while the view model reports no error,
                    // because of the precedence rule in errorMessage.
                    localError = validation.error
                }
            },
            enabled = !isLoading && otp.length == 6,
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 16.dp)
                .height(50.dp)
        ) {
            if (isSubmitting) {
                CircularProgressIndicator(
                    modifier = Modifier.size(24.dp),
                    color = MaterialTheme.colorScheme.onPrimary,
                    strokeWidth = 2.dp
                )
            } else {
                Text(text = str("auth_reset_button"), fontSize = 16.sp)
            }
        }

        // Shown only when unconfirmedDeliveryReport is non-null, which happens only when
        // deliveryUnconfirmed was true.
        unconfirmedDeliveryReport?.let { report ->
            SecurityDiagnosticPanel(
                report = report,
                backgroundColor = MaterialTheme.colorScheme.surfaceContainerHigh,
                textColor = MaterialTheme.colorScheme.onSurface,
                title = "Password reset delivery diagnostic",
                explanation = "Records the timed-out request and device/network context. Passwords, OTPs, and reset codes are never included."
            )
            Spacer(modifier = Modifier.height(16.dp))
        }

        // Resend OTP button
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
            modifier = Modifier.padding(top = 16.dp)
        ) {
            Text(
                text = str("auth_otp_didnt_receive"),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
                fontSize = 14.sp
            )
            // Setting the cooldown to 30 starts the countdown effect, and the button stays
            // disabled until it reaches 0. forgotPassword is called again with the same email to
            // request a new code.
            Button(
                onClick = {
                    isResending = true
                    resendCooldown = 30
                    // Call backend to resend OTP
                    authViewModel.forgotPassword(email)
                    isResending = false
                },
                enabled = !isLoading && resendCooldown == 0,
                colors = ButtonDefaults.textButtonColors()
            ) {
                // The localized label has "%d" replaced by the seconds left. Example: with a
                // cooldown of 12, "%d" is replaced by "12".
                if (resendCooldown > 0) {
                    Text(
                        text = str("auth_otp_resend_cooldown").replace("%d", "$resendCooldown"),
                        fontSize = 14.sp
                    )
                } else {
                    Text(
                        text = str("auth_otp_resend"),
                        color = MaterialTheme.colorScheme.primary,
                        fontSize = 14.sp
                    )
                }
            }
        }

        Spacer(modifier = Modifier.weight(1f))

        // clearResetState runs before the navigation callback, so the view-model reset state is
        // cleared before control leaves this screen.
        TextButton(
            onClick = {
                authViewModel.clearResetState()
                onBackToForgotPassword()
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !isLoading
        ) {
            Text(str("auth_back"))
        }
    }
}

/**
 * The checks run in a fixed order and only the first failure is reported. Example: code "12345"
 * with an empty password gives only the code error. A blank password gets the required message
 * before any policy rule is checked. A mismatch is reported only after the password already meets
 * the policy.
 */
private fun validateResetInputs(
    otp: String,
    password: String,
    confirmPassword: String,
    str: (String) -> String
): ResetValidation = when {
    otp.length != 6 -> ResetValidation(false, str("auth_error_enter_otp"))
    password.isBlank() -> ResetValidation(false, str("auth_error_new_password_required"))
    // The non-null assertion repeats the same firstErrorKey call that the condition has just found
    // to be non-null, and its returned key is passed through str for display.
    PasswordPolicy.firstErrorKey(password) != null -> ResetValidation(false, str(PasswordPolicy.firstErrorKey(password)!!))
    password != confirmPassword -> ResetValidation(false, str("auth_error_passwords_mismatch"))
    else -> ResetValidation(true)
}
