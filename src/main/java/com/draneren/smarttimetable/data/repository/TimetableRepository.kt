/*
 * Loads and edits child profiles stored through JsonStorage: each edit reads one profile, builds a
 * changed copy of the whole profile and hands that copy back to storage.saveProfile. Most edits
 * run inside JsonStorage.PROFILE_STORE_LOCK and start from getProfileRaw, so soft-deleted records
 * are carried along and written back, while the public reads filter them out. Deletions set
 * deletedAt instead of removing entries. Star changes go through appendLedger, which adds a
 * RewardLedgerEntry with an idempotency key made from the event kind and its ids, then re-derives
 * totalStars. Tasks and chores move between pending, awaiting-approval and completed states
 * according to the resolved approval mode, and rewards are granted only on the completing path.
 */
package com.draneren.smarttimetable.data.repository

import com.draneren.smarttimetable.data.academics.AcademicValidation
import com.draneren.smarttimetable.data.activity.ActivityGroupPlan
import com.draneren.smarttimetable.data.backup.RestoreResult
import com.draneren.smarttimetable.data.backup.RestoreService
import com.draneren.smarttimetable.data.local.JsonStorage
import com.draneren.smarttimetable.data.model.Activity
import com.draneren.smarttimetable.data.model.Appointment
import com.draneren.smarttimetable.data.model.ApprovalMode
import com.draneren.smarttimetable.data.model.ChildProfile
import com.draneren.smarttimetable.data.model.Chore
import com.draneren.smarttimetable.data.model.ChoreStatus
import com.draneren.smarttimetable.data.model.ClassSession
import com.draneren.smarttimetable.data.model.ConflictRecord
import com.draneren.smarttimetable.data.model.Exam
import com.draneren.smarttimetable.data.model.Grade
import com.draneren.smarttimetable.data.model.LedgerType
import com.draneren.smarttimetable.data.model.RewardLedgerEntry
import com.draneren.smarttimetable.data.model.SchoolSetup
import com.draneren.smarttimetable.data.model.Task
import com.draneren.smarttimetable.data.model.TaskProject
import com.draneren.smarttimetable.data.model.TaskWorkBlock
import com.draneren.smarttimetable.data.model.deriveStarsFromLedger
import com.draneren.smarttimetable.data.model.getOpenConflicts
import com.draneren.smarttimetable.data.rewards.ProjectRewards
import com.draneren.smarttimetable.data.schedule.RunningLate
import com.draneren.smarttimetable.data.school.ClassSessionService
import com.draneren.smarttimetable.data.school.SchoolSetupReconciler
import com.draneren.smarttimetable.data.sync.ConflictRetention
import com.draneren.smarttimetable.data.sync.SyncMerge
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.UUID
import kotlin.concurrent.withLock

/**
 * Keeps no profile state of its own: the methods that touch profiles reload them from storage on
 * each call, so nothing read earlier is cached between calls.
 */
class TimetableRepository(private val storage: JsonStorage) {

    /**
     * Lists only profiles without a deletedAt stamp, each stripped of its soft-deleted records by
     * visibleOnly. Deleted profiles stay in storage as tombstones and are only hidden here.
     */
    fun getAllProfiles(): List<ChildProfile> =
        storage.loadProfiles().filter { it.deletedAt == null }.map { it.visibleOnly() }

    /**
     * Returns null both for an unknown id and for a profile whose deletedAt is set, so callers
     * can't tell the two cases apart.
     */
    fun getProfile(profileId: String): ChildProfile? =
        getProfileRaw(profileId)
            ?.takeIf { it.deletedAt == null }
            ?.visibleOnly()

    /**
     * The profile exactly as stored, tombstones included.
     *
     * Writes rebase onto this so tombstones survive. Everything a user can see goes
     * through [getProfile] and friends, which strip the tombstones instead.
     */
    private fun getProfileRaw(profileId: String): ChildProfile? =
        storage.loadProfiles().find { it.id == profileId }?.let { ClassSessionService.reconcileApprovedMirrors(it) }

    // Only active (non-deleted) records leave the read path; ledger and conflicts
    // are left as they are.
    private fun ChildProfile.visibleOnly() = copy(
        activities = ClassSessionService.collapseClassesIntoSchool(activities.filter { it.deletedAt == null }),
        tasks = tasks.filter { it.deletedAt == null },
        chores = chores.filter { it.deletedAt == null },
        grades = grades.filter { it.deletedAt == null },
        exams = exams.filter { it.deletedAt == null },
        classSessions = classSessions?.filter { it.deletedAt == null }
    )

    /**
     * Writes the caller's profile as given, without taking PROFILE_STORE_LOCK and without rebasing
     * it onto the raw stored copy as the other edits do.
     */
    fun saveProfile(profile: ChildProfile) = storage.saveProfile(profile)

    /**
     * Soft-deletes the whole profile: it gets a deletedAt stamp and passes through
     * SyncMerge.slimTombstone before saving, and from then on getAllProfiles and getProfile no
     * longer return it. An unknown id is a no-op.
     */
    fun deleteProfile(profileId: String) = JsonStorage.PROFILE_STORE_LOCK.withLock {
        val profile = getProfileRaw(profileId) ?: return
        storage.saveProfile(
            SyncMerge.slimTombstone(profile.copy(deletedAt = System.currentTimeMillis()))
        )
    }

    // ── Reward ledger ────────────────────────────────────────────────
    // Stars are never written to `totalStars` directly; every change is a ledger entry and
    // `totalStars` is re-derived from the ledger.

    private fun ChildProfile.appendLedger(entry: RewardLedgerEntry): ChildProfile {
        // totalStars is never set on its own: after each append it is recomputed from the full
        // ledger and floored at 0, so a derived balance of -2 is stored as 0.
        val ledger = this.ledger + entry
        return copy(ledger = ledger, totalStars = deriveStarsFromLedger(ledger).coerceAtLeast(0))
    }

    /**
     * Appends the activity as given to the raw list, after any tombstoned entries.
     */
    fun addActivity(profileId: String, activity: Activity) = JsonStorage.PROFILE_STORE_LOCK.withLock {
        val profile = getProfileRaw(profileId) ?: return
        storage.saveProfile(profile.copy(activities = profile.activities + activity))
    }

