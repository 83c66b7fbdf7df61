package com.draneren.smarttimetable.ui.screens.summary

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.draneren.smarttimetable.data.local.JsonStorage
import com.draneren.smarttimetable.data.model.Activity
import com.draneren.smarttimetable.data.model.Category
import com.draneren.smarttimetable.data.model.ChildProfile
import com.draneren.smarttimetable.data.repository.TimetableRepository
import com.draneren.smarttimetable.data.schedule.WeeklyIntervals
import com.draneren.smarttimetable.data.stats.WeekCoverage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class StatsViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = TimetableRepository(JsonStorage(application))
    private val _profile = MutableStateFlow<ChildProfile?>(null)
    val profile: StateFlow<ChildProfile?> = _profile

    fun loadProfile(profileId: String) {
        _profile.value = repository.getProfile(profileId)
    }

    private fun activities(): List<Activity> = _profile.value?.activities ?: emptyList()

    /** Planned minutes per category across the whole week. */
    fun weeklyTotals(): Map<Category, Int> =
        WeekCoverage.plannedByCategory(activities()).toSortedMap(compareByDescending { it.ordinal })

    /** Covered minutes per category across the whole week. */
    fun coverageByCategory(): Map<Category, Int> =
        WeekCoverage.coverageByCategory(activities()).toSortedMap(compareByDescending { it.ordinal })

    /** Minutes of the week covered by activities. */
    fun coveredMinutes(): Int = WeekCoverage.coveredMinutes(activities())

    /** Minutes where two or more activities claim the same slot. */
    fun doubleBookedMinutes(): Int = WeekCoverage.doubleBookedMinutes(activities())

    /** Time summary per category for a single day */
    fun dayTotals(dayOfWeek: Int): Map<Category, Int> {
        // Sums each activity's duration as planned, so overlapping activities on one day count
        // twice, unlike the coverage-based figures.
        val profile = _profile.value ?: return emptyMap()
        return profile.activities
            .filter { it.dayOfWeek == dayOfWeek }
            .groupBy { it.category }
            .mapValues { (_, acts) -> acts.sumOf { it.durationMinutes() } }
    }

    /** Per-day activity count */
    fun activitiesPerDay(): Map<Int, Int> {
        val profile = _profile.value ?: return emptyMap()
        // Always has keys 1 to 7, with zero for empty days; activities with a day outside that
        // range are left out.
        return (1..7).associateWith { day ->
            profile.activities.count { it.dayOfWeek == day }
        }
    }

    /** Minutes per subject within a given category, e.g. school subject breakdown */
    fun subcategoryBreakdown(category: Category): Map<String, Int> {
        val profile = _profile.value ?: return emptyMap()
        return profile.activities
            .filter { it.category == category && !it.subject.isNullOrBlank() }
            .groupBy { it.subject!! }
            .mapValues { (_, acts) -> acts.sumOf { it.durationMinutes() } }
    }

    /** Total weekly activity minutes */
    fun totalWeeklyMinutes(): Int = _profile.value?.activities?.sumOf { it.durationMinutes() } ?: 0

    /** Minutes allocated to activities on a given day */
    fun activityMinutesPerDay(dayOfWeek: Int): Int =
        dayTotals(dayOfWeek).values.sum()

    /** Free minutes for a given day; a whole day when no value is known. */
    fun freeMinutesPerDay(dayOfWeek: Int): Int =
        WeekCoverage.freeMinutesByDay(activities())[dayOfWeek] ?: WeeklyIntervals.DAY_MINUTES

    /** Total free (unallocated) minutes across the week */
    fun totalFreeMinutes(): Int = WeekCoverage.freeMinutes(activities())

    /** Total available week minutes */
    fun totalWeekMinutes(): Int = WeeklyIntervals.WEEK_MINUTES

    /** Percentage of the week that is free time */
    fun freeTimePercentage(): Int =
        (totalFreeMinutes() * 100) / WeeklyIntervals.WEEK_MINUTES

    /** All days mapped to free minutes */
    fun freeMinutesPerDayMap(): Map<Int, Int> = WeekCoverage.freeMinutesByDay(activities())
}
