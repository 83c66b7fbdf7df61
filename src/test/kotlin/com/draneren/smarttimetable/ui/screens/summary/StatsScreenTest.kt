/*
 * Saves one profile with two timed activities, composes StatsScreen for it and checks the
 * per-category shares. It also checks the free-time figures derived from the scheduled hours.
 */
package com.draneren.smarttimetable.ui.screens.summary

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import com.draneren.smarttimetable.data.model.Activity
import com.draneren.smarttimetable.data.model.Category
import com.draneren.smarttimetable.data.model.ChildProfile
import com.draneren.smarttimetable.ui.screens.home.HomeScreensRules
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class StatsScreenTest {
    private val rules = HomeScreensRules()

    @get:Rule
    val chain = rules.chain

    @Test
    fun showsEachCategoryShareAndTheFreeHours() {
        rules.prefs()
        val profile = ChildProfile(
            name = "Alice",
            age = 9,
            activities = listOf(
                // 4 h of school and 1 h of sport: 80 % and 20 % of the scheduled week.
                Activity(title = "School", category = Category.SCHOOL, startHour = 8, startMinute = 0, endHour = 12, endMinute = 0, dayOfWeek = 1),
                Activity(title = "Swim", category = Category.SPORTS, startHour = 14, startMinute = 0, endHour = 15, endMinute = 0, dayOfWeek = 2),
            ),
        )
        // The profile is saved before composing, so StatsScreen can look it up by profile.id.
        rules.repository().saveProfile(profile)
        rules.compose.setContent { StatsScreen(profileId = profile.id) }
        val ui = rules.compose

        // Each label pairs the category's display name with its whole-number share.
        ui.onNodeWithText("School 80%").assertExists()
        ui.onNodeWithText("Sports 20%").assertExists()
        // Monday to Friday hold 120 h, of which 5 h are scheduled.
        ui.onNodeWithText("115.0h").performScrollTo()
        // 115 / 120 is about 95.8 %, and the screen shows 95 %, not 96 %.
        ui.onNodeWithText("95%").assertExists()
    }
}
