/*
 * Drives the weekly strip, the daily list and the stand-up screen over profiles saved to the
 * repository, then checks both what is shown and what the repository holds afterwards. Each
 * activity is built from a title, a day of week (Monday 1 … Sunday 7) and start and end minutes of
 * the day, so 16 * 60 is 16:00. Tests that depend on the clock read today's day and minute once,
 * and skip themselves through assumeTrue when the current time leaves no room for the times they
 * build.
 */
package com.draneren.smarttimetable.ui.screens

import android.app.Application
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import com.draneren.smarttimetable.GateTestSupport
import com.draneren.smarttimetable.ui.screens.daily.DailyScreen
import com.draneren.smarttimetable.ui.screens.standup.DailyStandupScreen
import com.draneren.smarttimetable.ui.screens.standup.DailyStandupViewModel
import com.draneren.smarttimetable.ui.screens.weekly.WeeklyScreen
import com.draneren.smarttimetable.ui.screens.weekly.WeeklyViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assume.assumeTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WeekAndDayScreensTest {
    /**
     * Order 0 puts the host rule outside the compose rule, so the fresh process and its registered
     * activity exist before the compose rule launches that activity.
     */
    @get:Rule(order = 0) val setup = GateTestSupport.composeHost()
    @get:Rule(order = 1) val rule = createComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun weekStripPicksADayAndListsItsActivities() {
        // Two activities fall on Wednesday (day 3) and one on Monday, so picking Wednesday must
        // list exactly two and leave Reading out.
        val profile = saveProfile(
            activity("Piano", 3, 16 * 60, 17 * 60),
            activity("Football", 3, 17 * 60 + 30, 18 * 60 + 30),
            activity("Reading", 1, 18 * 60, 19 * 60)
        )
        val vm = WeeklyViewModel(app)
        var openedDay = -1
        rule.setContent { WeeklyScreen(profileId = profile.id, viewModel = vm, onNavigateToDaily = { openedDay = it }) }

        // The strip may show "Wed" more than once, so the first match is clicked; the view model's
        // selected day must then be 3.
        rule.onAllNodesWithText("Wed").onFirst().performClick()
        assertEquals(3, vm.selectedDay.value)
        rule.onNodeWithText("Wednesday").assertIsDisplayed()
        rule.onNodeWithText("2 activities").assertIsDisplayed()
        rule.onNodeWithText("Piano").assertIsDisplayed()
        rule.onNodeWithText("Football").assertIsDisplayed()
        assertEquals(0, rule.onAllNodesWithText("Reading").fetchSemanticsNodes().size)

        // Tapping an activity in the list hands the selected day to the navigation callback.
        rule.onNodeWithText("Football").performClick()
        assertEquals(3, openedDay)
    }

    @Test
    fun tickingAnActivityDoneAddsAStarAndUnlocksTheReward() {
        val (today, _) = todayAndMinute()
        // An activity from minute 0 to minute 1 today, with a reward goal of one star, so a single
        // tick reaches the goal.
        val profile = saveProfile(activity("Homework", today, 0, 1), rewardGoal = 1)
        rule.setContent { DailyScreen(profileId = profile.id, dayOfWeek = 0) }

        // The activity's done toggle is the only toggleable node on the screen.
        rule.onNode(isToggleable()).performClick()
        // Lets the toggle's save finish before the repository is read back.
        rule.waitForIdle()
        val saved = repository().getProfile(profile.id)!!
        assertEquals(1, saved.totalStars)
        assertTrue(saved.activities.single().isCompletedToday(repository().todayString()))
        rule.onNodeWithText("🎉 Reward Unlocked!").assertIsDisplayed()
    }

    @Test
    fun runningLateShiftsTheRemainingActivities() {
        val (today, now) = todayAndMinute()
        // Needs room for an activity before now and one after it that can move 15 minutes.
        assumeTrue(now in 90..(22 * 60))
        // With now = 600 (10:00), Lunch runs 8:40 to 9:00 and is already over, and Swim starts at
        // 10:30. A +15 shift must move only Swim, to 10:45, which is why the screen reports "1
        // moved".
        val profile = saveProfile(
            activity("Lunch", today, now - 80, now - 60),
            activity("Swim", today, now + 30, now + 60)
        )
        rule.setContent { DailyScreen(profileId = profile.id, dayOfWeek = today) }

        val late = "⏰ Running Late — Shift Activities"
        // The running-late button sits below the list, so the scroll container is scrolled to it
        // before it is clicked.
        rule.onNode(verticalScroll).performScrollToNode(hasText(late))
        rule.onNodeWithText(late).performClick()
        rule.onNodeWithText("+15").performClick()
        rule.onNodeWithText("OK").performClick()
        rule.onNodeWithText("1 moved").assertIsDisplayed()

        val byTitle = repository().getProfile(profile.id)!!.activities.associateBy { it.title }
        assertEquals(now + 45, byTitle.getValue("Swim").startMinutes())
        assertEquals(now - 80, byTitle.getValue("Lunch").startMinutes())
    }

    /**
     * The tall window gives room for every heading and activity whose position the test compares.
     */
    @Test
    @Config(qualifiers = "w411dp-h1600dp")
    fun standupShowsNowComingUpAndDoneForToday() {
        val (today, now) = todayAndMinute()
        // Breakfast starts 120 minutes before now and Chess ends 50 minutes after it, so both must
        // still fall within the same day.
        assumeTrue(now in 130..(23 * 60))
        val repo = repository()
        // Stretch is already completed today. Day today % 7 + 1 is tomorrow, wrapping Sunday (7)
        // round to Monday (1), so that activity must not appear.
        val profile = saveProfile(
            activity("Breakfast", today, now - 120, now - 100),
            activity("Chess", today, now + 30, now + 50),
            activity("Stretch", today, now - 90, now - 85).copy(completedDate = repo.todayString()),
            activity("Tomorrow thing", today % 7 + 1, now, now + 10)
        )
        rule.setContent { DailyStandupScreen(profileId = profile.id, onBack = {}, viewModel = DailyStandupViewModel(app)) }

        // Compares top edges in root coordinates, so the assertions check vertical order: the
        // overdue section, then coming up, then done.
        fun top(text: String) = rule.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top
        assertTrue(top("Overdue") < top("Breakfast"))
        assertTrue(top("Breakfast") < top("Coming Up"))
        assertTrue(top("Coming Up") < top("Chess"))
        assertTrue(top("Chess") < top("Stretch"))
        assertEquals(0, rule.onAllNodesWithText("Tomorrow thing").fetchSemanticsNodes().size)
        // Completed 1, remaining 2, total 3.
        rule.onNodeWithText("3").assertIsDisplayed()
    }
}