    fun applyActivityPlan(profileId: String, plan: ActivityGroupPlan) =
        JsonStorage.PROFILE_STORE_LOCK.withLock {
            val profile = getProfileRaw(profileId) ?: return
            // An empty plan returns before any write, so nothing is saved.
            if (plan.toAdd.isEmpty() && plan.toUpdate.isEmpty() && plan.toRemove.isEmpty()) return

            val now = System.currentTimeMillis()
            // Ids are put into a set and a map so each existing activity is matched in constant
            // time instead of by scanning the plan lists.
            val removeIds = plan.toRemove.map { it.id }.toHashSet()
            val updateById = plan.toUpdate.associateBy { it.id }
            // The order of the when branches makes removal win: an id in both toRemove and
            // toUpdate is tombstoned, not replaced. Example: existing [a, b, c], remove a, update
            // b to b2, add d gives [a tombstoned, b2, c, d]. An update whose id isn't stored is
            // dropped, because only existing entries are mapped.
            val updated = profile.activities.map { existing ->
                when {
                    existing.id in removeIds -> existing.copy(deletedAt = now)
                    existing.id in updateById -> updateById.getValue(existing.id)
                    else -> existing
                }
            }

            // New activities are appended after the mapped existing list.
            storage.saveProfile(profile.copy(activities = updated + plan.toAdd))
        }

    /**
     * Soft-deletes by id. An unknown id leaves every activity as it was, but the profile is still
     * saved.
     */
    fun deleteActivity(profileId: String, activityId: String) = JsonStorage.PROFILE_STORE_LOCK.withLock {
        val profile = getProfileRaw(profileId) ?: return
        val now = System.currentTimeMillis()
        storage.saveProfile(
            profile.copy(
                activities = profile.activities.map {
                    if (it.id == activityId) it.copy(deletedAt = now) else it
                }
            )
        )
    }

    /**
     * Tombstones are dropped before classes are collapsed into the school block. The result is
     * then narrowed to the requested day and ordered by ActivitiesForDayComparator. A missing
     * profile yields an empty list.
     */
    fun getActivitiesForDay(profileId: String, dayOfWeek: Int): List<Activity> {
        val profile = getProfileRaw(profileId) ?: return emptyList()
        return ClassSessionService.collapseClassesIntoSchool(
            profile.activities.filter { it.deletedAt == null }
        )
            .filter { it.dayOfWeek == dayOfWeek }
            .sortedWith(ActivitiesForDayComparator())
    }

    // The class periods held on a day, as ClassSessionService.classPeriodsOn defines them.
    fun getClassPeriodsForDay(profileId: String, dayOfWeek: Int): List<Activity> =
        getProfileRaw(profileId)?.let { ClassSessionService.classPeriodsOn(it.activities, dayOfWeek) }
            ?: emptyList()

    // The timetable view of a day: superseded envelopes are hidden (see
    // ClassSessionService.hideSupersededEnvelopes).
    fun getPeriodViewForDay(profileId: String, dayOfWeek: Int): List<Activity> {
        // Unlike getActivitiesForDay, classes stay separate here: only the envelopes that
        // hideSupersededEnvelopes removes disappear, and sorting uses PeriodViewForDayComparator.
        val profile = getProfileRaw(profileId) ?: return emptyList()
        return ClassSessionService.hideSupersededEnvelopes(
            profile.activities.filter { it.deletedAt == null }
        )
            .filter { it.dayOfWeek == dayOfWeek }
            .sortedWith(PeriodViewForDayComparator())
    }

    /**
     * Tombstones every activity that shares the group id. Entries already deleted get their
     * deletedAt stamp moved to now.
     */
    fun deleteRecurringGroup(profileId: String, groupId: String) = JsonStorage.PROFILE_STORE_LOCK.withLock {
        val profile = getProfileRaw(profileId) ?: return
        val now = System.currentTimeMillis()
        storage.saveProfile(
            profile.copy(
                activities = profile.activities.map {
                    if (it.recurringGroupId == groupId) it.copy(deletedAt = now) else it
                }
            )
        )
    }

    /** Outcome of a day shift: the activities that moved and those that were skipped. */
    data class ShiftOutcome(
        val moved: List<Activity> = emptyList(),
        val skipped: List<Activity> = emptyList()
    )

    fun shiftDayActivities(
        profileId: String,
        dayOfWeek: Int,
        fromHour: Int,
        fromMinute: Int,
        minutesToAdd: Int
    ): ShiftOutcome = JsonStorage.PROFILE_STORE_LOCK.withLock {
        /**
         * A missing profile reports nothing moved and nothing skipped.
         */
        val profile = getProfileRaw(profileId) ?: return ShiftOutcome()
        /**
         * The start time is converted to minutes after midnight, so 15:30 becomes 15*60+30 = 930.
         * The whole activity list is passed, not just the day's activities.
         */
        val plan = RunningLate.plan(
            profile.activities, dayOfWeek, fromHour * 60 + fromMinute, minutesToAdd
        )
        /**
         * When the plan changes nothing, no save happens, but the skipped activities are still
         * returned.
         */
        if (!plan.changed) return ShiftOutcome(skipped = plan.skipped)
        /**
         * plan.reordered becomes the stored activity list. It therefore has to hold every activity
         * of the profile, tombstones included, and not only the shifted day.
         */
        storage.saveProfile(profile.copy(activities = plan.reordered))
        ShiftOutcome(moved = plan.moved, skipped = plan.skipped)
    }

    // ── Backup restore and school setup ──────────────────────────────

    /**
     * Imports a backup, merged with the local profiles by [RestoreService].
     */
    fun restoreProfiles(incoming: List<ChildProfile>): RestoreResult {
        // Unlike the other writes in this class, this one does not fall back to empty on
        // an unreadable file: merging against an empty baseline would overwrite the
        // child's real history, so the restore is refused instead.
        val local = try {
            storage.loadProfilesStrict()
        } catch (e: Exception) {
            // Any exception from the strict load ends the restore with a Failure before
            // RestoreService runs, so storage is left untouched.
            return RestoreResult.Failure(
                "Your existing data could not be read, so nothing was changed"
            )
        }
        // RestoreService decides how local and incoming profiles merge. Only a Success is written,
        // replacing the stored set through one saveProfiles call. A Failure is returned with
        // nothing saved.
        val result = RestoreService.restore(local, incoming)
        if (result is RestoreResult.Success) storage.saveProfiles(result.profiles)
        return result
    }

