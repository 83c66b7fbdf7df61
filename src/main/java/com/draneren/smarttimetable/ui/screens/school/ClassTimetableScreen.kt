/*
 * Renders one profile's class timetable: a row of schoolday chips, a parent review queue while
 * editing is unlocked, the selected day's classes with clash and out-of-hours markers, and an add
 * button, plus an editor dialog and a conflict-confirm dialog. The screen keeps its UI state in
 * remembered MutableState holders and hands those holders to private list-item builders and form
 * callbacks, which read and write them through small accessor functions. Every write goes to
 * ClassTimetableViewModel (submit, submitForDays, cancel, approve, sendBack). These calls return a
 * Boolean for success and publish a failure through the view model's rejection flow. A failed save
 * keeps the editor open with the rejection text, while a clash on approval opens a dialog that can
 * approve with force. All visible text is looked up in StringResources by key for the current
 * language.
 */
package com.draneren.smarttimetable.ui.screens.school

import android.app.TimePickerDialog
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.draneren.smarttimetable.data.local.PreferencesStore
import com.draneren.smarttimetable.data.model.ClassSession
import com.draneren.smarttimetable.data.model.ClassSessionStatus
import com.draneren.smarttimetable.data.school.ClassSessionService
import com.draneren.smarttimetable.ui.composables.ScreenHeader
import com.draneren.smarttimetable.ui.icons.ScreenIconSlot
import com.draneren.smarttimetable.ui.theme.ChalkWhite
import com.draneren.smarttimetable.ui.theme.DarkBackground
import com.draneren.smarttimetable.ui.theme.DarkSurfaceElevated
import com.draneren.smarttimetable.ui.theme.MintGreen
import com.draneren.smarttimetable.util.Language
import com.draneren.smarttimetable.util.StringResources
import java.util.Locale

/**
 * Entry composable of the screen. initialDay is tried first when choosing the selected weekday,
 * and onDone is wired to the header's back action. The view model defaults to the one scoped to
 * the current ViewModelStoreOwner.
 */
