/*
 * Shows a support report with copy and email actions, and provides those two actions as top-level
 * helpers. SecurityDiagnosticPanel reads the language from PreferencesStore for its labels and
 * feedback text, and keeps one feedback line for each report. The copy button calls copyReport.
 * The email button calls emailSupport, which falls back to copyReport when no app accepts the mail
 * intent. A failed email therefore still leaves the report text on the clipboard, and the panel
 * then shows the no-email-app message.
 */
package com.draneren.smarttimetable.ui.screens.security

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.draneren.smarttimetable.data.local.PreferencesStore
import com.draneren.smarttimetable.data.security.SecurityDiagnosticReport
import com.draneren.smarttimetable.data.security.SecurityDiagnostics
import com.draneren.smarttimetable.util.StringResources

/**
 * Shows a support report ([SecurityDiagnosticReport.text] under its reference ID) with actions to
 * copy it or to email it to support. The report holds no tokens, passwords, OTPs or PINs, so it
 * can be shown and shared as it is.
 */
@Composable
fun SecurityDiagnosticPanel(
    report: SecurityDiagnosticReport,
    backgroundColor: Color = MaterialTheme.colorScheme.surfaceContainerHigh,
    textColor: Color = MaterialTheme.colorScheme.onSurface,
    title: String? = null,
    explanation: String? = null,
) {
    val context = LocalContext.current
    // The store instance is remembered so getInstance runs only once while the panel stays
    // composed. The language flow is collected as state, so every label and feedback string
    // switches as soon as the user changes language.
    val prefs = remember { PreferencesStore.getInstance(context) }
    val language by prefs.language.collectAsState()
    val clipboard = LocalClipboardManager.current
    // Feedback for the last action; null until a button is used.
    var feedback by remember(report.referenceId) { mutableStateOf<String?>(null) }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(backgroundColor, RoundedCornerShape(12.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        title?.let { Text(it, color = textColor, fontWeight = FontWeight.Bold, fontSize = 16.sp) }
        explanation?.let { Text(it, color = textColor, fontSize = 13.sp) }
        // The same reference ID also goes into the email subject built by emailSupport, so support
        // can match a mail to what the user sees.
        Text(report.referenceId, color = textColor, fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
        Text(report.text, color = textColor, fontFamily = FontFamily.Monospace, fontSize = 11.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The clipboard is written before the feedback is set, so the "copied" line only
            // appears after setText has returned.
            OutlinedButton(onClick = {
                copyReport(clipboard, report)
                feedback = StringResources.get(language, "support_details_copied")
            }) { Text(StringResources.get(language, "common_copy")) }
            // On success the feedback is cleared. On failure emailSupport has already copied the
            // report, so the no-email-app message appears with the text ready to paste.
            OutlinedButton(onClick = {
                feedback = if (emailSupport(context, clipboard, report)) null
                else StringResources.get(language, "support_no_email_app")
            }) { Text(StringResources.get(language, "app_disabled_contact_support")) }
        }
        // No line is drawn until one of the two buttons has set feedback. A new reference ID
        // resets it to null.
        feedback?.let { Text(it, color = textColor, fontSize = 12.sp) }
    }
}

/**
 * Only the report body is copied, without the reference ID heading, and it replaces whatever the
 * clipboard held.
 */
internal fun copyReport(clipboard: ClipboardManager, report: SecurityDiagnosticReport) {
    clipboard.setText(AnnotatedString(report.text))
}

/**
 * Opens an email to [SecurityDiagnostics.SUPPORT_EMAIL] with the report; without an email app the
 * report is copied instead and false is returned.
 */
internal fun emailSupport(
    context: Context,
    clipboard: ClipboardManager,
    report: SecurityDiagnosticReport,
): Boolean {
    // ACTION_SENDTO with a bare mailto: URI matches only apps that handle mailto. EXTRA_EMAIL must
    // be a String array, which is why the single address is wrapped. FLAG_ACTIVITY_NEW_TASK allows
    // startActivity from a Context that is not an Activity.
    val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
        .putExtra(Intent.EXTRA_EMAIL, arrayOf(SecurityDiagnostics.SUPPORT_EMAIL))
        .putExtra(Intent.EXTRA_SUBJECT, "SmartTimetable support ${report.referenceId}")
        .putExtra(Intent.EXTRA_TEXT, report.text)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // startActivity throws ActivityNotFoundException when no app handles the intent. Only that
    // exception is caught and turned into copy-and-return-false; any other exception propagates to
    // the button.
    return try {
        context.startActivity(intent)
        true
    } catch (_: ActivityNotFoundException) {
        copyReport(clipboard, report)
        false
    }
}