    /**
     * Saves the school setup and reconciles existing activities against it.
     * Returns the days that lost activities so the UI can warn, or null if nothing
     * was saved because the profile is gone or nothing changed.
     */
    fun applySchoolSetup(profileId: String, setup: SchoolSetup): List<Int>? =
        JsonStorage.PROFILE_STORE_LOCK.withLock {
            // A missing profile returns null, the same value as the no-change case.
            val profile = getProfileRaw(profileId) ?: return null
            // Reconciliation uses setup.validDayTimes and schoolDays rather than the raw setup,
            // and stamps any removals with the current time.
            val plan = SchoolSetupReconciler.reconcile(
                existing = profile.activities,
                dayTimes = setup.validDayTimes,
                schoolDays = setup.schoolDays,
                now = System.currentTimeMillis()
            )
            // The setup is compared as well as the plan, so a setup edit that moves no activity is
            // still saved.
            val setupChanged = profile.schoolSetup != setup
            if (!plan.changed && !setupChanged) return null
            storage.saveProfile(
                profile.copy(schoolSetup = setup, activities = plan.activities)
            )
            // After a save, plan.removedDays is returned as it is. Null is reserved for a missing
            // profile or no change.
            plan.removedDays
        }

    // ── Class sessions (change requests against the fixed schedule) ──
    // Reading the profile, deciding and writing happen under the one lock, so each
    // request is validated against the timetable as it is when it lands.

    /** Propose a change to a class in the fixed schedule. */
    fun submitClassProposal(
        profileId: String,
        draft: ClassSessionService.Draft,
        sessionId: String? = null,
        proposedByChild: Boolean = true
    ): ClassSessionService.Outcome = mutateClassSessions { profile ->
        ClassSessionService.submitProposal(profile, draft, sessionId, proposedByChild)
    }(profileId)

    /**
     * Propose the same change on several days in a single save.
     * See [ClassSessionService.submitProposals].
     */
    fun submitClassProposals(
        profileId: String,
        draft: ClassSessionService.Draft,
        days: List<Int>,
        proposedByChild: Boolean = true
    ): ClassSessionService.Outcome = mutateClassSessions { profile ->
        ClassSessionService.submitProposals(profile, draft, days, proposedByChild)
    }(profileId)

    /**
     * Like the other class-session actions, this builds an operation for mutateClassSessions and
     * invokes it at once with the profile id. force is passed straight through to
     * ClassSessionService.approve.
     */
    fun approveClassSession(
        profileId: String,
        sessionId: String,
        force: Boolean = false
    ): ClassSessionService.Outcome =
        mutateClassSessions { profile -> ClassSessionService.approve(profile, sessionId, force) }(profileId)

    /**
     * The profile is saved only if ClassSessionService.sendBack returns a Success marked changed.
     */
    fun sendBackClassSession(
        profileId: String,
        sessionId: String
    ): ClassSessionService.Outcome =
        mutateClassSessions { profile -> ClassSessionService.sendBack(profile, sessionId) }(profileId)

    fun cancelClassSession(
        profileId: String,
        sessionId: String
    ): ClassSessionService.Outcome =
        mutateClassSessions { profile -> ClassSessionService.cancel(profile, sessionId) }(profileId)

    /**
     * Class sessions waiting on the parent. See [ClassSessionService.pendingReviews].
     */
    fun pendingClassReviews(profileId: String): List<ClassSession> =
        getProfile(profileId)?.let { ClassSessionService.pendingReviews(it) } ?: emptyList()

    /**
     * Wraps a ClassSessionService operation so that lookup, decision and save happen under one
     * hold of the lock. It returns a function rather than running at once, and the public methods
     * call it immediately with the profile id.
     */
    private fun mutateClassSessions(
        operation: (ChildProfile) -> ClassSessionService.Outcome
    ): (String) -> ClassSessionService.Outcome = { profileId ->
        JsonStorage.PROFILE_STORE_LOCK.withLock {
            val profile = getProfileRaw(profileId)
            when {
                // A missing profile is reported as Rejected with SESSION_NOT_FOUND.
                profile == null ->
                    ClassSessionService.Outcome.Rejected(ClassSessionService.Reason.SESSION_NOT_FOUND)
                else -> {
                    // The operation receives the raw profile, tombstones included, and a Success
                    // carries the full profile to store.
                    val outcome = operation(profile)
                    // Only a Success that reports changed is written. Rejections and no-op
                    // successes leave storage alone but are still returned to the caller.
                    if (outcome is ClassSessionService.Outcome.Success && outcome.changed) {
                        storage.saveProfile(outcome.profile)
                    }
                    outcome
                }
            }
        }
    }

    // ── Conflicts (quarantined cross-device duplicates) ──────────────
    // Reads return open conflicts only.

    fun conflictsFor(profileId: String): List<ConflictRecord> =
        getProfileRaw(profileId)?.getOpenConflicts()?.sortedWith(ConflictRecordCapturedAtDescending()) ?: emptyList()

    /** True only if a conflict actually closed. */
    fun resolveConflict(profileId: String, record: ConflictRecord): Boolean =
        storage.updateProfile(profileId) { profile ->
            val updated = ConflictRetention.resolve(profile, record, System.currentTimeMillis())
            // Closing is judged by the count of open conflicts. If resolving leaves as many open
            // as before, the lambda yields null instead of a profile.
            updated.takeIf { it.getOpenConflicts().size != profile.getOpenConflicts().size }
        }

    /** True only if there were open conflicts to resolve. */
    fun resolveAllConflicts(profileId: String): Boolean =
        storage.updateProfile(profileId) { profile ->
            ConflictRetention.resolveAll(profile, System.currentTimeMillis())
                .takeUnless { profile.getOpenConflicts().isEmpty() }
        }

    // ── Activity completion ──────────────────────────────────────────

    fun todayString(): String {
        // The yyyy-MM-dd pattern with Locale.US gives zero-padded ASCII digits, so these strings
        // sort lexically in calendar order. retainPastBlocks compares dates with < on that basis.
        // The date follows the device's default time zone.
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        return sdf.format(Calendar.getInstance().time)
    }

    fun currentDayOfWeek(): Int {
        // Calendar numbers the days Sunday=1 through Saturday=7, and this maps them to Monday=1
        // through Sunday=7. Monday (2) becomes 1, Saturday (7) becomes 6 and Sunday (1) becomes 7.
        // Chore dayOfWeek values are compared against this numbering.
        val calDay = Calendar.getInstance().get(Calendar.DAY_OF_WEEK)
        return if (calDay == Calendar.SUNDAY) 7 else calDay - 1
    }

