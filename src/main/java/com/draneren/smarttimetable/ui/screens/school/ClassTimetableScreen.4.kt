package com.draneren.smarttimetable.ui.screens.school

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.draneren.smarttimetable.data.model.ClassSession
import com.draneren.smarttimetable.data.model.ClassSessionStatus
import com.draneren.smarttimetable.data.school.ClassSessionService

/**
 * The dialog's conflict target is cleared before the view model's rejection, so the dialog stops
 * referring to a session whose rejection is being dropped.
 */
private fun clearRejectionFromDialog(viewModel: ClassTimetableViewModel, conflictFor: MutableState<String?>) {
    conflictFor.value = null; viewModel.clearRejection()
}

@Composable
private fun RowScope.cancelButtonLabel(language: State<Language>) { Text(classTimetableScreenStr(language, "dialog_cancel")) }

private fun errorText(
    reason: ClassSessionService.Reason,
    str: (String) -> String,
    dayOfWeek: Int? = null,
    dayNames: List<String> = emptyList(),
): String {
    // dayOfWeek is 1-based: 1 maps to dayNames[0]. A null dayOfWeek, or one past the end of
    // dayNames, gives a null day, so the message is shown without a day prefix.
    val day = dayOfWeek?.let { dayNames.getOrNull(it - 1) }
    return when (reason) {
        // Validation failure, not a timetable conflict.
        ClassSessionService.Reason.INVALID_INPUT -> str("class_error_invalid")
        ClassSessionService.Reason.NOT_A_CLASS_DAY -> str("class_error_sunday")
        // With a known day the message reads as "<day> · <text>". Without one, the plain text is
        // shown.
        ClassSessionService.Reason.NOT_A_SCHOOL_DAY ->
            if (day != null) "$day · ${str("class_error_not_school_day")}" else str("class_error_not_school_day")
        ClassSessionService.Reason.OUTSIDE_SCHOOL_HOURS ->
            if (day != null) "$day · ${str("class_error_outside_hours")}" else str("class_error_outside_hours")
        ClassSessionService.Reason.CONFLICTS -> str("class_error_conflict")
        ClassSessionService.Reason.INVALID_TRANSITION -> str("class_error_already_reviewed")
        else -> str("class_error_generic")
    }
}

@Composable
private fun SectionLabel(text: String) {
    Text(
        text = text,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(top = 4.dp),
    )
}


/* ─────────── Class card ─────────── */

@Composable
private fun ClassCard(
    session: ClassSession,
    dayLabel: String,
    pendingEdit: Boolean,
    staleHours: Boolean,
    clashes: Boolean,
    str: (String) -> String,
    onClick: () -> Unit,
) {
    // The when has no else branch, so adding a ClassSessionStatus value makes this fail to compile
    // until it gets a label key.
    val statusKey = when (session.status) {
        ClassSessionStatus.APPROVED -> "class_status_approved"
        ClassSessionStatus.NEEDS_CHANGES -> "class_status_needs_changes"
        ClassSessionStatus.AWAITING_APPROVAL -> "class_status_awaiting"
    }
    // Warning tone for clashes, lighter on the dark theme.
    val warn = if (isSystemInDarkTheme()) Color(0xFFFF7043) else Color(0xFFD84315)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(
                if (clashes) warn.copy(alpha = 0.12f)
                else MaterialTheme.colorScheme.surfaceVariant,
            )
            .clickable(onClick = onClick)
            .padding(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The title takes the remaining width, so the status label keeps its natural size at
            // the row's end.
            Text(
                text = if (clashes) "⚠ ${session.title}" else session.title,
                color = if (clashes) warn else MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f),
            )
            Text(str(statusKey), fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // The room segment is added only when session.room is non-null, so a card without a room
        // ends at the time label with no trailing separator.
        Text(
            text = "$dayLabel · ${timeLabel(session)}" +
                (session.room?.let { " · $it" } ?: ""),
            fontSize = 12.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // The pending-edit note and the stale-hours note are independent, so a card can show both,
        // one or neither, below the time line.
        if (pendingEdit) {
            Text(
                str("class_pending_edit_note"),
                fontSize = 11.sp,
                color = MaterialTheme.colorScheme.primary,
            )
        }
        if (staleHours) {
            Text(
                str("class_stale_hours"),
                fontSize = 11.sp,
                color = MaterialTheme.colorScheme.error,
            )
        }
    }
}
