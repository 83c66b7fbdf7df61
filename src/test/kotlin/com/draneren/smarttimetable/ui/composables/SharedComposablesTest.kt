/*
 * Composes the shared widgets one at a time inside MaterialTheme and drives them through their
 * callbacks: the week-day strip, the sync conflict dialog, the offline banner and the reward goal
 * dialog. Each test records what its callbacks receive in local lists or counters and compares the
 * result with expected values. Expected texts come from the English string table, so they match
 * what the widgets render.
 */
package com.draneren.smarttimetable.ui.composables

import android.app.Application
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.draneren.smarttimetable.GateTestSupport
import com.draneren.smarttimetable.data.model.ConflictRecord
import com.draneren.smarttimetable.util.Language
import com.draneren.smarttimetable.util.StringResources
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SharedComposablesTest {
    /**
     * Order 0 makes composeHost apply before createComposeRule launches its activity.
     */
    @get:Rule(order = 0) val registerActivity = GateTestSupport.composeHost()
    @get:Rule(order = 1) val rule = createComposeRule()

    /**
     * Fixed to English and passed to the widgets as str, so the expected texts match the rendered
     * ones.
     */
    private val str: (String) -> String = { StringResources.get(Language.ENGLISH, it) }

    @Test
    fun weekDayStripSelectsTheTappedDayByItsOneBasedNumber() {
        // Compose state, so the strip recomposes with the new selection; it starts at 1.
        var selected by mutableIntStateOf(1)
        // Counts of 2, 0 and null, one case each.
        val days = listOf(
            WeekDayCell("Mon", 2, Color.Red), WeekDayCell("Tue", 0, null), WeekDayCell("Wed", null, null),
        )
        rule.setContent {
            MaterialTheme { WeekDayStrip(days, selectedDay = selected, todayDay = 2, onSelectDay = { selected = it }) }
        }
        // Wed is the third cell and yields 3, so days are numbered from one, not zero.
        rule.onNodeWithText("Wed").performClick()
        assertEquals(3, selected)
        // A zero count shows a dash; a null count shows nothing at all.
        rule.onNodeWithText("2").assertExists()
        rule.onAllNodesWithText("–").assertCountEquals(1)
    }

    @Test
    fun syncConflictDialogSummarisesEachConflictAndDismissesIt() {
        // The stored side of the conflict has startHour 9, startMinute 5, an empty note and
        // revisionCounter 4.
        val changed = ConflictRecord(
            "activity", "a1",
            """{"id":"a1","title":"Piano","startHour":9,"startMinute":5,"notes":"","revisionCounter":4}""",
        )
        // No current version is passed for this record, so it is shown as gone.
        val gone = ConflictRecord("task", "t1", """{"id":"t1","title":"Essay"}""")
        // The current side has 10 and 0 for the time and revisionCounter 7, so the time line reads
        // 09:05 → 10:00.
        val current = JsonParser.parseString(
            """{"id":"a1","title":"Piano","startHour":10,"startMinute":0,"revisionCounter":7}"""
        ).asJsonObject
        val dismissed = mutableListOf<ConflictRecord>()
        var dismissedAll = false
        rule.setContent {
            MaterialTheme {
                SyncConflictDialog(
                    conflicts = listOf(ConflictReview(changed, "Ana", current), ConflictReview(gone, "Ana", null)),
                    onDismissOne = { dismissed += it },
                    onDismissAll = { dismissedAll = true },
                    onClose = {},
                    str = str,
                )
            }
        }
        // Hour and minute fold into one time; the empty note and bookkeeping columns are no change.
        rule.onNodeWithText("${str("chores_time")}: 09:05 → 10:00").assertExists()
        rule.onAllNodesWithText(str("activity_notes"), substring = true).assertCountEquals(0)
        rule.onNodeWithText("Essay").assertExists()
        rule.onNodeWithText(str("conflicts_gone")).assertExists()

        // Dismiss buttons follow the list order, so index 1 belongs to the task record, which
        // onDismissOne must receive.
        rule.onAllNodesWithText(str("conflicts_dismiss"))[1].performScrollTo().performClick()
        assertEquals(listOf(gone), dismissed)
        rule.onNodeWithText(str("conflicts_dismiss_all")).performClick()
        assertTrue(dismissedAll)
    }

    @Test
    fun offlineBannerRenewsOnlyWithTheRightPin() {
        // tried records each PIN offered, and onRenew returns true only for 123456.
        val tried = mutableListOf<String>()
        rule.setContent {
            MaterialTheme {
                OfflineStatusBanner(str, readOnly = false, renewalsRemaining = 2, hasPin = true,
                    onRenew = { pin -> tried += pin; pin == "123456" })
            }
        }
        // With a PIN set, extend opens a PIN dialog instead of renewing, and that dialog shows 2
        // renewals left.
        rule.onNodeWithText(str("offline_renewal_extend")).performClick()
        rule.onNodeWithText(str("offline_renewal_remaining").replace("%d", "2")).assertExists()
        val field = rule.onNode(hasSetTextAction())
        field.performTextInput("12ab")  // not digits: refused
        // tried later holds 1111 and then 123456, so the refused 12ab left nothing in the field,
        // not even its digits.
        field.performTextInput("1111")
        // Two nodes now carry the extend label, and the second is pressed as the dialog's confirm.
        rule.onAllNodesWithText(str("offline_renewal_extend"))[1].performClick()
        rule.onNodeWithText(str("pin_entry_error_wrong")).assertExists()

        // Changing the text clears the wrong-PIN error before any new attempt.
        field.performTextReplacement("123456")
        rule.onNodeWithText(str("pin_entry_error_wrong")).assertDoesNotExist()
        rule.onAllNodesWithText(str("offline_renewal_extend"))[1].performClick()
        assertEquals(listOf("1111", "123456"), tried)
        // A true result from onRenew closes the PIN dialog.
        rule.onNodeWithText(str("offline_renewal_pin_title")).assertDoesNotExist()
    }

    @Test
    fun offlineBannerWithoutPinRenewsAtOnceAndReadOnlyOffersNoRenewal() {
        val tried = mutableListOf<String>()
        // An int state used as a flag, so changing it recomposes the banner.
        var readOnly by mutableIntStateOf(0)
        rule.setContent {
            MaterialTheme {
                OfflineStatusBanner(str, readOnly = readOnly == 1, renewalsRemaining = 1, hasPin = false,
                    onRenew = { pin -> tried += pin; true })
            }
        }
        // Without a PIN, one click calls onRenew at once with an empty string, and no dialog
        // opens.
        rule.onNodeWithText(str("offline_renewal_extend")).performClick()
        assertEquals(listOf(""), tried)
        rule.onNodeWithText(str("offline_renewal_pin_title")).assertDoesNotExist()

        // After recomposition the banner shows its read-only title and no extend button, although
        // renewalsRemaining is 1.
        readOnly = 1
        rule.onNodeWithText(str("offline_read_only_title")).assertExists()
        rule.onNodeWithText(str("offline_renewal_extend")).assertDoesNotExist()
    }

    @Test
    fun rewardGoalDialogSavesWithFallbacksAndResetsOnlyAfterConfirming() {
        // Each save records goal, name and on-time bonus, in that order.
        val saved = mutableListOf<Triple<Int, String, Int>>()
        var resets = 0
        rule.setContent {
            MaterialTheme {
                RewardGoalDialog(currentGoal = 30, currentName = "Bike", currentStars = 12, currentOnTimeBonus = 0,
                    str = str, onDismiss = {}, onSave = { g, n, b -> saved += Triple(g, n, b) }, onReset = { resets++ })
            }
        }
        // With the name blank and the goal empty, the first save falls back to goal 20 and the
        // default reward name, and the bonus stays 0.
        rule.onNodeWithText("Bike").performTextReplacement("  ")
        rule.onNodeWithText("30").performTextReplacement("")
        rule.onNodeWithText(str("common_save")).performClick()
        // As the second saved triple shows, these two fields are the goal and the bonus: a goal
        // typed as 0 is saved as 1, and the bonus is saved as 5.
        rule.onAllNodes(hasSetTextAction())[1].performTextInput("0")
        rule.onAllNodes(hasSetTextAction())[2].performTextInput("5")
        rule.onNodeWithText(str("common_save")).performClick()
        assertEquals(
            listOf(Triple(20, str("rewards_default_name"), 0), Triple(1, str("rewards_default_name"), 5)),
            saved,
        )

        // The dialog does not scroll and its last button lies below Robolectric's small default
        // screen, so it is pressed through its click action.
        rule.onNodeWithText(str("rewards_reset_stars")).performSemanticsAction(SemanticsActions.OnClick)
        // The first tap only asks for confirmation.
        assertEquals(0, resets)
        rule.onNodeWithText(str("rewards_reset_confirm_title")).assertExists()
        // The second node with the reset label is the confirm button, and pressing it resets once.
        rule.onAllNodesWithText(str("rewards_reset_stars")).assertCountEquals(2)[1].performClick()
        assertEquals(1, resets)
    }
}
