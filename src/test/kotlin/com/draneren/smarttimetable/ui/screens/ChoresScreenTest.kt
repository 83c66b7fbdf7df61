package com.draneren.smarttimetable.ui.screens

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.draneren.smarttimetable.data.model.ChildProfile
import com.draneren.smarttimetable.data.model.Chore
import com.draneren.smarttimetable.data.model.ChoreStatus
import com.draneren.smarttimetable.data.model.RewardBundle
import com.draneren.smarttimetable.ui.screens.TodosTestSupport.dayOfWeek
import com.draneren.smarttimetable.ui.screens.chores.ChoresScreen
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, qualifiers = "w411dp-h891dp")
class ChoresScreenTest {
    @get:Rule(order = 0) val host = TodosTestSupport.composeHostRule()
    @get:Rule(order = 1) val rule = createComposeRule()

    @Before fun setUp() {
        TodosTestSupport.setEditing(unlocked = true)
    }

    private fun show(profileId: String) {
        rule.setContent {
            ChoresScreen(
                profileId = profileId,
                onBack = {},
                onNavigateToTasks = {},
                onNavigateToAddTask = {},
                onNavigateToAddAppointment = {},
                onRequestUnlock = {},
            )
        }
        rule.waitForIdle()
    }

    @Test
    fun choreMarkedDoneWaitsForApprovalAndApprovalPaysItsReward() {
        val chore = Chore(
            title = "Feed the cat", reward = RewardBundle(stars = 5), startHour = 0, startMinute = 0,
            dayOfWeek = dayOfWeek(0)
        )
        val profile = TodosTestSupport.saveProfile(ChildProfile(name = "Eva", age = 8, chores = listOf(chore)))
        show(profile.id)

        rule.onNodeWithText("To Do (1)").assertIsDisplayed()
        rule.onNodeWithText("✓ Done").performClick()
        rule.onNodeWithText("Awaiting Approval (1)").assertIsDisplayed()
        rule.onNodeWithText("⭐ 0 stars earned").assertIsDisplayed()

        rule.onNodeWithText("👍 Approve").performClick()
        rule.onNodeWithText("Done (1)").assertIsDisplayed()
        rule.onNodeWithText("⭐ 5 stars earned").assertIsDisplayed()
    }
}
