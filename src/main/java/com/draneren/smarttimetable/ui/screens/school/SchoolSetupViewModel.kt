/*
 * Holds the editable school-week setup for one child profile and turns it into timetable changes.
 * On creation it loads the first stored profile, or saves a new default one, and seeds the setup
 * state from it. When loading an existing profile, it overlays times from school envelope
 * activities. The toggle and update methods only replace the in-memory StateFlow value. Nothing is
 * persisted until saveAndGenerateBlocks hands the setup to the repository and cancels reminders
 * for the days it reports as removed.
 */
package com.draneren.smarttimetable.ui.screens.school

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.draneren.smarttimetable.data.local.JsonStorage
import com.draneren.smarttimetable.data.model.ChildProfile
import com.draneren.smarttimetable.data.model.DaySchoolTime
import com.draneren.smarttimetable.data.model.SchoolSetup
import com.draneren.smarttimetable.data.repository.TimetableRepository
import com.draneren.smarttimetable.data.school.ClassSessionService
import com.draneren.smarttimetable.data.school.SchoolSetupReconciler
import com.draneren.smarttimetable.util.ReminderScheduler
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class SchoolSetupViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = TimetableRepository(JsonStorage(application))

    private val _schoolSetup = MutableStateFlow(SchoolSetup())
    val schoolSetup: StateFlow<SchoolSetup> = _schoolSetup

    /**
     * Starts at 1; only selectDay changes it, and no other method here reads it.
     */
    private val _selectedDay = MutableStateFlow(1)
    val selectedDay: StateFlow<Int> = _selectedDay

    /**
     * Null until a profile is loaded or created; saveAndGenerateBlocks returns without doing
     * anything while it is null.
     */
    private val _profileId = MutableStateFlow<String?>(null)
    val profileId: StateFlow<String?> = _profileId

    init {
        loadOrCreateProfile()
    }

    private fun loadOrCreateProfile() {
        val profiles = repository.getAllProfiles()
        if (profiles.isNotEmpty()) {
            val profile = profiles.first()
            _profileId.value = profile.id
            loadFromProfile(profile)
        } else {
            val newProfile = ChildProfile(name = "My Child", age = 10)
            repository.saveProfile(newProfile)
            _profileId.value = newProfile.id
            val currentSetup = newProfile.schoolSetup
            // Unlike loadFromProfile, no activity overlay is applied here; only the setup's
            // validDayTimes are taken.
            _schoolSetup.value = currentSetup.copy(dayTimes = currentSetup.validDayTimes)
        }
    }

    fun loadProfileById(profileId: String) {
        // An unknown id leaves profileId and the current setup unchanged.
        val profile = repository.getProfile(profileId) ?: return
        _profileId.value = profile.id
        loadFromProfile(profile)
    }

    private fun loadFromProfile(profile: ChildProfile) {
        val setup = profile.schoolSetup
        val filledTimes = setup.validDayTimes
        // Overlay existing, non-deleted school envelope blocks onto the setup
        // so the editor shows their Start/End times.
        val schoolBlocks = profile.activities
            .filter { it.deletedAt == null && ClassSessionService.isSchoolEnvelope(it) }
        // Produces exactly one time entry per school day, in schoolDays order, so stored entries
        // for days outside schoolDays are dropped. Example: schoolDays [1, 3] with a school block
        // on day 3 gives day 1 from the stored times (or a default DaySchoolTime(1)) and day 3
        // from the block.
        val updatedDayTimes = setup.schoolDays.map { day ->
            val existing = filledTimes.firstOrNull { it.dayOfWeek == day }
            val fromBlock = schoolBlocks.firstOrNull { it.dayOfWeek == day }?.let { block ->
                DaySchoolTime(
                    dayOfWeek = day,
                    startHour = block.startHour,
                    startMinute = block.startMinute,
                    endHour = block.endHour,
                    endMinute = block.endMinute
                )
            }
            // Class-block times (when present) override the stored setup.
            fromBlock ?: existing ?: DaySchoolTime(day)
        }
        _schoolSetup.value = setup.copy(dayTimes = updatedDayTimes)
    }

    fun selectDay(day: Int) { _selectedDay.value = day }

    fun toggleSchoolDay(day: Int) {
        val current = _schoolSetup.value
        val currentTimes = current.validDayTimes

        // Removing keeps the remaining order; adding re-sorts, so [1, 5] plus 3 gives [1, 3, 5].
        // The new day's time entry is appended with DaySchoolTime defaults at the end of the list
        // rather than in day order.
        val isRemoving = day in current.schoolDays
        val updatedSchoolDays = if (isRemoving) {
            current.schoolDays - day
        } else {
            (current.schoolDays + day).sorted()
        }

        val updatedTimes = if (!isRemoving) {
            currentTimes + DaySchoolTime(day)
        } else {
            currentTimes.filter { it.dayOfWeek != day }
        }

        _schoolSetup.value = current.copy(
            schoolDays = updatedSchoolDays,
            dayTimes = updatedTimes
        )
    }

    /**
     * Only the entry whose dayOfWeek matches changes; if no entry has that day, the list comes
     * back unchanged.
     */
    fun updateStartTime(day: Int, hour: Int, minute: Int) {
        val current = _schoolSetup.value
        val updated = current.validDayTimes.map {
            if (it.dayOfWeek == day) it.copy(startHour = hour, startMinute = minute)
            else it
        }
        _schoolSetup.value = current.copy(dayTimes = updated)
    }

    /**
     * Same matching rule as updateStartTime, applied to the end fields.
     */
    fun updateEndTime(day: Int, hour: Int, minute: Int) {
        val current = _schoolSetup.value
        val updated = current.validDayTimes.map {
            if (it.dayOfWeek == day) it.copy(endHour = hour, endMinute = minute)
            else it
        }
        _schoolSetup.value = current.copy(dayTimes = updated)
    }

    /**
     * Save school day times and apply them to the profile's timetable.
     *
     * For each day the repository reports as removed, the reminder of that
     * day's reserved school session is cancelled.
     */
    fun saveAndGenerateBlocks() {
        val pid = _profileId.value ?: return
        val setup = _schoolSetup.value
        val filledSetup = setup.copy(dayTimes = setup.validDayTimes)

        // A null result returns before the state is refreshed or any reminder is cancelled, so the
        // editor keeps its unsaved values.
        val removedDays = repository.applySchoolSetup(pid, filledSetup) ?: return
        _schoolSetup.value = filledSetup

        // The scheduler is only created when there is something to cancel; each removed day
        // cancels the reminder stored under SchoolSetupReconciler.reservedId(day).
        if (removedDays.isNotEmpty()) {
            val reminderScheduler = ReminderScheduler(getApplication())
            for (day in removedDays) {
                reminderScheduler.cancelActivityReminder(
                    SchoolSetupReconciler.reservedId(day)
                )
            }
        }
    }
}
