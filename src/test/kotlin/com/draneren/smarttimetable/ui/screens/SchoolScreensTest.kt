/*
 * Composes the school setup screen and the class timetable screen over saved profiles and checks
 * the stored result. Saving school days must create one reserved school block per day. A class
 * added while editing is locked becomes a pending review. The parent side approves it once editing
 * is unlocked, after first confirming a clash with an existing activity.
 */
package com.draneren.smarttimetable.ui.screens

import android.app.Application
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.draneren.smarttimetable.GateTestSupport
import com.draneren.smarttimetable.data.local.PreferencesStore
import com.draneren.smarttimetable.data.model.Category
import com.draneren.smarttimetable.data.model.ClassSessionStatus
import com.draneren.smarttimetable.data.school.ClassSessionService
import com.draneren.smarttimetable.data.school.SchoolSetupReconciler
import com.draneren.smarttimetable.ui.screens.school.ClassTimetableScreen
import com.draneren.smarttimetable.ui.screens.school.ClassTimetableViewModel
import com.draneren.smarttimetable.ui.screens.school.SchoolSetupScreen
import com.draneren.smarttimetable.ui.screens.school.SchoolSetupViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SchoolScreensTest {
    @get:Rule(order = 0) val setup = GateTestSupport.composeHost()
    @get:Rule(order = 1) val rule = createComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun savedSchoolDaysBecomeSchoolBlocks() {
        val profile = saveProfile()
        var done = false
        rule.setContent {
            // onDone sets done, which is checked after saving.
            SchoolSetupScreen(profileId = profile.id, viewModel = SchoolSetupViewModel(app), onDone = { done = true })
        }

        // Monday to Friday are school days by default; Saturday is added.
        rule.onAllNodesWithText("Sat").onFirst().performClick()
        val save = "Save & Continue"
        // Scrolls the vertical list, not a chip row, until the save button is in view, since it
        // can sit below the visible area.
        rule.onNode(verticalScroll).performScrollToNode(hasText(save))
        rule.onNodeWithText(save).performClick()

        assertTrue(done)
        val saved = repository().getProfile(profile.id)!!
        // Days keep their order, with Saturday appended as 6.
        assertEquals(listOf(1, 2, 3, 4, 5, 6), saved.schoolSetup.schoolDays)
        // Only live entries count: soft-deleted ones carry a deletedAt and are skipped.
        val blocks = saved.activities.filter { it.deletedAt == null && ClassSessionService.isSchoolEnvelope(it) }
        assertEquals((1..6).toSet(), blocks.map { it.dayOfWeek }.toSet())
        // Each block's id must equal the reserved id for its own day, and its category must be
        // SCHOOL.
        assertTrue(blocks.all { it.id == SchoolSetupReconciler.reservedId(it.dayOfWeek) && it.category == Category.SCHOOL })
    }

    @Test
    fun aProposedClassWaitsForReviewAndApprovalReportsAClash() {
        // School runs 7:30-13:00 by default; the tutor overlaps the new class's default 7:30-8:30.
        val profile = saveProfile(activity("Tutor", 1, 8 * 60, 9 * 60, Category.STUDY))
        val prefs = PreferencesStore.getInstance(app)
        prefs.lockEdit()   // the child's side: no review
        val vm = ClassTimetableViewModel(app)
        // initialDay 1 opens the timetable on Monday, the day where the pending class lands.
        rule.setContent { ClassTimetableScreen(profileId = profile.id, initialDay = 1, viewModel = vm) }

        rule.onNode(verticalScroll).performScrollToNode(hasText("Add a class"))
        rule.onNodeWithText("Add a class").performClick()
        rule.onNode(hasSetTextAction() and hasText("Class")).performTextInput("Maths")
        rule.onNodeWithText("Save").performClick()

        rule.onNodeWithText("Waiting for approval").assertIsDisplayed()
        // The child's side shows no Approve button at all.
        assertEquals(0, rule.onAllNodesWithText("Approve").fetchSemanticsNodes().size)
        // single() fails unless exactly one review is pending, and that review must be on Monday.
        val pending = repository().pendingClassReviews(profile.id).single()
        assertEquals(1, pending.dayOfWeek)

        prefs.clearPin()   // the parent unlocks editing
        // The screen picks up the cleared PIN by itself, without being composed again.
        rule.onNodeWithText("Waiting for you").assertIsDisplayed()
        rule.onNodeWithText("Approve").performClick()
        // The Tutor at 8:00-9:00 overlaps the class's 7:30-8:30, so approval stops at a warning
        // and the session stays awaiting approval.
        rule.onNodeWithText("This clashes with something").assertIsDisplayed()
        assertEquals(ClassSessionStatus.AWAITING_APPROVAL, repository().getProfile(profile.id)!!.classSessions!!.single().status)

        // Overriding the clash approves the session and writes a Maths activity under the id the
        // review names.
        rule.onNodeWithText("Approve anyway").performClick()
        rule.onNodeWithText("Approved").assertIsDisplayed()
        val saved = repository().getProfile(profile.id)!!
        assertEquals(ClassSessionStatus.APPROVED, saved.classSessions!!.single().status)
        assertTrue(saved.activities.any { it.id == pending.activityId() && it.title == "Maths" })
    }
}