    fun toggleActivityCompletion(profileId: String, activityId: String): Boolean = JsonStorage.PROFILE_STORE_LOCK.withLock {
        val profile = getProfileRaw(profileId) ?: return false
        // An unknown activity id returns false without a save.
        val activity = profile.activities.find { it.id == activityId } ?: return false
        val today = todayString()
        // A completedDate equal to today becomes null, which unmarks the activity. Any other
        // value, including an earlier day's date or null, becomes today, which marks it.
        val newCompletedDate = if (activity.completedDate == today) null else today
        val isNowCompleted = newCompletedDate != null
        val updatedActivity = activity.copy(completedDate = newCompletedDate)
        val updatedProfile = profile.copy(
            activities = profile.activities.map {
                if (it.id == activityId) updatedActivity else it
            }
        )
        // An entry is written in both directions: marking pays 1 star, and unmarking writes 0
        // stars under the same key.
        val entry = RewardLedgerEntry(
            type = LedgerType.EARNED,
            description = if (isNowCompleted) "Activity: ${activity.title}" else "Activity unmarked: ${activity.title}",
            stars = if (isNowCompleted) 1 else 0,
            date = today,
            // One per activity per day: toggling the same one again can't double-pay.
            idempotencyKey = "activity:$activityId:$today"
        )
        // The changed activity and its ledger entry are saved together in one profile write.
        storage.saveProfile(updatedProfile.appendLedger(entry))
        return isNowCompleted
    }

    // ── Reward settings ──────────────────────────────────────────────

    fun updateRewardGoal(profileId: String, goal: Int, rewardName: String) = JsonStorage.PROFILE_STORE_LOCK.withLock {
        val profile = getProfileRaw(profileId) ?: return
        // A goal below 1 is raised to 1, so 0 or -5 is stored as 1.
        storage.saveProfile(profile.copy(rewardGoal = goal.coerceAtLeast(1), rewardName = rewardName))
    }

    fun resetStars(profileId: String) = JsonStorage.PROFILE_STORE_LOCK.withLock {
        val profile = getProfileRaw(profileId) ?: return
        // The balance is re-derived from the ledger rather than read from totalStars, and floored
        // at 0, so a zero or negative balance writes nothing.
        val balance = deriveStarsFromLedger(profile.ledger).coerceAtLeast(0)
        if (balance == 0) return
        // Record it as a redemption so the history still adds up.
        val entry = RewardLedgerEntry(
            type = LedgerType.REDEEMED,
            description = "Reward given (balance reset)",
            stars = -balance,
            date = todayString(),
            idempotencyKey = "reset:${System.currentTimeMillis()}"
        )
        // Example: a balance of 7 appends a REDEEMED entry of -7, bringing the derived balance to
        // 0. The timestamp in the key gives each reset its own entry.
        storage.saveProfile(profile.appendLedger(entry))
    }

    // ── Appointments ─────────────────────────────────────────────────

    fun addAppointment(profileId: String, appointment: Appointment): Boolean = JsonStorage.PROFILE_STORE_LOCK.withLock {
        // Refused here as well as in the UI, so every caller gets the same rule.
        if (!Appointment.isValid(appointment.date, appointment.startMinutes, appointment.endMinutes)) {
            return false
        }
        // Validation runs before the profile is read, so an invalid appointment returns false even
        // for an unknown profile.
        val profile = getProfileRaw(profileId) ?: return false
        // appointments may be null on a stored profile, and orEmpty treats that as an empty list
        // before appending.
        storage.saveProfile(profile.copy(appointments = profile.appointments.orEmpty() + appointment))
        return true
    }

    /**
     * Needs a valid appointment and an existing id. The stored entry is then replaced with the
     * caller's copy, every field included.
     */
    fun updateAppointment(profileId: String, appointment: Appointment): Boolean = JsonStorage.PROFILE_STORE_LOCK.withLock {
        if (!Appointment.isValid(appointment.date, appointment.startMinutes, appointment.endMinutes)) {
            return false
        }
        val profile = getProfileRaw(profileId) ?: return false
        val existing = profile.appointments.orEmpty()
        // An id absent from the stored list, tombstones included, returns false without saving.
        if (existing.none { it.id == appointment.id }) return false
        storage.saveProfile(
            profile.copy(
                appointments = existing.map { if (it.id == appointment.id) appointment else it }
            )
        )
        return true
    }

    /**
     * Soft-deletes by id. An unknown id still saves, and a profile whose appointments were null
     * ends up with an empty list.
     */
    fun deleteAppointment(profileId: String, appointmentId: String) = JsonStorage.PROFILE_STORE_LOCK.withLock {
        val profile = getProfileRaw(profileId) ?: return
        val now = System.currentTimeMillis()
        storage.saveProfile(
            profile.copy(
                appointments = profile.appointments.orEmpty().map {
                    if (it.id == appointmentId) it.copy(deletedAt = now) else it
                }
            )
        )
    }

    // ── Tasks ────────────────────────────────────────────────────────

    fun addTask(profileId: String, task: Task): Boolean = JsonStorage.PROFILE_STORE_LOCK.withLock {
        // The date rule in Task.hasValidDates is checked before the profile is read.
        if (!Task.hasValidDates(task)) return false
        val profile = getProfileRaw(profileId) ?: return false
        storage.saveProfile(profile.copy(tasks = profile.tasks + task))
        return true
    }

    /**
     * Returns false when the task's dates are invalid or the task isn't found. The
     * repository enforces the date rule for every caller.
     */
    fun updateTask(profileId: String, task: Task): Boolean = JsonStorage.PROFILE_STORE_LOCK.withLock {
        if (!Task.hasValidDates(task)) return false
        val profile = getProfileRaw(profileId) ?: return false
        // The stored task is needed so Task.preserveLockedTerms can combine it with the incoming
        // copy. Its result, not the caller's task, is what gets saved.
        val existing = profile.tasks.find { it.id == task.id } ?: return false
        val protectedTask = Task.preserveLockedTerms(existing, task)
        storage.saveProfile(
            profile.copy(tasks = profile.tasks.map { if (it.id == protectedTask.id) protectedTask else it })
        )
        return true
    }

    /**
     * Soft-deletes by id. An unknown id still triggers a save with nothing changed.
     */
    fun deleteTask(profileId: String, taskId: String) = JsonStorage.PROFILE_STORE_LOCK.withLock {
        val profile = getProfileRaw(profileId) ?: return
        val now = System.currentTimeMillis()
        storage.saveProfile(
            profile.copy(
                tasks = profile.tasks.map { if (it.id == taskId) it.copy(deletedAt = now) else it }
            )
        )
    }

