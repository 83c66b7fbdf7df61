/*
 * Drives the focus timer's countdown and stopwatch by clicking their controls and by moving
 * Robolectric's clock. The tests move the system clock past or short of the duration, then advance
 * Compose's clock so the screen runs again and reads the new time.
 */
package com.draneren.smarttimetable.ui.screens.focus

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.draneren.smarttimetable.ui.screens.home.HomeScreensRules
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
// The screen reads System.currentTimeMillis; instrumenting its package lets Robolectric's clock,
// which the test moves, stand in for the wall clock.
@Config(
    application = android.app.Application::class,
    qualifiers = "w412dp-h915dp",
    instrumentedPackages = ["com.draneren.smarttimetable.ui.screens.focus"],
)
class FocusTimerScreenTest {
    private val rules = HomeScreensRules()

    @get:Rule
    val chain = rules.chain

    private val ui get() = rules.compose

    @Test
    fun countdownRunsAndResetsAndStopwatchRecordsALap() {
        // Sets English for the texts matched below.
        rules.prefs()
        ui.setContent { FocusTimerScreen() }
        // The 5m preset sets the countdown to 05:00.
        ui.onNodeWithText("5m").performClick()
        ui.onNodeWithText("05:00").assertExists()

        ui.onNodeWithText("▶").performClick()
        // Running: the duration picker is hidden until the countdown is paused or reset.
        ui.onNodeWithText("Set Duration").assertDoesNotExist()
        ui.onNodeWithText("⏸").performClick()
        // Resetting after a pause restores the chosen duration.
        ui.onNodeWithText("↻").performClick()
        ui.onNodeWithText("05:00").assertExists()

        ui.onNodeWithText("⏱ Stopwatch").performClick()
        ui.onNodeWithText("▶").performClick()
        // A lap taken while the stopwatch runs adds the first entry.
        ui.onNodeWithText("Lap").performClick()
        ui.onNodeWithText("Laps (1)").assertExists()
        ui.onNodeWithText("Lap 1").assertExists()
    }

    @Test
    fun countdownFinishesWhenItsTimeHasPassed() {
        rules.prefs()
        ui.setContent { FocusTimerScreen() }
        ui.onNodeWithText("5m").performClick()
        ui.onNodeWithText("▶").performClick()
        // Settles the start before the clock is moved.
        ui.waitForIdle()
        // One second past five minutes, so the countdown is over.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5 * 60 + 1))
        // Gives the screen's frame clock time to run and notice the new wall time.
        ui.mainClock.advanceTimeBy(200)
        ui.onNodeWithText("🎉 Time's up!").assertExists()
        ui.onNodeWithText("00:00").assertExists()
    }

    @Test
    fun aDurationChosenWhilePausedRunsForItsFullLength() {
        rules.prefs()
        ui.setContent { FocusTimerScreen() }
        ui.onNodeWithText("10m").performClick()
        ui.onNodeWithText("▶").performClick()
        ui.waitForIdle()
        // Six of the ten minutes pass before the pause.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(6))
        ui.mainClock.advanceTimeBy(200)
        ui.onNodeWithText("⏸").performClick()

        // If the six elapsed minutes carried over, 6 > 5 would end this countdown at once; instead
        // it must start again from 05:00.
        ui.onNodeWithText("5m").performClick()
        ui.onNodeWithText("▶").performClick()
        ui.mainClock.advanceTimeBy(200)
        ui.onNodeWithText("🎉 Time's up!").assertDoesNotExist()
        ui.onNodeWithText("05:00").assertExists()
    }
}
