/*
 * Draws the full-screen state of the security gate while a check runs or after it has failed. The
 * checking flag selects the header title key, the spinner or shield, and whether Retry and the
 * report panel exist at all. The message is shown in both states. Language and dark mode are
 * collected from PreferencesStore, so the header follows those settings while this screen is up.
 */
package com.draneren.smarttimetable.ui.screens.security

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.draneren.smarttimetable.data.local.PreferencesStore
import com.draneren.smarttimetable.data.security.SecurityDiagnosticReport
import com.draneren.smarttimetable.ui.composables.ScreenHeader
import com.draneren.smarttimetable.util.StringResources

/**
 * Root screen while the security gate has no decision: a spinner and [message] while [checking];
 * otherwise [message] with Retry (when [onRetry] is given) and the support report (when
 * [diagnostics] is given). Nothing behind the gate is reachable from here.
 */
@Composable
fun SecurityGateStatusScreen(
    checking: Boolean,
    message: String,
    onRetry: (() -> Unit)? = null,
    diagnostics: SecurityDiagnosticReport? = null,
) {
    val context = LocalContext.current
    // Remembered so the singleton is looked up once. Both flows are collected as state, so a
    // language or theme change recomposes the screen in place.
    val prefs = remember { PreferencesStore.getInstance(context) }
    val language by prefs.language.collectAsState()
    val isDarkMode by prefs.darkMode.collectAsState()

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // The title key follows checking: verification_checking while running, verification_failed
        // after. With showBackButton false the header offers no way back.
        ScreenHeader(
            title = StringResources.get(language, if (checking) "verification_checking" else "verification_failed"),
            isDarkMode = isDarkMode,
            showBackButton = false
        )
        if (checking) {
            // Adds 24dp above the spinner on top of the column's 16dp spacing. The failed state
            // gets no such gap above its emoji.
            Spacer(Modifier.height(24.dp))
            CircularProgressIndicator()
        } else {
            Text("🛡️", fontSize = 56.sp)
        }
        Text(
            message,
            style = MaterialTheme.typography.bodyLarge,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center
        )
        // Retry and the report belong to a finished, failed check, never to one still running.
        if (!checking) {
            // With a null onRetry no button is drawn. Otherwise the lambda is passed unchanged as
            // onClick, so each tap calls it directly.
            onRetry?.let {
                Button(onClick = it, modifier = Modifier.fillMaxWidth().height(50.dp)) {
                    Text(StringResources.get(language, "app_disabled_retry_button"))
                }
            }
            // The panel uses its default colors and no title or explanation. It appears only when
            // a report was passed in and the check is no longer running.
            diagnostics?.let { SecurityDiagnosticPanel(it) }
        }
    }
}
