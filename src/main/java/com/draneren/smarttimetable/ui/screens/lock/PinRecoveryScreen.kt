/*
 * Runs parent PIN recovery as two steps held in remembered state: requesting a challenge, then
 * verifying its code together with a new PIN. A successful request stores the captured session
 * lease, the challenge id and a resend cooldown; only then does the code form appear, and
 * verification reuses that same lease and id. Both network calls run on the IO dispatcher inside
 * the screen's coroutine scope, while busy disables the controls and every failure goes through
 * recoveryErrorKey into a single message line. The PIN is written and onUnlocked is called only
 * after the server confirms the challenge it was asked about.
 */
package com.draneren.smarttimetable.ui.screens.lock

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.draneren.smarttimetable.data.local.PreferencesStore
import com.draneren.smarttimetable.data.network.RetrofitClient
import com.draneren.smarttimetable.data.network.SessionBoundary
import com.draneren.smarttimetable.data.network.SessionChangedException
import com.draneren.smarttimetable.data.network.SessionLease
import com.draneren.smarttimetable.data.network.models.ParentPinRecoveryRequest
import com.draneren.smarttimetable.ui.composables.ScreenHeader
import com.draneren.smarttimetable.util.StringResources
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.HttpException

/**
 * Forgotten parent PIN: a code is emailed to the account signed in on this device
 * (parent-pin/request); with that code (parent-pin/verify) a new 6-digit PIN is saved, which
 * unlocks editing as a correct PIN does, then [onUnlocked] runs. Both requests and the save are
 * tied to the session of the request, so a sign-out or account switch in between stops it.
 */
