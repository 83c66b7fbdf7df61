/*
 * Drives the tasks screen over saved child profiles through five paths. These are: adding a task
 * in the compose dialog, completing and approving tasks from their rows, the next occurrence of a
 * daily task, booking time with find-time and refusing a clashing block, and handing adds to the
 * unlock callback when editing is locked. Each test sets editing first, then show() composes the
 * screen and waits for idle. Most checks read the counted section headers, the star total and the
 * repository.
 */
package com.draneren.smarttimetable.ui.screens

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasSetTextAction
import com.draneren.smarttimetable.GateTestSupport
import com.draneren.smarttimetable.data.model.Activity
import com.draneren.smarttimetable.data.model.ApprovalMode
import com.draneren.smarttimetable.data.model.Category
import com.draneren.smarttimetable.data.model.ChildProfile
import com.draneren.smarttimetable.data.model.PlanningWindow
import com.draneren.smarttimetable.data.model.SchoolSetup
import com.draneren.smarttimetable.data.model.Task
import com.draneren.smarttimetable.data.schedule.BlockClashDetector
import com.draneren.smarttimetable.ui.composables.AddKind
import com.draneren.smarttimetable.ui.screens.TodosTestSupport.dayOfWeek
import com.draneren.smarttimetable.ui.screens.TodosTestSupport.isoDay
import com.draneren.smarttimetable.ui.screens.tasks.TasksScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
// 320dp wide: at 411dp a dialog holding a text field never lets Robolectric idle.
@Config(application = android.app.Application::class, qualifiers = "w320dp-h891dp")
class TasksScreenTest {
    @get:Rule(order = 0) val host = GateTestSupport.composeHost()
    @get:Rule(order = 1) val rule = createComposeRule()

    /**
     * openCompose opens the add dialog at once, and onUnlock receives the kind of add asked for
     * while editing is locked.
     */
    private fun show(profileId: String, openCompose: Boolean = false, onUnlock: (AddKind) -> Unit = {}) {
        rule.setContent {
            TasksScreen(
                profileId = profileId,
                onBackClick = {},
                onNavigateToChores = {},
                onNavigateToAddChore = {},
                onNavigateToAppointments = {},
                onRequestUnlockForAdd = onUnlock,
                openComposeDefault = openCompose,
            )
        }
        rule.waitForIdle()
    }

    private fun s(key: String) = TodosTestSupport.str(key)

    /**
     * A text field found by its label, for typing into.
     */
    private fun field(label: String) = rule.onNode(hasSetTextAction() and hasText(label))

    /**
     * Limiting matches to dialog descendants separates a dialog's buttons from the same labels on
     * the screen behind it; mark done, for example, appears on both.
     */
    private fun dialogButton(label: String) = rule.onNode(hasText(label) and hasAnyAncestor(isDialog()))

    /** Opens the task's row and confirms "mark done". */
    private fun completeFromRow(title: String) {
        rule.onNodeWithText(title).performClick()
        // The first tap is the row's action, and the second confirms it in the dialog.
        rule.onNodeWithText(s("tasks_mark_done")).performClick()
        dialogButton(s("tasks_mark_done")).performClick()
    }

    @Test
    fun addedTaskShowsInItsSectionAndCompletingPaysItsStarsOrWaitsForTheParent() {
        TodosTestSupport.setEditing(unlocked = true)
        // Parent approval and a 3-star reward make this task's stars wait for the parent's
        // approve.
        val checked = Task(title = "Tidy desk", starsReward = 3, approvalModeOverride = ApprovalMode.PARENT)
        val profile = TodosTestSupport.saveProfile(ChildProfile(name = "Ana", age = 12, tasks = listOf(checked)))
        show(profile.id, openCompose = true)
        field(s("tasks_task_title")).performTextReplacement("read a book")
        // '+' is tapped once, and the star total checked after completing this task is 2.
        dialogButton("+").performScrollTo().performClick()
        // Tomorrow becomes the deadline, shown as isoDay(1).
        dialogButton(s("time_tomorrow")).performScrollTo().performClick()
        dialogButton(s("tasks_add_button")).performClick()

        rule.onNodeWithText("${s("tasks_section_week")} (1)").assertExists()
        rule.onNodeWithText("${s("task_deadline")}: ${isoDay(1)}").assertExists()
        // Typed in lower case, the title is found capitalized on its row.
        completeFromRow("Read a book")
        // Declines the follow-up question that the completion raises.
        dialogButton(s("tasks_follow_up_prompt_no")).performClick()
        rule.onNodeWithText("✅ ${s("tasks_completed")} (1)").assertExists()
        rule.onNodeWithText("⭐ 2 ${s("tasks_stars_earned")}").assertExists()

        // A task that needs the parent's check pays nothing until it is approved.
        completeFromRow("Tidy desk")
        // Marked done, the task waits for approval and the total stays at 2.
        rule.onNodeWithText("✋ ${s("tasks_awaiting_approval")}").assertExists()
        rule.onNodeWithText("⭐ 2 ${s("tasks_stars_earned")}").assertExists()
        rule.onNodeWithText("Tidy desk").performClick()
        rule.onNodeWithText("👍 ${s("tasks_approve")}").performClick()
        dialogButton(s("tasks_follow_up_prompt_no")).performClick()
        // Approval adds the task's 3 stars, so 2 + 3 = 5, and the completed count reaches 2.
        rule.onNodeWithText("⭐ 5 ${s("tasks_stars_earned")}").assertExists()
        rule.onNodeWithText("✅ ${s("tasks_completed")} (2)").assertExists()
    }

