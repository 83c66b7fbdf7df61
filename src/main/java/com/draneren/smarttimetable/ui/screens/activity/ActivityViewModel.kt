/*
 * Keeps the form for adding or editing one timetable activity as separate state flows that the UI
 * writes through the update and toggle methods. loadActivity fills the form from a stored activity
 * and records its id and recurring group id; without that call, save and check treat the form as a
 * new activity. checkConflicts and saveActivity both build an Activity from the current form, test
 * it against the profile's other activities on each day that applies, then ask
 * ActivityGroupReconciler for a plan of additions, updates and removals. The repository applies
 * the plan, and reminders are then cancelled or rescheduled to match it. deleteActivity acts only
 * after loadActivity has set the editing id.
 */
package com.draneren.smarttimetable.ui.screens.activity

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.draneren.smarttimetable.data.activity.ActivityGroupReconciler
import com.draneren.smarttimetable.data.local.JsonStorage
import com.draneren.smarttimetable.data.model.Activity
import com.draneren.smarttimetable.data.repository.TimetableRepository
import com.draneren.smarttimetable.util.Conflict
import com.draneren.smarttimetable.util.ConflictDetector
import com.draneren.smarttimetable.util.ReminderScheduler
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * ActivityViewModel — manages state for adding/editing an activity.
 * Supports conflict detection and recurring activities.
 */
class ActivityViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Nothing is cached here: each method reads the profile again through getProfile, so it sees
     * the current stored state.
     */
    private val repository = TimetableRepository(JsonStorage(application))
    private val reminderScheduler = ReminderScheduler(application)
    private val conflictDetector = ConflictDetector()

    // Editing state
    private var editingActivityId: String? = null
    /**
     * Both ids stay null for a new activity and are set only by loadActivity. buildActivity reuses
     * them as the activity id and recurringGroupId.
     */
    private var editingGroupId: String? = null

    // Form state
    private val _title = MutableStateFlow("")
    val title: StateFlow<String> = _title

    /**
     * A new form starts as category PLAY, from 8:00 to 9:00, on day 1.
     */
    private val _category = MutableStateFlow(com.draneren.smarttimetable.data.model.Category.PLAY)
    val category: StateFlow<com.draneren.smarttimetable.data.model.Category> = _category

    private val _subject = MutableStateFlow("")
    val subject: StateFlow<String> = _subject

    // Free-form notes
    private val _notes = MutableStateFlow("")
    val notes: StateFlow<String> = _notes

    private val _startHour = MutableStateFlow(8)
    val startHour: StateFlow<Int> = _startHour

    private val _startMinute = MutableStateFlow(0)
    val startMinute: StateFlow<Int> = _startMinute

    private val _endHour = MutableStateFlow(9)
    val endHour: StateFlow<Int> = _endHour

    private val _endMinute = MutableStateFlow(0)
    val endMinute: StateFlow<Int> = _endMinute

    /**
     * selectedDays starts empty and is filled only once updateDayOfWeek, toggleRecurring,
     * toggleSelectedDay or loadActivity runs.
     */
    private val _dayOfWeek = MutableStateFlow(1)
    val dayOfWeek: StateFlow<Int> = _dayOfWeek

    private val _reminderEnabled = MutableStateFlow(false)
    val reminderEnabled: StateFlow<Boolean> = _reminderEnabled

    // Time-locked toggle
    private val _timeLocked = MutableStateFlow(false)
    val timeLocked: StateFlow<Boolean> = _timeLocked

    // Recurring fields
    private val _selectedDays = MutableStateFlow<Set<Int>>(emptySet())
    val selectedDays: StateFlow<Set<Int>> = _selectedDays

    private val _isRecurring = MutableStateFlow(false)
    val isRecurring: StateFlow<Boolean> = _isRecurring

    // Conflict state
    private val _conflicts = MutableStateFlow<List<Conflict>>(emptyList())
    val conflicts: StateFlow<List<Conflict>> = _conflicts

    // Original day before editing
    private val _originalDayOfWeek = MutableStateFlow<Int?>(null)
    /**
     * Set only by loadActivity and never read in this class; it is only exposed to observers.
     */
    val originalDayOfWeek: StateFlow<Int?> = _originalDayOfWeek

    fun updateTitle(value: String) { _title.value = value }
    fun updateCategory(value: com.draneren.smarttimetable.data.model.Category) { _category.value = value }
    fun updateSubject(value: String) { _subject.value = value }
    fun updateNotes(value: String) { _notes.value = value }
    fun updateStartTime(hour: Int, minute: Int) {
        _startHour.value = hour
        _startMinute.value = minute
    }
    fun updateEndTime(hour: Int, minute: Int) {
        _endHour.value = hour
        _endMinute.value = minute
    }
    /**
     * In single mode the selected set follows the chosen day. In recurring mode it is left alone:
     * with recurring days {1, 3}, picking day 5 still leaves {1, 3}.
     */
    fun updateDayOfWeek(value: Int) {
        _dayOfWeek.value = value
        if (!_isRecurring.value) {
            _selectedDays.value = setOf(value)
        }
    }
    fun updateReminderEnabled(value: Boolean) { _reminderEnabled.value = value }
    fun updateTimeLocked(value: Boolean) { _timeLocked.value = value }

    /**
     * Enabling seeds the set with the current day if it is empty. Disabling keeps the set as it
     * is, so several days can remain selected while isRecurring is false, and saveActivity passes
     * both to the reconciler.
     */
    fun toggleRecurring(enabled: Boolean) {
        _isRecurring.value = enabled
        if (enabled && _selectedDays.value.isEmpty()) {
            _selectedDays.value = setOf(_dayOfWeek.value)
        }
    }

    /**
     * The last remaining day cannot be removed: toggling 2 on {2} keeps {2}, while toggling 2 on
     * {2, 4} gives {4}.
     */
    fun toggleSelectedDay(day: Int) {
        val current = _selectedDays.value.toMutableSet()
        if (current.contains(day)) {
            if (current.size > 1) current.remove(day)
        } else {
            current.add(day)
        }
        _selectedDays.value = current
    }

    /** Returns the profile's display name, or empty string if not found. */
    fun getProfileName(profileId: String): String =
        repository.getProfile(profileId)?.name ?: ""

    /** Load an existing activity for editing. */
    fun loadActivity(profileId: String, activityId: String) {
        // If the profile or the activity is missing, this returns without changing the form or the
        // editing ids.
        val profile = repository.getProfile(profileId) ?: return
        val activity = profile.activities.find { it.id == activityId } ?: return
        editingActivityId = activity.id
        editingGroupId = activity.recurringGroupId
        _title.value = activity.title
        _category.value = activity.category
        _subject.value = activity.subject ?: ""
        _notes.value = activity.notes ?: ""
        _startHour.value = activity.startHour
        _startMinute.value = activity.startMinute
        _endHour.value = activity.endHour
        _endMinute.value = activity.endMinute
        _dayOfWeek.value = activity.dayOfWeek
        // Store the original day
        _originalDayOfWeek.value = activity.dayOfWeek
        _reminderEnabled.value = activity.reminderEnabled
        _timeLocked.value = activity.timeLocked
        // Recurrence is inferred from the group id. The days come from every activity in the
        // profile that shares the group: members on days 1, 3 and 5 give {1, 3, 5}.
        _isRecurring.value = activity.recurringGroupId != null
        _selectedDays.value = if (activity.recurringGroupId != null) {
            profile.activities
                .filter { it.recurringGroupId == activity.recurringGroupId }
                .map { it.dayOfWeek }
                .toSet()
        } else {
            setOf(activity.dayOfWeek)
        }
    }

    /**
     * Check for conflicts with the current activity settings.
     * For recurring activities, check ALL selected days.
     */
    fun checkConflicts(profileId: String): List<Conflict> {
        val profile = repository.getProfile(profileId) ?: return emptyList()
        val activityToCheck = buildActivity()

        // Exclude the activity being edited (and its recurring group, as resolved by
        // the reconciler) from conflict checking.
        val allConflicts = mutableListOf<Conflict>()
        // Recurring mode checks every selected day. Otherwise only dayOfWeek is checked, even if
        // selectedDays holds more days.
        val daysToCheck = if (_isRecurring.value) _selectedDays.value.toList() else listOf(_dayOfWeek.value)
        // Removes the edited activity and the group members chosen by the reconciler, so an edit
        // never conflicts with its own copies.
        val excludedIds = ActivityGroupReconciler.selfIds(profile.activities, editingActivityId, editingGroupId)
        val otherActivities = profile.activities.filter { it.id !in excludedIds }
        for (day in daysToCheck) {
            // Each day uses a copy with the same id, title and times, differing only in dayOfWeek.
            val dayActivity = activityToCheck.copy(dayOfWeek = day)
            allConflicts.addAll(conflictDetector.findConflicts(dayActivity, otherActivities, editingActivityId))
        }

        // An existing activity that clashes on two selected days is reported once. The list is
        // stored so getConflictMessage can format it later.
        val uniqueConflicts = allConflicts.distinctBy { it.existingActivity.id }
        _conflicts.value = uniqueConflicts
        return uniqueConflicts
    }

    /**
     * Formats whatever the last checkConflicts stored, which is empty before any check has run.
     */
    fun getConflictMessage(): String = conflictDetector.formatConflictMessage(_conflicts.value)

    /** Save the activity (add new or update existing). */
    fun saveActivity(profileId: String, forceOverride: Boolean = false): SaveResult {
        // The title check comes first, so a blank title returns EMPTY_TITLE without running
        // conflict detection or writing anything.
        if (title.value.isBlank()) return SaveResult.EMPTY_TITLE

        // forceOverride skips the check, and the list from the last check stays in conflicts.
        if (!forceOverride) {
            val conflicts = checkConflicts(profileId)
            if (conflicts.isNotEmpty()) return SaveResult.HAS_CONFLICTS
        }

        val activity = buildActivity()
        // If the profile is missing, the plan is built against an empty list of existing
        // activities.
        val profile = repository.getProfile(profileId)
        val plan = ActivityGroupReconciler.plan(
            existing = profile?.activities ?: emptyList(),
            base = activity,
            desiredDays = _selectedDays.value,
            isRecurring = _isRecurring.value,
            editingActivityId = editingActivityId,
            editingGroupId = editingGroupId
        )

        // Reminders are updated only after the repository has applied the plan.
        repository.applyActivityPlan(profileId, plan)
        for (activity in plan.toRemove) reminderScheduler.cancelReminder(activity)
        for (activity in plan.toAdd + plan.toUpdate) {
            // Cancel first so a reminder scheduled before the edit can't double-fire.
            reminderScheduler.cancelReminder(activity)
            if (activity.reminderEnabled) reminderScheduler.scheduleReminder(activity, activity.dayOfWeek)
        }

        return SaveResult.SUCCESS
    }

    /** Delete the current activity or entire recurring group. */
    fun deleteActivity(profileId: String, deleteAllRecurring: Boolean = false) {
        // Does nothing unless loadActivity has set the editing id.
        val activityId = editingActivityId ?: return
        val profile = repository.getProfile(profileId) ?: return
        val activity = profile.activities.find { it.id == activityId }
        // The edited activity's reminder is cancelled in both branches, before a single delete or
        // a group delete.
        if (activity != null) reminderScheduler.cancelReminder(activity)

        if (deleteAllRecurring && editingGroupId != null) {
            // Cancel the reminder of every activity in the group before deleting it.
            profile.activities.filter { it.recurringGroupId == editingGroupId }
                .forEach { reminderScheduler.cancelReminder(it) }
            repository.deleteRecurringGroup(profileId, editingGroupId!!)
        } else {
            repository.deleteActivity(profileId, activityId)
        }
    }

    /** Check if currently editing a recurring activity. */
    fun isEditingRecurring(): Boolean = editingGroupId != null

    private fun buildActivity(): Activity {
        // For a new activity every call creates a fresh UUID, so the activity checked for
        // conflicts and the one saved carry different ids.
        val id = editingActivityId ?: UUID.randomUUID().toString()

        // Text fields are trimmed, and a blank subject or blank notes are stored as null.
        return Activity(
            id = id,
            title = title.value.trim(),
            category = category.value,
            subject = subject.value.trim().ifBlank { null },
            notes = notes.value.trim().ifBlank { null },
            startHour = startHour.value,
            startMinute = startMinute.value,
            endHour = endHour.value,
            endMinute = endMinute.value,
            dayOfWeek = dayOfWeek.value,
            reminderEnabled = reminderEnabled.value,
            timeLocked = timeLocked.value,
            recurringGroupId = editingGroupId
        )
    }

    /**
     * EMPTY_TITLE and HAS_CONFLICTS are returned before anything is written. After HAS_CONFLICTS,
     * the caller can save anyway by passing forceOverride = true.
     */
    enum class SaveResult {
        SUCCESS,
        EMPTY_TITLE,
        HAS_CONFLICTS
    }
}
