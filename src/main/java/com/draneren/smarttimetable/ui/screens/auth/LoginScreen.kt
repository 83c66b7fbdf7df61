/*
 * Collects an email and a password, checks that neither is blank, and passes them to the
 * AuthViewModel's login. Loading, error and signed-in state come back from the view model as
 * flows. Loading disables every control and replaces the button label with a spinner, an error is
 * shown under the fields and forwarded to onError, and a completed sign-in triggers
 * onLoginSuccess. A local error covers only the empty-field check and is cleared by any edit to
 * either field. All texts are looked up by key in the language chosen in preferences.
 */
package com.draneren.smarttimetable.ui.screens.auth

import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.draneren.smarttimetable.data.local.PreferencesStore
import com.draneren.smarttimetable.ui.viewmodel.AuthViewModel
import com.draneren.smarttimetable.util.StringResources

/**
 * Sign-in with email and password. Calls [onLoginSuccess] once the view model reports a session,
 * and links to sign-up and to the forgotten-password flow.
 */
@Composable
fun LoginScreen(
    onLoginSuccess: () -> Unit,
    onRegisterClick: () -> Unit,
    onForgotPasswordClick: () -> Unit,
    onError: (String) -> Unit = {},
    authViewModel: AuthViewModel = viewModel()
) {
    val context = LocalContext.current
    val prefs = remember { PreferencesStore.getInstance(context) }
    val language by prefs.language.collectAsState()
    // A local function, so each lookup uses the language read in the current composition, and a
    // language change re-renders every text.
    fun str(key: String) = StringResources.get(language, key)
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var showPassword by remember { mutableStateOf(false) }
    // Holds only the empty-field message. Typing in either field clears it.
    var localError by remember { mutableStateOf("") }
    val focusManager = LocalFocusManager.current

    val isLoading by authViewModel.isLoading.collectAsState()
    val apiError by authViewModel.errorMessage.collectAsState()
    val isLoggedIn by authViewModel.isLoggedIn.collectAsState()

    // login() clears isLoggedIn before each attempt, so this fires once per successful sign-in.
    LaunchedEffect(isLoggedIn) {
        if (isLoggedIn) onLoginSuccess()
    }
    // Runs whenever the message changes, and an empty message is not forwarded. The same error
    // text arriving twice in a row does not fire again.
    LaunchedEffect(apiError) {
        if (apiError.isNotEmpty()) onError(apiError)
    }

    // As on the registration form, the view model's error wins over the local one.
    val errorMessage = apiError.ifEmpty { localError }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Text("📅", fontSize = 64.sp, modifier = Modifier.padding(bottom = 16.dp))
        Text(
            text = str("about_app_name"),
            style = MaterialTheme.typography.headlineLarge,
            fontSize = 28.sp,
            modifier = Modifier.padding(bottom = 8.dp)
        )
        Text(
            text = str("auth_login_subtitle"),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 14.sp,
            modifier = Modifier.padding(bottom = 32.dp)
        )

        // Both fields take their error outline from the combined message, so an error from the
        // view model outlines the email field as well as the password field.
        OutlinedTextField(
            value = email,
            onValueChange = { email = it; localError = "" },
            label = { Text(str("auth_email_label")) },
            placeholder = { Text(str("auth_email_placeholder")) },
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 16.dp),
            enabled = !isLoading,
            isError = errorMessage.isNotEmpty(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Next),
            singleLine = true
        )

        OutlinedTextField(
            value = password,
            onValueChange = { password = it; localError = "" },
            label = { Text(str("auth_password_label")) },
            placeholder = { Text("••••••••") },
            trailingIcon = {
                Button(
                    onClick = { showPassword = !showPassword },
                    modifier = Modifier.size(24.dp),
                    enabled = !isLoading,
                    colors = ButtonDefaults.textButtonColors(),
                    contentPadding = PaddingValues(0.dp)
                ) {
                    // Toggles between showing and masking the password. The visual transformation
                    // below follows the same flag.
                    Text(text = if (showPassword) "👁️" else "👁️‍🗨️", fontSize = 16.sp)
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 8.dp),
            enabled = !isLoading,
            isError = errorMessage.isNotEmpty(),
            visualTransformation = if (showPassword) VisualTransformation.None else PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { focusManager.clearFocus() }),
            singleLine = true
        )

        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            TextButton(onClick = onForgotPasswordClick, enabled = !isLoading) {
                Text(str("auth_forgot_password"))
            }
        }

        if (errorMessage.isNotEmpty()) {
            Text(
                text = errorMessage,
                color = MaterialTheme.colorScheme.error,
                fontSize = 12.sp,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 16.dp)
            )
        }

        // Blank means empty or whitespace only. In that case nothing is sent, and the message goes
        // both to the screen and to onError.
        Button(
            onClick = {
                if (email.isBlank() || password.isBlank()) {
                    localError = str("auth_fill_all_fields")
                    onError(localError)
                } else {
                    focusManager.clearFocus()
                    localError = ""
                    // The email is trimmed, but the password is sent exactly as typed, so leading
                    // or trailing spaces count.
                    authViewModel.login(email.trim(), password)
                }
            },
            enabled = !isLoading,
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 16.dp)
                .height(50.dp)
        ) {
            // The button is disabled while loading, so no second request can start from it until
            // the first one settles.
            if (isLoading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(24.dp),
                    color = MaterialTheme.colorScheme.onPrimary,
                    strokeWidth = 2.dp
                )
            } else {
                Text(text = str("auth_login_button"), fontSize = 16.sp)
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "${str("auth_no_account")} ",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            TextButton(onClick = onRegisterClick, enabled = !isLoading) {
                // Disabled while a sign-in is running, like every other control on the screen.
                Text(str("auth_sign_up"))
            }
        }
    }
}
