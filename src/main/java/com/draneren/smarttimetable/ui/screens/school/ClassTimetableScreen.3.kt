package com.draneren.smarttimetable.ui.screens.school

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.draneren.smarttimetable.data.model.ClassSession
import com.draneren.smarttimetable.data.school.ClassSessionService

// Item builders, form callbacks and conflict-approval controls of the class timetable screen.
private fun LazyListScope.emptyStateItem(language: State<Language>) {
    item {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = classTimetableStr(language, "class_empty"),
                fontWeight = FontWeight.SemiBold,
                color = MaterialTheme.colorScheme.onSurface
            )
            Spacer(Modifier.height(4.dp))
            Text(
                text = classTimetableStr(language, "class_empty_hint"),
                fontSize = 13.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}

/**
 * Keying items by session id keeps each row's state attached to its session when the list
 * reorders.
 */
private fun sessionKey(session: ClassSession): Any = session.id

private fun LazyListScope.addButtonItem(adding: MutableState<Boolean>, language: State<Language>) {
    item {
        // Remembered so the click lambda is not rebuilt on every recomposition.
        val onAdd = remember { { setAdding(adding, true) } }
        Button(onClick = onAdd, modifier = Modifier.fillMaxWidth()) {
            Text(text = classTimetableStr(language, "class_add"))
        }
    }
}

private fun closeForm(
    viewModel: ClassTimetableViewModel,
    adding: MutableState<Boolean>,
    editing: MutableState<ClassSession?>
) {
    setAdding(adding, false)
    setEditing(editing, null)
    // The rejection is cleared as well so a stale conflict does not reappear when the form is
    // opened again.
    viewModel.clearRejection()
}

private fun saveForm(
    viewModel: ClassTimetableViewModel,
    editing: MutableState<ClassSession?>,
    adding: MutableState<Boolean>,
    draft: ClassSessionService.Draft,
    days: List<Int>
) {
    // Editing replaces one existing session, so only the first selected day is kept and the rest
    // are ignored; days must not be empty here or first() throws.
    val ok = if (editingSession(editing) != null) {
        val single = draft.copy(dayOfWeek = days.first())
        viewModel.submit(single, replaceId = editingSession(editing)?.id)
    } else {
        // A new session may span several days, so the draft is submitted once per selected day.
        viewModel.submitForDays(draft, days)
    }
    // The form stays open when the submit is refused, so the user can adjust the draft instead of
    // losing it.
    if (ok) {
        setAdding(adding, false)
        setEditing(editing, null)
    }
}

private fun cancelSession(
    viewModel: ClassTimetableViewModel,
    session: ClassSession,
    adding: MutableState<Boolean>,
    editing: MutableState<ClassSession?>
) {
    // The form closes only when the cancel succeeds; a refused cancel leaves the current edit
    // visible.
    val ok = viewModel.cancel(session.id)
    if (ok) {
        setAdding(adding, false)
        setEditing(editing, null)
    }
}

private fun dismissConflict(viewModel: ClassTimetableViewModel, conflictFor: MutableState<String?>) {
    // Clearing conflictFor hides the dialog; the view model's rejection is reset after it so both
    // stay in step.
    setConflictFor(conflictFor, null)
    viewModel.clearRejection()
}

@Composable
private fun conflictTitle(language: State<Language>) {
    Text(classTimetableStr(language, "class_error_conflict_title"))
}

@Composable
private fun conflictBody(language: State<Language>) {
    Text(classTimetableStr(language, "class_error_conflict"))
}

@Composable
private fun approveAnywhereButton(
    viewModel: ClassTimetableViewModel,
    sessionId: String,
    conflictFor: MutableState<String?>,
    language: State<Language>
) {
    // Keyed on viewModel and sessionId so a dialog reused for another session never approves the
    // old id.
    val onConfirm = remember(viewModel, sessionId) {
        {
            // Approving with approvePattern set accepts the session despite the conflict, then the
            // dialog is closed by clearing conflictFor.
            viewModel.approve(sessionId, approvePattern = true)
            setConflictFor(conflictFor, null)
        }
    }
    TextButton(onConfirm) { Text(classTimetableStr(language, "class_approve_anyway")) }
}

@Composable
private fun rejectConflictButton(
    viewModel: ClassTimetableViewModel,
    conflictFor: MutableState<String?>,
    language: State<Language>
) {
    val onDismiss = remember(viewModel) { { resetConflictView(viewModel, conflictFor) } }
    TextButton(onDismiss) { dismissButtonLabel(language) }
}
