/*
 * Shows a pending force-logout command and counts down to its deadline, reading the command and
 * the countdown from ForceLogoutManager's flows. A LaunchedEffect loop refreshes the countdown
 * every second and starts the scheduled logout once it reaches zero. The button starts the
 * immediate logout instead. Both paths go through one local logout function whose flag lets only
 * the first run proceed; it does the manager's work on Dispatchers.IO and then calls onLogout.
 */
package com.draneren.smarttimetable.ui.screens.security

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.draneren.smarttimetable.data.local.PreferencesStore
import com.draneren.smarttimetable.data.security.ForceLogoutManager
import com.draneren.smarttimetable.ui.composables.ScreenHeader
import com.draneren.smarttimetable.util.StringResources
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Root screen for a pending force-logout command: the command's reason and date and an MM:SS
 * countdown to its deadline. When the countdown ends, or on "Logout Immediately", the logout runs
 * through [ForceLogoutManager] and then [onLogout] is called.
 */
@Composable
fun ForceLogoutScreen(onLogout: () -> Unit = {}) {
    val context = LocalContext.current
    val prefs = remember { PreferencesStore.getInstance(context) }
    val language by prefs.language.collectAsState()
    val isDarkMode by prefs.darkMode.collectAsState()
    val manager = remember { ForceLogoutManager.getInstance(context) }
    val command by manager.commandDetails.collectAsState()
    val countdown by manager.currentCountdown.collectAsState()
    // Tied to this composition: leaving the screen cancels a logout coroutine that is still
    // running.
    val scope = rememberCoroutineScope()
    // Set once a logout has started, so the deadline and the button cannot run it twice.
    var loggingOut by remember { mutableStateOf(false) }
    fun str(key: String) = StringResources.get(language, key)

    // `immediately` chooses logoutImmediately over executeLogout. onLogout runs only after the
    // manager's work has finished and the coroutine is back on the scope's dispatcher.
    fun logout(immediately: Boolean) {
        if (loggingOut) return
        loggingOut = true
        scope.launch {
            withContext(Dispatchers.IO) {
                if (immediately) manager.logoutImmediately() else manager.executeLogout()
            }
            onLogout()
        }
    }

    // The countdown is derived from the command's absolute deadline on every tick, so a pause or a
    // restart never stretches it.
    LaunchedEffect(Unit) {
        // If the deadline has already passed when the screen appears, the first refresh returns 0
        // or less and the logout starts without waiting.
        while (manager.refreshCountdown() > 0) delay(1_000)
        // When the button has already started a logout, this call returns at once because of the
        // loggingOut flag.
        logout(immediately = false)
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        ScreenHeader(title = str("force_logout_screen_title"), isDarkMode = isDarkMode, showBackButton = false)
        Text("⚡", fontSize = 56.sp)
        Text(str("force_logout_session_message"), style = MaterialTheme.typography.bodyLarge, textAlign = TextAlign.Center)
        // Reason and date are left out while the manager has no command details.
        command?.let {
            Text(it.reason, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
            Text(it.formattedDate, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
        }
        Text(str("force_logout_logout_in"))
        Text(
            // Read with the collected countdown, so each tick recomposes the display.
            remember(countdown) { manager.getCountdownDisplay() },
            fontFamily = FontFamily.Monospace,
            fontWeight = FontWeight.Bold,
            fontSize = 48.sp,
            color = Color(0xFFE53935)
        )
        // The four bullet lines come from the keys force_logout_bullet_1 to force_logout_bullet_4.
        Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(str("force_logout_what_next"), fontWeight = FontWeight.SemiBold)
            (1..4).forEach { Text("• ${str("force_logout_bullet_$it")}") }
        }
        // Once a logout starts, the button turns off and its label switches to the logging-out
        // text until onLogout moves away.
        Button(
            onClick = { logout(immediately = true) },
            enabled = !loggingOut,
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFE53935)),
            modifier = Modifier.fillMaxWidth().height(50.dp)
        ) { Text(str(if (loggingOut) "force_logout_logging_out" else "force_logout_logout_now")) }
        // The support line is built from two localized strings joined by a colon.
        Text(
            "${str("contact_support_for_license")}: ${str("support_email")}",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
            textAlign = TextAlign.Center
        )
    }
}
