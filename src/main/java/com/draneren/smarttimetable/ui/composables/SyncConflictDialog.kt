/*
 * Renders a dialog that lists sync conflicts, one card per ConflictReview, with buttons to dismiss
 * one conflict, dismiss all of them, or close. SyncConflictDialog lays out the scrolling list and
 * hands each review to ConflictRow. ConflictRow asks ConflictSummaries to compare the stored
 * record with the review's current value, then picks a body based on the summary's state. All
 * visible text goes through the str lookup with fixed keys. Every button only invokes a caller's
 * callback; nothing here edits the list it was given.
 */
package com.draneren.smarttimetable.ui.composables

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.draneren.smarttimetable.data.model.ConflictRecord
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Lists the given sync conflicts, letting each be dismissed on its own or all at once.
 */
@Composable
fun SyncConflictDialog(
    conflicts: List<ConflictReview>,
    onDismissOne: (ConflictRecord) -> Unit,
    onDismissAll: () -> Unit,
    onClose: () -> Unit,
    str: (String) -> String
) {
    // Tapping outside the dialog or pressing back goes to onClose, the same as the close button,
    // so neither path dismisses any conflict.
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(str("conflicts_title"), fontWeight = FontWeight.Bold) },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(str("conflicts_explain"), fontSize = 13.sp, lineHeight = 19.sp)
                Spacer(modifier = Modifier.height(12.dp))

                // An empty list still opens the dialog, showing the explanation plus a "none"
                // message and only the close button.
                if (conflicts.isEmpty()) {
                    Text(str("conflicts_none"), fontSize = 13.sp)
                } else {
                    // A spacer follows every row, including the last one.
                    for (review in conflicts) {
                        ConflictRow(review, onDismissOne, str)
                        Spacer(modifier = Modifier.height(8.dp))
                    }
                }
            }
        },
        confirmButton = {
            if (conflicts.isNotEmpty()) {
                TextButton(onClick = onDismissAll) {
                    Text(
                        str("conflicts_dismiss_all"),
                        color = Color(0xFFE53935),
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        },
        dismissButton = {
            TextButton(onClick = onClose) { Text(str("conflicts_close")) }
        }
    )
}

@Composable
private fun ConflictRow(
    review: ConflictReview,
    onDismissOne: (ConflictRecord) -> Unit,
    str: (String) -> String
) {
    val record = review.record
    // Summarised once per review instead of on every recomposition.
    val summary = remember(review) { ConflictSummaries.summarize(record, review.current, str) }
    // sectionKey may return no key for an entity type; in that case the raw type goes through
    // readable() instead of the str lookup.
    val section = ConflictSummaries.sectionKey(record.entityType)?.let(str) ?: ConflictSummaries.readable(record.entityType)

    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(),
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            // The entry's name is the headline; the section stands in when there is none.
            Text(
                text = summary.name ?: section,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            // Null parts are dropped before joining, so a name with profile "P" gives "section · P
            // · captured …", while no name and no profile gives only the captured label.
            Text(
                // The section is only repeated here when the name already heads the row.
                text = listOfNotNull(
                    if (summary.name != null) section else null,
                    review.profileName,
                    capturedLabel(record, str)
                ).joinToString(" · "),
                fontSize = 11.sp
            )
            Spacer(modifier = Modifier.height(6.dp))

            when (summary.state) {
                ConflictSummary.State.SAME ->
                    Text(str("conflicts_same"), fontSize = 13.sp)

                ConflictSummary.State.GONE ->
                    Text(str("conflicts_gone"), fontSize = 13.sp)

                ConflictSummary.State.CHANGED -> {
                    // Each change gets its own line, built by changeLine.
                    for (change in summary.changes) {
                        Text(
                            text = changeLine(change),
                            fontSize = 13.sp,
                            lineHeight = 18.sp
                        )
                    }
                }

                // Unreadable payloads are shown raw, capped in height.
                ConflictSummary.State.UNREADABLE ->
                    Text(
                        text = record.payloadJson,
                        fontSize = 11.sp,
                        lineHeight = 16.sp,
                        modifier = Modifier.heightIn(max = 160.dp)
                    )
            }

            TextButton(
                onClick = remember(onDismissOne, record) { { onDismissOne(record) } }
            ) {
                Text(str("conflicts_dismiss"), color = Color(0xFFE53935))
            }
        }
    }
}

/**
 * With label "Room", other "A1" and current "B2" this gives "Room: A1 → B2"; with a null current
 * it gives "Room: A1".
 */
private fun changeLine(change: ConflictSummary.Change): String =
    "${change.label}: ${change.other}${change.current?.let { " → $it" } ?: ""}"

private fun capturedLabel(record: ConflictRecord, str: (String) -> String): String =
    if (record.capturedAt <= 0L) {
        str("conflicts_captured_unknown")
    } else {
        // Date takes epoch milliseconds, and the formatter uses the device's default time zone
        // with a fixed pattern and Locale.US, so the digits do not depend on the app's language.
        val formatted = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
            .format(Date(record.capturedAt))
        "${str("conflicts_captured")} $formatted"
    }
