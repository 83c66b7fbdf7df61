/*
 * Composes the activity editor and the routine templates screen under Robolectric, each over a
 * profile saved through the real repository. After each run the test checks both what the screen
 * shows and what the repository holds. The editor test makes a recurring add that clashes with an
 * existing activity, and nothing may be stored until the conflict is accepted. The templates test
 * applies one template to a chosen set of days.
 */
package com.draneren.smarttimetable.ui.screens

import android.app.Application
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.draneren.smarttimetable.GateTestSupport
import com.draneren.smarttimetable.data.model.Category
import com.draneren.smarttimetable.data.templates.RoutineTemplates
import com.draneren.smarttimetable.ui.screens.activity.ActivityViewModel
import com.draneren.smarttimetable.ui.screens.activity.AddEditActivityScreen
import com.draneren.smarttimetable.ui.screens.templates.TemplatesScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ActivityAndTemplatesScreensTest {
    /**
     * JUnit runs the lower-ordered rule outside the other, so this setup is in place before the
     * compose rule starts its activity.
     */
    @get:Rule(order = 0) val setup = GateTestSupport.composeHost()
    @get:Rule(order = 1) val rule = createComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun recurringActivityIsSavedOnBothDaysAndAnOverlapAsksToSaveAnyway() {
        // Monday 8:30-9:00 overlaps the editor's default 8:00-9:00.
        val profile = saveProfile(activity("Breakfast", 1, 8 * 60 + 30, 9 * 60, Category.MEAL))
        // The view model is built outside setContent so the test can set its day before the screen
        // composes.
        val vm = ActivityViewModel(app)
        // The add route opens the editor on the day it was given.
        vm.updateDayOfWeek(1)
        // Counts onSaved calls: it must stay 0 while the conflict warning is open and become 1
        // after Save Anyway.
        var saved = 0
        rule.setContent { AddEditActivityScreen(profileId = profile.id, viewModel = vm, onSaved = { saved++ }) }

        rule.onNode(hasSetTextAction() and hasText("Activity Name")).performTextInput("Swim")
        rule.onAllNodes(isToggleable()).onFirst().performScrollTo().performClick()   // repeat on multiple days
        rule.onNodeWithText("Wed").performScrollTo().performClick()
        // Monday, set on the view model, plus Wednesday, picked here, make the two days the button
        // names.
        rule.onNodeWithText("Add to 2 Days").performScrollTo().performClick()

        rule.onNodeWithText("⚠️ Time Conflict").assertIsDisplayed()
        // The warning holds the save back: there is no callback yet, and no Swim in storage.
        assertEquals(0, saved)
        assertTrue(repository().getProfile(profile.id)!!.activities.none { it.title == "Swim" })

        rule.onNodeWithText("Save Anyway").performClick()
        assertEquals(1, saved)
        val swims = repository().getProfile(profile.id)!!.activities.filter { it.title == "Swim" }
        // Days 1 and 3 are Monday and Wednesday, and both copies must share one non-null recurring
        // group id.
        assertEquals(setOf(1, 3), swims.map { it.dayOfWeek }.toSet())
        assertNotNull(swims.first().recurringGroupId)
        assertEquals(1, swims.map { it.recurringGroupId }.toSet().size)
    }

    @Test
    fun applyingATemplateAddsItsActivitiesToTheChosenDays() {
        val profile = saveProfile()
        // first throws if no template has this id, so a missing template fails here rather than
        // later.
        val template = RoutineTemplates.getAll().first { it.id == "tpl_school_morning" }
        var home = false
        rule.setContent { TemplatesScreen(profileId = profile.id, onBackClick = {}, onGoHome = { home = true }) }

        rule.onNodeWithText(template.name).performClick()
        // Its default days are Monday to Friday; Friday is dropped.
        rule.onAllNodesWithText("Fri").onFirst().performClick()
        // Monday to Thursday remain, so each template activity is expected once per day: size × 4,
        // e.g. 3 activities give 12.
        rule.onNodeWithText("Add to 4 Days").performClick()

        val added = repository().getProfile(profile.id)!!.activities
        assertEquals(template.activities.size * 4, added.size)
        assertEquals(setOf(1, 2, 3, 4), added.map { it.dayOfWeek }.toSet())
        assertEquals(template.activities.map { it.title }.toSet(), added.map { it.title }.toSet())
        // The banner counts every copy added, not the template's own activities.
        rule.onNodeWithText("✅ ${added.size} activities added!").assertIsDisplayed()
        // Done calls onGoHome, which sets home.
        rule.onNodeWithText("Done").performClick()
        assertTrue(home)
    }
}
