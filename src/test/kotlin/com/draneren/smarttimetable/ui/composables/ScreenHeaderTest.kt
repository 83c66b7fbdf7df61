/*
 * Composes ScreenHeader once with a title, date text, a padded user name and an icon slot. It
 * checks the rendered texts, then checks that the back control calls onBack exactly once.
 */
package com.draneren.smarttimetable.ui.composables

import android.app.Application
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.draneren.smarttimetable.GateTestSupport
import com.draneren.smarttimetable.ui.icons.ScreenIconSlot
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ScreenHeaderTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    /**
     * Order 0 makes composeHost apply before createComposeRule launches its activity.
     */
    @get:Rule(order = 0) val registerActivity = GateTestSupport.composeHost()
    @get:Rule(order = 1) val rule = createComposeRule()

    @Test
    fun headerShowsTitleAndShortenedNameAndGoesBack() {
        // Counting calls shows a double call as 2, not just that onBack ran.
        var backs = 0
        rule.setContent {
            MaterialTheme {
                // The padded name trims to 33 characters; the expected text keeps its first 9
                // (first letter upper-cased) and its last 10 with three dots between, 9 + 3 + 10 =
                // 22.
                ScreenHeader(
                    title = "Weekly plan",
                    onBack = { backs++ },
                    dateText = "Mon, 14 Dec 2026",
                    userName = "  maximilian alexander von humboldt ",
                    slot = ScreenIconSlot.WEEKLY,
                )
            }
        }
        rule.onNodeWithText("Weekly plan").assertExists()
        rule.onNodeWithText("Mon, 14 Dec 2026").assertExists()
        // Trimmed, first letter upper-cased, cut in the middle to 22 characters.
        rule.onNodeWithText("Maximilia...n humboldt").assertExists()
        // The back control is found by its content description; one click must call onBack once.
        rule.onNodeWithContentDescription("Back").performClick()
        assertEquals(1, backs)
    }
}