@Composable
fun ClassTimetableScreen(
    profileId: String = "",
    initialDay: Int = 0,
    viewModel: ClassTimetableViewModel = viewModel(),
    onDone: () -> Unit = {},
) {
    // Keyed on profileId, so a different id triggers a new load. The default empty id loads
    // nothing, so the screen shows whatever the view model already holds.
    LaunchedEffect(profileId) { if (profileId.isNotEmpty()) viewModel.load(profileId) }

    val context = LocalContext.current
    // remember keeps the same store reference across recompositions instead of looking it up on
    // every pass.
    val prefs = remember { PreferencesStore.getInstance(context) }
    val isDarkMode by prefs.darkMode.collectAsState()
    // The State object is kept alongside the delegated value because the LazyListScope item
    // builders below take State<Language> and read its value themselves when their items compose.
    val languageState = prefs.language.collectAsState()
    val language by languageState
    val editUnlocked by prefs.editUnlocked.collectAsState()
    val profile by viewModel.profile.collectAsState()
    val rejection by viewModel.rejection.collectAsState()

    // Resolves keys with the language read in this composition. It is passed as ::str into cards
    // and dialogs so they never look up the language on their own.
    fun str(key: String): String = StringResources.get(language, key)
    // Day names indexed 0 = Monday … 6 = Sunday.
    val dayNames = listOf(
        str("day_mon"), str("day_tue"), str("day_wed"), str("day_thu"),
        str("day_fri"), str("day_sat"), str("day_sun"),
    )

    // The editor is open while editing is non-null or adding is true. Both are explicit
    // MutableState holders so closeForm, saveForm and cancelSession can reset them from outside
    // this composable.
    val editingState = remember { mutableStateOf<ClassSession?>(null) }
    var editing by editingState
    val addingState = remember { mutableStateOf(false) }
    val adding by addingState
    // Set while the conflict-confirm dialog is shown; cleared on confirm or cancel.
    val conflictForState = remember { mutableStateOf<String?>(null) }
    // Holds the id of the session awaiting an approve-anyway decision. A non-null value shows the
    // AlertDialog at the end of this composable.
    var conflictFor by conflictForState
    // The id of the review card whose approval failed; its card shows the view model's rejection.
    var failedApprovalId by remember { mutableStateOf<String?>(null) }

    // Re-run whenever the view model reports a new rejection. A clash on approval opens the
    // confirm dialog for the card that was being approved.
    LaunchedEffect(rejection) {
        // onApprove sets failedApprovalId just before calling approve, so at this point the id
        // names the card whose approval clashed. A clash from the editor's save leaves
        // failedApprovalId null, so conflictFor becomes null and no dialog opens; the editor shows
        // that error as text instead.
        if (rejection?.reason == ClassSessionService.Reason.CONFLICTS) {
            conflictFor = failedApprovalId
            failedApprovalId = null
        }
    }

    // Selected weekday, constrained to actual schooldays: the initial day if it is a school
    // day, else today if it is one, else the first schoolday.
    val selectableDays = viewModel.selectableDays()
    // Keyed on selectableDays by equality, so the selection is recomputed only when the set of
    // schooldays changes. For example, with selectableDays [1, 2, 3, 4, 5], initialDay 0 and
    // todayOfWeek() 6, neither candidate matches and the result is 1. An empty list yields 0, and
    // every day-dependent section below is then skipped.
    val selectedDayState = remember(selectableDays) {
        mutableStateOf(
            listOf(initialDay, viewModel.todayOfWeek()).firstOrNull { it in selectableDays }
                ?: selectableDays.firstOrNull() ?: 0
        )
    }
    var selectedDay by selectedDayState
    // The unfiltered list is kept for the per-day counts on the chips. The filtered list feeds the
    // cards and the clash check.
    val allClasses = viewModel.classes()
    val classes = allClasses.filter { it.dayOfWeek == selectedDay }
    // Clash check runs only on the displayed day's sessions.
    val clashingIds = remember(classes) { ClassSessionService.clashingSessionIds(classes) }
    // The review queue is not filtered by the selected day, so pending sessions from every day
    // appear together.
    val pending = viewModel.pendingReviews()

    // Header on top, and the scrolling list takes the rest of the height through weight(1f).
    Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        ScreenHeader(
            title = str("class_timetable_title"),
            onBack = onDone,
            isDarkMode = isDarkMode,
            userName = profile?.name.orEmpty(),
            slot = ScreenIconSlot.CLASS_TIMETABLE,
        )

        // One LazyColumn holds every section. Each one is added as items in order: chips,
        // no-schoolday notice, review queue, day header, empty state, cards and the add button.
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(horizontal = 20.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Weekday selector — schooldays only.
            item {
                // Horizontal chip strip. A week with many schooldays scrolls sideways instead of
                // squeezing the chips.
                LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Days are 1 = Monday .. 7 = Sunday, so day d is named by dayNames[d - 1].
                    items(selectableDays) { day ->
                        val selected = day == selectedDay
                        // Counts every loaded class on that weekday, not only the ones currently
                        // shown.
                        val count = allClasses.count { it.dayOfWeek == day }
                        // The Int argument is a corner percentage, so 50 gives the chip fully
                        // rounded ends.
                        val shape = androidx.compose.foundation.shape.RoundedCornerShape(50)
                        // The label is the day name directly followed by the count. Tapping writes
                        // selectedDay, which refilters classes and recomputes clashingIds on the
                        // next composition.
                        Text(
                            "${dayNames[day - 1]}$count", modifier = Modifier.clip(shape)
                                .background(if (selected) MintGreen else DarkSurfaceElevated)
                                .clickable { selectedDay = day }
                                .padding(horizontal = 14.dp, vertical = 8.dp),
                            color = if (selected) DarkBackground else ChalkWhite, fontSize = 12.sp,
                        )
                    }
                }
            }
            // With no schooldays only this notice and the review queue can appear. The day header,
            // cards and add button are gated on a non-empty list further down.
            if (selectableDays.isEmpty()) noSchoolDaysItem(languageState)

            // The parent's review queue: shown only while editing is unlocked.
            val reviewer = editUnlocked && profile != null
            // profile!! inside the review items relies on the profile != null part of this check.
            // onApprove records the card's id before approving and clears it on success, so a
            // failure leaves it pointing at that card. Non-conflict reasons then show on that
            // card, and the effect above moves a CONFLICTS reason into the dialog. Sending back
            // clears the id first.
            if (reviewer && pending.isNotEmpty()) {
                // The heading is emitted only when there is at least one pending review to show
                // under it.
                item { SectionLabel(str("class_review_section")) }
                // A pending class also stands in the day's list, so its review card takes another key.
                items(pending, key = { "review-" + it.id }) { s ->
                    ReviewCard(
                        session = s,
                        dayLabel = dayNames.getOrElse(s.dayOfWeek - 1) { "" },
                        isEditOfApproved = ClassSessionService.isPendingEditOfApproved(profile!!, s),
                        str = ::str,
                        error = rejection?.takeIf { failedApprovalId == s.id && it.reason != ClassSessionService.Reason.CONFLICTS }
                            ?.let { errorText(it.reason, ::str, it.dayOfWeek, dayNames) },
                        onApprove = {
                            failedApprovalId = s.id
                            if (viewModel.approve(s.id)) failedApprovalId = null
                        },
                        onSendBack = { failedApprovalId = null; viewModel.sendBack(s.id) },
                    )
                }
            }

            // The header, empty state, cards and add button all depend on a valid selected day, so
            // they are skipped when no schoolday exists.
            if (selectableDays.isNotEmpty()) {
                // The header reads the selected day from the holder inside its item, so changing
                // days recomposes that item with the new name.
                myClassesHeaderItem(dayNames, languageState, selectedDayState)
                // Shown alongside the add button, which still follows, so the user can create the
                // day's first class.
                if (classes.isEmpty()) emptyStateItem(languageState)
                // Keys come from session ids. pendingEdit and staleHours are false while no
                // profile is loaded, because the safe-call chain yields null, which is not equal
                // to true.
                items(classes, key = ::sessionKey) { s ->
                    ClassCard(
                        session = s,
                        dayLabel = dayNames.getOrElse(s.dayOfWeek - 1) { "" },
                        pendingEdit = profile?.let { ClassSessionService.isPendingEditOfApproved(it, s) } == true,
                        staleHours = profile?.let { ClassSessionService.isOutsideSchoolHours(it, s) } == true,
                        clashes = s.id in clashingIds,
                        str = ::str,
                        onClick = { editing = s },
                    )
                }
                // Sets adding to true, which opens the editor with existing null, that is, in
                // multi-day add mode.
                addButtonItem(addingState, languageState)
            }
        }
    }

    // Editor dialog (add or edit).
    if (adding || editing != null) {
        // onRemove is non-null only when editing, so add mode shows no remove button. error
        // formats whichever rejection the view model currently holds, together with the day it
        // names. Dismissing also clears that rejection, so reopening starts clean.
        ClassEditorDialog(
            existing = editing,
            selectableDays = selectableDays,
            defaultDay = selectedDay,
            dayNames = dayNames,
            schoolWindow = viewModel::schoolWindow,
            str = ::str,
            onDismiss = { closeForm(viewModel, addingState, editingState) },
            onSave = { draft, days -> saveForm(viewModel, editingState, addingState, draft, days) },
            onRemove = editing?.let { s -> { cancelSession(viewModel, s, addingState, editingState) } },
            error = rejection?.let { errorText(it.reason, ::str, it.dayOfWeek, dayNames) },
        )
    }

    // Confirm dialog for approving a class that clashes with something.
    conflictFor?.let { sessionId ->
        AlertDialog(
            onDismissRequest = { clearRejectionFromDialog(viewModel, conflictForState) },
            title = { conflictTitle(languageState) },
            text = { conflictBody(languageState) },
            confirmButton = { approveAnywayButton(viewModel, sessionId, conflictForState, languageState) },
            dismissButton = { cancelConflictButton(viewModel, conflictForState, languageState) },
        )
    }
}