    fun completeTask(profileId: String, taskId: String): Task? = JsonStorage.PROFILE_STORE_LOCK.withLock {
        val profile = getProfileRaw(profileId) ?: return null
        val task = profile.tasks.find { it.id == taskId } ?: return null
        // Completes at once without approval. An already-completed task is returned unchanged and
        // earns nothing more.
        if (task.isCompleted) return task

        val today = todayString()
        val completed = task.copy(
            isCompleted = true,
            completedDate = today,
            // Hours still planned for future days are no longer needed; only work that actually
            // happened (before today) is retained as a historical record.
            workBlocks = retainPastBlocks(task.workBlocks, today),
            awaitingApproval = false
        )
        val updated = profile.copy(
            tasks = profile.tasks.map { if (it.id == taskId) completed else it }
        )
        // grantTaskRewards receives the profile that already holds the completed task, so
        // ProjectRewards.isComplete counts this task as done when checking its project.
        return completed.also { storage.saveProfile(grantTaskRewards(updated, it)) }
    }

    // ── Task projects ────────────────────────────────────────────────

    /** Takes back a project's completion bonus when the project no longer counts as complete. */
    private fun ChildProfile.reconcileProjectBonus(projectId: String?): ChildProfile {
        // Appends a 0-star entry under the project's ledger key only when
        // ProjectRewards.needsReversal asks for it. Otherwise the profile is returned unchanged.
        if (!ProjectRewards.needsReversal(projects, tasks, ledger, projectId)) return this
        // A project missing from the list gives an empty name in the description.
        val name = projects.orEmpty().find { it.id == projectId }?.name ?: ""
        return appendLedger(
            RewardLedgerEntry(
                type = LedgerType.EARNED,
                description = "Project no longer complete: $name",
                stars = 0,
                date = todayString(),
                idempotencyKey = ProjectRewards.ledgerKey(projectId!!)
            )
        )
    }

    /**
     * Assigns (or clears) a task's project. Refused for tasks whose terms are locked.
     */
    fun setTaskProject(
        profileId: String,
        taskId: String,
        projectId: String?
    ): Boolean = JsonStorage.PROFILE_STORE_LOCK.withLock {
        val profile = getProfileRaw(profileId) ?: return false
        val task = profile.tasks.find { it.id == taskId } ?: return false
        // Tasks with locked terms are refused before anything changes.
        if (Task.termsAreLocked(task)) return false
        // Reassigning a task to the project it already has counts as success, with no save.
        if (task.projectId == projectId) return true

        val updated = profile.copy(
            tasks = profile.tasks.map {
                if (it.id == taskId) it.copy(projectId = projectId) else it
            }
        )
        // The old project is rechecked first and then the new one, each against the updated task
        // list, because the move changes which tasks count toward both. Either call may append a
        // reversal entry.
        storage.saveProfile(
            updated
                .reconcileProjectBonus(task.projectId)
                .reconcileProjectBonus(projectId)
        )
        return true
    }

    /**
     * Only updates an existing project. An unknown id returns false and nothing is added.
     */
    fun saveProject(profileId: String, project: TaskProject): Boolean = JsonStorage.PROFILE_STORE_LOCK.withLock {
        val profile = getProfileRaw(profileId) ?: return false
        val existing = profile.projects.orEmpty().firstOrNull { it.id == project.id } ?: return false
        // Once a project has banked stars in the ledger, its completionBonusStars stays at the
        // stored value while the other edits go through. Example: a bonus of 5 already paid and a
        // caller sending 8 saves 5. With nothing banked, 8 is saved.
        val protectedProject = if (
            ProjectRewards.bankedStars(profile.ledger, project.id) > 0
        ) {
            project.copy(completionBonusStars = existing.completionBonusStars)
        } else {
            project
        }
        val projects = profile.projects.orEmpty().map {
            if (it.id == protectedProject.id) protectedProject else it
        }
        // The project's bonus is reconciled in the same write, so an edit that leaves it no longer
        // complete appends a reversal.
        storage.saveProfile(profile.copy(projects = projects).reconcileProjectBonus(project.id))
        return true
    }

    /** Grants a task's OWN reward, plus the project bonus if that completed the project. */
    private fun grantTaskRewards(profile: ChildProfile, completed: Task): ChildProfile {
        // The entry is dated by completedDate. After parent approval, that is the day the child
        // marked the task done, not the day of approval.
        val date = completed.completedDate ?: todayString()
        // Finishing on time earns the profile's on-time bonus on top of the task's stars.
        val bonus = if (Task.isOnTime(completed.dueDate, completed.completedDate)) {
            // A negative onTimeBonusStars counts as 0. Example: starsReward 3 with an on-time
            // bonus of 2 gives one entry of 5 stars, and a late finish gives 3.
            profile.onTimeBonusStars.coerceAtLeast(0)
        } else {
            0
        }
        // key = task id: the same task completed again (e.g. after un-completing) cannot
        // double-pay.
        var updated = profile.appendLedger(
            RewardLedgerEntry(
                type = LedgerType.EARNED,
                description = if (bonus > 0) "Task (on time): ${completed.title}" else "Task: ${completed.title}",
                stars = completed.starsReward + bonus,
                date = date,
                idempotencyKey = "task:${completed.id}"
            )
        )
        // Which projects can pay at all is decided by grantableProject from the profile's project
        // list. Completeness is then checked against the tasks that already include the completed
        // one.
        val project = ProjectRewards.grantableProject(profile.projects, completed.projectId)
        if (project != null && ProjectRewards.isComplete(updated.tasks, project.id)) {
            updated = updated.appendLedger(
                RewardLedgerEntry(
                    type = LedgerType.EARNED,
                    description = "Project complete: ${project.name}",
                    stars = project.completionBonusStars,
                    date = date,
                    idempotencyKey = ProjectRewards.ledgerKey(project.id)
                )
            )
        }
        return updated
    }

    // ── Completion mode (parent approval) ────────────────────────────

    /**
     * Marks a task done: completed right away or held for the parent, depending on
     * the profile's approval mode.
     */
    fun markTaskDone(
        profileId: String,
        taskId: String
    ): Task? = JsonStorage.PROFILE_STORE_LOCK.withLock {
        val profile = getProfileRaw(profileId) ?: return null
        val task = profile.tasks.find { it.id == taskId } ?: return null
        if (task.isCompleted) return task
        // Already waiting on the parent: marking done again changes nothing.
        if (task.awaitingApproval) return task

        // resolveApprovalMode is given this task, so the mode is resolved per task rather than
        // once for the profile.
        val mode = profile.resolveApprovalMode(task)
        return when (mode) {
            // AUTO delegates to completeTask, which reads the profile again and does its own save
            // and reward grant. The profile read above is not written.
            ApprovalMode.AUTO -> completeTask(profileId, taskId)

            ApprovalMode.PARENT -> {
                // completedDate is set at marking time and kept by approveTask, so the on-time
                // bonus is judged by when the child finished. No reward is granted on this path.
                val pending = task.copy(awaitingApproval = true, completedDate = todayString())
                val updated = profile.copy(
                    tasks = profile.tasks.map { if (it.id == taskId) pending else it }
                )
                storage.saveProfile(updated)
                pending
            }
        }
    }

