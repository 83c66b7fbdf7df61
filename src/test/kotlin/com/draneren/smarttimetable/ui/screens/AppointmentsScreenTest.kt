/*
 * Opens the appointments screen with its editor already showing and adds an appointment for
 * tomorrow with a ten-minute reminder. The screen's upcoming and past sections and the view
 * model's lists are then checked against a seeded past appointment. Editing is unlocked and a
 * session token saved before anything is composed. The single alarm recorded by Robolectric's
 * AlarmManager shadow is checked against the expected trigger time.
 */
package com.draneren.smarttimetable.ui.screens

import android.app.AlarmManager
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.draneren.smarttimetable.GateTestSupport
import com.draneren.smarttimetable.data.model.Appointment
import com.draneren.smarttimetable.data.model.ChildProfile
import com.draneren.smarttimetable.security.SecurePreferences
import com.draneren.smarttimetable.ui.screens.TodosTestSupport.app
import com.draneren.smarttimetable.ui.screens.TodosTestSupport.isoDay
import com.draneren.smarttimetable.ui.screens.appointments.AppointmentsScreen
import com.draneren.smarttimetable.ui.screens.appointments.AppointmentsViewModel
import java.text.SimpleDateFormat
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
// 320dp wide: at 411dp a dialog holding a text field never lets Robolectric idle.
@Config(application = android.app.Application::class, qualifiers = "w320dp-h891dp")
class AppointmentsScreenTest {
    @get:Rule(order = 0) val host = GateTestSupport.composeHost()
    @get:Rule(order = 1) val rule = createComposeRule()

    private fun s(key: String) = TodosTestSupport.str(key)

    /**
     * Matches only nodes inside a dialog, so a label such as Save is not confused with the same
     * text elsewhere on the screen.
     */
    private fun dialogNode(label: String) = rule.onNode(hasText(label) and hasAnyAncestor(isDialog()))

    @Test
    fun addedAppointmentIsUpcomingWithItsReminderArmedAndAPastOneIsPast() {
        TodosTestSupport.setEditing(unlocked = true)
        // Reminders are armed only within a signed-in session.
        SecurePreferences(app).apply {
            saveToken("token")
            saveUserId("user-1")
        }
        // 600 and 630 minutes are 10:00 and 10:30 on a date in the past, so this appointment must
        // land in the past section and arm no alarm.
        val vaccine = Appointment(title = "Vaccine", date = isoDay(-3), startMinutes = 600, endMinutes = 630)
        val profile = TodosTestSupport.saveProfile(ChildProfile(name = "Gil", age = 7, appointments = listOf(vaccine)))
        // Held in a variable so the test can read upcoming() and past() directly after the UI
        // steps.
        val viewModel = AppointmentsViewModel(app)
        rule.setContent {
            AppointmentsScreen(
                profileId = profile.id,
                viewModel = viewModel,
                onBackClick = {},
                onNavigateToTasks = {},
                onNavigateToChores = {},
                onRequestUnlockForAdd = {},
                openComposeDefault = true,
            )
        }
        rule.waitForIdle()

        // compose=true opens the editor, which refuses to save without a title.
        dialogNode(s("common_save")).assertIsNotEnabled()
        // The title is typed in lower case, while both the list and upcoming() report it as
        // Dentist.
        rule.onNode(hasSetTextAction() and hasText(s("appointment_what"))).performTextReplacement("dentist")
        dialogNode(s("time_tomorrow")).performClick()
        dialogNode("10m").performScrollTo().performClick()
        dialogNode(s("common_save")).assertIsEnabled().performClick()
        val tomorrow = isoDay(1)

        rule.onNodeWithText(s("appointments_upcoming")).assertExists()
        rule.onNodeWithText("Dentist").assertExists()
        rule.onNodeWithText(s("appointments_past")).assertExists()
        rule.onNodeWithText("Vaccine").assertExists()
        // Each list holds exactly one entry, so the new appointment went only to upcoming and the
        // seeded one only to past.
        assertEquals(listOf("Dentist"), viewModel.upcoming().map { it.title })
        assertEquals(listOf("Vaccine"), viewModel.past().map { it.title })

        // Tomorrow 16:00, the editor's default start, less the ten minutes chosen.
        val startsAt = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse("$tomorrow 16:00")!!.time
        // single() fails if the past appointment had armed an alarm as well, or if no alarm was
        // armed.
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.single()
        // Ten minutes is 600,000 ms, subtracted from the parsed local time of tomorrow at 16:00.
        assertEquals(startsAt - 10 * 60_000L, alarm.triggerAtTime)
    }
}
