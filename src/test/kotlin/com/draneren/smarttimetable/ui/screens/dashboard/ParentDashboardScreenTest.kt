/*
 * Saves two children, one of them with a chore awaiting approval. The test then checks that the
 * parent dashboard shows each child's day and the counts in the attention summary. It also checks
 * that tapping Alice's attention line passes her id to the chores callback.
 */
package com.draneren.smarttimetable.ui.screens.dashboard

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.draneren.smarttimetable.data.model.ChildProfile
import com.draneren.smarttimetable.data.model.Chore
import com.draneren.smarttimetable.data.model.ChoreStatus
import com.draneren.smarttimetable.ui.screens.home.HomeScreensRules
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ParentDashboardScreenTest {
    private val rules = HomeScreensRules()

    @get:Rule
    val chain = rules.chain

    @Test
    fun choreAwaitingApprovalIsListedUnderAttention() {
        // prefs() also sets English for the texts matched below.
        rules.prefs().setMascotEnabled(false)
        val repository = rules.repository()
        val alice = ChildProfile(
            name = "Alice",
            age = 9,
            chores = listOf(
                Chore(title = "Dishes", startHour = 18, startMinute = 0, dayOfWeek = 1, status = ChoreStatus.AWAITING_APPROVAL),
                Chore(title = "Bed", startHour = 8, startMinute = 0, dayOfWeek = 2),
            ),
        )
        repository.saveProfile(alice)
        // Ben has no chores, so Alice's Dishes is the only chore awaiting approval.
        repository.saveProfile(ChildProfile(name = "Ben", age = 7))
        var choresOf: String? = null
        rules.compose.setContent { ParentDashboardScreen(onNavigateToChores = { choresOf = it }) }
        val ui = rules.compose

        ui.onNodeWithText("Alice's Today").assertExists()
        ui.onNodeWithText("Ben's Today").assertExists()
        // Scrolling fails unless the summary line exists, so this line also checks it.
        ui.onNodeWithText("1 chores awaiting approval").performScrollTo()
        // Neither child has an activity today, so both are listed as unscheduled.
        ui.onNodeWithText("2 children without today's activities").assertExists()
        // Clicking the line must hand Alice's id to the callback.
        ui.onNodeWithText("• Alice: 1 awaiting approval").performScrollTo().performClick()
        assertEquals(alice.id, choresOf)
    }
}