    /**
     * Parent confirms a held task.
     */
    fun approveTask(profileId: String, taskId: String): Task? = JsonStorage.PROFILE_STORE_LOCK.withLock {
        val profile = getProfileRaw(profileId) ?: return null
        val task = profile.tasks.find { it.id == taskId } ?: return null
        // Only a task awaiting approval changes. Anything else is returned as it is, with no
        // reward.
        if (!task.awaitingApproval) return task

        // Work blocks are trimmed against the approval day, so blocks dated between marking and
        // approval are kept and blocks from the approval day on are dropped.
        val approved = task.copy(
            isCompleted = true,
            completedDate = task.completedDate ?: todayString(),
            workBlocks = retainPastBlocks(task.workBlocks, todayString()),
            awaitingApproval = false
        )
        val updated = profile.copy(
            tasks = profile.tasks.map { if (it.id == taskId) approved else it }
        )
        return approved.also { storage.saveProfile(grantTaskRewards(updated, it)) }
    }

    /**
     * Keeps only blocks dated strictly before today, compared as yyyy-MM-dd strings. Null input,
     * or nothing left after filtering, yields null rather than an empty list.
     */
    private fun retainPastBlocks(blocks: List<TaskWorkBlock>?, today: String): List<TaskWorkBlock>? =
        (blocks ?: emptyList()).filter { it.date < today }.takeIf { it.isNotEmpty() }

    /**
     * Parent sends a held task back to the child.
     */
    fun rejectTask(profileId: String, taskId: String): Task? = JsonStorage.PROFILE_STORE_LOCK.withLock {
        val profile = getProfileRaw(profileId) ?: return null
        val task = profile.tasks.find { it.id == taskId } ?: return null
        // A task not held for approval is returned unchanged.
        if (!task.awaitingApproval) return task

        // The task loses its marked date and becomes a plain incomplete task the child can mark
        // again. No ledger entry is written.
        val sentBack = task.copy(awaitingApproval = false, completedDate = null)
        val updated = profile.copy(
            tasks = profile.tasks.map { if (it.id == taskId) sentBack else it }
        )
        storage.saveProfile(updated)
        return sentBack
    }

    fun uncompleteTask(profileId: String, taskId: String): Task? = JsonStorage.PROFILE_STORE_LOCK.withLock {
        val profile = getProfileRaw(profileId) ?: return null
        val task = profile.tasks.find { it.id == taskId } ?: return null
        // Only completed tasks can be undone. A task still awaiting approval is returned as it is.
        if (!task.isCompleted) return task

        // Clear outcome too - it's specific to the completion that's being undone.
        val undone = task.copy(
            awaitingApproval = false,
            isCompleted = false,
            completedDate = null,
            outcome = null
        )
        // The 0-star entry shares the key task:<id> with the completion grant, the same pairing
        // toggleActivityCompletion uses for marking and unmarking.
        val updated = profile.copy(
            tasks = profile.tasks.map { if (it.id == taskId) undone else it }
        ).appendLedger(
            RewardLedgerEntry(
                type = LedgerType.EARNED,
                description = "Task unmarked: ${task.title}",
                stars = 0,
                date = todayString(),
                idempotencyKey = "task:$taskId"
            )
        ).let { afterTask ->
            // Uncompleting any task of a project with a completion bonus takes the bonus back.
            val projectId = task.projectId
            if (projectId == null) {
                afterTask
            } else {
                val project = profile.projects.orEmpty().find { it.id == projectId }
                // The project entry is written only when the project exists with a
                // completionBonusStars above 0. A bonus of 0, or a project missing from the list,
                // skips it.
                if (project != null && project.completionBonusStars > 0) {
                    afterTask.appendLedger(
                        RewardLedgerEntry(
                            type = LedgerType.EARNED,
                            description = "Project reopened: ${project.name}",
                            stars = 0,
                            date = todayString(),
                            idempotencyKey = ProjectRewards.ledgerKey(projectId)
                        )
                    )
                } else {
                    afterTask
                }
            }
        }

        // The task state, the task entry and any project entry are saved in one write.
        storage.saveProfile(updated)
        return undone
    }

    /** Records how the student actually did on the task. Does not complete it. */
    fun setTaskOutcome(profileId: String, taskId: String, outcome: String) = JsonStorage.PROFILE_STORE_LOCK.withLock {
        val profile = getProfileRaw(profileId) ?: return
        // Whitespace is trimmed and a blank result is stored as null, so "  " clears the outcome
        // and " Good " stores "Good". An unknown task id still saves an unchanged profile.
        val cleaned = outcome.trim().ifBlank { null }
        storage.saveProfile(
            profile.copy(
                tasks = profile.tasks.map { if (it.id == taskId) it.copy(outcome = cleaned) else it }
            )
        )
    }

    // ── Chores ───────────────────────────────────────────────────────

    fun addChore(profileId: String, chore: Chore) = JsonStorage.PROFILE_STORE_LOCK.withLock {
        val profile = getProfileRaw(profileId) ?: return
        storage.saveProfile(profile.copy(chores = profile.chores + chore))
    }

    fun addRecurringChore(profileId: String, baseChore: Chore, days: List<Int>): List<Chore> = JsonStorage.PROFILE_STORE_LOCK.withLock {
        val profile = getProfileRaw(profileId) ?: return emptyList()
        // Every copy shares one group id, the base chore's own if it has one or else a fresh UUID,
        // so deleteRecurringChoreGroup can later remove them together.
        val groupId = baseChore.recurringGroupId ?: UUID.randomUUID().toString()
        // Creates one chore per entry in days, each with a new id. Example: days [1, 3, 5] gives
        // three chores for Monday, Wednesday and Friday in currentDayOfWeek's numbering. A
        // repeated day gives a repeated chore, and an empty list adds nothing but still saves.
        val chores = days.map { day ->
            baseChore.copy(
                id = UUID.randomUUID().toString(),
                dayOfWeek = day,
                recurringGroupId = groupId
            )
        }
        storage.saveProfile(profile.copy(chores = profile.chores + chores))
        // Returns the created chores, or an empty list when the profile is missing.
        return chores
    }

