/*
 * Three Compose dialogs cover the update flow: offering a release, asking for install permission,
 * and following the download until the file can be installed. Each one reads the language
 * preference from PreferencesStore as Compose state and looks up every label by key through
 * StringResources, so a language change redraws the text. The dialogs hold no state of their own.
 * The caller decides which one shows, passes in flags, counts or a DownloadState, and receives
 * every button press through callbacks. For a required update, and for the whole download dialog,
 * dismissal is blocked both in onDismissRequest and in DialogProperties.
 */
package com.draneren.smarttimetable.ui.screens.updates

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import com.draneren.smarttimetable.data.local.PreferencesStore
import com.draneren.smarttimetable.data.network.models.UpdateInfo
import com.draneren.smarttimetable.update.DownloadState
import com.draneren.smarttimetable.update.UpdatePolicy
import com.draneren.smarttimetable.util.StringResources
import java.io.File
import java.util.Locale

/**
 * Offers a release: its version, date and notes. A required update has no "later" button and
 * cannot be dismissed; an optional one shows how many postponements are left.
 */
@Composable
fun UpdateAvailableDialog(
    update: UpdateInfo,
    isForceUpdate: Boolean,
    dismissalCount: Int,
    onDownloadClick: () -> Unit,
    onDeferClick: () -> Unit,
    onDismiss: () -> Unit
) {
    val ctx = LocalContext.current
    val prefs = PreferencesStore.getInstance(ctx)
    // Collecting the language flow as state makes every str call below run again with the new
    // language when the preference changes.
    val language by prefs.language.collectAsState()
    // Every visible label in this dialog goes through str, so the text depends only on the key and
    // the current language.
    val str: (String) -> String = { StringResources.get(language, it) }

    // For a required update the dismiss request is ignored and back or outside taps are turned
    // off. The download button is then the only action, and onDismiss can fire only for an
    // optional update.
    AlertDialog(
        onDismissRequest = { if (!isForceUpdate) onDismiss() },
        properties = DialogProperties(
            dismissOnBackPress = !isForceUpdate,
            dismissOnClickOutside = !isForceUpdate
        ),
        title = {
            Text(
                str(if (isForceUpdate) "update_required" else "update_available"),
                fontWeight = FontWeight.Bold
            )
        },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                Text("${str("update_version")}: ${update.versionName}", fontSize = 14.sp)
                // The date line is left out when the release date is empty or only whitespace.
                if (update.releaseDate.isNotBlank()) {
                    Text("${str("update_date")}: ${update.releaseDate}", fontSize = 14.sp)
                }
                Text(str("update_news"), fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
                // A blank changelog falls back to the generic features text, so the news heading
                // is never left with an empty body.
                Text(update.changeLog.ifBlank { str("update_features") }, fontSize = 13.sp)
                if (isForceUpdate) {
                    Text(str("update_limit"), fontSize = 13.sp)
                    Text(str("update_continue"), fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                } else {
                    // The remaining count is clamped at zero. For example, a limit of 3 with a
                    // dismissal count of 5 shows 0 instead of -2.
                    val remaining = (UpdatePolicy.MAX_POSTPONEMENTS - dismissalCount).coerceAtLeast(0)
                    // The looked-up template receives the count as its single format argument. The
                    // number is formatted with the device locale, not with the app's language
                    // setting.
                    Text(String.format(Locale.getDefault(), str("update_remaining"), remaining), fontSize = 12.sp)
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDownloadClick) {
                Text(str("update_now"), fontWeight = FontWeight.Bold)
            }
        },
        dismissButton = {
            if (!isForceUpdate) {
                // Deferring has its own callback, separate from onDismiss, so the caller can tell
                // an explicit "later" apart from a back press or an outside tap.
                TextButton(onClick = onDeferClick) { Text(str("update_later")) }
            }
        }
    )
}

/**
 * Asks the user to allow installs from this app before the download starts.
 */
@Composable
fun InstallPermissionDialog(
    onConfirm: () -> Unit,
    onDismiss: () -> Unit
) {
    val ctx = LocalContext.current
    val prefs = PreferencesStore.getInstance(ctx)
    val language by prefs.language.collectAsState()
    val str: (String) -> String = { StringResources.get(language, it) }

    // Unlike the update dialog, this one can be closed with back or an outside tap. Both call the
    // same onDismiss as the Cancel button.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(str("update_permission"), fontWeight = FontWeight.Bold) },
        text = { Text(str("update_permission_help"), fontSize = 14.sp) },
        confirmButton = {
            TextButton(onClick = onConfirm) { Text(str("update_settings"), fontWeight = FontWeight.Bold) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(str("update_cancel")) }
        }
    )
}