    @Test
    fun completedRepeatingTaskComesBackWithItsNextOccurrence() {
        TodosTestSupport.setEditing(unlocked = true)
        // A daily series due today with automatic approval, so completing it needs no parent step.
        val task = Task(
            title = "Practise piano", dueDate = isoDay(0), recurrence = "daily", recurrenceSeriesId = "series-1",
            approvalModeOverride = ApprovalMode.AUTO,
        )
        val profile = TodosTestSupport.saveProfile(ChildProfile(name = "Ben", age = 11, tasks = listOf(task)))
        show(profile.id)
        completeFromRow("Practise piano")

        // The message template's %s is filled with tomorrow's date.
        rule.onNodeWithText(s("tasks_next_due").replace("%s", isoDay(1)), substring = true).assertExists()
        rule.onNodeWithText("${s("tasks_section_week")} (1)").assertExists()
        // The completed task stays stored, so single() picks the one open task, which must be due
        // tomorrow and carry the same series id.
        val next = TodosTestSupport.repository().getProfile(profile.id)!!.tasks.single { !it.isCompleted }
        assertEquals(isoDay(1) to "series-1", next.dueDate to next.recurrenceSeriesId)
    }

    @Test
    fun findTimeBooksTheFreeSlotAndABlockOnAnActivityIsRefused() {
        TodosTestSupport.setEditing(unlocked = true)
        // Planning runs 16:00-20:00: today is taken whole, tomorrow is free only after football.
        val club = Activity(
            title = "Swim club", category = Category.PLAY, startHour = 16, startMinute = 0,
            endHour = 20, endMinute = 0, dayOfWeek = dayOfWeek(0),
        )
        // The copy keeps the club's 16:00 start and ends at 18:00.
        val football = club.copy(id = "football", title = "Football", endHour = 18, dayOfWeek = dayOfWeek(1))
        val task = Task(title = "Science poster", dueDate = isoDay(1), estimateMinutes = 60)
        // With no school days, only the two activities limit the planning window.
        val profile = TodosTestSupport.saveProfile(
            ChildProfile(
                name = "Cleo", age = 12, activities = listOf(club, football), tasks = listOf(task),
                schoolSetup = SchoolSetup(schoolDays = emptyList()), planningWindow = PlanningWindow(16 * 60, 20 * 60),
            )
        )
        show(profile.id)

        rule.onNodeWithText("Science poster").performClick()
        rule.onNodeWithText("🔎 ${s("task_find_time")}").performClick()
        // Accepts the suggested slot as it is.
        dialogButton(s("task_suggestion_accept")).performClick()

        val booked = TodosTestSupport.repository().getProfile(profile.id)!!
        val block = booked.tasks.single().plannedBlock()!!
        // A 60-minute estimate takes the first free time tomorrow: 18:00 to 19:00, or 1080 to 1140
        // minutes.
        assertEquals(Triple(isoDay(1), 18 * 60, 19 * 60), Triple(block.date, block.startMinutes, block.endMinutes))
        // The booked block must overlap nothing in the profile.
        assertNull(BlockClashDetector.findClashFor(booked, booked.tasks.single()))
        rule.onNodeWithText("🗓 ${s("task_planned")}: ${isoDay(1)} 18:00", substring = true).assertExists()

        // Moved onto the football practice, the block is refused and the booked one stays.
        rule.onNodeWithText(s("task_reschedule")).performClick()
        // 16:30 falls inside football's 16:00-18:00.
        field(s("task_block_start")).performTextReplacement("16:30")
        dialogButton(s("common_save")).performClick()
        dialogButton("⚠ ${s("task_block_clash")}: Football").assertExists()
        // The refused change leaves the stored block exactly as booked.
        assertEquals(block, TodosTestSupport.repository().getProfile(profile.id)!!.tasks.single().plannedBlock())
    }

    @Test
    fun lockedEditingAsksForUnlockInsteadOfOpeningTheEditor() {
        // Editing is locked, so the add dialog must not open even with openCompose true.
        TodosTestSupport.setEditing(unlocked = false)
        val profile = TodosTestSupport.saveProfile(ChildProfile(name = "Dan", age = 9))
        val asked = mutableListOf<AddKind>()
        show(profile.id, openCompose = true) { asked += it }

        rule.onNodeWithText("Task title").assertDoesNotExist()
        rule.onNodeWithContentDescription("Add").performClick()
        rule.onNodeWithText("New Task").performClick()
        rule.onNodeWithContentDescription("Add").performClick()
        rule.onNodeWithText("New Chore").performClick()

        // Each speed-dial choice went to the unlock callback, in the order tapped.
        assertEquals(listOf(AddKind.TASK, AddKind.CHORE), asked)
        // Neither choice opened the editor.
        rule.onNodeWithText("Task title").assertDoesNotExist()
    }
}