    /**
     * Replaces the matching chore as a whole. An unknown id saves the profile unchanged.
     */
    fun updateChore(profileId: String, chore: Chore) = JsonStorage.PROFILE_STORE_LOCK.withLock {
        val profile = getProfileRaw(profileId) ?: return
        storage.saveProfile(profile.copy(
            chores = profile.chores.map { if (it.id == chore.id) chore else it }
        ))
    }

    fun deleteChore(profileId: String, choreId: String) = JsonStorage.PROFILE_STORE_LOCK.withLock {
        val profile = getProfileRaw(profileId) ?: return
        val now = System.currentTimeMillis()
        storage.saveProfile(profile.copy(
            chores = profile.chores.map {
                if (it.id == choreId) it.copy(deletedAt = now) else it
            }
        ))
    }

    /**
     * Tombstones every chore in the group. Chores already deleted get a new deletedAt stamp.
     */
    fun deleteRecurringChoreGroup(profileId: String, groupId: String) = JsonStorage.PROFILE_STORE_LOCK.withLock {
        val profile = getProfileRaw(profileId) ?: return
        val now = System.currentTimeMillis()
        storage.saveProfile(profile.copy(
            chores = profile.chores.map {
                if (it.recurringGroupId == groupId) it.copy(deletedAt = now) else it
            }
        ))
    }

    /** Marks a chore as done only if it's completable today, otherwise returns it unchanged. */
    fun markChoreDone(profileId: String, choreId: String): Chore? = JsonStorage.PROFILE_STORE_LOCK.withLock {
        val profile = getProfileRaw(profileId) ?: return null
        val chore = profile.chores.find { it.id == choreId } ?: return null
        // These checks run in order. A held chore, an approved chore or a chore not completable
        // today comes back unchanged, with nothing saved.
        if (chore.status == ChoreStatus.AWAITING_APPROVAL) return chore
        if (chore.status == ChoreStatus.APPROVED) return chore
        if (!chore.isCompletableOn(currentDayOfWeek())) return chore

        val today = todayString()
        // The mode is resolved for this chore: AUTO approves and pays at once, and PARENT only
        // holds it.
        val mode = profile.resolveApprovalMode(chore)

        return when (mode) {
            ApprovalMode.AUTO -> {
                val approved = chore.copy(status = ChoreStatus.APPROVED, completedDate = today)
                val updated = profile.copy(chores = profile.chores.map { if (it.id == choreId) approved else it })
                // The approved status and the reward entry are saved in one write.
                storage.saveProfile(applyGrant(updated, approved))
                approved
            }

            ApprovalMode.PARENT -> {
                val pending = chore.copy(status = ChoreStatus.AWAITING_APPROVAL, completedDate = today)
                val updated = profile.copy(chores = profile.chores.map { if (it.id == choreId) pending else it })
                // No reward is paid yet. approveChore pays it later.
                storage.saveProfile(updated)
                pending
            }
        }
    }

    /** parent confirms a completed chore. Only does stuff when chore is awaiting approval. */
    fun approveChore(profileId: String, choreId: String): Chore? = JsonStorage.PROFILE_STORE_LOCK.withLock {
        val profile = getProfileRaw(profileId) ?: return null
        val chore = profile.chores.find { it.id == choreId } ?: return null
        // Any status other than AWAITING_APPROVAL returns the chore unchanged.
        if (chore.status != ChoreStatus.AWAITING_APPROVAL) return chore

        // The completedDate from marking time is kept, so applyGrant's key uses the day the child
        // finished.
        val approved = chore.copy(status = ChoreStatus.APPROVED)
        val updated = profile.copy(chores = profile.chores.map { if (it.id == choreId) approved else it })
        storage.saveProfile(applyGrant(updated, approved))
        return approved
    }

    fun rejectChore(profileId: String, choreId: String): Chore? = JsonStorage.PROFILE_STORE_LOCK.withLock {
        val profile = getProfileRaw(profileId) ?: return null
        val chore = profile.chores.find { it.id == choreId } ?: return null
        if (chore.status != ChoreStatus.AWAITING_APPROVAL) return chore

        // The chore goes back to PENDING with its date cleared, so it can be marked again if still
        // completable. No ledger entry is written.
        val rejected = chore.copy(status = ChoreStatus.PENDING, completedDate = null)
        val updated = profile.copy(chores = profile.chores.map { if (it.id == choreId) rejected else it })
        storage.saveProfile(updated)
        return rejected
    }

    /** Records how the student did. Does not affect completion -- purely a record. */
    fun setChoreOutcome(profileId: String, choreId: String, outcome: String) = JsonStorage.PROFILE_STORE_LOCK.withLock {
        val profile = getProfileRaw(profileId) ?: return
        // Same cleaning as task outcomes: trimmed, with blank stored as null. An unknown chore id
        // still saves an unchanged profile.
        val cleaned = outcome.trim().ifBlank { null }
        storage.saveProfile(profile.copy(
            chores = profile.chores.map { if (it.id == choreId) it.copy(outcome = cleaned) else it }
        ))
    }

    /** When it's a new day, it resets today's chores back to pending so that they can be completed again */
    fun rolloverChores(profileId: String): Int = JsonStorage.PROFILE_STORE_LOCK.withLock {
        val profile = getProfileRaw(profileId) ?: return 0
        val today = todayString()
        // The date string and the weekday number are each read once, so every chore is judged
        // against the same day.
        val todayNumber = currentDayOfWeek()
        var reset = 0
        val updated = profile.copy(
            chores = profile.chores.map { chore ->
                // only today's chores. chores already completed today are ignored
                val isTodays = chore.dayOfWeek == todayNumber
                val alreadyDoneToday = chore.completedDate == today

                // Example: a Monday chore approved last Monday has an older completedDate, so on
                // this Monday it returns to PENDING with its outcome cleared, while one completed
                // this Monday is left alone. MISSED, AWAITING_APPROVAL and APPROVED chores all
                // qualify, and chores for other weekdays are untouched.
                if (isTodays && !alreadyDoneToday && chore.status != ChoreStatus.PENDING) {
                    reset++
                    chore.copy(status = ChoreStatus.PENDING, completedDate = null, outcome = null)
                } else {
                    chore
                }
            }
        )
        // Nothing is saved when no chore was reset. The count tells the caller how many were.
        if (reset > 0) storage.saveProfile(updated)
        return reset
    }

