package com.draneren.smarttimetable.ui.screens

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.draneren.smarttimetable.data.model.Activity
import com.draneren.smarttimetable.data.model.ApprovalMode
import com.draneren.smarttimetable.data.model.Category
import com.draneren.smarttimetable.data.model.ChildProfile
import com.draneren.smarttimetable.data.model.Task
import com.draneren.smarttimetable.data.schedule.BlockClashDetector
import com.draneren.smarttimetable.ui.composables.AddKind
import com.draneren.smarttimetable.ui.screens.TodosTestSupport.dayOfWeek
import com.draneren.smarttimetable.ui.screens.TodosTestSupport.isoDay
import com.draneren.smarttimetable.ui.screens.tasks.TasksScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, qualifiers = "w411dp-h891dp")
class TasksScreenTest {
    @get:Rule(order = 0) val host = TodosTestSupport.composeHostRule()
    @get:Rule(order = 1) val rule = createComposeRule()

    private fun show(profileId: String, openCompose: Boolean = false, onUnlock: (AddKind) -> Unit = {}) {
        rule.setContent {
            TasksScreen(
                profileId = profileId,
                onBackClick = {},
                onNavigateToChores = {},
                onNavigateToTasks = {},
                onNavigateToAppointments = {},
                onRequestUnlockForAdd = onUnlock,
                openComposeDefault = openCompose,
            )
        }
        rule.waitForIdle()
    }

    private fun clickText(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    private fun completeFromRow(title: String) {
        rule.onNodeWithText(title).performClick()
        rule.onNodeWithText("Mark done").performClick()
        rule.onAllNodesWithText("Mark done").onLast().performClick()
    }

    @Test
    fun lockedEditingAsksForUnlockInsteadOfOpeningTheEditor() {
        TodosTestSupport.setEditing(unlocked = false)
        val profile = TodosTestSupport.saveProfile(ChildProfile(name = "Dan", age = 9))
        val asked = mutableListOf<AddKind>()
        show(profile.id, openCompose = true) { asked += it }

        rule.onNodeWithText("Task title").assertDoesNotExist()
        rule.onNodeWithContentDescription("Add").performClick()
        rule.onNodeWithText("New Task").performClick()
        rule.onNodeWithContentDescription("Add").performClick()
        rule.onNodeWithText("New Chore").performClick()

        assertEquals(listOf(AddKind.TASK, AddKind.CHORE), asked)
        rule.onNodeWithText("Task title").assertDoesNotExist()
    }
}