// Accessors for the screen's state holders, shared by the list items and the form callbacks.
internal fun str(languageState: State<Language>, key: String) = StringResources.get(languageState.value, key)

/**
 * saveForm uses this read to choose between replacing the edited session and adding new ones.
 */
private fun editingOf(editingState: MutableState<ClassSession?>) = editingState.value

/**
 * Setting null closes the editor, unless adding is also true.
 */
internal fun setEditing(editingState: MutableState<ClassSession?>, value: ClassSession?) {
    editingState.value = value
}

/**
 * Only the editor callbacks and the add button change this flag.
 */
private fun setAdding(addingState: MutableState<Boolean>, value: Boolean) {
    addingState.value = value
}

/**
 * Setting null hides the approve-anyway dialog.
 */
internal fun setConflictFor(conflictForState: MutableState<String?>, value: String?) {
    conflictForState.value = value
}

/**
 * Called inside item lambdas, so the read is tracked by that item's composition.
 */
private fun selectedDayOf(selectedDayState: MutableState<Int>) = selectedDayState.value

/**
 * Writing here triggers recomposition of every reader of the holder, including the screen's
 * filtered class list.
 */
private fun setSelectedDay(selectedDayState: MutableState<Int>, value: Int) {
    selectedDayState.value = value
}

// Row of day chips: one per selectable day, showing the day name and its class count.
private fun LazyListScope.dayChipsItem(
    selectableDays: List<Int>,
    allClasses: List<ClassSession>,
    selectedDay: MutableState<Int>,
    dayNames: List<String>
) {
    // A single item holds the whole row, so every chip recomposes together when the selection
    // changes.
    item {
        // Unlike the LazyRow strip in the screen, this Row does not scroll. Each chip takes
        // weight(1f), so all days share the width equally.
        Row(
            Modifier
                .fillMaxWidth()
                .padding(top = 2.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Only selectable days get a chip. Non-schooldays never appear.
            selectableDays.forEach { day ->
                val selected = day == selectedDayOf(selectedDay)
                // The count spans all loaded classes for that weekday.
                val count = allClasses.count { it.dayOfWeek == day }
                // The selected chip uses the primary colour pair, and the others use
                // surfaceVariant.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(8.dp))
                        .background(
                            if (selected) MaterialTheme.colorScheme.primary
                            else MaterialTheme.colorScheme.surfaceVariant
                        )
                        .clickable { setSelectedDay(selectedDay, day) }
                        .padding(vertical = 6.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // getOrElse yields an empty name for a day outside 1..dayNames.size instead of
                    // throwing.
                    Text(
                        dayNames.getOrElse(day - 1) { "" },
                        color = if (selected) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp, fontWeight = FontWeight.SemiBold
                    )
                    // A day with no classes shows a dot instead of 0.
                    Text(
                        if (count > 0) "$count" else "·",
                        color = if (selected) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 10.sp
                    )
                }
            }
        }
    }
}

/**
 * Error colour, because without schooldays no class can be placed on any day.
 */
private fun LazyListScope.noSchoolDaysItem(language: State<Language>) {
    item {
        Text(
            text = str(language, "class_no_school_days"),
            color = MaterialTheme.colorScheme.error,
            fontSize = 13.sp,
            modifier = Modifier.padding(vertical = 12.dp)
        )
    }
}

/**
 * Heading for the day list. For example, selected day 3 reads dayNames[2].
 */
private fun LazyListScope.myClassesHeaderItem(
    dayNames: List<String>,
    language: State<Language>,
    selectedDay: MutableState<Int>
) {
    // An out-of-range selected day, such as the fallback 0, gives an empty name after the
    // separator.
    item {
        // The day part is looked up with getOrElse, so it is blank rather than a crash when the
        // selection has no name.
        SectionLabel("${str(language, "class_my_classes")} · ${dayNames.getOrElse(selectedDayOf(selectedDay) - 1) { "" }}")
    }
}

// Item builders, form callbacks and conflict-approval controls of the class timetable screen.
private fun LazyListScope.emptyStateItem(language: State<Language>) {
    // Title plus hint, shown only when the selected day has no classes.
    item {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = str(language, "class_empty"),
                fontWeight = FontWeight.SemiBold,
                color = MaterialTheme.colorScheme.onSurface
            )
            // Small gap between the two texts.
            Spacer(Modifier.height(4.dp))
            Text(
                text = str(language, "class_empty_hint"),
                fontSize = 13.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}

/**
 * Keys must be distinct across the whole LazyColumn. The review items use a "review-" prefixed
 * form of the same id, so a session that sits in both lists gets two different keys.
 */
private fun sessionKey(session: ClassSession): Any = session.id

/**
 * Opens the editor in add mode.
 */
private fun LazyListScope.addButtonItem(adding: MutableState<Boolean>, language: State<Language>) {
    item {
        // remember keeps one lambda instance across recompositions of this item, so the Button
        // sees an unchanged onClick.
        val onAdd = remember { { setAdding(adding, true) } }
        Button(onClick = onAdd, modifier = Modifier.fillMaxWidth()) {
            Text(text = str(language, "class_add"))
        }
    }
}

/**
 * Also clears the rejection, so the next time the editor opens it does not show an error from the
 * previous attempt.
 */
private fun closeForm(
    viewModel: ClassTimetableViewModel,
    adding: MutableState<Boolean>,
    editing: MutableState<ClassSession?>
) {
    setAdding(adding, false)
    setEditing(editing, null)
    viewModel.clearRejection()
}

/**
 * Closes the editor only on success. On failure the view model's rejection is set and the open
 * dialog shows it as its error.
 */
private fun saveForm(
    viewModel: ClassTimetableViewModel,
    editing: MutableState<ClassSession?>,
    adding: MutableState<Boolean>,
    draft: ClassSessionService.Draft,
    days: List<Int>
) {
    // An edited session is replaced by id, while adding may create one session per chosen day.
    val ok = if (editingOf(editing) != null) {
        // In edit mode the day chips replace rather than toggle, so days holds exactly one entry.
        // The save button never passes an empty list, so first() has an element.
        val single = draft.copy(dayOfWeek = days.first())
        // replaceId tells the view model which existing session the single draft replaces.
        viewModel.submit(single, replaceId = editingOf(editing)?.id)
    } else {
        // The draft already carries the earliest day. The full sorted list decides which days get
        // a copy.
        viewModel.submitForDays(draft, days)
    }
    // On failure both flags stay as they are, so the dialog stays open with the user's input
    // intact.
    if (ok) {
        setAdding(adding, false)
        setEditing(editing, null)
    }
}

/**
 * Removes the session being edited, and closes the editor only if the view model reports success.
 */
private fun cancelSession(
    viewModel: ClassTimetableViewModel,
    session: ClassSession,
    adding: MutableState<Boolean>,
    editing: MutableState<ClassSession?>
) {
    // On failure the editor stays open and shows the rejection the view model published.
    val ok = viewModel.cancel(session.id)
    if (ok) {
        setAdding(adding, false)
        setEditing(editing, null)
    }
}

/**
 * Closes the conflict dialog and drops the rejection, so the effect in the screen has nothing to
 * act on.
 */
private fun dismissConflict(viewModel: ClassTimetableViewModel, conflictFor: MutableState<String?>) {
    setConflictFor(conflictFor, null)
    viewModel.clearRejection()
}

/**
 * Dialog title slot content.
 */
@Composable
private fun conflictTitle(language: State<Language>) {
    Text(str(language, "class_error_conflict_title"))
}

/**
 * Dialog body slot content.
 */
@Composable
private fun conflictBody(language: State<Language>) {
    Text(str(language, "class_error_conflict"))
}

/**
 * Confirm button of the conflict dialog.
 */
@Composable
private fun approveAnywayButton(
    viewModel: ClassTimetableViewModel,
    sessionId: String,
    conflictFor: MutableState<String?>,
    language: State<Language>
) {
    // Keyed on viewModel and sessionId. The conflictFor holder is the same object for the screen's
    // lifetime, so it needs no key.
    val onConfirm = remember(viewModel, sessionId) {
        {
            // Approving with force set accepts the session despite the conflict, then the
            // dialog is closed by clearing conflictFor.
            viewModel.approve(sessionId, force = true)
            // The dialog closes whatever approve returns, because its result is not checked here.
            setConflictFor(conflictFor, null)
        }
    }
    // Label from the current language, which is read at each composition.
    TextButton(onConfirm) { Text(str(language, "class_approve_anyway")) }
}

/**
 * Dismiss button of the conflict dialog.
 */
@Composable
private fun cancelConflictButton(
    viewModel: ClassTimetableViewModel,
    conflictFor: MutableState<String?>,
    language: State<Language>
) {
    // Cancelling closes the dialog and clears the rejection, and leaves the session pending.
    val onDismiss = remember(viewModel) { { dismissConflict(viewModel, conflictFor) } }
    // The label composable is declared on RowScope because TextButton's content lambda runs in a
    // RowScope.
    TextButton(onDismiss) { cancelButtonLabel(language) }
}

/**
 * Used for onDismissRequest, that is a tap outside or the back action. It has the same effect as
 * the cancel button.
 */
private fun clearRejectionFromDialog(viewModel: ClassTimetableViewModel, conflictFor: MutableState<String?>) {
    conflictFor.value = null; viewModel.clearRejection()
}

/**
 * Cancel label used inside a TextButton's row.
 */
@Composable
private fun RowScope.cancelButtonLabel(language: State<Language>) { Text(str(language, "dialog_cancel")) }

/**
 * Maps a rejection reason to user text. NOT_A_SCHOOL_DAY and OUTSIDE_SCHOOL_HOURS are prefixed
 * with the day name when one can be found.
 */
private fun errorText(
    reason: ClassSessionService.Reason,
    str: (String) -> String,
    dayOfWeek: Int? = null,
    dayNames: List<String> = emptyList(),
): String {
    // For example, dayOfWeek 2 gives dayNames[1]. A null day, a day outside the list or the empty
    // default list all give null, and then the plain message is used.
    val day = dayOfWeek?.let { dayNames.getOrNull(it - 1) }
    // Any reason not listed below falls back to the generic key.
    return when (reason) {
        // Validation failure, not a timetable conflict.
        ClassSessionService.Reason.INVALID_INPUT -> str("class_error_invalid")
        // The key name is used as it stands.
        ClassSessionService.Reason.NOT_A_CLASS_DAY -> str("class_error_sunday")
        // For example, a day named "Tue" gives "Tue · " followed by the not-a-school-day text.
        ClassSessionService.Reason.NOT_A_SCHOOL_DAY ->
            if (day != null) "$day · ${str("class_error_not_school_day")}" else str("class_error_not_school_day")
        // Formatted the same way as the school-day case.
        ClassSessionService.Reason.OUTSIDE_SCHOOL_HOURS ->
            if (day != null) "$day · ${str("class_error_outside_hours")}" else str("class_error_outside_hours")
        // Text form of a clash. It appears in the editor, because a clash from an approval goes to
        // the confirm dialog instead.
        ClassSessionService.Reason.CONFLICTS -> str("class_error_conflict")
        // The session has already left the pending state, so approving or sending it back no
        // longer applies.
        ClassSessionService.Reason.INVALID_TRANSITION -> str("class_error_already_reviewed")
        else -> str("class_error_generic")
    }
}

/**
 * Section heading used for both the review queue and the day header.
 */
@Composable
private fun SectionLabel(text: String) {
    // The top padding adds space above the heading.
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
    // The when is used as an expression with no else branch, so it must cover every
    // ClassSessionStatus value. A new status will not compile until it is mapped here.
    val statusKey = when (session.status) {
        ClassSessionStatus.APPROVED -> "class_status_approved"
        ClassSessionStatus.NEEDS_CHANGES -> "class_status_needs_changes"
        ClassSessionStatus.AWAITING_APPROVAL -> "class_status_awaiting"
    }
    // Warning tone for clashes, lighter on the dark theme.
    val warn = if (isSystemInDarkTheme()) Color(0xFFFF7043) else Color(0xFFD84315)
    // A clashing card gets the warning colour at 12% alpha as its background. Any card opens the
    // editor for that session when tapped.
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
            // The title takes the remaining width, which pushes the status text to the right edge.
            Text(
                text = if (clashes) "⚠ ${session.title}" else session.title,
                color = if (clashes) warn else MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f),
            )
            // The status label resolved from statusKey.
            Text(str(statusKey), fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // For example, "Mon · 08:00–09:30 · 12B". The room segment is omitted when room is null.
        Text(
            text = "$dayLabel · ${timeLabel(session)}" +
                (session.room?.let { " · $it" } ?: ""),
            fontSize = 12.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Marks a session that is a pending edit of an approved class.
        if (pendingEdit) {
            Text(
                str("class_pending_edit_note"),
                fontSize = 11.sp,
                color = MaterialTheme.colorScheme.primary,
            )
        }
        // Shown when the session lies outside the profile's school hours.
        if (staleHours) {
            Text(
                str("class_stale_hours"),
                fontSize = 11.sp,
                color = MaterialTheme.colorScheme.error,
            )
        }
    }
}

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
    // Review cards use primaryContainer to stand apart from the surfaceVariant class cards.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(MaterialTheme.colorScheme.primaryContainer)
            .padding(12.dp),
    ) {
        // The title has no clash marker here, because clash styling applies only to the day list.
        Text(session.title, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.onPrimaryContainer)
        // Same day, time and optional room line as ClassCard, built with orEmpty instead of an
        // elvis operator.
        Text(
            "$dayLabel · ${timeLabel(session)}${session.room?.let { " · $it" }.orEmpty()}",
            fontSize = 12.sp, color = MaterialTheme.colorScheme.onPrimaryContainer,
        )
        // Tells the reviewer that approving replaces the already approved version.
        if (isEditOfApproved) {
            Text(
                str("class_pending_edit_note"),
                fontSize = 11.sp, color = MaterialTheme.colorScheme.onPrimaryContainer,
            )
        }
        // Holds the non-conflict rejection for this card only, and is null for every other card.
        if (error != null) {
            Text(
                error,
                modifier = Modifier.padding(top = 6.dp),
                fontSize = 12.sp,
                color = MaterialTheme.colorScheme.error,
                fontWeight = FontWeight.SemiBold,
            )
        }
        // The two buttons split the row equally through weight(1f).
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Approve, with the outcome handled by the screen's onApprove.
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

/**
 * Editor dialog for adding or editing a class. Field state is owned here, and the confirm button
 * and content only receive the holders. schoolWindow returns a day's window as a pair of minutes
 * since midnight, or null when the day has none.
 */
@Composable
private fun ClassEditorDialog(existing: ClassSession?, selectableDays: List<Int>, defaultDay: Int, dayNames: List<String>, schoolWindow: (Int) -> Pair<Int, Int>?, str: (String) -> String, onDismiss: () -> Unit, onSave: (ClassSessionService.Draft, targetDays: List<Int>) -> Unit, onRemove: (() -> Unit)?, error: String?) {
    // Needed to construct the TimePickerDialog instances opened from the content.
    val context = LocalContext.current
    // Adding (existing == null) may mark the class across several of the
    // selectable days at once; editing one class stays single-day.
    val initialDay = existing?.dayOfWeek
        ?: defaultDay.takeIf { it in selectableDays }
        ?: selectableDays.firstOrNull() ?: 1
    // The window of the starting day seeds the default times for a new class.
    val window = schoolWindow(initialDay)
    // Every field is remembered with existing as the key, so opening the editor for a different
    // session resets all fields.
    val title = remember(existing) { mutableStateOf(existing?.title ?: "") }
    val room = remember(existing) { mutableStateOf(existing?.room ?: "") }
    // Only adding allows several days. Editing replaces the day instead of toggling it.
    val multiDay = existing == null
    // Starts with one day, so an untouched form always has a day to save.
    val days = remember(existing) { mutableStateOf(listOf(initialDay)) }
    // Set only by the save button. It turns on the pick-a-day message.
    val noDayPicked = remember(existing) { mutableStateOf(false) }
    // Minutes are split into hour and minute. A window of (480, 900) starts a new class at 8:00,
    // and a null window falls back to 8:00.
    val startH = remember(existing) { mutableStateOf(existing?.startHour ?: (window?.first?.div(60) ?: 8)) }
    val startM = remember(existing) { mutableStateOf(existing?.startMinute ?: (window?.first?.rem(60) ?: 0)) }
    // The default end is one hour after the window start, capped at the window end. (480, 900)
    // gives 540, which is 9:00, while (480, 510) gives 8:30. A null window gives 9:00.
    val endH = remember(existing) { mutableStateOf(existing?.endHour ?: (window?.let { minOf(it.first + 60, it.second) }?.div(60) ?: 9)) }
    val endM = remember(existing) { mutableStateOf(existing?.endMinute ?: (window?.let { minOf(it.first + 60, it.second) }?.rem(60) ?: 0)) }
    // Save and remove or cancel go into the confirm and dismiss slots. The title switches between
    // the add and edit keys.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            ClassEditorSaveButton(days, noDayPicked, onSave, title, room, startH, startM, endH, endM, str)
        },
        dismissButton = {
            ClassEditorActions(onRemove, onDismiss, str)
        },
        title = { Text(str(if (existing == null) "class_add" else "class_edit")) },
        text = {
            ClassEditorDialogContent(title, room, str, multiDay, selectableDays, error, dayNames, days, noDayPicked, context, startH, startM, endH, endM, schoolWindow)
        },
    )
}