    /** Marks the given day's still-pending chores as missed. */
    fun markOverdueChoresMissed(profileId: String, dayOfWeek: Int): Int = JsonStorage.PROFILE_STORE_LOCK.withLock {
        // Only PENDING chores on the given day change, and held or approved ones are left alone.
        // The caller chooses the day, which need not be today.
        val profile = getProfileRaw(profileId) ?: return 0
        var missedCount = 0
        val updated = profile.copy(
            chores = profile.chores.map { chore ->
                if (chore.dayOfWeek == dayOfWeek && chore.status == ChoreStatus.PENDING) {
                    missedCount++
                    chore.copy(status = ChoreStatus.MISSED)
                } else {
                    chore
                }
            }
        )
        // Saves only when at least one chore changed.
        if (missedCount > 0) storage.saveProfile(updated)
        return missedCount
    }

    /** Records the given chore reward, but only if the chore has a reward attached. */
    private fun applyGrant(profile: ChildProfile, chore: Chore): ChildProfile {
        // A chore whose reward is empty earns nothing and writes no ledger entry.
        if (chore.reward.isEmpty) return profile
        // One entry can carry stars, money and a privilege label together. It is dated today while
        // its key uses completedDate, so a chore marked one day and approved the next is dated on
        // the approval day but keyed to the marking day.
        val entry = RewardLedgerEntry(
            type = LedgerType.EARNED,
            description = "Chore: ${chore.title}",
            stars = chore.reward.stars,
            moneyAmount = chore.reward.moneyAmount,
            privilegeLabel = chore.reward.privilegeLabel,
            sourceChoreId = chore.id,
            date = todayString(),
            // Chore id + completion date: one earning per chore per completion day.
            idempotencyKey = "chore:${chore.id}:${chore.completedDate ?: todayString()}"
        )
        return profile.appendLedger(entry)
    }

    // ── Stars / Rewards ──────────────────────────────────────────────

    /**
     * Records a redeemed reward as a ledger entry; refused when the star balance
     * doesn't cover it.
     */
    fun redeemReward(
        profileId: String,
        description: String,
        stars: Int,
        moneyAmount: Double = 0.0,
        privilegeLabel: String? = null
    ): Boolean = JsonStorage.PROFILE_STORE_LOCK.withLock {
        val profile = getProfileRaw(profileId) ?: return false
        // The check uses the derived ledger balance, not totalStars. Example: a balance of 4
        // refuses a 5-star request, and accepts 4 by appending -4, which brings the balance to 0.
        if (stars > deriveStarsFromLedger(profile.ledger)) return false
        // The millisecond timestamp in the key gives each redemption its own key.
        val entry = RewardLedgerEntry(
            type = LedgerType.REDEEMED,
            description = "Redeemed: $description",
            stars = -stars,
            moneyAmount = moneyAmount,
            privilegeLabel = privilegeLabel,
            date = todayString(),
            idempotencyKey = "redeem:${System.currentTimeMillis()}"
        )
        storage.saveProfile(profile.appendLedger(entry))
        return true
    }

    // ── Grades ───────────────────────────────────────────────────────

    /**
     * Stores nothing unless it describes a valid grade. The rule holds here for
     * every caller, not just the screen asking.
     */
    fun addGrade(profileId: String, grade: Grade): Boolean = JsonStorage.PROFILE_STORE_LOCK.withLock {
        // AcademicValidation.problemWith runs first, and any reported problem refuses the grade
        // before the profile is read.
        if (AcademicValidation.problemWith(grade) != null) return false
        val profile = getProfileRaw(profileId) ?: return false
        storage.saveProfile(profile.copy(grades = profile.grades + grade))
        return true
    }

    fun updateGrade(profileId: String, grade: Grade): Boolean = JsonStorage.PROFILE_STORE_LOCK.withLock {
        if (AcademicValidation.problemWith(grade) != null) return false
        val profile = getProfileRaw(profileId) ?: return false
        // The id must already exist, tombstones included. The caller's grade then replaces the
        // stored one as a whole.
        if (profile.grades.none { it.id == grade.id }) return false
        storage.saveProfile(
            profile.copy(grades = profile.grades.map { if (it.id == grade.id) grade else it })
        )
        return true
    }

    /**
     * Soft-deletes by id. An unknown id still saves an unchanged profile.
     */
    fun deleteGrade(profileId: String, gradeId: String) = JsonStorage.PROFILE_STORE_LOCK.withLock {
        val profile = getProfileRaw(profileId) ?: return
        val now = System.currentTimeMillis()
        storage.saveProfile(
            profile.copy(
                grades = profile.grades.map { if (it.id == gradeId) it.copy(deletedAt = now) else it }
            )
        )
    }

    // ── Exams ────────────────────────────────────────────────────────

    fun addExam(profileId: String, exam: Exam): Boolean = JsonStorage.PROFILE_STORE_LOCK.withLock {
        // Same rule as grades: any problem from AcademicValidation refuses the exam before the
        // profile is read.
        if (AcademicValidation.problemWith(exam) != null) return false
        val profile = getProfileRaw(profileId) ?: return false
        storage.saveProfile(profile.copy(exams = profile.exams + exam))
        return true
    }

    fun updateExam(profileId: String, exam: Exam): Boolean = JsonStorage.PROFILE_STORE_LOCK.withLock {
        if (AcademicValidation.problemWith(exam) != null) return false
        val profile = getProfileRaw(profileId) ?: return false
        if (profile.exams.none { it.id == exam.id }) return false
        storage.saveProfile(
            profile.copy(exams = profile.exams.map { if (it.id == exam.id) exam else it })
        )
        return true
    }

    fun deleteExam(profileId: String, examId: String) = JsonStorage.PROFILE_STORE_LOCK.withLock {
        val profile = getProfileRaw(profileId) ?: return
        val now = System.currentTimeMillis()
        storage.saveProfile(
            profile.copy(
                exams = profile.exams.map { if (it.id == examId) it.copy(deletedAt = now) else it }
            )
        )
    }

    fun recordExamScore(profileId: String, examId: String, score: Double): Boolean =
        JsonStorage.PROFILE_STORE_LOCK.withLock {
            val profile = getProfileRaw(profileId) ?: return false
            // The exam must exist, a tombstoned one included, and the score must pass
            // isRecordableScore for that exam. Only the score field then changes.
            val exam = profile.exams.firstOrNull { it.id == examId } ?: return false
            if (!AcademicValidation.isRecordableScore(exam, score)) return false

            storage.saveProfile(
                profile.copy(
                    exams = profile.exams.map { if (it.id == examId) it.copy(score = score) else it }
                )
            )
            return true
        }
}
