/*
 * Drives the profiles screen through Compose UI tests under Robolectric. HomeScreensRules supplies
 * the compose rule, the application, the preferences and the repository. Each test seeds or edits
 * profiles, acts on the screen, then checks both the visible text and what the repository holds.
 * Editing tests first wait for the parent session to unlock. The import test catches the
 * open-document request the screen starts and answers it with the file the export just wrote.
 */
package com.draneren.smarttimetable.ui.screens.profiles

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.draneren.smarttimetable.data.model.Activity as TimetableActivity
import com.draneren.smarttimetable.data.model.Appointment
import com.draneren.smarttimetable.data.model.Category
import com.draneren.smarttimetable.data.model.ChildProfile
import com.draneren.smarttimetable.data.model.Task
import com.draneren.smarttimetable.ui.screens.home.HomeScreensRules
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ProfilesScreenTest {
    private val rules = HomeScreensRules()

    /**
     * The chain must be exposed as a JUnit rule so that the compose rule behind ui is active
     * during each test.
     */
    @get:Rule
    val chain = rules.chain

    /**
     * A getter, so each use reads rules.compose afresh.
     */
    private val ui get() = rules.compose

    /**
     * Matches only editable nodes that carry the given text, such as a field's label, and not
     * plain text with the same words.
     */
    private fun field(label: String) = ui.onNode(hasSetTextAction() and hasText(label))

    /**
     * Restricts the match to nodes inside a dialog, so "Save" or "Delete" in a dialog is not
     * confused with the same word on the screen behind it.
     */
    private fun dialogButton(label: String) = ui.onNode(hasText(label) and hasAnyAncestor(isDialog()))

    /**
     * With no PIN set the parent session unlocks shortly after start; editing waits for it. The
     * unlock reaches the main thread as a posted task, so the wait runs the main looper.
     */
    private fun awaitEditing() {
        val prefs = rules.prefs()
        // Each poll idles the main looper so the posted unlock can run. Without that, editUnlocked
        // may not turn true within the five seconds.
        ui.waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idle(); prefs.editUnlocked.value }
        ui.waitUntil(5_000) { ui.onAllNodesWithText("+ Add Profile").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun createEditAndDeleteAProfile() {
        rules.prefs()
        ui.setContent { ProfilesScreen() }
        awaitEditing()
        ui.onNodeWithText("No profiles yet. Create one to get started!").assertExists()

        ui.onNodeWithText("+ Add Profile").performClick()
        // Only the age is filled in, so the name is still empty when Save is checked.
        field("Age").performTextReplacement("9")
        // An empty name is refused.
        dialogButton("Save").assertIsNotEnabled()
        field("Name").performTextReplacement("Alice")
        dialogButton("Save").assertIsEnabled().performClick()

        ui.onNodeWithText("Alice").assertExists()
        ui.onNodeWithText("Child · 9 years old").assertExists()
        // single() also fails unless exactly one profile was stored.
        val stored = rules.repository().getAllProfiles().single()
        assertEquals("Alice" to 9, stored.name to stored.age)

        ui.onNodeWithText("Edit").performClick()
        field("Name").performTextReplacement("Alicia")
        dialogButton("Save").performClick()
        ui.onNodeWithText("Alicia").assertExists()
        // The id is unchanged, so editing updated the existing profile instead of adding another.
        assertEquals(stored.id, rules.repository().getAllProfiles().single { it.name == "Alicia" }.id)

        // Delete asks first; cancelling keeps the profile.
        ui.onNodeWithText("Delete").performClick()
        ui.onNodeWithText("Are you sure you want to delete this profile? All their activities will be lost.").assertExists()
        dialogButton("Cancel").performClick()
        // Cancelling leaves the one profile in place.
        assertEquals(1, rules.repository().getAllProfiles().size)
        ui.onNodeWithText("Delete").performClick()
        dialogButton("Delete").performClick()
        ui.onNodeWithText("Alicia").assertDoesNotExist()
        assertTrue(rules.repository().getAllProfiles().isEmpty())
    }

    @Test
    fun exportedJsonImportsBackAsACopy() {
        val activities = listOf(
            TimetableActivity(title = "Maths", category = Category.STUDY, startHour = 16, startMinute = 0, endHour = 17, endMinute = 0, dayOfWeek = 1),
            TimetableActivity(title = "Swim", category = Category.SPORTS, startHour = 18, startMinute = 0, endHour = 19, endMinute = 0, dayOfWeek = 3),
        )
        val original = ChildProfile(name = "Alice", age = 10, activities = activities)
        rules.repository().saveProfile(original)
        ui.setContent { ProfilesScreen() }
        awaitEditing()
        val activity = shadowOf(ui.activity)

        ui.onNodeWithText("Export Profile").performClick()
        // The export writes SmartTimetable_ plus the profile name, with a .json extension, into
        // the cache directory.
        val file = File(rules.app.cacheDir, "SmartTimetable_Alice.json")
        assertTrue(file.exists())

        ui.onNodeWithText("📥 Import Timetable").performClick()
        // Takes started-for-result requests until the open-document one; first() throws if the
        // sequence runs out before one appears.
        val request = generateSequence { activity.nextStartedActivityForResult }
            .first { it.intent.action == Intent.ACTION_OPEN_DOCUMENT }
        // Replies as though the user had picked the exported file.
        activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        ui.onNodeWithText("This file contains 1 profile(s). What would you like to do?").assertExists()
        dialogButton("Add as copy").performClick()

        val profiles = rules.repository().getAllProfiles()
        assertEquals(2, profiles.size)
        // The imported copy is the only profile whose id differs from the original.
        val copy = profiles.single { it.id != original.id }
        assertEquals("Alice", copy.name)
        assertNotEquals(original.id, copy.id)
        // Only titles and days are compared, so the copy's activities must match in order.
        assertEquals(activities.map { it.title to it.dayOfWeek }, copy.activities.map { it.title to it.dayOfWeek })
        // Both the original and the copy are shown on screen.
        assertEquals(2, ui.onAllNodesWithText("Alice").fetchSemanticsNodes().size)
    }

    @Test
    fun calendarExportHoldsTheTaskAndTheAppointment() {
        val profile = ChildProfile(
            name = "Alice",
            age = 10,
            tasks = listOf(Task(title = "Essay", dueDate = "2099-05-10")),
            appointments = listOf(Appointment(title = "Dentist", date = "2099-05-12", startMinutes = 600, endMinutes = 660)),
        )
        rules.repository().saveProfile(profile)
        rules.prefs()
        // Unlike the other tests, this one exports without waiting for editing to unlock.
        ui.setContent { ProfilesScreen() }

        ui.onNodeWithText("Export calendar").performClick()
        dialogButton("Export").performClick()

        val ics = File(rules.app.cacheDir, "SmartTimetable_Alice.ics").readText()
        // Exactly two events are expected: one for the task, whose summary carries a "Due: "
        // prefix, and one for the appointment.
        assertEquals(2, Regex("BEGIN:VEVENT").findAll(ics).count())
        assertTrue(ics.contains("SUMMARY:Due: Essay"))
        assertTrue(ics.contains("SUMMARY:Dentist"))
    }
}
