/*
 * Renders the first registration step, where the user enters an email, a username, a password and
 * its confirmation, and then continues to a one-time-code step. Each text field writes into
 * remembered state and clears the local error as the user types. Pressing the register button runs
 * validateRegisterInputs, which stops at the first failed check. On success the button calls
 * authViewModel.registerStep1 and then onContinueToOTP; on failure it stores the localized message
 * and passes it to onError. Every visible string is looked up for the language held in
 * PreferencesStore, so changing the language recomposes all labels.
 */
package com.draneren.smarttimetable.ui.screens.auth

import android.util.Patterns
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.draneren.smarttimetable.data.local.PreferencesStore
import com.draneren.smarttimetable.ui.viewmodel.AuthViewModel
import com.draneren.smarttimetable.util.Language
import com.draneren.smarttimetable.util.StringResources

/**
 * Collects form input, shows the view model's loading and error state, and gates navigation to the
 * code step on local validation.
 */
@Composable
fun RegisterScreen(
    onContinueToOTP: (email: String, username: String, password: String) -> Unit,
    onNavigateToLogin: () -> Unit,
    onError: (String) -> Unit = {},
    authViewModel: AuthViewModel = viewModel()
) {
    val context = LocalContext.current
    // remember keeps the same store instance across recompositions instead of calling getInstance
    // on each one.
    val prefs = remember { PreferencesStore.getInstance(context) }
    // Every localizedString call below reads this value, so a language change relabels the whole
    // form.
    val language by prefs.language.collectAsState()
    // These values survive recomposition through remember, but they are not saved across
    // configuration changes.
    var email by remember { mutableStateOf("") }
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var confirmPassword by remember { mutableStateOf("") }
    var showPassword by remember { mutableStateOf(false) }
    var showConfirmPassword by remember { mutableStateOf(false) }
    // This flag becomes true only when a register attempt finds the password below policy, and it
    // is cleared only by the password field's onValueChange.
    var showPasswordRequirementsError by remember { mutableStateOf(false) }
    // Every field's onValueChange clears this, so a validation message disappears on the first
    // edit after a failed attempt.
    var localError by remember { mutableStateOf("") }

    val focusManager = LocalFocusManager.current

    // While this is true, every field and both buttons are disabled.
    val isLoading by authViewModel.isLoading.collectAsState()
    val apiError by authViewModel.errorMessage.collectAsState()

    // The view model's message wins. If apiError is "X" and localError is "Y", "X" is shown, and
    // "Y" appears only when apiError is empty. This screen never resets apiError itself.
    val errorMessage = apiError.ifEmpty { localError }

    // Vertical scrolling lets the form grow taller than the screen.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        // The title's align(Center) modifier overrides the Box's TopStart alignment, so the title
        // sits centred.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 24.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // Title
            Text(
                text = localizedString(language, "auth_create_account"),
                style = MaterialTheme.typography.headlineLarge,
                fontSize = 28.sp,
                modifier = Modifier.align(Alignment.Center)
            )
        }

        // Subtitle
        Text(
            text = localizedString(language, "auth_register_step1"),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 14.sp,
            modifier = Modifier.padding(bottom = 32.dp)
        )

        // Email Field
        OutlinedTextField(
            value = email,
            onValueChange = {
                email = it
                localError = ""
            },
            label = { Text(localizedString(language, "auth_email_label")) },
            placeholder = { Text(localizedString(language, "auth_email_placeholder")) },
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 16.dp),
            enabled = !isLoading,
            isError = errorMessage.isNotEmpty(),
            keyboardOptions = KeyboardOptions(
                imeAction = ImeAction.Next
            ),
            singleLine = true
        )

        // Username Field
        OutlinedTextField(
            value = username,
            onValueChange = {
                username = it
                localError = ""
            },
            label = { Text(localizedString(language, "auth_username_label")) },
            placeholder = { Text(localizedString(language, "auth_username_placeholder")) },
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 16.dp),
            enabled = !isLoading,
            isError = errorMessage.isNotEmpty(),
            keyboardOptions = KeyboardOptions(
                imeAction = ImeAction.Next
            ),
            singleLine = true
        )

        // Password Field
        OutlinedTextField(
            value = password,
            onValueChange = {
                password = it
                localError = ""
                if (PasswordPolicy.evaluate(it).isSatisfied) {
                    // This branch only lowers the flag. A checklist error raised by a failed
                    // submit goes away as soon as the typed password satisfies PasswordPolicy, and
                    // typing never raises it.
                    showPasswordRequirementsError = false
                }
            },
            label = { Text(localizedString(language, "auth_password_label")) },
            placeholder = { Text(localizedString(language, "auth_password_hint")) },
            trailingIcon = {
                Button(
                    onClick = { showPassword = !showPassword },
                    modifier = Modifier.size(24.dp),
                    enabled = !isLoading,
                    colors = ButtonDefaults.textButtonColors(),
                    contentPadding = PaddingValues(0.dp)
                ) {
                    // The label toggles between two glyphs to match showPassword, which also
                    // switches the field's visualTransformation below.
                    Text(
                        text = if (showPassword) "👁️" else "👁️‍🗨️",
                        fontSize = 16.sp
                    )
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 16.dp),
            enabled = !isLoading,
            isError = errorMessage.isNotEmpty(),
            visualTransformation = if (showPassword) VisualTransformation.None else PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(
                imeAction = ImeAction.Next
            ),
            singleLine = true
        )

        // The checklist gets the live password on every recomposition, and showError switches it
        // into its error presentation only after a failed submit.
        PasswordRequirementChecklist(
            password = password,
            showError = showPasswordRequirementsError,
            modifier = Modifier.padding(bottom = 16.dp),
            strings = { key -> localizedString(language, key) }
        )

        // Confirm Password Field
        OutlinedTextField(
            value = confirmPassword,
            onValueChange = {
                confirmPassword = it
                localError = ""
            },
            label = { Text(localizedString(language, "auth_confirm_password_label")) },
            placeholder = { Text("••••••••") },
            trailingIcon = {
                Button(
                    onClick = { showConfirmPassword = !showConfirmPassword },
                    modifier = Modifier.size(24.dp),
                    enabled = !isLoading,
                    colors = ButtonDefaults.textButtonColors(),
                    contentPadding = PaddingValues(0.dp)
                ) {
                    // This mirrors the password toggle but drives only the confirmation field's
                    // masking.
                    Text(
                        text = if (showConfirmPassword) "👁️" else "👁️‍🗨️",
                        fontSize = 16.sp
                    )
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 8.dp),
            enabled = !isLoading,
            isError = errorMessage.isNotEmpty(),
            visualTransformation = if (showConfirmPassword) VisualTransformation.None else PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(
                imeAction = ImeAction.Done
            ),
            keyboardActions = KeyboardActions(
                onDone = { focusManager.clearFocus() }
            ),
            singleLine = true
        )

        // Error message (only show if present)
        if (errorMessage.isNotEmpty()) {
            // The text shows whichever message errorMessage picked. Because every field uses
            // errorMessage.isNotEmpty() for isError, one message marks all four fields.
            Text(
                text = errorMessage,
                color = MaterialTheme.colorScheme.error,
                fontSize = 12.sp,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 16.dp)
            )
        }

        // Register button
        val onRegister = remember(language, authViewModel, onContinueToOTP, onError) {
            {
                // The lambda is remembered only against language, the view model and the
                // callbacks. It still sees the latest field text because the delegated locals read
                // their MutableState when the lambda runs, not when it is created.
                run {
                    // This returns the first failing rule's localized message, or a valid result
                    // when every check passes.
                    val validationResult = validateRegisterInputs(
                        email = email,
                        username = username,
                        password = password,
                        confirmPassword = confirmPassword,
                        str = { key -> localizedString(language, key) }
                    )
                    // This is computed apart from validationResult, so the checklist can be
                    // flagged even when an earlier check failed. For example, an empty email plus
                    // a weak password shows the email error and also highlights the checklist.
                    showPasswordRequirementsError =
                        PasswordPolicy.evaluate(password).isSatisfied.not()

                    // Only this branch talks to the view model. A failed validation never starts a
                    // network step.
                    if (validationResult.isValid) {
                        // The untrimmed email is passed on, although validation matched
                        // email.trim().
                        authViewModel.registerStep1(email, username, password)
                        // This runs right after registerStep1 returns, with the same three values.
                        // Nothing here waits on isLoading or apiError before navigating.
                        onContinueToOTP(email, username, password)
                    } else {
                        // Storing the message here makes it visible through errorMessage, but only
                        // while apiError is empty.
                        localError = validationResult.error
                        // onError receives the same localized text that the screen displays.
                        onError(localError)
                    }
                }
            }
        }
        // The button is disabled during loading, so a second registerStep1 call cannot start from
        // here until isLoading falls.
        Button(
            onClick = onRegister,
            enabled = !isLoading,
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 16.dp)
                .height(50.dp)
        ) {
            // The spinner replaces the label inside the button, so the button keeps its 50 dp
            // height.
            if (isLoading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(24.dp),
                    color = MaterialTheme.colorScheme.onPrimary,
                    strokeWidth = 2.dp
                )
            } else {
                Text(
                    text = localizedString(language, "auth_continue_verify"),
                    fontSize = 16.sp
                )
            }
        }

        // Login link
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top
        ) {
            // The trailing space separates this prompt from the TextButton's label in the Row.
            Text(
                text = "${localizedString(language, "auth_have_account")} ",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            // This is disabled while loading, so the user cannot leave mid-request through this
            // link.
            TextButton(
                onClick = onNavigateToLogin,
                enabled = !isLoading
            ) {
                // The login link text is the localized auth_log_in string.
                Text(localizedString(language, "auth_log_in"))
            }
        }
    }
}

