/*
 * Builds the rows of the class timetable list in a lazy list scope and connects their buttons to
 * the view model and to Compose state holders owned by the caller. Rows are emitted in a fixed
 * order: an optional review queue, the day tabs (or a no-days message), a label for the selected
 * day, that day's class cards or an empty message, and an add button. Approving a pending session
 * writes its result into shared state (an error pair or a conflict id). Later recompositions read
 * that state back, so feedback appears under the card it belongs to. Editing and adding only set
 * state flags; the view model is called directly for approve, reject and delete.
 */
package com.draneren.smarttimetable.ui.screens.school

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.draneren.smarttimetable.data.model.ChildProfile
import com.draneren.smarttimetable.data.model.ClassSession
import com.draneren.smarttimetable.data.school.ClassSessionService
import com.draneren.smarttimetable.util.Language
import com.draneren.smarttimetable.util.StringResources

/**
 * Takes no arguments and has an empty body, so calling it has no effect.
 */
internal fun noOp() {
}

// Accessors for the screen's delegated state holders.
private fun isDarkModeOf(isDarkModeDelegate: androidx.compose.runtime.State<Boolean>) = isDarkModeDelegate.value

private fun languageOf(languageDelegate: androidx.compose.runtime.State<com.draneren.smarttimetable.util.Language>) = languageDelegate.value

private fun editUnlockedOf(editUnlockedDelegate: androidx.compose.runtime.State<Boolean>) = editUnlockedDelegate.value

private fun profileOf(profileDelegate: androidx.compose.runtime.State<ChildProfile>) = profileDelegate.value

private fun rejectionOf(rejectionDelegate: androidx.compose.runtime.State<com.draneren.smarttimetable.data.school.ClassSessionService.Outcome.Rejected?>) = rejectionDelegate.value

/**
 * Looks up the key in StringResources for the current language. Because the State is read during
 * composition, the text is recomposed when the language changes.
 */
internal fun str(languageDelegate: androidx.compose.runtime.State<com.draneren.smarttimetable.util.Language>, key: String) = StringResources.get(languageOf(languageDelegate), key)

private fun editingOf(editingDelegate: androidx.compose.runtime.MutableState<com.draneren.smarttimetable.data.model.ClassSession?>) = editingDelegate.value

/**
 * Passing null clears the session being edited; a non-null value replaces any earlier one.
 */
internal fun setEditing(editingDelegate: androidx.compose.runtime.MutableState<com.draneren.smarttimetable.data.model.ClassSession?>, value: com.draneren.smarttimetable.data.model.ClassSession?) {
    editingDelegate.value = value
}

private fun addingOf(addingDelegate: androidx.compose.runtime.MutableState<Boolean>) = addingDelegate.value

private fun setAdding(addingDelegate: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    addingDelegate.value = value
}

private fun conflictForOf(conflictForDelegate: androidx.compose.runtime.MutableState<String?>) = conflictForDelegate.value

/**
 * Holds at most one session id, so marking a new conflict replaces the previous one.
 */
internal fun setConflictFor(conflictForDelegate: androidx.compose.runtime.MutableState<String?>, value: String?) {
    conflictForDelegate.value = value
}

/**
 * The pair is (session id, reason). Only one pair is held, so at most one review card shows an
 * error at a time.
 */
internal fun approveErrorOf(approveErrorDelegate: androidx.compose.runtime.MutableState<Pair<String, com.draneren.smarttimetable.data.school.ClassSessionService.Reason>?>) = approveErrorDelegate.value

internal fun setApproveError(approveErrorDelegate: androidx.compose.runtime.MutableState<Pair<String, com.draneren.smarttimetable.data.school.ClassSessionService.Reason>?>, value: Pair<String, com.draneren.smarttimetable.data.school.ClassSessionService.Reason>?) {
    approveErrorDelegate.value = value
}

/**
 * The stored day may not be among the selectable days; the tab row below falls back when it is
 * not.
 */
private fun selectedDayOf(selectedDayDelegate: androidx.compose.runtime.MutableState<Int>) = selectedDayDelegate.value

private fun setSelectedDay(selectedDayDelegate: androidx.compose.runtime.MutableState<Int>, value: Int) {
    selectedDayDelegate.value = value
}

