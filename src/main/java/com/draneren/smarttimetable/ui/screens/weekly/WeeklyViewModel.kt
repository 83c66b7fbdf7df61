package com.draneren.smarttimetable.ui.screens.weekly

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.draneren.smarttimetable.data.activity.ActivityGroupPlan
import com.draneren.smarttimetable.data.local.JsonStorage
import com.draneren.smarttimetable.data.model.Activity
import com.draneren.smarttimetable.data.model.ChildProfile
import com.draneren.smarttimetable.data.model.ClassSession
import com.draneren.smarttimetable.data.repository.TimetableRepository
import com.draneren.smarttimetable.data.school.ClassSessionService
import com.draneren.smarttimetable.data.stats.WeekCoverage
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * WeeklyViewModel — one profile's week: the selected day (1 = Monday .. 7 = Sunday), its
 * activities and the week's covered hours.
 */
class WeeklyViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Every view model opens its own repository over JSON storage.
     */
    private val repository = TimetableRepository(JsonStorage(application))

    private val _profile = MutableStateFlow<ChildProfile?>(null)
    val profile: StateFlow<ChildProfile?> = _profile

    // Opens on today, so the Add action and the daily link start from the current weekday.
    private val _selectedDay = MutableStateFlow(repository.currentDayOfWeek())
    val selectedDay: StateFlow<Int> = _selectedDay

    fun loadProfile(profileId: String) {
        _profile.value = repository.getProfile(profileId)
    }

    fun todayOfWeek(): Int = repository.currentDayOfWeek()

    fun selectDay(day: Int) {
        // Out-of-range days are ignored, so the screen's day - 1 indexing always stays within the
        // seven names.
        if (day in 1..7) _selectedDay.value = day
    }

    /** The day as the timetable shows it: class periods stand in for the school block they fill. */
    fun periodsForDay(day: Int): List<Activity> =
        _profile.value?.let { repository.getPeriodViewForDay(it.id, day) } ?: emptyList()

    /** Number of activities on a day, with a day's classes counted once as its school block. */
    fun activityCount(day: Int): Int =
        _profile.value?.let { repository.getActivitiesForDay(it.id, day).size } ?: 0

    fun classPeriodCount(day: Int): Int =
        _profile.value?.let { repository.getClassPeriodsForDay(it.id, day).size } ?: 0

    /**
     * Activities with deletedAt set are soft-deleted and left out of the hours.
     */
    private fun liveActivities(): List<Activity> =
        _profile.value?.activities.orEmpty().filter { it.deletedAt == null }

    /** Minutes of each day (1..7) covered by at least one activity. */
    fun minutesPerDay(): Map<Int, Int> = WeekCoverage.coveredMinutesByDay(liveActivities())

    /** Minutes of the week covered by at least one activity. */
    fun totalMinutes(): Int = WeekCoverage.coveredMinutes(liveActivities())

    /** The day with the most covered minutes, or null for an empty week. */
    fun busiestDay(): Int? =
        minutesPerDay().filterValues { it > 0 }.maxByOrNull { it.value }?.key

    /** The selected day's own activities that can be copied: school blocks and classes stay put. */
    fun copyableActivities(): List<Activity> =
        periodsForDay(_selectedDay.value).filter { !ClassSession.isMirror(it) && !ClassSessionService.isSchoolEnvelope(it) }

    /**
     * Adds a fresh copy of each of [activities] on every day of [days] other than the selected
     * one, and returns how many were added. Copies stand alone: no recurring group, not done.
     */
    fun copyActivities(activities: List<Activity>, days: Set<Int>): Int {
        // Without a loaded profile nothing is written, and 0 is returned.
        val profileId = _profile.value?.id ?: return 0
        // The selected day and days outside 1..7 are dropped. For example, 2 activities copied to
        // {2, 3, selected} add 4 copies.
        val copies = days.filter { it in 1..7 && it != _selectedDay.value }.flatMap { day ->
            activities.map {
                // Each copy gets a new id so it cannot clash with its source or with the other
                // copies.
                it.copy(id = UUID.randomUUID().toString(), dayOfWeek = day, recurringGroupId = null, completedDate = null)
            }
        }
        repository.applyActivityPlan(profileId, ActivityGroupPlan(toAdd = copies))
        // The profile is reloaded so the strip counts, the list and the summary show the new
        // copies.
        loadProfile(profileId)
        return copies.size
    }
}