/**
 * Thin wrapper that binds StringResources.get to the screen's language, so the validator can
 * receive it as a plain key-to-text function.
 */
private fun localizedString(
    language: Language,
    key: String
): String = StringResources.get(language, key)

private fun validateRegisterInputs(
    email: String,
    username: String,
    password: String,
    confirmPassword: String,
    str: (String) -> String
): ValidationResult {
    // A when without a subject takes the first true branch, so later rules run only after all
    // earlier ones pass.
    return when {
        email.isBlank() -> ValidationResult(false, str("auth_error_email_required"))
        !Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches() -> ValidationResult(false, str("auth_error_email_invalid"))
        username.isBlank() -> ValidationResult(false, str("auth_error_username_required"))
        // Length counts raw characters, including spaces. "  a" is not blank and has length 3, so
        // it passes.
        username.length < 3 -> ValidationResult(false, str("auth_error_username_short"))
        password.isBlank() -> ValidationResult(false, str("auth_error_password_required"))
        // A null key means the policy is met. A non-null key is fetched again and localized as the
        // message.
        PasswordPolicy.firstErrorKey(password) != null -> ValidationResult(
            false,
            str(PasswordPolicy.firstErrorKey(password)!!)
        )
        // The comparison is exact and case-sensitive, with no trimming. Because it comes last, a
        // mismatch is reported only once the password meets the policy.
        password != confirmPassword -> ValidationResult(false, str("auth_error_passwords_mismatch"))
        else -> ValidationResult(true)
    }
}