/**
 * Follows a download through progress, verification, ready-to-install and failure. Only
 * cancelling closes it; tapping outside does nothing while the download runs.
 */
@Composable
fun DownloadProgressDialog(
    state: DownloadState,
    onCancel: () -> Unit,
    onRetry: () -> Unit,
    onInstall: (File) -> Unit
) {
    val ctx = LocalContext.current
    val prefs = PreferencesStore.getInstance(ctx)
    val language by prefs.language.collectAsState()
    val str: (String) -> String = { StringResources.get(language, it) }

    // onDismissRequest does nothing and back and outside dismissal are off. Cancel is the only way
    // out, and it is hidden while verifying.
    AlertDialog(
        onDismissRequest = {},
        properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false),
        title = {
            Text(
                str(
                    when (state) {
                        is DownloadState.Verifying -> "update_verifying"
                        is DownloadState.ReadyToInstall -> "update_complete"
                        is DownloadState.Error -> "update_download_failed"
                        else -> "update_downloading"
                    }
                ),
                fontWeight = FontWeight.Bold
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The body follows the same state as the title. Any state not listed here,
                // including the one before downloading starts, shows an empty column.
                when (state) {
                    is DownloadState.Downloading -> {
                        // The percent is clamped to 0..100 before dividing, so 150 draws a full
                        // bar and -5 an empty one.
                        LinearProgressIndicator(
                            progress = { state.percent.coerceIn(0, 100) / 100f },
                            modifier = Modifier.fillMaxWidth()
                        )
                        // The text beside the bar shows the raw, unclamped percent. The
                        // update_downloaded template receives the size string built by megabytes.
                        Text(
                            "${state.percent}% · " + String.format(
                                Locale.getDefault(), str("update_downloaded"), megabytes(state.downloaded, state.total)
                            ),
                            fontSize = 13.sp
                        )
                    }
                    is DownloadState.Verifying -> {
                        // With no progress value the indicator runs indeterminate, because the
                        // verifying state carries no percent.
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                        Text(str("update_integrity"), fontSize = 13.sp)
                    }
                    is DownloadState.ReadyToInstall -> Text(str("update_ready"), fontSize = 14.sp)
                    is DownloadState.Error -> Text(state.message, fontSize = 14.sp)
                    else -> Unit
                }
            }
        },
        confirmButton = {
            when (state) {
                is DownloadState.ReadyToInstall -> TextButton(onClick = { onInstall(state.file) }) {
                    // Install hands the caller the File carried by the ReadyToInstall state.
                    Text(str("update_install"), fontWeight = FontWeight.Bold)
                }
                is DownloadState.Error -> if (state.canRetry) {
                    // Retry appears only when the error allows it. Otherwise only Cancel remains.
                    TextButton(onClick = onRetry) { Text(str("update_retry"), fontWeight = FontWeight.Bold) }
                }
                else -> Unit
            }
        },
        dismissButton = {
            // Verification cannot be interrupted; every other state can be left.
            if (state !is DownloadState.Verifying) {
                TextButton(onClick = onCancel) { Text(str("update_cancel")) }
            }
        }
    )
}

/** "3.2 MB / 10.0 MB", or only the downloaded size while the total is unknown. */
private fun megabytes(downloaded: Long, total: Long): String {
    // Bytes are divided by 1024 twice and shown with one decimal in the device locale. For
    // example, 3,355,443 bytes gives 3.19999…, which shows as "3.2 MB".
    val mb = { bytes: Long -> String.format(Locale.getDefault(), "%.1f MB", bytes / (1024.0 * 1024.0)) }
    // A total of zero or less counts as unknown.
    return if (total > 0) "${mb(downloaded)} / ${mb(total)}" else mb(downloaded)
}