/**
 * The dialog's confirm button. An empty day selection never reaches onSave: the dialog stays open
 * and shows the pick-a-day message. Otherwise the draft carries the earliest day and the sorted
 * days go alongside it; for example, days 5, 1, 3 give dayOfWeek 1 and [1, 3, 5].
 */
@Composable
private fun ClassEditorSaveButton(
    days: MutableState<List<Int>>,
    noDayPicked: MutableState<Boolean>,
    onSave: (ClassSessionService.Draft, targetDays: List<Int>) -> Unit,
    title: MutableState<String>,
    room: MutableState<String>,
    startH: MutableState<Int>,
    startM: MutableState<Int>,
    endH: MutableState<Int>,
    endM: MutableState<Int>,
    str: (String) -> String,
) {
    // The current values of every holder are read at click time, so the draft reflects the latest
    // edits.
    TextButton(onClick = {
        if (days.value.isEmpty()) {
            // Cleared again as soon as any day chip is tapped.
            noDayPicked.value = true
        } else {
            // The sort fixes the order of the target days no matter in which order the chips were
            // tapped.
            val ordered = days.value.sorted()
            onSave(
                ClassSessionService.Draft(
                    title = title.value,
                    room = room.value,
                    dayOfWeek = ordered.first(),
                    startHour = startH.value,
                    startMinute = startM.value,
                    endHour = endH.value,
                    endMinute = endM.value,
                ),
                ordered,
            )
        }
    }) { Text(str("dialog_save")) }
}

