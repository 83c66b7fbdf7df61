package com.draneren.smarttimetable.ui.screens.school

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.draneren.smarttimetable.data.model.ClassSession
import java.util.Locale

// Review card for a class session: its title, time and room, optional edit and error notes,
// and the approve and send-back buttons.
@Composable
@Suppress("LongParameterList")
internal fun ReviewCard(
    session: ClassSession,
    dayLabel: String,
    isEditOfApproved: Boolean,
    str: (String) -> String,
    error: String?,
    onApprove: () -> Unit,
    onSendBack: () -> Unit,
) {
    // Clipping happens before the background so the fill follows the 12.dp rounded corners;
    // padding comes last so it sits inside the coloured area.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(MaterialTheme.colorScheme.primaryContainer)
            .padding(12.dp),
    ) {
        Text(session.title, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.onPrimaryContainer)
        // The room segment is added only when session.room is non-null, so a session without a
        // room reads e.g. "Mon · 08:00–09:30" with no trailing separator.
        Text(
            "$dayLabel · ${timeLabel(session)}${session.room?.let { " · $it" }.orEmpty()}",
            fontSize = 12.sp, color = MaterialTheme.colorScheme.onPrimaryContainer,
        )
        // Shown only when this review is an edit of an already approved session, so new sessions
        // carry no extra note.
        if (isEditOfApproved) {
            Text(
                str("class_pending_edit_note"),
                fontSize = 11.sp, color = MaterialTheme.colorScheme.onPrimaryContainer,
            )
        }
        // A null error hides the line entirely; any non-null string, even an empty one, is shown
        // in the error colour below the note.
        if (error != null) {
            Text(
                error,
                modifier = Modifier.padding(top = 6.dp),
                fontSize = 12.sp,
                color = MaterialTheme.colorScheme.error,
                fontWeight = FontWeight.SemiBold,
            )
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Both buttons take weight 1f, so they split the row's width evenly after the 8.dp
            // gap.
            Button(onClick = onApprove, modifier = Modifier.weight(1f)) { Text(str("class_approve")) }
            OutlinedButton(onClick = onSendBack, modifier = Modifier.weight(1f)) {
                Text(str("class_send_back"))
            }
        }
    }
}

// Formats the session's time range, e.g. 08:00–09:30.
private fun timeLabel(session: ClassSession): String = String.format(
    Locale.ROOT,
    "%02d:%02d–%02d:%02d",
    session.startHour,
    session.startMinute,
    session.endHour,
    session.endMinute,
)
