/*
 * Renders a full-width strip showing the current SyncState, or nothing while the state is Idle.
 * The banner holds no state of its own: the caller passes in the state and receives onDismiss
 * clicks, so to hide the strip the caller must move the state back to Idle. Two private helpers
 * map each state to a background colour and to message text. The composable uses them for the
 * strip's colour and text, and picks a leading spinner or glyph and an optional dismiss button.
 */
package com.draneren.smarttimetable.ui.screens.updates

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.draneren.smarttimetable.data.network.models.SyncState

/**
 * A banner that communicates the current cloud-sync state to the student.
 *
 * - [SyncState.Uploading]   → blue "Backing up…" strip
 * - [SyncState.Downloading] → blue "Checking…" strip
 * - [SyncState.Complete]    → green strip with message (stays until dismissed)
 * - [SyncState.Error]       → red warning strip with message
 * - [SyncState.Idle]        → invisible / no space taken
 *
 * The student can dismiss non-in-progress states with the trailing ✕ button.
 */
@Composable
fun SyncStatusBanner(
    syncState: SyncState,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Idle is the only state that hides the banner; every other state, including Error, shows it.
    val isVisible = syncState !is SyncState.Idle

    // The offset lambdas receive the content's height, so the strip starts one full height above
    // its slot (for example -40 px for a 40 px strip) and slides down. On exit it slides back up
    // by the same amount.
    AnimatedVisibility(
        visible = isVisible,
        modifier = modifier,
        enter = slideInVertically(initialOffsetY = { -it }) + fadeIn(),
        exit = slideOutVertically(targetOffsetY = { -it }) + fadeOut()
    ) {
        // While the exit animation runs, this content still recomposes with the current state, now
        // Idle. This is why the helpers also map Idle to a colour and a message.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            color = bannerColor(syncState),
            tonalElevation = 4.dp
        ) {
            // The message gets weight(1f), so it fills whatever width the leading indicator and
            // the optional dismiss button leave. This keeps the button pinned to the end of the
            // row.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // ── Leading icon / spinner ────────────────────────────────
                when (syncState) {
                    is SyncState.Uploading,
                    is SyncState.Downloading -> {
                        // No progress value is passed, so the spinner is indeterminate and keeps
                        // turning for as long as an in-progress state lasts.
                        CircularProgressIndicator(
                            modifier = Modifier.size(16.dp),
                            strokeWidth = 2.dp,
                            color = Color.White
                        )
                        // Both indicator branches add the same 10 dp gap, so the message starts at
                        // the same offset in every visible state.
                        Spacer(modifier = Modifier.width(10.dp))
                    }
                    is SyncState.Complete,
                    is SyncState.Error -> {
                        // Simple text glyphs as placeholder icons
                        @Suppress("SpellCheckingInspection")
                        androidx.compose.material3.Text(
                            text = if (syncState is SyncState.Error) "⚠" else "✓",
                            color = Color.White,
                            fontSize = 14.sp
                        )
                        // Same spacing as the spinner branch, so the text does not shift when the
                        // state moves from in progress to finished.
                        Spacer(modifier = Modifier.width(10.dp))
                    }
                    is SyncState.Idle -> { /* nothing shown */ }
                }

                // ── Message text ──────────────────────────────────────────
                androidx.compose.material3.Text(
                    text = bannerMessage(syncState),
                    modifier = Modifier.weight(1f),
                    color = Color.White,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium
                )

                // ── Dismiss button (non-progress states only) ─────────────
                if (syncState is SyncState.Complete || syncState is SyncState.Error) {
                    // Separates the dismiss button from the message, which may wrap because it
                    // takes all the remaining width.
                    Spacer(modifier = Modifier.width(8.dp))
                    // Clicking only calls onDismiss; the banner stays visible until the caller
                    // changes syncState to Idle.
                    TextButton(
                        onClick = onDismiss,
                        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)
                    ) {
                        // The button shows only a text glyph, with reduced horizontal padding to
                        // keep the strip compact.
                        androidx.compose.material3.Text(
                            "✕",
                            color = Color.White,
                            fontSize = 12.sp
                        )
                    }
                }
            }
        }
    }
}

// ─── Helpers ─────────────────────────────────────────────────────────────────

private fun bannerColor(state: SyncState): Color = when (state) {
    is SyncState.Uploading,
    is SyncState.Downloading -> Color(0xFF1565C0) // Material Blue 800
    is SyncState.Complete    -> Color(0xFF2E7D32) // Material Green 800
    is SyncState.Error       -> Color(0xFFC62828) // Material Red 800
    is SyncState.Idle        -> Color(0xFF1565C0)
}

/**
 * Uploading and Downloading use fixed text, while Complete and Error show the message carried in
 * the state itself. Idle yields an empty string, which is only rendered during the exit animation.
 */
private fun bannerMessage(state: SyncState): String = when (state) {
    is SyncState.Uploading   -> "Backing up your data to cloud…"
    is SyncState.Downloading -> "Checking for data updates…"
    is SyncState.Complete    -> state.message
    is SyncState.Error       -> state.message
    is SyncState.Idle        -> ""
}
