/*
 * Seeds a child profile with one chore, shows the chores screen with editing unlocked, and follows
 * the chore between sections by their counted headers. One test marks a chore done and then
 * approves it, watching the star total. The other runs the nightly rollover worker directly before
 * composing, so a chore from yesterday shows as missed.
 */
package com.draneren.smarttimetable.ui.screens

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.draneren.smarttimetable.GateTestSupport
import com.draneren.smarttimetable.data.model.ChildProfile
import com.draneren.smarttimetable.data.model.Chore
import com.draneren.smarttimetable.data.model.RewardBundle
import com.draneren.smarttimetable.ui.screens.TodosTestSupport.dayOfWeek
import com.draneren.smarttimetable.ui.screens.chores.ChoresScreen
import com.draneren.smarttimetable.work.ChoreRolloverWorker
import androidx.work.testing.TestListenableWorkerBuilder
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, qualifiers = "w411dp-h891dp")
class ChoresScreenTest {
    @get:Rule(order = 0) val host = GateTestSupport.composeHost()
    @get:Rule(order = 1) val rule = createComposeRule()

    /**
     * Every test here edits, so editing is unlocked before each one, ahead of any profile being
     * saved or screen shown.
     */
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
        // Lets the first composition settle before the test looks for section headers.
        rule.waitForIdle()
    }

    @Test
    fun choreMarkedDoneWaitsForApprovalAndApprovalPaysItsReward() {
        // Set for today at 0:00 so it is already due, worth 5 stars that must only count after
        // approval.
        val chore = Chore(
            title = "Feed the cat", reward = RewardBundle(stars = 5), startHour = 0, startMinute = 0,
            dayOfWeek = dayOfWeek(0)
        )
        val profile = TodosTestSupport.saveProfile(ChildProfile(name = "Eva", age = 8, chores = listOf(chore)))
        show(profile.id)

        rule.onNodeWithText("To Do (1)").assertIsDisplayed()
        rule.onNodeWithText("✓ Done").performClick()
        // For this eight-year-old, the done chore waits for a parent and the earned total stays at
        // 0.
        rule.onNodeWithText("Awaiting Approval (1)").assertIsDisplayed()
        rule.onNodeWithText("⭐ 0 stars earned").assertIsDisplayed()

        rule.onNodeWithText("👍 Approve").performClick()
        // Approval moves the chore to Done and adds its 5 stars.
        rule.onNodeWithText("Done (1)").assertIsDisplayed()
        rule.onNodeWithText("⭐ 5 stars earned").assertIsDisplayed()
    }

    @Test
    fun choreLeftUndoneShowsAsMissedAfterTheNightlyRolloverAndCanBeDoneLate() {
        val today = TodosTestSupport.repository().currentDayOfWeek()
        // Yesterday as 1..7: today minus one, with Monday (1) wrapping to Sunday (7).
        val chore = Chore(title = "Water plants", startHour = 8, startMinute = 0, dayOfWeek = if (today == 1) 7 else today - 1)
        val profile = TodosTestSupport.saveProfile(ChildProfile(name = "Finn", age = 12, chores = listOf(chore)))
        // The worker runs in-process through doWork, blocking until it finishes, so its result is
        // stored before the screen reads the profile.
        runBlocking { TestListenableWorkerBuilder<ChoreRolloverWorker>(TodosTestSupport.app).build().doWork() }
        show(profile.id)

        rule.onNodeWithText("${s("chores_missed")} (1)").assertExists()
        rule.onNodeWithText("Water plants").assertExists()
        // Done late, a twelve-year-old's chore is approved at once.
        rule.onNodeWithText("✓ ${s("chores_mark_done")}").performClick()
        rule.onNodeWithText("${s("chores_done")} (1)").assertExists()
        // The chore leaves the missed section instead of showing in both.
        rule.onNodeWithText("${s("chores_missed")} (1)").assertDoesNotExist()
    }

    private fun s(key: String) = TodosTestSupport.str(key)
}
