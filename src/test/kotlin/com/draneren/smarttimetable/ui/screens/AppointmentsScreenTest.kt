package com.draneren.smarttimetable.ui.screens

import android.app.AlarmManager
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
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
@Config(application = android.app.Application::class)
class AppointmentsScreenTest {
    @get:Rule(order = 0) val host = TodosTestSupport.composeHostRule()
    @get:Rule(order = 1) val rule = createComposeRule()

    private fun s(key: String) = TodosTestSupport.str(key)

    @Test
    fun addedAppointmentIsUpcomingWithItsReminderArmedAndAPastOneIsPast() {
        TodosTestSupport.setEditing(unlocked = true)
        // Reminders are armed only within a signed-in session.
        SecurePreferences(app).apply {
            saveToken("token")
            saveUserId("user-1")
        }
        val vaccine = Appointment(title = "Vaccine", date = isoDay(-3), startMinutes = 600, endMinutes = 630)
        val profile = TodosTestSupport.saveProfile(ChildProfile(name = "Gil", age = 7, appointments = listOf(vaccine)))
        val viewModel = AppointmentsViewModel(app)
        rule.setContent {
            AppointmentsScreen(
                profileId = profile.id,
                viewModel = viewModel,
                onBackClick = {},
                onNavigateToTasks = {},
                onNavigateToChores = {},
                onRequestUnlockForAdd = {},
            )
        }
        rule.waitForIdle()

        // Saved as the editor saves (its dialog never idles under Robolectric); a blank title is refused.
        val tomorrow = isoDay(1)
        rule.runOnUiThread {
            viewModel.addAppointment(title = "  ", date = tomorrow, startMinutes = 16 * 60, endMinutes = 17 * 60, reminderMinutesBefore = 10)
            viewModel.addAppointment(title = "dentist", date = tomorrow, startMinutes = 16 * 60, endMinutes = 17 * 60, reminderMinutesBefore = 10)
        }

        rule.onNodeWithText(s("appointments_upcoming")).assertExists()
        rule.onNodeWithText("Dentist").assertExists()
        rule.onNodeWithText(s("appointments_past")).assertExists()
        rule.onNodeWithText("Vaccine").assertExists()
        assertEquals(listOf("Dentist"), viewModel.upcoming().map { it.title })
        assertEquals(listOf("Vaccine"), viewModel.past().map { it.title })

        assertEquals(2, TodosTestSupport.repository().getProfile(profile.id)!!.appointments.orEmpty().size)
        // Tomorrow 16:00 less the ten minutes chosen.
        val startsAt = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse("$tomorrow 16:00")!!.time
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.single()
        assertEquals(startsAt - 10 * 60_000L, alarm.triggerAtTime)
    }
}
