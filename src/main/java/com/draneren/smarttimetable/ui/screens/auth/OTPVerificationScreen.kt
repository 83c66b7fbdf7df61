/*
 * Takes a six-digit code for the address in email and, on Verify, passes it to verifyOTP together
 * with the username and password. The view model reports loading, errors, sign-in and a resend
 * cooldown. A sign-in calls onVerificationSuccess, and errors are shown and sent to onError. A
 * local countdown gates the resend button: it starts from the view model's cooldown, is set to
 * RESEND_COOLDOWN_SECONDS on each resend, follows any later positive cooldown, and steps down once
 * per second until zero re-enables the button.
 */
package com.draneren.smarttimetable.ui.screens.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.draneren.smarttimetable.data.local.PreferencesStore
import com.draneren.smarttimetable.ui.viewmodel.AuthViewModel
import com.draneren.smarttimetable.util.StringResources
import kotlinx.coroutines.delay

/**
 * Step 2 of 2 of sign-up: the 6-digit code emailed to [email] confirms the address and creates
 * the account from the details of step 1. Resending goes through [onResendOTP] and is then held
 * back by a cooldown.
 */
@Composable
fun OTPVerificationScreen(
    email: String,
    username: String,
    password: String,
    onVerificationSuccess: () -> Unit,
    onResendOTP: () -> Unit,
    onNavigateToLogin: () -> Unit,
    onError: (String) -> Unit = {},
    authViewModel: AuthViewModel = viewModel()
) {
    val context = LocalContext.current
    val prefs = remember { PreferencesStore.getInstance(context) }
    val language by prefs.language.collectAsState()
    // A local function, so text lookups follow the language chosen in preferences at each
    // recomposition.
    fun str(key: String) = StringResources.get(language, key)
    var otp by remember { mutableStateOf("") }
    var localError by remember { mutableStateOf("") }
    val focusManager = LocalFocusManager.current

    val isLoading by authViewModel.isLoading.collectAsState()
    val apiError by authViewModel.errorMessage.collectAsState()
    val isLoggedIn by authViewModel.isLoggedIn.collectAsState()
    val serverCooldown by authViewModel.resendCooldown.collectAsState()

    // Starts from the cooldown the server gave with the code, and follows every later one.
    var resendCooldown by remember { mutableIntStateOf(serverCooldown) }
    // Only positive values are taken, so the view model's cooldown dropping back to 0 does not cut
    // a running countdown short.
    LaunchedEffect(serverCooldown) {
        if (serverCooldown > 0) resendCooldown = serverCooldown
    }
    // Counts down one second per pass, as on the reset screen.
    LaunchedEffect(resendCooldown) {
        // Each decrement changes the key, which restarts this effect for the next second, and the
        // effect stops at 0. Starting from 30, it takes thirty one-second passes to re-enable the
        // resend button.
        if (resendCooldown > 0) {
            delay(1000)
            resendCooldown--
        }
    }

    // Verification success is reported through the same signed-in flag that the login screen uses.
    LaunchedEffect(isLoggedIn) {
        if (isLoggedIn) onVerificationSuccess()
    }
    // Runs whenever the message changes, and an empty message is not forwarded.
    LaunchedEffect(apiError) {
        if (apiError.isNotEmpty()) onError(apiError)
    }

    val errorMessage = apiError.ifEmpty { localError }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        Text(
            text = str("auth_otp_step"),
            style = MaterialTheme.typography.labelLarge,
            color = MaterialTheme.colorScheme.primary,
            modifier = Modifier.padding(top = 24.dp, bottom = 16.dp)
        )
        Text(text = "✉️", fontSize = 64.sp, modifier = Modifier.padding(bottom = 16.dp))
        Text(
            text = str("auth_otp_title"),
            style = MaterialTheme.typography.headlineLarge,
            fontSize = 28.sp,
            modifier = Modifier.padding(bottom = 8.dp)
        )
        Text(
            text = str("auth_otp_subtitle"),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            fontSize = 14.sp
        )
        Text(
            text = email,
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(bottom = 24.dp)
        )

        OutlinedTextField(
            value = otp,
            onValueChange = {
                if (it.length <= 6 && it.all { c -> c.isDigit() }) {
                    otp = it
                    localError = ""
                }
            },
            label = { Text(str("auth_otp_label")) },
            placeholder = { Text(text = "000000", fontSize = 24.sp, letterSpacing = 8.sp) },
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 8.dp),
            enabled = !isLoading,
            isError = errorMessage.isNotEmpty(),
            singleLine = true,
            textStyle = LocalTextStyle.current.copy(
                fontSize = 24.sp,
                letterSpacing = 8.sp,
                textAlign = TextAlign.Center
            ),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { focusManager.clearFocus() })
        )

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

        // Only the length is checked here, since the filter above already keeps the field to
        // digits. A code shorter than six digits stays on this screen and shows a local error.
        Button(
            onClick = {
                if (otp.length != 6) {
                    localError = str("auth_error_otp_invalid")
                    onError(localError)
                } else {
                    focusManager.clearFocus()
                    localError = ""
                    // The details from step 1 are sent along with the code. Success comes back
                    // through isLoggedIn and the effect above.
                    authViewModel.verifyOTP(email, username, password, otp)
                }
            },
            enabled = !isLoading,
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 16.dp)
                .height(50.dp)
        ) {
            if (isLoading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(24.dp),
                    color = MaterialTheme.colorScheme.onPrimary,
                    strokeWidth = 2.dp
                )
            } else {
                Text(text = str("auth_otp_verify_button"), fontSize = 16.sp)
            }
        }

        Text(
            text = str("auth_otp_didnt_receive"),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
            fontSize = 14.sp
        )
        // The local count is set before onResendOTP is called, so the button turns off at once,
        // before the view model reports any cooldown of its own.
        Button(
            onClick = {
                resendCooldown = RESEND_COOLDOWN_SECONDS
                onResendOTP()
            },
            enabled = !isLoading && resendCooldown == 0,
            colors = ButtonDefaults.textButtonColors()
        ) {
            if (resendCooldown > 0) {
                // The "%d" in the text is replaced with the seconds left. With 12 seconds
                // remaining, the template shows 12 in that place.
                Text(text = str("auth_otp_resend_cooldown").replace("%d", "$resendCooldown"), fontSize = 14.sp)
            } else {
                Text(text = str("auth_otp_resend"), color = MaterialTheme.colorScheme.primary, fontSize = 14.sp)
            }
        }

        // Leaves for the login screen without verifying, and is disabled while a request is
        // running.
        TextButton(
            onClick = onNavigateToLogin,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 16.dp),
            enabled = !isLoading
        ) {
            Text(str("auth_otp_back"))
        }
    }
}

/** The wait after a resend until the server's own cooldown arrives, as on the reset screen. */
private const val RESEND_COOLDOWN_SECONDS = 30
