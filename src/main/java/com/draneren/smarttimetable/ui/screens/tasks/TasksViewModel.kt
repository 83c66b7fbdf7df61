package com.draneren.smarttimetable.ui.screens.tasks

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.draneren.smarttimetable.data.local.JsonStorage
import com.draneren.smarttimetable.data.local.PreferencesStore
import com.draneren.smarttimetable.data.model.ApprovalMode
import com.draneren.smarttimetable.data.model.ChildProfile
import com.draneren.smarttimetable.data.model.PlanningWindow
import com.draneren.smarttimetable.data.model.Task
import com.draneren.smarttimetable.data.model.TaskProject
import com.draneren.smarttimetable.data.model.TaskWorkBlock
import com.draneren.smarttimetable.data.repository.TimetableRepository
import com.draneren.smarttimetable.data.rewards.ProjectRewards
import com.draneren.smarttimetable.util.IsoDate
import com.draneren.smarttimetable.util.ReminderScheduler
import com.draneren.smarttimetable.util.StringResources
import com.draneren.smarttimetable.util.sentenceCase
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class TasksViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = TimetableRepository(JsonStorage(application))
    private val reminderScheduler = ReminderScheduler(application)

    private val _profile = MutableStateFlow<ChildProfile?>(null)
    val profile: StateFlow<ChildProfile?> = _profile

    private var currentProfileId: String = ""

    fun loadProfile(profileId: String) {
        this.currentProfileId = profileId
        _profile.value = repository.getProfile(profileId)
    }

    fun refresh() {
        // refresh() does nothing until loadProfile has set a profile id.
        if (currentProfileId.isEmpty()) return
        _profile.value = repository.getProfile(currentProfileId)
    }

    fun pendingTasks(): List<Task> {
        // Due date ascending with dateless tasks last, then priority rank, then the newest created
        // first. Tasks waiting for approval are left out even though they are not completed.
        return _profile.value?.tasks.orEmpty()
            .filter { !it.isCompleted && !it.awaitingApproval }
            .sortedWith(
                compareBy<Task, String?>(nullsLast(naturalOrder<String>())) { it.dueDate }
                    .thenBy { Task.priorityRank(it.priority) }
                    .thenByDescending { it.createdDate }
            )
    }

    fun completedTasks(): List<Task> {
        return _profile.value?.tasks.orEmpty()
            .filter { it.isCompleted }
            .sortedByDescending { it.completedDate }
    }

    /** Every task of the current profile, unfiltered and unsorted. */
    fun allTasks(): List<Task> = _profile.value?.tasks.orEmpty()

    /** Tasks marked done but still awaiting a parent's thumbs-up, most recent first. */
    fun awaitingApprovalTasks(): List<Task> {
        return _profile.value?.tasks.orEmpty()
            .filter { it.awaitingApproval && it.deletedAt == null }
            .sortedByDescending { it.completedDate }
    }

    /** The resolved approval mode for a task. */
    fun approvalModeFor(task: Task): ApprovalMode? =
        _profile.value?.resolveApprovalMode(task)

    // ── Project completion bonus ──────────────────────────────────────────────

    /** One-shot celebration for a project that has just banked its completion bonus. */
    data class ProjectCelebration(val projectName: String, val stars: Int)

    private val _projectCelebration = MutableStateFlow<ProjectCelebration?>(null)
    val projectCelebration: StateFlow<ProjectCelebration?> = _projectCelebration

    fun clearProjectCelebration() { _projectCelebration.value = null }

    /**
     * If marking [task] done right now would complete its project and pay out a
     * project-completion bonus that has never been paid for this project, return
     * the project and the bonus amount so the UI can warn the parent before they commit. Null
     * otherwise.
     */
    fun projectBonusOnCompletion(task: Task): Pair<TaskProject, Int>? {
        // A task that is already completed or in the trash can't trigger the bonus.
        if (task.isCompleted || task.deletedAt != null) return null
        val p = _profile.value ?: return null
        val project = ProjectRewards.grantableProject(p.projects, task.projectId) ?: return null
        if (!ProjectRewards.wouldCompleteProject(p.tasks, project.id, task.id)) return null
        // Any star already banked for the project counts as paid, so the bonus warning appears at
        // most once per project.
        if (ProjectRewards.bankedStars(p.ledger, project.id) > 0) return null   // already paid
        return project to project.completionBonusStars
    }

    /** Reads the refreshed profile and, if this completion finished a project that now banks a bonus, fires a toast. */
    private fun captureProjectCelebration(taskId: String, before: Task?) {
        if (before == null) return
        val projectId = before.projectId ?: return
        val after = _profile.value ?: return
        val project = after.projects.orEmpty().find { it.id == projectId } ?: return
        val banked = ProjectRewards.bankedStars(after.ledger, projectId)
        // Both checks are needed: the bonus is banked, and the project is complete after the
        // refresh. The banked amount becomes the celebration's star count.
        if (banked > 0 && ProjectRewards.isComplete(after.tasks, projectId)) {
            _projectCelebration.value = ProjectCelebration(project.name, banked)
        }
    }

    /** Mark a task done, cancelling its timer and work-block reminder. */
    fun markTaskDone(taskId: String) {
        if (currentProfileId.isEmpty()) return
        val before = _profile.value?.tasks?.find { it.id == taskId }
        // The ledger is read before the repository call, so afterwards it can tell whether this
        // completion is the one that banked the project bonus. If the bonus was already banked, no
        // celebration is shown again.
        val bankedBefore = before?.projectId?.let { ProjectRewards.bankedStars(_profile.value?.ledger.orEmpty(), it) } ?: 0
        val completed = repository.markTaskDone(currentProfileId, taskId)
        reminderScheduler.cancelTaskTimer(taskId)
        reminderScheduler.cancelWorkBlockReminder(currentProfileId, taskId)
        // Only a task the repository actually marked complete spawns a recurrence or becomes a
        // follow-up candidate. A task that went to awaiting approval does neither; that happens
        // later in approveTask.
        if (completed != null && completed.isCompleted) {
            // This uses the task as it was before completion, because the spawned occurrence
            // copies its fields and recurrence rule.
            spawnNextOccurrenceIfRecurring(before)
            // Offer a follow-up for non-recurring tasks only.
            if (before?.recurrence == null) _followUpCandidate.value = completed
        }
        refresh()
        // Fire the toast only if completing this task finished a project that hadn't already banked a bonus.
        if (bankedBefore <= 0) captureProjectCelebration(taskId, before)
    }

    /** Approve a task awaiting a parent's thumbs-up. */
    fun approveTask(taskId: String) {
        if (currentProfileId.isEmpty()) return
        val before = _profile.value?.tasks?.find { it.id == taskId }
        val bankedBefore = before?.projectId?.let { ProjectRewards.bankedStars(_profile.value?.ledger.orEmpty(), it) } ?: 0
        repository.approveTask(currentProfileId, taskId)
        // The next occurrence is spawned whether or not the repository call changed anything. The
        // duplicate check in spawnNextOccurrenceIfRecurring keeps a repeated call from adding a
        // second copy.
        spawnNextOccurrenceIfRecurring(before)
        refresh()
        if (bankedBefore <= 0) captureProjectCelebration(taskId, before)
        // Offer a follow-up for non-recurring tasks only.
        if (before?.recurrence == null) {
            // The candidate is read after refresh(), so it reflects the approved state rather than
            // the awaiting-approval copy taken before.
            _followUpCandidate.value = _profile.value?.tasks?.find { it.id == taskId }
        }
    }

    /** Reject a task awaiting a parent's thumbs-up. */
    fun rejectTask(taskId: String) {
        if (currentProfileId.isEmpty()) return
        repository.rejectTask(currentProfileId, taskId)
        refresh()
    }

    // ── On-time bonus ────────────────────────────────────────────────────────

    /** Current family on-time bonus amount; 0 = disabled. */
    fun onTimeBonusStars(): Int = _profile.value?.onTimeBonusStars ?: 0

    /** Save the kid's reward-flow settings (star goal + reward name). */
    fun updateRewardGoal(goal: Int, name: String) {
        if (currentProfileId.isEmpty()) return
        repository.updateRewardGoal(currentProfileId, goal, name)
        refresh()
    }

    /** Update the family-wide on-time bonus amount. */
    fun setOnTimeBonusStars(stars: Int) {
        val p = _profile.value ?: return
        // A negative amount is stored as 0, which disables the on-time bonus.
        repository.saveProfile(p.copy(onTimeBonusStars = stars.coerceAtLeast(0)))
        refresh()
    }

    /**
     * True if completing [task] right now would earn the on-time bonus:
     * the bonus must be enabled for this family AND the task's due date
     * must count as on time for today.
     */
    fun wouldEarnOnTimeBonus(task: Task): Boolean {
        val bonus = onTimeBonusStars()
        // If the bonus is disabled, nothing is on time for bonus purposes, whatever the due date.
        if (bonus <= 0) return false
        return Task.isOnTime(task.dueDate, todayString())
    }

    // ── Projects ─────────────────────────────────────────────────────────────

    /** Live projects: neither deleted nor archived. */
    fun projects(): List<TaskProject> =
        _profile.value?.projects.orEmpty().filter { it.deletedAt == null && !it.archived }

    fun projectById(id: String?): TaskProject? {
        if (id == null) return null
        return _profile.value?.projects.orEmpty().find { it.id == id }
    }

    /** Tasks inside one project: pending (soonest due first), then completed (newest first). */
    fun tasksInProject(projectId: String): List<Task> {
        // Trashed tasks are excluded here, unlike in pendingTasks and completedTasks.
        val all = allTasks().filter { it.projectId == projectId && it.deletedAt == null }
        val pending = all.filter { !it.isCompleted }.sortedWith(
            compareBy<Task, String?>(nullsLast(naturalOrder<String>())) { it.dueDate }
                .thenBy { Task.priorityRank(it.priority) }
                .thenByDescending { it.createdDate }
        )
        val done = all.filter { it.isCompleted }.sortedByDescending { it.completedDate }
        return pending + done
    }

    /** "4 / 7" progress for a project: completed tasks over all its items (trashed excluded). */
    fun projectProgress(projectId: String): Pair<Int, Int> {
        val all = allTasks().filter { it.projectId == projectId && it.deletedAt == null }
        return all.count { it.isCompleted } to all.size
    }

    fun addProject(name: String, emoji: String?, completionBonusStars: Int = 0) {
        createProjectReturningId(name, emoji, completionBonusStars)
    }

    /**
     * Create a project and return its new id, or null if there is no profile or [name] is blank.
     */
    fun createProjectReturningId(name: String, emoji: String? = null, completionBonusStars: Int = 0): String? {
        val p = _profile.value ?: return null
        // Only the trimmed name is checked, so a name of only whitespace is rejected.
        val cleanName = name.trim().takeIf { it.isNotBlank() } ?: return null
        val project = TaskProject(
            name = sentenceCase(cleanName),
            emoji = emoji?.trim()?.takeIf { it.isNotBlank() },
            completionBonusStars = completionBonusStars.coerceAtLeast(0),
            createdDate = todayString()
        )
        repository.saveProfile(p.copy(projects = p.projects.orEmpty() + project))
        refresh()
        return project.id
    }

    fun updateProject(project: TaskProject) {
        if (currentProfileId.isEmpty()) return
        repository.saveProject(currentProfileId, project)
        refresh()
    }

    /** Archive a project so it no longer appears in [projects]. */
    fun archiveProject(projectId: String) {
        val project = projectById(projectId) ?: return
        updateProject(project.copy(archived = true))
    }

    /**
     * Move a task into (or out of, with a null projectId) a project. Returns whether the
     * repository made the move; on success, refreshes the profile.
     */
    fun setTaskProject(taskId: String, projectId: String?): Boolean {
        if (currentProfileId.isEmpty()) return false
        val moved = repository.setTaskProject(currentProfileId, taskId, projectId)
        if (moved) refresh()
        return moved
    }

    /** Manually set a task's board column: in_progress pins it, any other value clears the status. */
    fun setTaskStatus(taskId: String, status: String) {
        val p = _profile.value ?: return
        val list = p.tasks.orEmpty().map {
            // Only "in_progress" is kept; any other value, including "done", clears the status to
            // null.
            if (it.id == taskId) it.copy(status = if (status == Task.STATUS_IN_PROGRESS) status else null) else it
        }
        repository.saveProfile(p.copy(tasks = list))
        refresh()
    }

    /** This family's planning window, resolved from the stored one. */
    fun planningWindow(): PlanningWindow =
        PlanningWindow.resolve(_profile.value?.planningWindow)

    /** Save the family's planning window. No-op if [endMinutes] is not after [startMinutes]. */
    fun setPlanningWindow(startMinutes: Int, endMinutes: Int) {
        val p = _profile.value ?: return
        // Equal or reversed bounds are ignored before sanitizing, so a zero-length window is never
        // saved.
        if (endMinutes <= startMinutes) return
        repository.saveProfile(
            p.copy(planningWindow = PlanningWindow(startMinutes, endMinutes).sanitized())
        )
        refresh()
    }

    /**
     * Schedule a work-time block for [taskId] on [date] (ISO yyyy-MM-dd) from [startMinutes]
     * to [endMinutes], replacing any earlier block. No-op if [date] is blank, [endMinutes] is
     * not after [startMinutes] or the profile is missing.
     *
     * [remindAtStart] is stored on the block; it defaults to false.
     */
    fun setWorkBlock(
        taskId: String,
        date: String,
        startMinutes: Int,
        endMinutes: Int,
        remindAtStart: Boolean = false
    ) {
        val p = _profile.value ?: return
        if (date.isBlank() || endMinutes <= startMinutes) return
        val block = TaskWorkBlock(
            date = date,
            startMinutes = startMinutes.coerceIn(0, 24 * 60 - 1),
            endMinutes = endMinutes.coerceIn(1, 24 * 60),
            remindAtStart = remindAtStart
        )
        val list = p.tasks.orEmpty().map {
            // This replaces any existing blocks, so a task always keeps at most one block.
            if (it.id == taskId) it.copy(workBlocks = listOf(block)) else it
        }
        repository.saveProfile(p.copy(tasks = list))
        // (Re)arm this task's single work-block reminder: cancel any earlier one, then
        // schedule for the new block.
        reminderScheduler.cancelWorkBlockReminder(currentProfileId, taskId)
        // The title is read from the updated list; if no task has this id, the title is an empty
        // string.
        val title = list.firstOrNull { it.id == taskId }?.title.orEmpty()
        reminderScheduler.scheduleWorkBlockReminder(
            profileId = currentProfileId,
            taskId = taskId,
            taskTitle = title,
            block = block,
            label = localized("task_reminder_work_now")
        )
        refresh()
    }

    /** Remove the task's work-time block. */
    fun clearWorkBlock(taskId: String) {
        val p = _profile.value ?: return
        val list = p.tasks.orEmpty().map {
            if (it.id == taskId) it.copy(workBlocks = null) else it
        }
        repository.saveProfile(p.copy(tasks = list))
        // The task no longer sits on the calendar, so no reminder can fire for it.
        reminderScheduler.cancelWorkBlockReminder(currentProfileId, taskId)
        refresh()
    }

    fun addTask(title: String, description: String?, starsReward: Int, dueDate: String? = null, priority: Int = Task.PRIORITY_NORMAL, recurrence: String? = null, remindersEnabled: Boolean = true, followUpOf: String? = null, timerEndAt: Long = 0L, projectId: String? = null, approvalModeOverride: ApprovalMode? = null, status: String? = null, estimateMinutes: Int = 0) {
        if (currentProfileId.isEmpty()) return
        if (title.isBlank()) return
        // status "done" adds the task and then marks it done straight away.
        val completeNow = status == Task.STATUS_DONE
        val resolvedRecurrence = resolveRecurrence(recurrence, dueDate)
        // A recurring task is a series: every occurrence shares one series id.
        val seriesId = if (resolveRecurrence(recurrence, dueDate) != null) UUID.randomUUID().toString() else null
        val estimate = estimateMinutes.coerceAtLeast(0)
        val task = Task(
            title = sentenceCase(title.trim()),
            description = description?.trim()?.takeIf { it.isNotBlank() }?.let { sentenceCase(it) },
            dueDate = dueDate,
            priority = priority,
            recurrence = resolvedRecurrence,
            recurrenceSeriesId = seriesId,
            remindersEnabled = remindersEnabled,
            followUpOf = followUpOf,
            projectId = projectId,
            timerEndAt = timerEndAt,
            estimateMinutes = estimate,
            starsReward = starsReward.coerceAtLeast(1),
            approvalModeOverride = approvalModeOverride,
            status = status.takeIf { it == Task.STATUS_IN_PROGRESS },
            createdDate = todayString()
        )
        // If the repository refuses the task, no timer is armed and the profile is not refreshed.
        if (!repository.addTask(currentProfileId, task)) return
        syncTimerAlarm(task.id, task.title, timerEndAt)
        refresh()
        // Completing goes through markTaskDone after refresh(), so the new task is already in the
        // profile and its timer and reminders are cancelled the usual way. It also offers a
        // follow-up and can fire the celebration.
        if (completeNow) markTaskDone(task.id)
    }

    fun updateTask(taskId: String, title: String, description: String?, starsReward: Int, dueDate: String? = null, priority: Int = Task.PRIORITY_NORMAL, recurrence: String? = null, remindersEnabled: Boolean = true, timerEndAt: Long = 0L, projectId: String? = null, approvalModeOverride: ApprovalMode? = null, status: String? = null, estimateMinutes: Int = 0) {
        if (currentProfileId.isEmpty()) return
        if (title.isBlank()) return
        val tasks = _profile.value?.tasks ?: return
        val existingTask = tasks.find { it.id == taskId } ?: return
        // Keep the blocks that still fit this estimate; null when nothing was scheduled.
        val estimate = estimateMinutes.coerceAtLeast(0)
        // The estimate is clamped to 0 or more before blocks are matched against it, the same
        // value that is stored as estimateMinutes.
        val keptBlocks = Task.retainBlocksForEstimate(existingTask.workBlocks, estimateMinutes.coerceAtLeast(0), todayString())
        // Blocks are compared by id set, so a reorder with the same blocks is not treated as a
        // change and does not re-arm the reminder. A null list and an empty list both give a null
        // set here.
        val blocksChanged = keptBlocks?.map { it.id }?.toSet() != existingTask.workBlocks?.map { it.id }?.toSet()
        val resolvedRecurrence = resolveRecurrence(recurrence, dueDate)
        // Make sure a recurring task belongs to a series: reuse one already set, back-fill one for
        // a recurring task without a stored series id, mint one when it first becomes
        // recurring, or drop it when the task stops repeating.
        val seriesId = when {
            resolvedRecurrence == null -> null
            !existingTask.recurrenceSeriesId.isNullOrBlank() -> existingTask.recurrenceSeriesId
            existingTask.recurrence != null -> Task.seriesIdOf(existingTask)
            else -> UUID.randomUUID().toString()
        }
        val updated = existingTask.copy(
            title = sentenceCase(title.trim()),
            description = description?.trim()?.takeIf { it.isNotBlank() }?.let { sentenceCase(it) },
            dueDate = dueDate,
            priority = priority,
            recurrence = resolvedRecurrence,
            recurrenceSeriesId = seriesId,
            remindersEnabled = remindersEnabled,
            projectId = projectId,
            timerEndAt = timerEndAt,
            estimateMinutes = estimate,
            workBlocks = keptBlocks,
            starsReward = starsReward.coerceAtLeast(1),
            approvalModeOverride = approvalModeOverride,
            status = status.takeIf { it == Task.STATUS_IN_PROGRESS }
        )
        if (!repository.updateTask(currentProfileId, updated)) return
        syncTimerAlarm(updated.id, updated.title, timerEndAt)
        if (blocksChanged) {
            // The block set changed, but there is a single work-block reminder per task.
            // Cancel it and re-arm it for the block that survives (the first), so dropped
            // blocks can't leave an orphaned alarm behind.
            reminderScheduler.cancelWorkBlockReminder(currentProfileId, taskId)
            // Only the first surviving block gets a reminder; if no blocks are left, the reminder
            // stays cancelled.
            keptBlocks?.firstOrNull()?.let { block ->
                reminderScheduler.scheduleWorkBlockReminder(
                    profileId = currentProfileId,
                    taskId = taskId,
                    taskTitle = updated.title,
                    block = block,
                    label = localized("task_reminder_work_now")
                )
            }
        }
        refresh()
    }

    /** Keep a task's timer alarm in step with its end time: cancel any prior, fire if still in the future. */
    private fun syncTimerAlarm(taskId: String, taskTitle: String, timerEndAt: Long) {
        reminderScheduler.cancelTaskTimer(taskId)
        // An end time of 0, or one already in the past, only cancels the alarm. This is how 0L
        // means "no timer".
        if (timerEndAt > System.currentTimeMillis()) {
            reminderScheduler.scheduleTaskTimer(
                taskId = taskId,
                taskTitle = taskTitle,
                timesUpLabel = localized("notif_task_time_up"),
                endAt = timerEndAt
            )
        }
    }

    /** A task string in the active UI language, for text the scheduler (not the UI) must render. */
    private fun localized(key: String): String {
        val language = PreferencesStore.getInstance(getApplication<Application>()).getLanguage()
        return StringResources.get(language, key)
    }

    fun completeTask(taskId: String) {
        if (currentProfileId.isEmpty()) return
        val completedTask = _profile.value?.tasks?.find { it.id == taskId }
        repository.completeTask(currentProfileId, taskId)
        reminderScheduler.cancelTaskTimer(taskId)
        spawnNextOccurrenceIfRecurring(completedTask)
        refresh()
    }

    /** Recurrence notice (auto-generated next occurrence). */
    private val _recurrenceNotice = MutableStateFlow<String?>(null)
    val recurrenceNotice: StateFlow<String?> = _recurrenceNotice

    fun clearRecurrenceNotice() { _recurrenceNotice.value = null }

    // ── Follow-up chain ─────────────────────────────────────────────────────────
    /** A just-completed non-recurring task offered for a follow-up. */
    private val _followUpCandidate = MutableStateFlow<Task?>(null)
    val followUpCandidate: StateFlow<Task?> = _followUpCandidate

    fun clearFollowUpCandidate() { _followUpCandidate.value = null }

    /**
     * Map the add/edit sheet's recurrence selection to a stored recurrence value. "weekly"
     * pins the task to its due date's weekday (`weekly:<day>`).
     * Every other value (null, daily, school_days) passes through unchanged.
     */
    private fun resolveRecurrence(recurrence: String?, dueDate: String?): String? = when (recurrence) {
        null -> null
        "weekly" -> "weekly:${dayOfWeekOf(dueDate)}"
        else -> recurrence
    }

    /** ISO weekday (1 Monday … 7 Sunday) of a yyyy-MM-dd date; defaults to today when blank/invalid. */
    private fun dayOfWeekOf(date: String?): Int = mondayBasedDayOfWeek(
        Calendar.getInstance().apply {
            // An invalid or unparsable date leaves the Calendar at now, so "weekly" falls back to
            // today's weekday.
            if (date != null && IsoDate.isValid(date)) {
                try {
                    SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date)?.let { time = it }
                } catch (_: Exception) {
                }
            }
        }
    )

    private fun mondayBasedDayOfWeek(cal: Calendar): Int {
        val d = cal.get(Calendar.DAY_OF_WEEK) // Sun=1 … Sat=7
        // Converts Calendar's Sunday-first numbering to Monday=1 through Sunday=7. Example:
        // Calendar's SATURDAY (7) becomes 6, and SUNDAY (1) becomes 7.
        return if (d == Calendar.SUNDAY) 7 else d - 1
    }

    /**
     * When a repeating task is completed, add its next occurrence as a fresh pending task
     * (same title/description/reward/recurrence). No-op for non-repeating tasks, or if the
     * next occurrence already exists and is pending.
     */
    private fun spawnNextOccurrenceIfRecurring(completed: Task?) {
        if (completed == null) return
        val rule = completed.recurrence ?: return          // not recurring
        // A task in the trash spawns nothing, even if it was completed.
        if (completed.deletedAt != null) return            // a trashed task isn't a real completion
        // Without a series id there is no series to advance, so there is nothing to spawn.
        val seriesId = Task.seriesIdOf(completed) ?: return
        // An empty or missing school-day list falls back to Monday through Friday. Otherwise
        // "school_days" would never match and would spawn nothing.
        val schoolDays = _profile.value?.schoolSetup?.schoolDays?.takeIf { it.isNotEmpty() }
            ?: listOf(1, 2, 3, 4, 5)
        // Advance from the later of today and the task's own due date (today for a dateless
        // recurring task). nextOccurrenceAfter always returns a strictly-later date.
        val from = maxOf(todayString(), completed.dueDate ?: todayString())
        val nextDue = nextOccurrenceAfter(rule, from, schoolDays) ?: return
        // Don't duplicate if the next occurrence already exists and is still pending in this series.
        val alreadyPending = _profile.value?.tasks.orEmpty().any {
            !it.isCompleted && it.deletedAt == null && it.id != completed.id &&
                Task.seriesIdOf(it) == seriesId &&
                it.dueDate == nextDue
        }
        if (alreadyPending) return
        repository.addTask(
            currentProfileId,
            Task(
                title = completed.title,
                description = completed.description,
                dueDate = nextDue,
                priority = completed.priority,
                recurrence = rule,
                recurrenceSeriesId = seriesId,
                remindersEnabled = completed.remindersEnabled,
                projectId = completed.projectId,
                starsReward = completed.starsReward,
                createdDate = todayString()
            )
        )
        // The localized template's "%s" is replaced by the ISO date. Example: "Next due %s"
        // becomes "Next due 2024-03-11".
        _recurrenceNotice.value = "🔁 ${completed.title} — ${localized("tasks_next_due").replace("%s", nextDue)}"
    }

    /**
     * The first occurrence of [rule] strictly after [from] (an ISO yyyy-MM-dd date),
     * looking ahead up to two weeks; null if none or the rule is unrecognised.
     */
    private fun nextOccurrenceAfter(rule: String, from: String, schoolDays: List<Int>): String? {
        if (!IsoDate.isValid(from)) return null
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val cal = Calendar.getInstance()
        // If parsing fails or returns null, there is no next occurrence, rather than one counted
        // from today.
        try { cal.time = sdf.parse(from) ?: return null } catch (_: Exception) { return null }
        // "weekly:<day>" names a single target day-of-week (1 Monday … 7 Sunday).
        val weeklyTargetDay = rule.substringAfter("weekly:", "").toIntOrNull()
        // Scans at most 14 days ahead, which covers any weekday target and any non-empty
        // school-day set. Example: from 2024-03-08 (a Friday), "weekly:1" first matches on day 3,
        // the Monday. An unknown rule such as "monthly" falls into the weekly branch and returns
        // null on the first day.
        for (i in 1..14) {
            cal.add(Calendar.DAY_OF_YEAR, 1)
            val day = mondayBasedDayOfWeek(cal)
            val match = when (rule) {
                "daily" -> true
                "school_days" -> day in schoolDays
                else -> {
                    // "weekly:<day>" pins to one target weekday; a missing or malformed day spawns nothing.
                    val targetDay = weeklyTargetDay ?: return null
                    day == targetDay
                }
            }
            if (match) return sdf.format(cal.time)
        }
        return null
    }

    /** Undo a completion for [taskId]. */
    fun uncompleteTask(taskId: String) {
        if (currentProfileId.isEmpty()) return
        repository.uncompleteTask(currentProfileId, taskId)
        refresh()
    }

    fun deleteTask(taskId: String) {
        if (currentProfileId.isEmpty()) return
        repository.deleteTask(currentProfileId, taskId)
        reminderScheduler.cancelTaskTimer(taskId)
        reminderScheduler.cancelWorkBlockReminder(currentProfileId, taskId)
        refresh()
    }

    /** Record a task's outcome. */
    fun setOutcome(taskId: String, outcome: String) {
        if (currentProfileId.isEmpty()) return
        repository.setTaskOutcome(currentProfileId, taskId, outcome)
        refresh()
    }

    /**
     * Locale.US keeps the digits in ASCII, so the strings compare correctly with the stored ISO
     * dates.
     */
    private fun todayString(): String {
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        return sdf.format(Calendar.getInstance().time)
    }
}
