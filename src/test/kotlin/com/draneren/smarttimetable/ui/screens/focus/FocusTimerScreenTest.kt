package com.draneren.smarttimetable.ui.screens.focus

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.draneren.smarttimetable.ui.screens.home.HomeScreensRules
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, qualifiers = "w412dp-h915dp")
class FocusTimerScreenTest {
    private val rules = HomeScreensRules()

    @get:Rule
    val chain = rules.chain

    private val ui get() = rules.compose

    @Test
    fun countdownRunsAndResetsAndStopwatchRecordsALap() {
        rules.prefs()
        ui.setContent { FocusTimerScreen() }
        ui.onNodeWithText("5m").performClick()
        ui.onNodeWithText("05:00").assertExists()

        ui.onNodeWithText("▶").performClick()
        // Running: the duration picker is hidden until the countdown is paused or reset.
        ui.onNodeWithText("Set Duration").assertDoesNotExist()
        ui.onNodeWithText("⏸").performClick()
        ui.onNodeWithText("↻").performClick()
        ui.onNodeWithText("05:00").assertExists()

        ui.onNodeWithText("⏱ Stopwatch").performClick()
        ui.onNodeWithText("▶").performClick()
        ui.onNodeWithText("Lap").performClick()
        ui.onNodeWithText("Laps (1)").assertExists()
        ui.onNodeWithText("Lap 1").assertExists()
    }
}
