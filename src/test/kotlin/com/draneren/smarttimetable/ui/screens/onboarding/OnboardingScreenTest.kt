/*
 * Drives OnboardingScreen through its pages with Next and Previous, checking which page title is
 * shown after each step. It also checks that onComplete fires only from the last page's Get
 * Started button. HomeScreensRules supplies the rule chain and the compose rule, as it does for
 * StatsScreenTest.
 */
package com.draneren.smarttimetable.ui.screens.onboarding

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.draneren.smarttimetable.ui.screens.home.HomeScreensRules
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class OnboardingScreenTest {
    private val rules = HomeScreensRules()

    @get:Rule
    val chain = rules.chain

    @Test
    fun getStartedCompletesAfterTheSixPages() {
        rules.prefs()
        // Counts onComplete calls: it must stay 0 while paging and be exactly 1 after Get Started.
        var completed = 0
        rules.compose.setContent { OnboardingScreen(onComplete = { completed++ }) }
        val ui = rules.compose

        ui.onNodeWithText("Welcome to SmartTimetable").assertIsDisplayed()
        ui.onNodeWithText("Get Started").assertDoesNotExist()
        // Forward through the pages, one step back and on again.
        repeat(3) { ui.onNodeWithText("Next").performClick() }
        // From page 1, three Next clicks land on page 4; Previous then steps back to page 3.
        ui.onNodeWithText("Parental Lock (Optional)").assertIsDisplayed()
        ui.onNodeWithText("Previous").performClick()
        ui.onNodeWithText("Add Activities").assertIsDisplayed()
        // From page 3, three more Next clicks reach page 6, the last page, where Skip is gone and
        // Get Started appears.
        repeat(3) { ui.onNodeWithText("Next").performClick() }
        ui.onNodeWithText("You're All Set!").assertIsDisplayed()
        ui.onNodeWithText("Skip").assertDoesNotExist()
        assertEquals(0, completed)

        ui.onNodeWithText("Get Started").performClick()
        assertEquals(1, completed)
    }
}