// Rows of the timetable list: review queue, day tabs, the selected day's classes and the add button.
internal fun LazyListScope.classTimetableItems(
    pending: List<ClassSession>,
    selectableDays: List<Int>,
    classes: List<ClassSession>,
    editUnlockedDelegate: State<Boolean>,
    languageDelegate: State<Language>,
    dayNames: List<String>,
    viewModel: ClassTimetableViewModel,
    approveErrorDelegate: MutableState<Pair<String, ClassSessionService.Reason>?>,
    conflictForDelegate: MutableState<String?>,
    allClasses: List<ClassSession>,
    selectedDayDelegate: MutableState<Int>,
    clashingIds: Set<String>,
    editingDelegate: MutableState<ClassSession?>,
    addingDelegate: MutableState<Boolean>,
) {
            // Review rows appear only when editing is unlocked and there is something pending.
            // While locked, the approve and reject buttons are never composed.
            if (editUnlockedOf(editUnlockedDelegate) && pending.isNotEmpty()) {
                item {
                    // Appends the queue size to the label, e.g. three pending sessions give
                    // "<label> · 3".
                    SectionLabel(str(languageDelegate, "class_review_section") + " · " + pending.size)
                }
                item {
                    Text(
                        text = str(languageDelegate, "class_review_not_secured"),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(10.dp))
                            .background(MaterialTheme.colorScheme.surfaceVariant)
                            .padding(10.dp),
                    )
                }
                // The "review_" prefix keeps these keys distinct from the plain ids used for the
                // day's class cards further down. A lazy list does not accept the same key twice,
                // and a session could otherwise appear in both lists.
                items(pending, key = { "review_" + it.id }) { session ->
                    val s = session
                    // Here the conflict highlight comes from the session's stored review status,
                    // not from clashingIds as it does for planned cards.
                    ClassSessionCard(
                        session = s,
                        dayNames = dayNames,
                        conflictReason = s.reviewStatus == SESSION_REVIEW_CONFLICT,
                        modifier = Modifier.animateItem(),
                        actions = {
                            Button(
                                onClick = {
                                    when (val outcome = viewModel.approve(s)) {
                                        is ClassSessionService.Outcome.Approved -> {
                                            // A successful approval clears both the error and the
                                            // conflict marker, whichever session they belonged to.
                                            approveErrorDelegate.value = null
                                            conflictForDelegate.value = null
                                        }
                                        is ClassSessionService.Outcome.ConflictNeedsAck -> {
                                            // Only records which session needs acknowledgement;
                                            // any existing error pair is left as it is.
                                            conflictForDelegate.value = s.id
                                        }
                                        is ClassSessionService.Outcome.Error -> {
                                            // Stores this session's id together with the reason,
                                            // replacing an error recorded for any other session.
                                            approveErrorDelegate.value = s.id to outcome.reason
                                        }
                                        else -> {}
                                    }
                                },
                                modifier = Modifier.height(34.dp),
                            ) {
                                // Any outcome subtype other than the three handled leaves both
                                // states unchanged.
                                Text(
                                    text = str(languageDelegate, "class_approve"),
                                    fontSize = 12.sp,
                                )
                            }
                            OutlinedButton(
                                onClick = { viewModel.reject(s) },
                                modifier = Modifier.height(34.dp),
                            ) {
                                Text(
                                    text = str(languageDelegate, "class_reject"),
                                    fontSize = 12.sp,
                                )
                            }
                        },
                    )
                    // Shown in the same item as the card, and only when the stored error's id
                    // matches this session.
                    if (approveErrorDelegate.value?.component1() == s.id) {
                        Text(
                            text = str(languageDelegate, when (approveErrorDelegate.value?.component2()) {
                                ClassSessionService.Reason.TIME_INCOMPLETE -> "class_err_time_incomplete"
                                ClassSessionService.Reason.NO_DAY_SELECTED -> "class_err_no_day"
                                ClassSessionService.Reason.NOT_PENDING_REVIEW -> "class_err_not_pending"
                                else -> "class_err_time_incomplete"
                            }),
                            color = MaterialTheme.colorScheme.error,
                            fontSize = 12.sp,
                            modifier = Modifier.animateItem(),
                        )
                    }
                }
            }
            // This item is emitted even with no selectable days; it then composes nothing.
            item {
                if (selectableDays.isNotEmpty()) {
                    // Tab badges count only planned sessions across allClasses, not just the
                    // classes passed in for the current day.
                    DayTabRow(
                        days = selectableDays,
                        selectedDay = run {
                            val days = selectableDays
                            val cur = selectedDayDelegate.value
                            // If the stored day is not selectable, the first selectable day is
                            // highlighted. For example, stored 6 with days [0, 1, 2, 3, 4]
                            // highlights 0. The state itself is not changed here.
                            if (cur in days) cur else days[0]
                        },
                        dayNames = dayNames,
                        classesOnDay = { d -> allClasses.count { it.isPlanned && it.day == d } },
                        onSelect = { d -> selectedDayDelegate.value = d },
                    )
                }
            }
            // Replaces the tab row when no day can be chosen.
            if (selectableDays.isEmpty()) {
                item {
                    Text(
                        text = str(languageDelegate, "class_no_days"),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp,
                    )
                }
            }
            item {
                // Reads the stored day directly, not the fallback computed for the tab row.
                val sel = selectedDayDelegate.value
                SectionLabel(when {
                    dayNames.isEmpty() -> str(languageDelegate, "day_this_day")
                    // Indexes the names by day number. For example, day 2 with five names gives
                    // dayNames[2], while day 7 falls through to the generic text.
                    sel in dayNames.indices -> dayNames[sel]
                    else -> str(languageDelegate, "day_this_day")
                })
            }
            // The classes list is shown exactly as passed in; when it is empty, a placeholder row
            // is shown instead of cards.
            if (classes.isEmpty()) {
                item {
                    Text(
                        text = str(languageDelegate, "class_empty_day"),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 8.dp),
                    )
                }
            } else {
                // Keys are bare session ids; they stay unique as long as ids within classes are
                // unique.
                items(classes, key = { it.id }) { c ->
                    val session = c
                    // Clash highlighting uses the clashingIds set supplied by the caller. Edit
                    // only stores the session in editing state, while delete calls deletePlanned
                    // at once with no confirmation step here.
                    ClassSessionCard(
                        session = session,
                        dayNames = dayNames,
                        conflictReason = clashingIds.contains(session.id),
                        modifier = Modifier.animateItem(),
                        actions = {
                            OutlinedButton(
                                onClick = { editingDelegate.value = session },
                                modifier = Modifier.height(34.dp),
                            ) {
                                Text(
                                    text = str(languageDelegate, "edit"),
                                    fontSize = 12.sp,
                                )
                            }
                            OutlinedButton(
                                onClick = { viewModel.deletePlanned(session) },
                                modifier = Modifier.height(34.dp),
                            ) {
                                Text(
                                    text = str(languageDelegate, "delete"),
                                    fontSize = 12.sp,
                                )
                            }
                        },
                    )
                }
            }
            // Always the last row. It only sets the adding flag to true; nothing in this list
            // resets it.
            item {
                OutlinedButton(
                    onClick = { addingDelegate.value = true },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(str(languageDelegate, "class_add"))
                }
            }
        }