/**
 * Opens a 24-hour time picker at the given time and passes the chosen hour and minute to onPicked.
 */
private fun pickTime(context: Context, hour: Int, minute: Int, onPicked: (Int, Int) -> Unit) {
    TimePickerDialog(context, { _, h, m -> onPicked(h, m) }, hour, minute, true).show()
}

// Content of the class editor dialog: the title and room fields, the day picker,
// the start and end time buttons, the school window lines and the error text.
@Composable
private fun ClassEditorDialogContent(
    titleDelegate: MutableState<String>,
    roomDelegate: MutableState<String>,
    str: (String) -> String,
    multiDay: Boolean,
    selectableDays: List<Int>,
    error: String?,
    dayNames: List<String>,
    daysDelegate: MutableState<List<Int>>,
    noDayPickedDelegate: MutableState<Boolean>,
    context: Context,
    startHDelegate: MutableState<Int>,
    startMDelegate: MutableState<Int>,
    endHDelegate: MutableState<Int>,
    endMDelegate: MutableState<Int>,
    schoolWindow: (Int) -> Pair<Int, Int>?,
) {
    // The delegates write straight into the holders owned by ClassEditorDialog, so the save button
    // sees every change.
    var title by titleDelegate
    var room by roomDelegate
    var days by daysDelegate
    var noDayPicked by noDayPickedDelegate
    var startH by startHDelegate
    var startM by startMDelegate
    var endH by endHDelegate
    var endM by endMDelegate

    // Vertical order: text fields, day picker, time buttons, school window lines, then the error.
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The remembered lambda is rebuilt only if a different holder is passed.
        OutlinedTextField(
            value = title,
            onValueChange = remember(titleDelegate) { { title = it } },
            label = { Text(str("class_field_title")) },
            singleLine = true,
        )
        // The room is saved as typed. An empty field is not turned into null here.
        OutlinedTextField(
            value = room,
            onValueChange = remember(roomDelegate) { { room = it } },
            label = { Text(str("class_field_room")) },
            singleLine = true,
        )

        // Plural label when several days may be chosen, singular when editing.
        Text(
            text = str(if (multiDay) "class_field_days" else "class_field_day"),
            fontSize = 12.sp,
        )
        // Without schooldays the chip row below is empty, so this notice explains why.
        if (selectableDays.isEmpty()) {
            Text(
                text = str("class_no_school_days"),
                fontSize = 12.sp,
                color = MaterialTheme.colorScheme.error,
            )
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // One chip per selectable day. A chip's tap handler is remembered per day and
            // selection state.
            for (d in selectableDays) {
                val name = dayNames.getOrElse(d - 1) { "" }
                // Membership is checked against the current list, so the chip's colour follows
                // every toggle.
                val selected = d in days
                Text(
                    text = name,
                    modifier = Modifier
                        .clip(RoundedCornerShape(6.dp))
                        .background(
                            if (selected) MaterialTheme.colorScheme.primary
                            else MaterialTheme.colorScheme.surfaceVariant
                        )
                        .clickable(
                            onClick = remember(daysDelegate, multiDay, d, selected, noDayPickedDelegate) {
                                {
                                    // In add mode a tap toggles membership: [1] and a tap on 3
                                    // give [1, 3], then a tap on 1 gives [3], and a tap on 3 again
                                    // gives []. In edit mode the tapped day replaces the single
                                    // entry.
                                    days = when {
                                        multiDay && selected -> days - d
                                        multiDay -> days + d
                                        else -> listOf(d)
                                    }
                                    // Any tap clears the pick-a-day message, even one that leaves
                                    // the list empty. Save sets it again in that case.
                                    noDayPicked = false
                                }
                            }
                        )
                        .padding(horizontal = 7.dp, vertical = 5.dp),
                    fontSize = 11.sp,
                    color = if (selected) MaterialTheme.colorScheme.onPrimary
                            else MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        // The hint appears only once more than one day is selected.
        if (multiDay && days.size > 1) {
            Text(
                text = str("class_days_hint"),
                fontSize = 11.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // Start and end time buttons; each opens a time picker
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // The picker opens at the current start time in 24-hour mode. Its callback writes back
            // to both holders.
            TextButton(
                onClick = remember(context, startHDelegate, startMDelegate) {
                    { TimePickerDialog(context, { _, h, min -> startH = h; startM = min }, startH, startM, true).show() }
                }
            ) {
                // Zero-padded, so 8 and 5 read "08:05".
                Text(str("class_field_start") + ": " +
                    "%02d:%02d".format(startH, startM))
            }
            // The end time is edited the same way as the start time.
            TextButton(
                onClick = remember(context, endHDelegate, endMDelegate) {
                    { TimePickerDialog(context, { _, h, min -> endH = h; endM = min }, endH, endM, true).show() }
                }
            ) {
                Text(str("class_field_end") + ": " +
                    "%02d:%02d".format(endH, endM))
            }
        }

        // Sorted so the window lines appear in weekday order.
        val chosenDays = days.sorted()
        // Days without a school window are dropped, so they get no line.
        val windows = chosenDays.mapNotNull { d ->
            schoolWindow(d)?.let { d to it }
        }
        for ((d, win) in windows) {
            val (start, end) = win
            val dayName = dayNames.getOrElse(d - 1) { "" }
            val windowLabel = str("class_school_window")
            // For example, 480 minutes gives "08:00", and 930 gives "15:30".
            val startText = "%02d:%02d".format(start / 60, start % 60)
            val endText = "%02d:%02d".format(end / 60, end % 60)
            Text(
                text = "$dayName · $windowLabel $startText–$endText",
                fontSize = 11.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

        // The pick-a-day message takes precedence over any rejection from the view model.
        val effectiveError = when {
            noDayPicked -> str("class_error_pick_day")
            else -> error
        }
        // Nothing is shown when there is neither a missing day nor a rejection.
        if (effectiveError != null) {
            Text(
                text = effectiveError,
                fontSize = 12.sp,
                color = MaterialTheme.colorScheme.error,
            )
        }
    }
}

// Action row of the class editor dialog: the remove button with its confirmation dialog,
// and the dismiss button.
@Composable
private fun ClassEditorActions(
    onRemove: (() -> Unit)?,
    onDismiss: () -> Unit,
    str: (String) -> String
) {
    // The remove controls come first, followed by the cancel button.
    Row(verticalAlignment = Alignment.CenterVertically) {
        // onRemove is non-null only for an existing session, so add mode shows just the cancel
        // button.
        if (onRemove != null) {
            // Local to this composable. It controls the nested confirm dialog.
            var confirming by remember { mutableStateOf(false) }
            TextButton(onClick = { confirming = true }) {
                Text(str("class_remove"), color = MaterialTheme.colorScheme.error)
            }
            if (confirming) {
                // Closes the confirm dialog before calling onRemove. Whether the editor then
                // closes depends on cancelSession's result.
                AlertDialog(
                    onDismissRequest = { confirming = false },
                    confirmButton = {
                        TextButton(onClick = {
                            confirming = false
                            onRemove()
                        }) {
                            Text(str("class_remove"), color = MaterialTheme.colorScheme.error)
                        }
                    },
                    dismissButton = {
                        TextButton(onClick = { confirming = false }) { ClassEditorCancelText(str) }
                    },
                    title = { Text(str("class_remove_confirm_title")) },
                    text = { Text(str("class_remove_confirm")) }
                )
            }
            // Space between remove and cancel, added only when remove is present.
            Spacer(Modifier.width(4.dp))
        }
        // Closes the editor through onDismiss, which also clears the rejection.
        TextButton(onClick = onDismiss) { ClassEditorCancelTextSecond(str) }
    }
}

// Label content for the class editor dialog's cancel text buttons.
@Composable
private fun RowScope.ClassEditorCancelText(str: (String) -> String) {
    // Label of the cancel button in the remove confirmation.
    Text(str("dialog_cancel"))
}

@Composable
private fun RowScope.ClassEditorCancelTextSecond(str: (String) -> String) {
    // Label of the editor's own cancel button.
    Text(str("dialog_cancel"))
}
