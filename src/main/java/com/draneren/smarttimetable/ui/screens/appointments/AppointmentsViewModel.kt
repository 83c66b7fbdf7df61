/*
 * Holds the loaded profile in a StateFlow and derives sorted upcoming and past appointment lists
 * from it, skipping entries whose deletedAt is set. Add, update and delete check their input,
 * write through the repository, adjust scheduled reminders, then re-read the profile so the flow
 * shows the stored state. loadProfile must be called first, because each change returns early
 * while no profile id is set.
 */
package com.draneren.smarttimetable.ui.screens.appointments

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.draneren.smarttimetable.data.local.JsonStorage
import com.draneren.smarttimetable.data.local.PreferencesStore
import com.draneren.smarttimetable.data.model.Appointment
import com.draneren.smarttimetable.data.model.ChildProfile
import com.draneren.smarttimetable.data.repository.TimetableRepository
import com.draneren.smarttimetable.util.ReminderScheduler
import com.draneren.smarttimetable.util.StringResources
import com.draneren.smarttimetable.util.sentenceCase
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * ViewModel for the Appointments hub. Provides CRUD operations for the
 * appointments of the loaded profile.
 */
class AppointmentsViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = TimetableRepository(JsonStorage(application))
    private val reminderScheduler = ReminderScheduler(application)

    /**
     * Read when a reminder is scheduled, so the label uses the language chosen at that moment;
     * reminders scheduled earlier keep their old label until they are scheduled again.
     */
    private fun reminderLabel(): String {
        val lang = PreferencesStore.getInstance(getApplication()).getLanguage()
        return StringResources.get(lang, "notif_appointment_soon")
    }

    /** Replaces any scheduled reminder for this appointment. */
    private fun syncReminder(appointment: Appointment) {
        // Cancelling first makes an edit replace the earlier reminder rather than add a second one
        // for the same appointment id.
        reminderScheduler.cancelAppointmentReminder(currentProfileId, appointment.id)
        reminderScheduler.scheduleAppointmentReminder(currentProfileId, appointment, reminderLabel())
    }

    private val _profile = MutableStateFlow<ChildProfile?>(null)
    val profile: StateFlow<ChildProfile?> = _profile

    /**
     * An empty string means no profile has been loaded yet; refresh and every change method check
     * for it.
     */
    private var currentProfileId: String = ""

    /** Load the profile for this hub. */
    fun loadProfile(profileId: String) {
        // The id is stored even if the repository finds no profile, so later refreshes keep
        // retrying the same id.
        currentProfileId = profileId
        _profile.value = repository.getProfile(profileId)
    }

    /** Re-fetch profile data. */
    fun refresh() {
        if (currentProfileId.isNotEmpty()) {
            _profile.value = repository.getProfile(currentProfileId)
        }
    }

    /** All active appointments sorted by date + start time. */
    private fun all(): List<Appointment> =
        (_profile.value?.appointments ?: emptyList())
            .filter { it.deletedAt == null }
            .sortedWith(compareBy({ it.date }, { it.startMinutes }))

    /** Appointments that are not yet past. */
    fun upcoming(): List<Appointment> {
        // Both values come from the device clock on every call, so the split between upcoming and
        // past moves as time passes without a reload.
        val today = todayString()
        val nowMins = nowMinutes()
        return all().filter { !it.isPast(today, nowMins) }
    }

    /** Past appointments, most recent first. */
    fun past(): List<Appointment> {
        val today = todayString()
        val nowMins = nowMinutes()
        // all() is ascending, so reversing puts the latest first: dates 2 and 5 of a month come
        // out as 5, then 2.
        return all().filter { it.isPast(today, nowMins) }.reversed()
    }

    fun addAppointment(
        title: String,
        date: String,
        startMinutes: Int,
        endMinutes: Int,
        location: String? = null,
        withWhom: String? = null,
        notes: String? = null,
        reminderMinutesBefore: Int = 0
    ) {
        if (currentProfileId.isEmpty()) return
        if (title.isBlank()) return
        // Appointment.isValid decides whether the date and minute range are acceptable; a rejected
        // call returns with no feedback.
        if (!Appointment.isValid(date, startMinutes, endMinutes)) return

        // Blank optional fields become null, and a negative reminder offset is clamped, so -15 is
        // stored as 0.
        val appointment = Appointment(
            title = title.trim().sentenceCase(),
            date = date,
            startMinutes = startMinutes,
            endMinutes = endMinutes,
            location = location?.trim()?.takeIf { it.isNotBlank() }?.sentenceCase(),
            withWhom = withWhom?.trim()?.takeIf { it.isNotBlank() }?.sentenceCase(),
            notes = notes?.trim()?.takeIf { it.isNotBlank() }?.sentenceCase(),
            reminderMinutesBefore = reminderMinutesBefore.coerceAtLeast(0),
            createdDate = todayString()
        )
        // The reminder is scheduled only when the repository reports success, while the refresh
        // below runs either way.
        if (repository.addAppointment(currentProfileId, appointment)) {
            syncReminder(appointment)
        }
        refresh()
    }

    fun updateAppointment(
        id: String,
        title: String,
        date: String,
        startMinutes: Int,
        endMinutes: Int,
        location: String? = null,
        withWhom: String? = null,
        notes: String? = null,
        reminderMinutesBefore: Int = 0
    ) {
        if (currentProfileId.isEmpty()) return
        if (title.isBlank()) return
        if (!Appointment.isValid(date, startMinutes, endMinutes)) return

        // The lookup uses the cached profile, so an unknown id or an unloaded profile ends the
        // call silently.
        val existing = _profile.value?.appointments?.firstOrNull { it.id == id } ?: return
        // copy keeps the fields not listed here, such as id and createdDate, from the stored
        // appointment.
        val updated = existing.copy(
            title = title.trim().sentenceCase(),
            date = date,
            startMinutes = startMinutes,
            endMinutes = endMinutes,
            location = location?.trim()?.takeIf { it.isNotBlank() }?.sentenceCase(),
            withWhom = withWhom?.trim()?.takeIf { it.isNotBlank() }?.sentenceCase(),
            notes = notes?.trim()?.takeIf { it.isNotBlank() }?.sentenceCase(),
            reminderMinutesBefore = reminderMinutesBefore.coerceAtLeast(0)
        )
        if (repository.updateAppointment(currentProfileId, updated)) {
            syncReminder(updated)
        }
        refresh()
    }

    fun deleteAppointment(id: String) {
        if (currentProfileId.isEmpty()) return
        // The reminder is cancelled before the repository call and whatever that call's outcome.
        reminderScheduler.cancelAppointmentReminder(currentProfileId, id)
        repository.deleteAppointment(currentProfileId, id)
        refresh()
    }

    fun todayString(): String {
        // Locale.US keeps ASCII digits in every device locale, giving values such as 2024-03-07.
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        return sdf.format(Date())
    }

    private fun nowMinutes(): Int {
        val cal = Calendar.getInstance()
        // Minutes since local midnight, so 14:35 gives 14 * 60 + 35 = 875.
        return cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)
    }
}
