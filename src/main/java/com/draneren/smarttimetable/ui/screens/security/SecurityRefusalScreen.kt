/*
 * Draws a stored server refusal as a full screen with a support report built from the same
 * snapshot. The report is built once per snapshot, and the capture time is formatted once per
 * capturedAt. Under the reason and the optional email line, an info line joins the HTTP status,
 * endpoint and time with " · ". For example, status 403 gives "HTTP 403 · endpoint · time", while
 * status 0 drops the HTTP part. The only way off the screen is a single button that calls
 * onAcknowledge.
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
import com.draneren.smarttimetable.data.security.SecurityDiagnosticContext
import com.draneren.smarttimetable.data.security.SecurityDiagnostics
import com.draneren.smarttimetable.data.security.SecurityRefusalSnapshot
import com.draneren.smarttimetable.ui.composables.ScreenHeader
import com.draneren.smarttimetable.util.StringResources
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Root screen for a stored server refusal: the reason, the account it was captured for, where and
 * when it happened, and a support report. [onAcknowledge] is the only way on; the refusal stays
 * stored until then.
 */
@Composable
fun SecurityRefusalScreen(
    snapshot: SecurityRefusalSnapshot,
    onAcknowledge: () -> Unit,
) {
    val context = LocalContext.current
    val prefs = remember { PreferencesStore.getInstance(context) }
    val language by prefs.language.collectAsState()
    val isDarkMode by prefs.darkMode.collectAsState()
    // The snapshot's fields are the ones the report names, so support sees exactly what was shown.
    val report = remember(snapshot) {
        // Rebuilt only when the snapshot changes by equality, not on each recomposition. The state
        // is the literal "REFUSED", the reason fills both message and reason, and the endpoint is
        // passed as the operation.
        SecurityDiagnostics.build(
            context,
            SecurityDiagnosticContext(
                state = "REFUSED",
                message = snapshot.reason,
                reason = snapshot.reason,
                operation = snapshot.endpoint,
                attemptedAccountIdentifier = snapshot.accountEmail,
                attemptedAccountUserId = snapshot.accountUserId,
                httpStatus = snapshot.httpStatus,
            )
        )
    }
    // capturedAt is read as epoch milliseconds by Date. The pattern gives an abbreviated month, a
    // two-digit day, a four-digit year and 24-hour time, in the device's default locale and time
    // zone.
    val capturedOn = remember(snapshot.capturedAt) {
        SimpleDateFormat("MMM dd, yyyy HH:mm", Locale.getDefault()).format(Date(snapshot.capturedAt))
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        ScreenHeader(
            title = StringResources.get(language, "verification_failed"),
            isDarkMode = isDarkMode,
            showBackButton = false
        )
        Text("⛔", fontSize = 56.sp)
        Text(
            snapshot.reason,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center
        )
        // A blank email, including one made only of spaces, leaves the account line out instead of
        // showing an empty label.
        if (snapshot.accountEmail.isNotBlank()) {
            Text("${StringResources.get(language, "auth_email_label")}: ${snapshot.accountEmail}")
        }
        // A status of 0 marks a refusal recorded on the device (a completed force logout).
        Text(
            listOfNotNull(snapshot.httpStatus.takeIf { it > 0 }?.let { "HTTP $it" }, snapshot.endpoint, capturedOn)
                .joinToString(" · "),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 13.sp,
            textAlign = TextAlign.Center
        )
        // The panel gets its default colors. It shows the report built above, whose fields match
        // the text on this screen.
        SecurityDiagnosticPanel(report)
        // The button only calls onAcknowledge. Nothing in this composable clears the stored
        // refusal.
        Button(onClick = onAcknowledge, modifier = Modifier.fillMaxWidth().height(50.dp)) {
            Text(StringResources.get(language, "common_ok"))
        }
    }
}
