/*
 * Top-level helpers for the screen tests in this package: a repository over the app's JSON
 * storage, a saved profile built from activities, activities given in minutes from midnight, and
 * today's day and minute.
 */
package com.draneren.smarttimetable.ui.screens

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.draneren.smarttimetable.data.local.JsonStorage
import com.draneren.smarttimetable.data.model.Activity
import com.draneren.smarttimetable.data.model.Category
import com.draneren.smarttimetable.data.model.ChildProfile
import com.draneren.smarttimetable.data.repository.TimetableRepository
import java.util.Calendar
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher

/**
 * Builds a new repository on each call, and tests read back what a screen saved through the same
 * storage.
 */
fun repository(): TimetableRepository =
    TimetableRepository(JsonStorage(ApplicationProvider.getApplicationContext<Application>()))

fun saveProfile(vararg activities: Activity, rewardGoal: Int = 20): ChildProfile {
    val profile = ChildProfile(name = "Ada", age = 9, activities = activities.toList(), rewardGoal = rewardGoal)
    repository().saveProfile(profile)
    return profile
}

/**
 * Minutes since midnight are split into hour and minute, e.g. 510 becomes 8:30.
 */
fun activity(title: String, day: Int, start: Int, end: Int, category: Category = Category.PLAY) = Activity(
    title = title, category = category, dayOfWeek = day,
    startHour = start / 60, startMinute = start % 60, endHour = end / 60, endMinute = end % 60
)

/** Today as 1 = Monday .. 7 = Sunday, and the current minute of the day. */
fun todayAndMinute(): Pair<Int, Int> {
    val cal = Calendar.getInstance()
    // For example, 14:05 gives 14 * 60 + 5 = 845.
    return TodosTestSupport.dayOfWeek(0) to cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)
}

/** The screen's vertical list or column (the horizontal chip rows scroll too). */
val verticalScroll = SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)
