package com.draneren.smarttimetable.ui.screens.chores

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.draneren.smarttimetable.data.local.JsonStorage
import com.draneren.smarttimetable.data.model.ApprovalMode
import com.draneren.smarttimetable.data.model.ChildProfile
import com.draneren.smarttimetable.data.model.Chore
import com.draneren.smarttimetable.data.model.ChoreDifficulty
import com.draneren.smarttimetable.data.model.ChoreStatus
import com.draneren.smarttimetable.data.model.RewardBundle
import com.draneren.smarttimetable.data.repository.TimetableRepository
import com.draneren.smarttimetable.util.ChoreNotifier
import com.draneren.smarttimetable.util.ReminderScheduler
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class ChoresViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = TimetableRepository(JsonStorage(application))
    private val reminderScheduler = ReminderScheduler(application)

    private val _profile = MutableStateFlow<ChildProfile?>(null)
    val profile: StateFlow<ChildProfile?> = _profile

    private var currentProfileId: String = ""

    /** Loads the profile by id after rolling over its chores. */
    fun loadProfile(profileId: String) {
        currentProfileId = profileId
        // Rollover runs before the read so the published profile already reflects chores carried
        // past their day.
        repository.rolloverChores(profileId)
        _profile.value = repository.getProfile(profileId)
    }

    /** Re-reads the current profile from storage (after any mutation). */
    fun refresh() {
        // With no profile loaded yet, refresh leaves the current value untouched.
        if (currentProfileId.isNotEmpty()) {
            _profile.value = repository.getProfile(currentProfileId)
        }
    }

    // ── Derived views by section ──────────────────────────────────────────────

    /** Chores the child has yet to do (PENDING), soonest-first. */
    fun pendingChores(): List<Chore> = byStatus(ChoreStatus.PENDING)

    /** Chores waiting on a parent's approval. */
    fun awaitingApproval(): List<Chore> = byStatus(ChoreStatus.AWAITING_APPROVAL)

    /** Approved chores. */
    fun approvedChores(): List<Chore> = byStatus(ChoreStatus.APPROVED)

    /** Chores with MISSED status. */
    fun missedChores(): List<Chore> = byStatus(ChoreStatus.MISSED)

    /**
     * Sort key is minutes since the week's start, e.g. day 2 at 09:30 gives 2*1440 + 570 = 3450,
     * so chores order by day and then by time.
     */
    private fun byStatus(status: ChoreStatus): List<Chore> =
        _profile.value?.chores
            ?.filter { it.status == status }
            ?.sortedBy { (it.dayOfWeek * 24 * 60) + it.startMinutes() }
            ?: emptyList()

    // ── Add / Edit ────────────────────────────────────────────────────────────

    /**
     * Adds a new chore.
     *
     * A single-day selection creates one chore (stored with its `dayOfWeek`). Picking several
     * recurring days fans out into one chore per day via [TimetableRepository.addRecurringChore].
     *
     * The chore is persisted first, then its reminder is scheduled if enabled.
     */
    fun addChore(
        title: String,
        description: String?,
        difficulty: ChoreDifficulty,
        reward: RewardBundle,
        startHour: Int,
        startMinute: Int,
        days: List<Int>,
        reminderEnabled: Boolean,
        approvalModeOverride: ApprovalMode? = null,
    ) {
        // A blank title, no profile or no selected day adds nothing; days.first() below relies on
        // days being non-empty.
        if (currentProfileId.isEmpty() || title.isBlank() || days.isEmpty()) return
        val base = Chore(
            title = title.trim(),
            description = description?.trim()?.takeIf { it.isNotBlank() },
            difficulty = difficulty,
            reward = reward,
            startHour = startHour,
            startMinute = startMinute,
            dayOfWeek = days.first(),
            reminderEnabled = reminderEnabled,
            approvalModeOverride = approvalModeOverride,
        )
        // Several days go through addRecurringChore, and reminders use the chores it returns
        // rather than base, since those carry each day's own dayOfWeek.
        if (days.size > 1) {
            val created = repository.addRecurringChore(currentProfileId, base, days)
            if (reminderEnabled) {
                created.forEach { chore ->
                    reminderScheduler.scheduleReminder(chore, chore.dayOfWeek)
                }
            }
        } else {
            // A single day stores base itself, so its dayOfWeek is days.first().
            repository.addChore(currentProfileId, base)
            if (reminderEnabled) reminderScheduler.scheduleReminder(base, base.dayOfWeek)
        }
        // Every mutation ends with refresh so profile and the section lists reread storage.
        refresh()
    }

    /**
     * Updates an existing chore in place. Drops any prior reminder alarm first and reschedules
     * if reminders remain on.
     */
    fun updateChore(
        choreId: String,
        title: String,
        description: String?,
        difficulty: ChoreDifficulty,
        reward: RewardBundle,
        startHour: Int,
        startMinute: Int,
        dayOfWeek: Int,
        reminderEnabled: Boolean,
        approvalModeOverride: ApprovalMode? = null,
    ) {
        if (currentProfileId.isEmpty() || title.isBlank()) return
        // Only chores in the loaded profile can be edited; an unknown id returns before any alarm
        // is touched.
        val existing = _profile.value?.chores?.firstOrNull { it.id == choreId } ?: return
        // The old alarm is cancelled from the pre-edit chore, so a changed day or time leaves no
        // stale reminder behind.
        reminderScheduler.cancelReminder(existing)
        // copy keeps id and status, so the repository updates the same chore rather than adding
        // one.
        val updated = existing.copy(
            title = title.trim(),
            description = description?.trim()?.takeIf { it.isNotBlank() },
            difficulty = difficulty,
            reward = reward,
            startHour = startHour,
            startMinute = startMinute,
            dayOfWeek = dayOfWeek,
            reminderEnabled = reminderEnabled,
            approvalModeOverride = approvalModeOverride,
        )
        repository.updateChore(currentProfileId, updated)
        if (reminderEnabled) reminderScheduler.scheduleReminder(updated, updated.dayOfWeek)
        refresh()
    }

    /** Permanently removes a chore and cancels its reminder alarm. */
    fun deleteChore(choreId: String) {
        if (currentProfileId.isEmpty()) return
        // The reminder is cancelled only when the chore is in the loaded profile, but the delete
        // is still sent to the repository either way.
        val chore = _profile.value?.chores?.firstOrNull { it.id == choreId }
        if (chore != null) reminderScheduler.cancelReminder(chore)
        repository.deleteChore(currentProfileId, choreId)
        refresh()
    }

    // ── Completion / approval ─────────────────────────────────────────────────

    /**
     * Marks a chore done. Returns the updated chore, or null if there is none.
     *
     * When the returned chore is [ChoreStatus.AWAITING_APPROVAL], a notification is raised
     * asking the parent to approve it.
     */
    fun markDone(choreId: String): Chore? {
        if (currentProfileId.isEmpty()) return null
        val result = repository.markChoreDone(currentProfileId, choreId)
        // Only a chore left awaiting approval notifies the parent; other results and a null result
        // raise nothing.
        if (result != null && result.status == com.draneren.smarttimetable.data.model.ChoreStatus.AWAITING_APPROVAL) {
            ChoreNotifier.notifyAwaitingApproval(
                getApplication(),
                _profile.value?.name ?: "Your child",
                result.title,
            )
        }
        refresh()
        return result
    }

    /** Approves a chore. */
    fun approve(choreId: String) {
        if (currentProfileId.isEmpty()) return
        repository.approveChore(currentProfileId, choreId)
        refresh()
    }

    /** Rejects a chore. */
    fun reject(choreId: String) {
        if (currentProfileId.isEmpty()) return
        repository.rejectChore(currentProfileId, choreId)
        refresh()
    }

    /** Records the given outcome for a chore. */
    fun setOutcome(choreId: String, outcome: String) {
        if (currentProfileId.isEmpty()) return
        repository.setChoreOutcome(currentProfileId, choreId, outcome)
        refresh()
    }

    /** The approval policy applying to a chore. */
    fun approvalModeFor(chore: Chore): ApprovalMode? = _profile.value?.resolveApprovalMode(chore)

    /** Today's day-of-week as reported by the repository. */
    fun todayDayOfWeek(): Int = repository.currentDayOfWeek()

    /** Whether [chore] can be completed today. */
    fun isCompletableNow(chore: Chore): Boolean = chore.isCompletableOn(todayDayOfWeek())
}