@Composable
fun PinRecoveryScreen(onUnlocked: () -> Unit = {}, onCancel: () -> Unit = {}) {
    val context = LocalContext.current
    val prefs = remember { PreferencesStore.getInstance(context) }
    val isDarkMode by prefs.darkMode.collectAsState()
    val language by prefs.language.collectAsState()
    fun str(key: String) = StringResources.get(language, key)
    // Coroutines launched here are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()

    // Session captured when the current challenge was requested; null until a request succeeds.
    var lease by remember { mutableStateOf<SessionLease?>(null) }
    // Non-null only after a successful request, and it gates the code form below.
    var challengeId by remember { mutableStateOf<String?>(null) }
    // Seconds left before another code may be requested; zero means the send button is free.
    var cooldown by remember { mutableIntStateOf(0) }
    var code by remember { mutableStateOf("") }
    var newPin by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf("") }
    var isError by remember { mutableStateOf(false) }

    // Each run waits a second and decrements, which changes the key and relaunches the effect;
    // from 30 this ticks down to 0 in about thirty seconds and stops there, and setting a new
    // value restarts the count.
    LaunchedEffect(cooldown) {
        if (cooldown > 0) {
            delay(1000)
            cooldown--
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        ScreenHeader(
            title = str("pin_recovery_title"),
            onBack = onCancel,
            titleColor = Color(0xFF42A5F5),
            isDarkMode = isDarkMode,
            userName = str("header_parent")
        )
        Spacer(Modifier.height(16.dp))
        Text(str("pin_recovery_explanation"), color = Color.Gray, fontSize = 14.sp)
        Spacer(Modifier.height(16.dp))
        // The lease is captured at tap time, before launching, so the request is bound to the
        // session active at that moment; busy is set first so a second tap is blocked at once.
        OutlinedButton(
            onClick = {
                busy = true
                val requestLease = SessionBoundary.capture()
                scope.launch {
                    try {
                        // A response without data is thrown as IllegalStateException, which
                        // recoveryErrorKey maps to pin_recovery_unavailable.
                        val challenge = withContext(Dispatchers.IO) {
                            RetrofitClient.getApiService(context).requestParentPinRecovery(requestLease)
                        }.data ?: throw IllegalStateException("No recovery challenge")
                        // Lease, id and cooldown are stored together only on success, so the
                        // verify step always pairs a challenge with the session that asked for it;
                        // a resend replaces the old challenge and clears the typed code.
                        lease = requestLease
                        challengeId = challenge.challengeId
                        cooldown = challenge.resendCooldown
                        code = ""
                        message = str("pin_recovery_queued")
                        isError = false
                    } catch (e: Exception) {
                        // A failed request keeps any earlier challenge, so the code form stays
                        // usable.
                        message = str(recoveryErrorKey(e))
                        isError = true
                    } finally {
                        // Runs on success and failure alike, so the controls never stay disabled
                        // after a request ends.
                        busy = false
                    }
                }
            },
            enabled = !busy && cooldown == 0,
            modifier = Modifier.fillMaxWidth()
        ) {
            // With 12 seconds left the placeholder {seconds} in pin_recovery_wait becomes 12.
            Text(
                if (cooldown > 0) str("pin_recovery_wait").replace("{seconds}", "$cooldown")
                else str("pin_recovery_send")
            )
        }
        // The code and PIN fields exist only once a challenge has been issued.
        if (challengeId != null) {
            Spacer(Modifier.height(16.dp))
            // An edit that would exceed six characters or add a non-digit is dropped whole, so
            // pasting "12a" leaves the previous value in place.
            OutlinedTextField(
                value = code,
                onValueChange = { if (it.length <= 6 && it.all(Char::isDigit)) code = it },
                label = { Text(str("pin_recovery_code")) },
                singleLine = true,
                enabled = !busy,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(Modifier.height(8.dp))
            // The new PIN is masked and uses a numeric password keyboard; it follows the same
            // six-digit filter as the code.
            OutlinedTextField(
                value = newPin,
                onValueChange = { if (it.length <= 6 && it.all(Char::isDigit)) newPin = it },
                label = { Text(str("pin_title_enter_new")) },
                singleLine = true,
                enabled = !busy,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(Modifier.height(16.dp))
            // Lease and id are read at tap time; they are set together by a successful request, so
            // both are present whenever this button is shown.
            Button(
                onClick = {
                    val verifyLease = lease
                    val id = challengeId
                    if (code.length != 6 || newPin.length != 6) {
                        message = str("pin_recovery_six_digits")
                        isError = true
                    } else if (verifyLease != null && id != null) {
                        busy = true
                        // Copies taken before launching, so edits made while the request runs do
                        // not change what is sent or saved.
                        val otp = code
                        val pin = newPin
                        scope.launch {
                            try {
                                val verification = withContext(Dispatchers.IO) {
                                    RetrofitClient.getApiService(context)
                                        .verifyParentPinRecovery(ParentPinRecoveryRequest(id, otp), verifyLease)
                                }.data
                                // Accepted only when the server says verified and echoes the same
                                // challenge id; null data counts as invalid rather than as an
                                // error.
                                if (verification?.verified == true && verification.challengeId == id) {
                                    // The save runs under the lease of the request, off the main
                                    // thread; any exception from it skips onUnlocked and is
                                    // reported by the catch below.
                                    withContext(Dispatchers.Default) {
                                        SessionBoundary.withCurrent(verifyLease) { prefs.setPin(pin) }
                                    }
                                    // Called only after the new PIN has been written.
                                    onUnlocked()
                                } else {
                                    message = str("pin_recovery_invalid")
                                    isError = true
                                }
                            } catch (e: Exception) {
                                message = str(recoveryErrorKey(e))
                                isError = true
                            } finally {
                                busy = false
                            }
                        }
                    }
                },
                enabled = !busy,
                modifier = Modifier.fillMaxWidth()
            ) { Text(str("pin_recovery_save")) }
        }
        // One line serves both outcomes, its colour chosen by isError; an empty message shows
        // nothing.
        if (message.isNotEmpty()) {
            Spacer(Modifier.height(16.dp))
            Text(
                message,
                color = if (isError) Color(0xFFE53935) else Color(0xFF43A047),
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}

/** The pin_recovery_* message for a failed request or verification. */
private fun recoveryErrorKey(error: Exception): String = when {
    // Order matters: 401 and 429 are tested before the general 400..499 range, which would
    // otherwise catch them; a 404 gives pin_recovery_invalid, while a 500 or any non-HTTP
    // exception gives pin_recovery_unavailable.
    error is SessionChangedException -> "pin_recovery_session_changed"
    error is HttpException && error.code() == 401 -> "pin_recovery_sign_in"
    error is HttpException && error.code() == 429 -> "pin_recovery_limited"
    error is HttpException && error.code() in 400..499 -> "pin_recovery_invalid"
    else -> "pin_recovery_unavailable"
}
