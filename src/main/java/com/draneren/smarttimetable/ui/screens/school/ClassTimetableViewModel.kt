package com.draneren.smarttimetable.ui.screens.school

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.draneren.smarttimetable.data.local.JsonStorage
import com.draneren.smarttimetable.data.model.ChildProfile
import com.draneren.smarttimetable.data.model.ClassSession
import com.draneren.smarttimetable.data.repository.TimetableRepository
import com.draneren.smarttimetable.data.school.ClassSessionService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * ClassTimetableViewModel — the child's weekly school classes and the parent's review of them.
 * Days are numbered 1 = Monday .. 7 = Sunday, as ClassSession numbers them.
 */
class ClassTimetableViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = TimetableRepository(JsonStorage(application))
    /**
     * Set by load(). Every action runs against this id.
     */
    private var profileId: String? = null

    private val _profile = MutableStateFlow<ChildProfile?>(null)
    val profile: StateFlow<ChildProfile?> = _profile

    // The last refusal from the class service, cleared by the next success or by clearRejection.
    private val _rejection = MutableStateFlow<ClassSessionService.Outcome.Rejected?>(null)
    val rejection: StateFlow<ClassSessionService.Outcome.Rejected?> = _rejection

    fun load(profileId: String) {
        this.profileId = profileId
        // Null when no profile with this id is stored. The lists and pending reviews then come
        // back empty.
        _profile.value = repository.getProfile(profileId)
    }

    /** School days on which classes may sit, in day order. */
    fun selectableDays(): List<Int> =
        _profile.value?.schoolSetup?.schoolDays.orEmpty()
            .filter { ClassSession.isClassDay(it) }
            .distinct()
            .sorted()

    fun todayOfWeek(): Int = repository.currentDayOfWeek()

    /** Live classes of the whole week, ordered by day and start time. */
    fun classes(): List<ClassSession> =
        _profile.value?.classSessions.orEmpty()
            .filter { it.deletedAt == null }
            .sortedWith(compareBy({ it.dayOfWeek }, { it.startMinutes() }))

    /**
     * Empty before a profile is loaded.
     */
    fun pendingReviews(): List<ClassSession> =
        _profile.value?.let { ClassSessionService.pendingReviews(it) } ?: emptyList()

    /** The day's school hours in minutes from midnight, or null before a profile is loaded. */
    fun schoolWindow(dayOfWeek: Int): Pair<Int, Int>? =
        _profile.value?.let { ClassSessionService.schoolWindow(it, dayOfWeek) }

    /** Proposes a class, or revises the session [replaceId]. True when it was recorded. */
    fun submit(draft: ClassSessionService.Draft, replaceId: String? = null): Boolean =
        perform { pid -> repository.submitClassProposal(pid, draft, replaceId) }

    /** Proposes the same class on each of [days]; all or none are recorded. */
    fun submitForDays(draft: ClassSessionService.Draft, days: List<Int>): Boolean =
        perform { pid -> repository.submitClassProposals(pid, draft, days) }

    fun cancel(sessionId: String): Boolean =
        perform { pid -> repository.cancelClassSession(pid, sessionId) }

    /**
     * Approves a pending class. A clash is refused with CONFLICTS unless [force] is set,
     * which approves it anyway.
     */
    fun approve(sessionId: String, force: Boolean = false): Boolean =
        perform { pid -> repository.approveClassSession(pid, sessionId, force = force) }

    fun sendBack(sessionId: String): Boolean =
        perform { pid -> repository.sendBackClassSession(pid, sessionId) }

    fun clearRejection() {
        _rejection.value = null
    }

    // Runs one class-session action, then reloads the profile and records the outcome.
    private fun perform(action: (String) -> ClassSessionService.Outcome): Boolean {
        // Before load() there is no profile id. Nothing runs, false is returned and the last
        // rejection stays as it was.
        val pid = profileId ?: return false
        val outcome = action(pid)
        // Re-read after every action, rejected ones included, so the screen shows what was
        // actually stored.
        _profile.value = repository.getProfile(pid)
        // Any outcome that is not Rejected, success included, clears the previous rejection.
        _rejection.value = outcome as? ClassSessionService.Outcome.Rejected
        return outcome is ClassSessionService.Outcome.Success
    }
}
