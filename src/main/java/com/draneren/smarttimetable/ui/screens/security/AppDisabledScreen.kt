/*
 * Shows a blocking screen for a revoked licence, with the stored revocation reason and, when one
 * exists, its date. Retry asks SecurityGateManager to refresh from the server off the main thread,
 * then turns the outcome into a status line under the buttons. Contact support builds a
 * diagnostics report and hands it to emailSupport, whose result picks the status text. While a
 * retry runs, both Retry and sign-out are disabled.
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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.draneren.smarttimetable.data.local.PreferencesStore
import com.draneren.smarttimetable.data.security.LicenseManager
import com.draneren.smarttimetable.data.security.SecurityDiagnosticContext
import com.draneren.smarttimetable.data.security.SecurityDiagnostics
import com.draneren.smarttimetable.data.security.SecurityGateManager
import com.draneren.smarttimetable.data.security.SecurityGateRefreshOutcome
import com.draneren.smarttimetable.data.security.SecurityGateState
import com.draneren.smarttimetable.ui.composables.ScreenHeader
import com.draneren.smarttimetable.util.StringResources
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Root screen for a revoked licence or a device the server blocked: the stored reason and date,
 * Retry (asks the server again; only a server answer can lift the block), Contact support (with a
 * support report) and [onLogout].
 */
@Composable
fun AppDisabledScreen(onLogout: () -> Unit = {}) {
    val context = LocalContext.current
    val prefs = remember { PreferencesStore.getInstance(context) }
    val language by prefs.language.collectAsState()
    val isDarkMode by prefs.darkMode.collectAsState()
    // LicenseManager is a process singleton; its isRevoked flow is collected only to key the
    // details lookup below.
    val licenses = remember { LicenseManager.getInstance(context) }
    val revoked by licenses.isRevoked.collectAsState()
    // Re-read when the revoked flag changes, which is when a new revocation is stored.
    val details = remember(revoked) { licenses.getRevocationDetails() }
    // Handed to emailSupport together with the report.
    val clipboard = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    // Outcome text of the last Retry or Contact support; null until one is used.
    var status by remember { mutableStateOf<String?>(null) }
    // True from the Retry tap until the server call returns; it disables Retry and sign-out so the
    // screen cannot be left mid-check.
    var retrying by remember { mutableStateOf(false) }
    fun str(key: String) = StringResources.get(language, key)

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // No back button, since this screen is the app's root while the block lasts.
        ScreenHeader(title = str("app_disabled_title"), isDarkMode = isDarkMode, showBackButton = false)
        Text("🚫", fontSize = 56.sp)
        Text(str("app_disabled_message"), style = MaterialTheme.typography.bodyLarge, textAlign = TextAlign.Center)
        Text("${str("revoke_reason_label")}: ${details.reason}", fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
        // revokedAt is 0 when no date was stored; the epoch would mislead, so it is left out.
        if (details.revokedAt > 0L) {
            Text("${str("revoked_on_label")}: ${details.formattedDate}", textAlign = TextAlign.Center)
        }
        // The checking text is set before the coroutine starts, so it shows at once; the network
        // call runs on Dispatchers.IO, and status and retrying are written back after withContext
        // returns.
        Button(
            onClick = {
                retrying = true
                status = str("license_checking")
                scope.launch {
                    val gates = SecurityGateManager.getInstance(context)
                    val outcome = withContext(Dispatchers.IO) { gates.refreshFromServer() }
                    // A new server state replaces this screen; otherwise say why it stays.
                    status = when {
                        // Deferred means the server gave no verified answer. A Verified answer
                        // that is still Blocked keeps the screen with the still-revoked text, and
                        // any other verified state clears the status.
                        outcome is SecurityGateRefreshOutcome.Deferred -> str("license_verification_failed")
                        (outcome as SecurityGateRefreshOutcome.Verified).state is SecurityGateState.Blocked -> str("license_still_revoked")
                        else -> null
                    }
                    retrying = false
                }
            },
            enabled = !retrying,
            modifier = Modifier.fillMaxWidth().height(50.dp)
        ) { Text(str("app_disabled_retry_button")) }
        // The report is tagged with state "BLOCKED" and the stored reason. A true result from
        // emailSupport clears the status, and false shows the no-email-app text.
        OutlinedButton(
            onClick = {
                val report = SecurityDiagnostics.build(
                    context,
                    SecurityDiagnosticContext(state = "BLOCKED", message = str("app_disabled_message"), reason = details.reason)
                )
                status = if (emailSupport(context, clipboard, report)) null else str("support_no_email_app")
            },
            modifier = Modifier.fillMaxWidth().height(50.dp)
        ) { Text(str("app_disabled_contact_support")) }
        TextButton(onClick = onLogout, enabled = !retrying) { Text(str("sign_out_button"), color = Color(0xFFE53935)) }
        // Shown only after a Retry or Contact support has set it.
        status?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center) }
    }
}
