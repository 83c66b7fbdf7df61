package com.draneren.smarttimetable.ui.screens

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import com.draneren.smarttimetable.data.local.JsonStorage
import com.draneren.smarttimetable.data.model.Activity
import com.draneren.smarttimetable.data.model.Category
import com.draneren.smarttimetable.data.model.ChildProfile
import com.draneren.smarttimetable.data.repository.TimetableRepository
import java.util.Calendar
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import stubs.AndroidKeyStoreStandIn

/**
 * Installs the AndroidKeyStore stand-in the profile store's secure preferences need, and registers
 * ComponentActivity so createComposeRule can launch it; must wrap the compose rule.
 */
class ScreenTestSetup : ExternalResource() {
    override fun before() {
        AndroidKeyStoreStandIn.install()
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
    }
}

fun repository(): TimetableRepository =
    TimetableRepository(JsonStorage(ApplicationProvider.getApplicationContext<Application>()))

fun saveProfile(vararg activities: Activity, rewardGoal: Int = 20): ChildProfile {
    val profile = ChildProfile(name = "Ada", age = 9, activities = activities.toList(), rewardGoal = rewardGoal)
    repository().saveProfile(profile)
    return profile
}

fun activity(title: String, day: Int, start: Int, end: Int, category: Category = Category.PLAY) = Activity(
    title = title, category = category, dayOfWeek = day,
    startHour = start / 60, startMinute = start % 60, endHour = end / 60, endMinute = end % 60
)

/** Today as 1 = Monday .. 7 = Sunday, and the current minute of the day. */
fun todayAndMinute(): Pair<Int, Int> {
    val cal = Calendar.getInstance()
    val dow = cal.get(Calendar.DAY_OF_WEEK)
    return (if (dow == Calendar.SUNDAY) 7 else dow - 1) to cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)
}

/** The screen's vertical list or column (the horizontal chip rows scroll too). */
val verticalScroll = SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)
