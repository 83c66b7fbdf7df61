/*
 * Shows one child profile's tasks in Jetpack Compose and lets a parent add, edit, schedule and
 * approve them. TasksScreen collects preference and view-model flows and splits pending tasks into
 * overdue, this-week and later lists by comparing ISO date strings. It then fills one lazy list
 * with either those sections or the projects view. Each dialog is driven by a nullable state
 * variable at the top of TasksScreen: a row action or button sets it, the dialog is drawn after
 * the list, and its callbacks call the view model and set the variable back to null. The task
 * editor works on a TaskDraft copy and returns it on save, where it becomes an addTask or
 * updateTask call; helpers at the end format and parse dates and clock times.
 */
package com.draneren.smarttimetable.ui.screens.tasks

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.draneren.smarttimetable.data.local.PreferencesStore
import com.draneren.smarttimetable.data.model.ApprovalMode
import com.draneren.smarttimetable.data.model.ChildProfile
import com.draneren.smarttimetable.data.model.Task
import com.draneren.smarttimetable.data.model.TaskProject
import com.draneren.smarttimetable.data.model.TaskWorkBlock
import com.draneren.smarttimetable.data.schedule.BlockClashDetector
import com.draneren.smarttimetable.data.schedule.FreeSlotEngine
import com.draneren.smarttimetable.data.schedule.SlotReason
import com.draneren.smarttimetable.data.schedule.SlotSuggestion
import com.draneren.smarttimetable.ui.anim.MotionExpandVisibility
import com.draneren.smarttimetable.ui.anim.SwipeToComplete
import com.draneren.smarttimetable.ui.composables.AddKind
import com.draneren.smarttimetable.ui.composables.AddSpeedDial
import com.draneren.smarttimetable.ui.composables.EmojiChoiceRow
import com.draneren.smarttimetable.ui.composables.PROJECT_EMOJI_CHOICES
import com.draneren.smarttimetable.ui.composables.RewardGoalDialog
import com.draneren.smarttimetable.ui.composables.ScreenHeader
import com.draneren.smarttimetable.ui.composables.projectEmojiLabel
import com.draneren.smarttimetable.ui.icons.ScreenIconSlot
import com.draneren.smarttimetable.util.IsoDate
import com.draneren.smarttimetable.util.StringResources
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * The tasks hub of one profile: overdue / this week / later sections, tasks awaiting a parent's
 * approval, completed tasks, projects, the reward goal, and the editor. Adding goes through
 * [onRequestUnlockForAdd] while editing is locked; [openComposeDefault] opens the editor on
 * launch. [onNavigateToAddChore] is the route's "new chore" action (it opens chores in compose mode).
 */
@Composable
fun TasksScreen(
    profileId: String,
    onBackClick: () -> Unit,
    onNavigateToChores: () -> Unit,
    onNavigateToAddChore: () -> Unit,
    onNavigateToAppointments: () -> Unit,
    onRequestUnlockForAdd: (AddKind) -> Unit,
    openComposeDefault: Boolean = false,
    viewModel: TasksViewModel = viewModel(key = "tasks_$profileId"),
) {
    val context = LocalContext.current
    // remember keeps the same store reference across recompositions, so getInstance runs only when
    // this screen first enters composition.
    val prefs = remember { PreferencesStore.getInstance(context) }
    // Each preference is collected as Compose state, so a change to language, theme, kid mode or
    // the edit lock recomposes the whole screen.
    val language by prefs.language.collectAsState()
    val isDarkMode by prefs.darkMode.collectAsState()
    val kidMode by prefs.kidMode.collectAsState()
    val editUnlocked by prefs.editUnlocked.collectAsState()
    // Looks a key up for the current language; language is collected state, so switching it
    // re-runs every str call on the next recomposition.
    val str: (String) -> String = { key -> StringResources.get(language, key) }

    // Keyed on profileId, so the load runs once per profile rather than on every recomposition,
    // and again if the route switches to another profile.
    LaunchedEffect(profileId) { viewModel.loadProfile(profileId) }
    // Every list below is derived from the profile, so reading it here recomposes them on change.
    val profile by viewModel.profile.collectAsState()
    // Each of these three flows shows a piece of UI (notice row, celebration dialog, follow-up
    // prompt) while its value is non-null, until the matching clear call on the view model.
    val recurrenceNotice by viewModel.recurrenceNotice.collectAsState()
    val celebration by viewModel.projectCelebration.collectAsState()
    val followUp by viewModel.followUpCandidate.collectAsState()

    // Parents edit; a locked session (or kid mode) can only tick tasks off.
    val canEdit = editUnlocked && !kidMode
    // null keeps the task editor closed; any TaskDraft opens it, an empty one for a new task or
    // TaskDraft.of(task) for an edit.
    var editorFor by remember { mutableStateOf<TaskDraft?>(null) }
    // rememberSaveable survives activity recreation, so a restored screen does not open the
    // compose editor a second time.
    var composeConsumed by rememberSaveable { mutableStateOf(false) }
    // Kept saveable so the chosen tab (tasks or projects) outlives a configuration change.
    var showProjects by rememberSaveable { mutableStateOf(false) }
    // The dialog holders from here down use plain remember, so an open dialog is dropped if the
    // activity is recreated; a null value means that dialog is hidden.
    var showRewardGoal by remember { mutableStateOf(false) }
    var confirmComplete by remember { mutableStateOf<Task?>(null) }
    var confirmDelete by remember { mutableStateOf<Task?>(null) }
    var outcomeFor by remember { mutableStateOf<Task?>(null) }
    var findTimeFor by remember { mutableStateOf<Task?>(null) }
    var scheduleFor by remember { mutableStateOf<Task?>(null) }
    var projectEditor by remember { mutableStateOf<TaskProject?>(null) }
    // Holds the id of the single expanded project card; opening another card replaces it.
    var openProjectId by remember { mutableStateOf<String?>(null) }

    // While editing is locked, the chosen kind is passed to onRequestUnlockForAdd and nothing
    // opens here; once unlocked, TASK opens an empty editor in place while CHORE and APPOINTMENT
    // leave for their own screens.
    fun startAdd(kind: AddKind) {
        if (!canEdit) {
            onRequestUnlockForAdd(kind)
            return
        }
        when (kind) {
            AddKind.TASK -> editorFor = TaskDraft()
            AddKind.CHORE -> onNavigateToAddChore()
            AddKind.APPOINTMENT -> onNavigateToAppointments()
        }
    }

    // compose=true opens the editor once, after the profile is loaded and only for a parent.
    LaunchedEffect(openComposeDefault, canEdit, profile != null) {
        // The keys include profile != null so the effect runs again once loading finishes;
        // composeConsumed is set before the editor opens, so a later key change such as canEdit
        // flipping cannot reopen it.
        if (openComposeDefault && !composeConsumed && canEdit && profile != null) {
            composeConsumed = true
            editorFor = TaskDraft()
        }
    }

    // The "yyyy-MM-dd" strings sort the same way alphabetically as by date, which is why the
    // filters below compare due dates with plain < and >.
    val today = isoToday()
    // Six days after today gives a seven-day window including today: if today is a Monday, weekEnd
    // is the following Sunday.
    val weekEnd = isoPlusDays(today, 6)
    // Before the profile is loaded these lists stay empty instead of asking the view model for
    // tasks.
    val pending = profile?.let { viewModel.pendingTasks() }.orEmpty()
    // The three filters split pending with no overlap: a due date equal to today or to weekEnd
    // falls into thisWeek, and a task with no due date goes to later.
    val overdue = pending.filter { it.dueDate != null && it.dueDate < today }
    val thisWeek = pending.filter { it.dueDate != null && it.dueDate >= today && it.dueDate <= weekEnd }
    val later = pending.filter { it.dueDate == null || it.dueDate > weekEnd }
    val awaiting = profile?.let { viewModel.awaitingApprovalTasks() }.orEmpty()
    val completed = profile?.let { viewModel.completedTasks() }.orEmpty()

    // Rebuilt on every recomposition; the callbacks for complete, edit, delete, outcome, find-time
    // and schedule only set dialog state, while reopen, clear-schedule, status, approve and reject
    // call the view model at once without a confirmation step.
    val rowActions = TaskRowActions(
        onComplete = { confirmComplete = it },
        onEdit = { editorFor = TaskDraft.of(it) },
        onDelete = { confirmDelete = it },
        onReopen = { viewModel.uncompleteTask(it.id) },
        onOutcome = { outcomeFor = it },
        onFindTime = { findTimeFor = it },
        onSchedule = { scheduleFor = it },
        onClearSchedule = { viewModel.clearWorkBlock(it.id) },
        onStatus = { task, status -> viewModel.setTaskStatus(task.id, status) },
        onApprove = { viewModel.approveTask(it.id) },
        onReject = { viewModel.rejectTask(it.id) },
    )

    // Header, tab chips and the list stacked vertically; weight(1f) lets the list take whatever
    // height the first two leave.
    Column(modifier = Modifier.fillMaxSize()) {
        // The speed dial is drawn locked when editing is off, and all three of its actions go
        // through startAdd so the lock check lives in one place.
        ScreenHeader(
            title = str("tasks_title"),
            onBack = onBackClick,
            isDarkMode = isDarkMode,
            slot = ScreenIconSlot.TASKS,
            actions = {
                AddSpeedDial(
                    current = AddKind.TASK,
                    str = str,
                    onNewTask = { startAdd(AddKind.TASK) },
                    onNewChore = { startAdd(AddKind.CHORE) },
                    onNewAppointment = { startAdd(AddKind.APPOINTMENT) },
                    locked = !canEdit,
                )
            }
        )

        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The first two chips choose the list content; the chores chip is never shown selected
            // because it navigates away instead of switching a tab.
            FilterChip(selected = !showProjects, onClick = { showProjects = false }, label = { Text(str("tasks_title")) })
            FilterChip(selected = showProjects, onClick = { showProjects = true }, label = { Text(str("tasks_projects")) })
            FilterChip(selected = false, onClick = onNavigateToChores, label = { Text(str("chores_title")) })
        }

        // Exactly one of two layouts fills this list, chosen by showProjects; the reward card and
        // recurrence notice sit above both.
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            contentPadding = androidx.compose.foundation.layout.PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // A local copy lets the nullable delegated state be smart-cast; the same value,
            // possibly null, is also what TaskRow receives.
            val p = profile
            if (p != null) {
                item {
                    // The edit callback only sets showRewardGoal; the reward goal dialog itself is
                    // drawn further down and only while the profile is loaded.
                    RewardCard(p, viewModel.onTimeBonusStars(), canEdit, str) { showRewardGoal = true }
                }
            }
            recurrenceNotice?.let { notice ->
                item {
                    // Closing the notice clears it in the view model, which removes this item on
                    // the next recomposition.
                    NoticeRow(notice) { viewModel.clearRecurrenceNotice() }
                }
            }
            if (showProjects) {
                // Projects are read from the view model each time the list content is built, so
                // they follow the profile state collected above.
                val projects = viewModel.projects()
                if (canEdit) {
                    item {
                        // A default TaskProject opens the editor in "new" mode, because
                        // projectById finds no stored project with its id.
                        TextButton(onClick = { projectEditor = TaskProject() }) { Text("+ ${str("tasks_project_add_new")}") }
                    }
                }
                if (projects.isEmpty()) {
                    item {
                        // Both texts sit in one lazy item, so they scroll together as one entry.
                        Text(str("tasks_projects_empty"), fontWeight = FontWeight.SemiBold)
                        Text(str("tasks_projects_hint"), color = Color.Gray, fontSize = 13.sp)
                    }
                }
                // Item keys must be unique within the LazyColumn; the "project_" prefix keeps
                // project keys apart from the other prefixed keys on this screen.
                items(projects, key = { "project_${it.id}" }) { project ->
                    val (done, total) = viewModel.projectProgress(project.id)
                    // Tapping the card toggles openProjectId, so opening one project closes any
                    // other and tapping the open one closes it.
                    ProjectCard(
                        project = project,
                        done = done,
                        total = total,
                        expanded = openProjectId == project.id,
                        canEdit = canEdit,
                        str = str,
                        onToggle = { openProjectId = if (openProjectId == project.id) null else project.id },
                        onEdit = { projectEditor = project },
                        onArchive = { viewModel.archiveProject(project.id) },
                    ) {
                        // The project's tasks are composed as plain content inside the card, not
                        // as separate lazy items, so all rows of an open project are built
                        // together.
                        viewModel.tasksInProject(project.id).forEach { task ->
                            TaskRow(task, p, viewModel, canEdit, today, str, rowActions)
                            Spacer(Modifier.height(6.dp))
                        }
                    }
                }
            } else {
                // Tasks waiting for approval come before the date sections so a parent sees them
                // first.
                if (awaiting.isNotEmpty()) {
                    item { SectionTitle("✋ ${str("tasks_awaiting_approval")}", Color(0xFFF57F17)) }
                    items(awaiting, key = { "await_${it.id}" }) { task ->
                        TaskRow(task, p, viewModel, canEdit, today, str, rowActions)
                    }
                }
                // The "all done" message depends only on open and awaiting tasks; completed tasks
                // can still be listed below it.
                if (pending.isEmpty() && awaiting.isEmpty()) {
                    item {
                        Column(Modifier.fillMaxWidth().padding(vertical = 24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                            Text("🎉 ${str("tasks_all_done")}", fontWeight = FontWeight.Bold, fontSize = 18.sp)
                            if (canEdit) Text(str("tasks_add_new"), color = Color.Gray)
                        }
                    }
                }
                // Each triple is a string key, its task list and a heading color; the string key
                // also serves as the lazy key of the section heading.
                listOf(
                    Triple("tasks_section_overdue", overdue, Color(0xFFE53935)),
                    Triple("tasks_section_week", thisWeek, Color(0xFF1E88E5)),
                    Triple("tasks_section_later", later, Color(0xFF757575)),
                ).forEach { (key, list, color) ->
                    if (list.isNotEmpty()) {
                        item(key = key) { SectionTitle("${str(key)} (${list.size})", color) }
                        // All three sections share the "pending_" prefix, which works because the
                        // filters above put each task into only one section.
                        items(list, key = { "pending_${it.id}" }) { task ->
                            TaskRow(task, p, viewModel, canEdit, today, str, rowActions)
                        }
                    }
                }
                if (completed.isNotEmpty()) {
                    // Completed tasks get their own "done_" prefix, so a task id that shows up
                    // here cannot clash with a pending key.
                    item { SectionTitle("✅ ${str("tasks_completed")} (${completed.size})", Color(0xFF43A047)) }
                    items(completed, key = { "done_${it.id}" }) { task ->
                        TaskRow(task, p, viewModel, canEdit, today, str, rowActions)
                    }
                }
            }
        }
    }

    // On save, a positive timer choice becomes an absolute end time, now plus minutes × 60 000 ms
    // (25 minutes adds 1 500 000 ms), and 0 becomes 0L; a blank or all-space due date is sent as
    // null.
    editorFor?.let { draft ->
        TaskEditorDialog(
            draft = draft,
            projects = viewModel.projects(),
            str = str,
            onCreateProject = { name -> viewModel.createProjectReturningId(name) },
            onDismiss = { editorFor = null },
            onSave = { d ->
                val timerEndAt = if (d.timerMinutes > 0) System.currentTimeMillis() + d.timerMinutes * 60_000L else 0L
                val due = d.dueDate.trim().takeIf { it.isNotEmpty() }
                if (d.id == null) {
                    // A new task never carries timerMinutes -1, because the editor only offers
                    // that "keep" chip when the draft has an id, so the timerEndAt computed above
                    // applies as is.
                    viewModel.addTask(
                        title = d.title, description = d.description, starsReward = d.stars, dueDate = due,
                        priority = d.priority, recurrence = d.recurrence, remindersEnabled = d.reminders,
                        followUpOf = d.followUpOf, timerEndAt = timerEndAt, projectId = d.projectId,
                        approvalModeOverride = d.approval, status = d.status, estimateMinutes = d.estimate
                    )
                } else {
                    // With -1 the stored end time from keptTimerEndAt is sent back, 0 sends 0L,
                    // and any positive choice restarts the timer from the moment of saving.
                    viewModel.updateTask(
                        taskId = d.id, title = d.title, description = d.description, starsReward = d.stars,
                        dueDate = due, priority = d.priority, recurrence = d.recurrence,
                        remindersEnabled = d.reminders,
                        // An edit that leaves the timer untouched keeps the running one.
                        timerEndAt = if (d.timerMinutes >= 0) timerEndAt else d.keptTimerEndAt,
                        projectId = d.projectId, approvalModeOverride = d.approval, status = d.status,
                        estimateMinutes = d.estimate
                    )
                }
                editorFor = null
            }
        )
    }

    // The dialog shown before completion previews what finishing will bring: whether a parent must
    // approve it, the on-time bonus and any project bonus.
    confirmComplete?.let { task ->
        val approval = viewModel.approvalModeFor(task)
        // Either null or a (project, stars) pair for the bonus that completing this task would
        // earn; it is destructured in the text below.
        val bonus = viewModel.projectBonusOnCompletion(task)
        AlertDialog(
            onDismissRequest = { confirmComplete = null },
            title = { Text(str("tasks_complete_confirm_title")) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(str("tasks_complete_confirm_message"))
                    // Under PARENT approval, confirming is expected to send the task to the
                    // awaiting list instead of finishing it outright, and this line says so before
                    // the user confirms.
                    if (approval == ApprovalMode.PARENT) Text(str("tasks_complete_needs_approval"), color = Color(0xFFF57F17))
                    if (viewModel.wouldEarnOnTimeBonus(task)) {
                        Text(str("rewards_on_time_promise").format(viewModel.onTimeBonusStars()), color = Color(0xFF43A047))
                    }
                    bonus?.let { (project, stars) ->
                        Text(str("tasks_project_bonus_promise").format(project.name, stars), color = Color(0xFF8E24AA))
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.markTaskDone(task.id)
                    confirmComplete = null
                }) { Text(str("tasks_mark_done")) }
            },
            dismissButton = { TextButton(onClick = { confirmComplete = null }) { Text(str("common_cancel")) } }
        )
    }

    // Delete always goes through this confirmation; the task's title is quoted in the message so
    // the user can check which one it is.
    confirmDelete?.let { task ->
        AlertDialog(
            onDismissRequest = { confirmDelete = null },
            title = { Text(str("tasks_delete_confirm_title")) },
            text = { Text("\"${task.title}\" ${str("tasks_delete_confirm_message_part")}") },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.deleteTask(task.id)
                    confirmDelete = null
                }) { Text(str("common_delete"), color = Color(0xFFE53935)) }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = null }) { Text(str("common_cancel")) } }
        )
    }

    // The text state is keyed on task.id, so opening the outcome dialog for a different task
    // starts from that task's stored outcome, or an empty field if it has none.
    outcomeFor?.let { task ->
        var text by remember(task.id) { mutableStateOf(task.outcome.orEmpty()) }
        AlertDialog(
            onDismissRequest = { outcomeFor = null },
            title = { Text(str("tasks_outcome_title")) },
            text = {
                OutlinedTextField(value = text, onValueChange = { text = it }, label = { Text(str("tasks_outcome_label")) })
            },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.setOutcome(task.id, text)
                    outcomeFor = null
                }) { Text(str("common_save")) }
            },
            dismissButton = { TextButton(onClick = { outcomeFor = null }) { Text(str("common_cancel")) } }
        )
    }

    // These three dialogs need the loaded profile; if one of their variables is set while profile
    // is null, the dialog stays hidden until loading finishes.
    val p = profile
    if (p != null) {
        // Accepting a suggestion books it as the task's work block with the reminder choice from
        // the dialog, then closes it.
        findTimeFor?.let { task ->
            FindTimeDialog(
                profile = p,
                task = task,
                window = viewModel.planningWindow(),
                str = str,
                onWindowChange = { start, end -> viewModel.setPlanningWindow(start, end) },
                onAccept = { s, remind ->
                    viewModel.setWorkBlock(task.id, s.date, s.startMinutes, s.endMinutes, remind)
                    findTimeFor = null
                },
                onDismiss = { findTimeFor = null }
            )
        }
        // ScheduleBlockDialog calls onSave only for a block that passed its clash check, so this
        // callback stores it without checking again.
        scheduleFor?.let { task ->
            ScheduleBlockDialog(
                profile = p,
                task = task,
                today = today,
                str = str,
                onSave = { block ->
                    viewModel.setWorkBlock(task.id, block.date, block.startMinutes, block.endMinutes, block.remindAtStart)
                    scheduleFor = null
                },
                onDismiss = { scheduleFor = null }
            )
        }
        // Saving updates the goal and name first and the on-time bonus second, as two separate
        // view-model calls.
        if (showRewardGoal) {
            RewardGoalDialog(
                currentGoal = p.rewardGoal,
                currentName = p.rewardName,
                currentStars = p.totalStars,
                currentOnTimeBonus = viewModel.onTimeBonusStars(),
                str = str,
                onDismiss = { showRewardGoal = false },
                onSave = { goal, name, bonus ->
                    viewModel.updateRewardGoal(goal, name)
                    viewModel.setOnTimeBonusStars(bonus)
                    showRewardGoal = false
                }
            )
        }
    }

    // isNew is decided by looking the project's id up in the view model, the same test onSave uses
    // to choose between adding and updating.
    projectEditor?.let { project ->
        ProjectEditorDialog(
            project = project,
            isNew = viewModel.projectById(project.id) == null,
            str = str,
            onDismiss = { projectEditor = null },
            onSave = { name, emoji, bonus ->
                if (viewModel.projectById(project.id) == null) {
                    // The confirm button is disabled for a blank name, so a new project always has
                    // some text here.
                    viewModel.addProject(name, emoji, bonus)
                } else if (name.isNotBlank()) {
                    // Edits store a trimmed name along with the chosen emoji and bonus, on a copy
                    // of the existing project so its other fields are kept.
                    viewModel.updateProject(project.copy(name = name.trim(), emoji = emoji, completionBonusStars = bonus))
                }
                projectEditor = null
            }
        )
    }

    // The celebration stays on screen until it is cleared, either by tapping outside or by OK;
    // both clear it in the view model.
    celebration?.let { c ->
        AlertDialog(
            onDismissRequest = { viewModel.clearProjectCelebration() },
            title = { Text("🏆 ${str("tasks_project_complete_title")}") },
            text = { Text("${c.projectName}\n${str("tasks_project_complete_message").format(c.stars)}") },
            confirmButton = { TextButton(onClick = { viewModel.clearProjectCelebration() }) { Text(str("common_ok")) } }
        )
    }

    // A follow-up is offered only when the prompt is not hidden behind another dialog.
    if (celebration == null) {
        // Only a parent gets the button to add a follow-up; a locked session sees just the "no"
        // button, which clears the candidate.
        followUp?.let { task ->
            AlertDialog(
                onDismissRequest = { viewModel.clearFollowUpCandidate() },
                title = { Text(str("tasks_follow_up_prompt_title")) },
                text = { Text("\"${task.title}\"\n${str("tasks_follow_up_prompt_body")}") },
                confirmButton = {
                    if (canEdit) {
                        // The candidate is cleared first so the prompt goes away, then the editor
                        // opens pre-filled with the link to the finished task, its title and its
                        // project.
                        TextButton(onClick = {
                            viewModel.clearFollowUpCandidate()
                            editorFor = TaskDraft(followUpOf = task.id, followUpTitle = task.title, projectId = task.projectId)
                        }) { Text(str("task_add_follow_up")) }
                    }
                },
                dismissButton = {
                    TextButton(onClick = { viewModel.clearFollowUpCandidate() }) { Text(str("tasks_follow_up_prompt_no")) }
                }
            )
        }
    }
}

/** What the editor holds; [id] null means a new task. [timerMinutes] -1 leaves the timer as it is. */
private data class TaskDraft(
    val id: String? = null,
    val title: String = "",
    val description: String = "",
    val stars: Int = 1,
    val dueDate: String = "",
    val priority: Int = Task.PRIORITY_NORMAL,
    val recurrence: String? = null,
    val reminders: Boolean = true,
    val timerMinutes: Int = 0,
    val keptTimerEndAt: Long = 0L,
    val estimate: Int = 0,
    val projectId: String? = null,
    val approval: ApprovalMode? = null,
    val status: String? = null,
    val followUpOf: String? = null,
    val followUpTitle: String? = null,
    val lockedNote: String? = null,
) {
    companion object {
        /**
         * Builds the editor state for an existing task; timerMinutes -1 means "keep the current
         * timer", with the stored end time kept alongside in keptTimerEndAt.
         */
        fun of(task: Task) = TaskDraft(
            id = task.id,
            title = task.title,
            description = task.description.orEmpty(),
            stars = task.starsReward,
            dueDate = task.dueDate.orEmpty(),
            priority = task.priority,
            // The stored "weekly:<day>" shows as the editor's "weekly" choice.
            recurrence = task.recurrence?.let { if (it.startsWith("weekly")) "weekly" else it },
            reminders = task.remindersEnabled,
            timerMinutes = -1,
            keptTimerEndAt = task.timerEndAt,
            estimate = task.estimateMinutes,
            projectId = task.projectId,
            approval = task.approvalModeOverride,
            status = task.status,
            followUpOf = task.followUpOf,
            lockedNote = when {
                // A non-null lockedNote is a string key the editor shows as a warning, and its
                // presence alone locks stars, deadline, project and approval.
                task.isCompleted -> "task_terms_locked_done"
                task.awaitingApproval -> "task_terms_locked_awaiting"
                else -> null
            }
        )
    }
}

/**
 * Bundles every row callback into one object so TaskRow, which is used in four places, takes a
 * single parameter; each callback receives the row's own task.
 */
private class TaskRowActions(
    val onComplete: (Task) -> Unit,
    val onEdit: (Task) -> Unit,
    val onDelete: (Task) -> Unit,
    val onReopen: (Task) -> Unit,
    val onOutcome: (Task) -> Unit,
    val onFindTime: (Task) -> Unit,
    val onSchedule: (Task) -> Unit,
    val onClearSchedule: (Task) -> Unit,
    val onStatus: (Task, String) -> Unit,
    val onApprove: (Task) -> Unit,
    val onReject: (Task) -> Unit,
)

@Composable
private fun SectionTitle(text: String, color: Color) {
    /**
     * Top padding adds space between a heading and the rows of the section above it.
     */
    Text(text, color = color, fontWeight = FontWeight.Bold, fontSize = 16.sp, modifier = Modifier.padding(top = 8.dp))
}

@Composable
private fun NoticeRow(text: String, onClose: () -> Unit) {
    // A rounded, tinted banner for the recurrence notice with a close button on the right.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color(0xFFE3F2FD)).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) lets a long notice wrap while the ✕ button keeps its place at the end of the
        // row.
        Text(text, modifier = Modifier.weight(1f), color = Color(0xFF1565C0))
        TextButton(onClick = onClose) { Text("✕") }
    }
}

@Composable
private fun RewardCard(profile: ChildProfile, onTimeBonus: Int, canEdit: Boolean, str: (String) -> String, onEdit: () -> Unit) {
    // Clamping to at least 1 keeps the progress division from dividing by zero; for example, 4
    // progress toward a goal of 10 gives a bar at 0.4.
    val goal = profile.rewardGoal.coerceAtLeast(1)
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = Color(0xFFFFF8E1), contentColor = Color(0xFF333333))
    ) {
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("⭐ ${profile.totalStars} ${str("tasks_stars_earned")}", fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                // Only a parent sees the button that opens the reward goal dialog.
                if (canEdit) TextButton(onClick = onEdit) { Text(str("rewards_edit_goal")) }
            }
            // The progress lambda is read when the bar is drawn, using the same clamped goal as
            // the text below it.
            LinearProgressIndicator(
                progress = { profile.rewardProgress() / goal.toFloat() },
                modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
                color = Color(0xFFF57F17)
            )
            Text(
                "${profile.rewardProgress()} ${str("rewards_of")} $goal ${str("rewards_to_unlock")}: ${profile.rewardName}",
                fontSize = 13.sp
            )
            // The on-time promise appears only when a bonus above zero is set.
            if (onTimeBonus > 0) {
                Text(str("rewards_on_time_promise").format(onTimeBonus), fontSize = 12.sp, color = Color(0xFF43A047))
            }
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun TaskRow(
    task: Task,
    profile: ChildProfile?,
    viewModel: TasksViewModel,
    canEdit: Boolean,
    today: String,
    str: (String) -> String,
    actions: TaskRowActions,
) {
    // Expansion state is saved per task id, so it survives configuration changes and is not
    // carried over to a different task shown in the same slot.
    var expanded by rememberSaveable(task.id) { mutableStateOf(false) }
    val project = viewModel.projectById(task.projectId)
    // Without a loaded profile there is nothing to compare against, so no clash warning is shown.
    val clash = profile?.let { BlockClashDetector.findClashFor(it, task) }
    val block = task.plannedBlock()
    // The same string date comparison as the overdue section; completed tasks are never marked as
    // overdue.
    val overdue = !task.isCompleted && task.dueDate != null && task.dueDate < today
    // Swiping is enabled only for open tasks and goes through onComplete, which opens the
    // confirmation dialog instead of completing directly.
    SwipeToComplete(
        onComplete = { actions.onComplete(task) },
        enabled = !task.isCompleted && !task.awaitingApproval,
    ) {
        Card(
            modifier = Modifier.fillMaxWidth().clickable { expanded = !expanded },
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
        ) {
            Column(Modifier.padding(12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The box is shown ticked for awaiting tasks too; tapping a completed one
                    // reopens it only for a parent, tapping an awaiting one does nothing, and
                    // tapping an open one asks for confirmation.
                    Checkbox(
                        checked = task.isCompleted || task.awaitingApproval,
                        onCheckedChange = {
                            when {
                                task.isCompleted -> if (canEdit) actions.onReopen(task)
                                !task.awaitingApproval -> actions.onComplete(task)
                            }
                        }
                    )
                    Column(Modifier.weight(1f)) {
                        // The project's emoji, when the task belongs to a known project, is placed
                        // before the title; completed titles are struck through.
                        Text(
                            (project?.let { it.displayEmoji() + " " } ?: "") + task.title,
                            fontWeight = FontWeight.SemiBold,
                            textDecoration = if (task.isCompleted) TextDecoration.LineThrough else null
                        )
                        // listOfNotNull drops the parts that don't apply: the deadline part is
                        // always there, normal priority adds nothing, and the status part shows
                        // only for open in-progress tasks; a high-priority recurring task with an
                        // estimate reads "deadline · ❗high · 🔁 · ⏳ estimate".
                        val meta = listOfNotNull(
                            task.dueDate?.let { "${str("task_deadline")}: $it" } ?: str("task_no_deadline"),
                            when (task.priority) {
                                Task.PRIORITY_HIGH -> "❗${str("priority_high")}"
                                Task.PRIORITY_LOW -> str("priority_low")
                                else -> null
                            },
                            task.recurrence?.let { "🔁" },
                            Task.formatEstimate(task.estimateMinutes).takeIf { it.isNotEmpty() }?.let { "⏳ $it" },
                            if (task.status == Task.STATUS_IN_PROGRESS && !task.isCompleted) str("tasks_status_in_progress") else null,
                        ).joinToString(" · ")
                        // The whole meta line turns red when the task is overdue.
                        Text(meta, fontSize = 12.sp, color = if (overdue) Color(0xFFE53935) else Color.Gray)
                        // Completed tasks that Task.isOnTime judges finished by their deadline get
                        // an extra green line.
                        if (task.isCompleted && Task.isOnTime(task.dueDate, task.completedDate)) {
                            Text("⏱ ${str("tasks_on_time_earned")}", fontSize = 12.sp, color = Color(0xFF43A047))
                        }
                        // For an awaiting task, the parent is told it needs their approval, and a
                        // locked session is told it has been sent.
                        if (task.awaitingApproval) {
                            Text(
                                if (canEdit) str("tasks_needs_your_approval") else str("tasks_sent_for_approval"),
                                fontSize = 12.sp, color = Color(0xFFF57F17)
                            )
                        } else if (!task.isCompleted && viewModel.approvalModeFor(task) == ApprovalMode.PARENT) {
                            // Open tasks whose effective approval mode is PARENT get a hint before
                            // completion that a parent will check them.
                            Text(str("tasks_needs_parent_check"), fontSize = 12.sp, color = Color.Gray)
                        }
                        if (block != null) {
                            Text(
                                "🗓 ${str("task_planned")}: ${block.date} ${block.startLabel()}–${block.endLabel()}",
                                fontSize = 12.sp, color = Color(0xFF1E88E5)
                            )
                            // The clash warning is shown only under a planned block, because the
                            // detector checks the task's own block.
                            if (clash != null) Text("⚠ ${str("task_block_clash")} ${clash.label}", fontSize = 12.sp, color = Color(0xFFE53935))
                        }
                        if (task.timerEndAt > System.currentTimeMillis()) {
                            // Remaining whole minutes, rounded down but never below 1: 150 seconds
                            // left shows 2, 30 seconds shows 1; the clock is read during
                            // composition, so the figure only changes when something else
                            // recomposes the row.
                            val left = ((task.timerEndAt - System.currentTimeMillis()) / 60_000L).coerceAtLeast(1)
                            Text("⏱ ${str("task_timer")}: $left ${str("time_minute_short")}", fontSize = 12.sp)
                        }
                    }
                    // The star reward stays at the right end of the row in every task state.
                    Text("⭐ ${task.starsReward}", fontWeight = FontWeight.Bold, color = Color(0xFFF57F17))
                }
                MotionExpandVisibility(visible = expanded) {
                    Column(Modifier.padding(start = 12.dp, top = 4.dp)) {
                        task.description?.let { Text(it, fontSize = 13.sp) }
                        task.outcome?.let { Text("${str("tasks_outcome_title")}: $it", fontSize = 13.sp, color = Color.Gray) }
                        // An empty createdDate hides the line instead of showing a bare label.
                        if (task.createdDate.isNotEmpty()) Text("${str("task_created")}: ${task.createdDate}", fontSize = 12.sp, color = Color.Gray)
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                            // The action buttons depend on state: awaiting tasks offer approve or
                            // reject to a parent only, completed ones offer an outcome (anyone)
                            // and reopen (parent), and open ones offer completion, a status toggle
                            // and, for a parent, planning.
                            when {
                                task.awaitingApproval -> if (canEdit) {
                                    TextButton(onClick = { actions.onApprove(task) }) { Text("👍 ${str("tasks_approve")}") }
                                    TextButton(onClick = { actions.onReject(task) }) { Text(str("tasks_reject")) }
                                }
                                task.isCompleted -> {
                                    TextButton(onClick = { actions.onOutcome(task) }) { Text(str("tasks_outcome_title")) }
                                    if (canEdit) TextButton(onClick = { actions.onReopen(task) }) { Text(str("task_reopen")) }
                                }
                                else -> {
                                    TextButton(onClick = { actions.onComplete(task) }) { Text(str("tasks_mark_done")) }
                                    val inProgress = task.status == Task.STATUS_IN_PROGRESS
                                    // Flips between in-progress and to-do; this is the only status
                                    // change available from the row.
                                    TextButton(onClick = {
                                        actions.onStatus(task, if (inProgress) Task.STATUS_TODO else Task.STATUS_IN_PROGRESS)
                                    }) { Text(if (inProgress) str("tasks_status_todo") else str("tasks_status_in_progress")) }
                                    if (canEdit) {
                                        TextButton(onClick = { actions.onFindTime(task) }) { Text("🔎 ${str("task_find_time")}") }
                                        // The same button schedules a block or reschedules an
                                        // existing one, and only its label changes.
                                        TextButton(onClick = { actions.onSchedule(task) }) {
                                            Text(if (block == null) str("task_schedule_time") else str("task_reschedule"))
                                        }
                                        // Clearing is offered only when a block exists.
                                        if (block != null) TextButton(onClick = { actions.onClearSchedule(task) }) { Text(str("task_clear_schedule")) }
                                    }
                                }
                            }
                            // Edit and delete appear for a parent in every task state, after the
                            // state-specific buttons.
                            if (canEdit) {
                                TextButton(onClick = { actions.onEdit(task) }) { Text(str("common_edit")) }
                                TextButton(onClick = { actions.onDelete(task) }) { Text(str("common_delete"), color = Color(0xFFE53935)) }
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun ProjectCard(
    project: TaskProject,
    done: Int,
    total: Int,
    expanded: Boolean,
    canEdit: Boolean,
    str: (String) -> String,
    onToggle: () -> Unit,
    onEdit: () -> Unit,
    onArchive: () -> Unit,
    content: @Composable () -> Unit,
) {
    // The whole card is the expand toggle, so taps on the header, the bar or empty space all open
    // or close it.
    Card(modifier = Modifier.fillMaxWidth().clickable(onClick = onToggle)) {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("${project.displayEmoji()} ${project.name}", fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                Text("$done / $total ${str("tasks_project_done")}", fontSize = 13.sp, color = Color.Gray)
            }
            // An empty project shows an empty bar; without the check, 0 / 0f would give NaN.
            LinearProgressIndicator(
                progress = { if (total == 0) 0f else done / total.toFloat() },
                modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp)
            )
            // The bonus line appears only when the project has a completion bonus set.
            if (project.completionBonusStars > 0) {
                Text("🏆 +${project.completionBonusStars}⭐ ${str("tasks_project_bonus")}", fontSize = 12.sp, color = Color(0xFF8E24AA))
            }
            // The task rows and, for a parent, the edit and archive buttons are composed only
            // while the card is expanded.
            MotionExpandVisibility(visible = expanded) {
                Column {
                    content()
                    if (canEdit) {
                        Row {
                            TextButton(onClick = onEdit) { Text(str("common_edit")) }
                            TextButton(onClick = onArchive) { Text(str("tasks_project_archive")) }
                        }
                    }
                }
            }
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun <T> ChoiceChips(options: List<Pair<T, String>>, selected: T, onSelect: (T) -> Unit) {
    // Chips are compared with ==, so null works as an option value such as "no project"; when the
    // current value matches no option, such as a hand-typed date, no chip is highlighted.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        options.forEach { (value, label) ->
            FilterChip(selected = value == selected, onClick = { onSelect(value) }, label = { Text(label) })
        }
    }
}

@Composable
private fun FieldLabel(text: String) {
    // Shared heading style for the editor and dialog fields.
    Text(text, fontWeight = FontWeight.SemiBold, fontSize = 14.sp, modifier = Modifier.padding(top = 10.dp, bottom = 4.dp))
}

@Composable
private fun TaskEditorDialog(
    draft: TaskDraft,
    projects: List<TaskProject>,
    str: (String) -> String,
    onCreateProject: (String) -> String?,
    onDismiss: () -> Unit,
    onSave: (TaskDraft) -> Unit,
) {
    // The dialog edits its own copy of the draft; nothing reaches the screen until onSave passes
    // the copy back.
    var d by remember { mutableStateOf(draft) }
    var newProjectName by remember { mutableStateOf<String?>(null) }
    // Projects created inside the editor are appended here so they show as chips at once, without
    // waiting for the list passed in to change.
    var localProjects by remember { mutableStateOf(projects) }
    // Stars, deadline, project and approval are fixed on a completed or awaiting task.
    val termsLocked = d.lockedNote != null
    // A blank deadline is allowed; anything else must pass IsoDate.isValid after trimming. The
    // save button further down is enabled only when this holds and the title is not blank.
    val dateOk = d.dueDate.isBlank() || IsoDate.isValid(d.dueDate.trim())
    val today = isoToday()
    // The title and the confirm label switch between new and edit mode based on whether the draft
    // has an id.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (d.id == null) str("tasks_new_task") else str("tasks_edit_task"), fontWeight = FontWeight.Bold) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // Follow-up drafts name the task they continue, and the title field below is
                // labelled as the next step.
                d.followUpTitle?.let { Text("${str("task_follow_up_of")}: $it", fontSize = 13.sp, color = Color.Gray) }
                // The stored note is a string key and is translated here, not shown raw.
                d.lockedNote?.let { Text(str(it), fontSize = 13.sp, color = Color(0xFFF57F17)) }
                OutlinedTextField(
                    value = d.title, onValueChange = { d = d.copy(title = it) },
                    label = { Text(if (d.followUpOf != null) str("task_next_step") else str("tasks_task_title")) },
                    singleLine = true, modifier = Modifier.fillMaxWidth()
                )
                OutlinedTextField(
                    value = d.description, onValueChange = { d = d.copy(description = it) },
                    label = { Text(str("tasks_description")) }, modifier = Modifier.fillMaxWidth()
                )
                FieldLabel(str("tasks_stars_reward"))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Stars can't drop below 1 and have no upper limit; both buttons are disabled
                    // while terms are locked.
                    TextButton(enabled = !termsLocked && d.stars > 1, onClick = { d = d.copy(stars = d.stars - 1) }) { Text("−") }
                    Text("⭐ ${d.stars}", fontWeight = FontWeight.Bold)
                    TextButton(enabled = !termsLocked, onClick = { d = d.copy(stars = d.stars + 1) }) { Text("+") }
                }
                FieldLabel(str("task_deadline"))
                // The deadline is typed as text; the field turns red while dateOk fails and is
                // disabled while terms are locked.
                OutlinedTextField(
                    value = d.dueDate, onValueChange = { d = d.copy(dueDate = it) }, enabled = !termsLocked,
                    placeholder = { Text("yyyy-MM-dd") }, isError = !dateOk, singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                if (!termsLocked) {
                    // Quick picks set the deadline to none, today or tomorrow; they are hidden
                    // when terms are locked, since the date can't change then.
                    ChoiceChips(
                        listOf("" to str("task_no_deadline"), today to str("time_today"), isoPlusDays(today, 1) to str("time_tomorrow")),
                        d.dueDate
                    ) { d = d.copy(dueDate = it) }
                }
                FieldLabel(str("task_priority"))
                ChoiceChips(
                    listOf(Task.PRIORITY_LOW to str("priority_low"), Task.PRIORITY_NORMAL to str("priority_normal"), Task.PRIORITY_HIGH to str("priority_high")),
                    d.priority
                ) { d = d.copy(priority = it) }
                FieldLabel(str("task_repeat"))
                // The editor only offers plain "weekly"; TaskDraft.of maps a stored "weekly:<day>"
                // to it so the chip is shown selected.
                ChoiceChips(
                    listOf(null to str("repeat_none"), "daily" to str("repeat_daily"), "school_days" to str("repeat_school_days"), "weekly" to str("repeat_weekly")),
                    d.recurrence
                ) { d = d.copy(recurrence = it) }
                FieldLabel(str("task_estimate"))
                // Zero means no estimate; the other choices are fixed minute counts shown through
                // Task.formatEstimate.
                ChoiceChips(
                    listOf(0 to str("task_estimate_none")) + listOf(15, 30, 45, 60, 90, 120).map { it to Task.formatEstimate(it) },
                    d.estimate
                ) { d = d.copy(estimate = it) }
                FieldLabel("⏱ ${str("task_timer")}")
                // The "—" option (-1, keep the current timer) appears only when editing an
                // existing task, "✕" (0) means no timer, and a minute value starts a fresh
                // countdown when the task is saved.
                ChoiceChips(
                    (if (d.id != null) listOf(-1 to "—") else emptyList()) +
                        listOf(0 to "✕") + listOf(5, 10, 15, 25, 45).map { it to "$it ${str("time_minute_short")}" },
                    d.timerMinutes
                ) { d = d.copy(timerMinutes = it) }
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(top = 8.dp)) {
                    Text(str("task_reminders"), modifier = Modifier.weight(1f))
                    // The reminder switch is not part of the locked terms, so it stays editable on
                    // completed and awaiting tasks.
                    Switch(checked = d.reminders, onCheckedChange = { d = d.copy(reminders = it) })
                }
                FieldLabel(str("tasks_project"))
                // A locked draft cannot move between projects: the chips and the new-project row
                // are replaced by the current project's name.
                if (!termsLocked) {
                    ChoiceChips(
                        listOf<Pair<String?, String>>(null to str("tasks_project_none")) +
                            localProjects.map { it.id to "${it.displayEmoji()} ${it.name}" },
                        d.projectId
                    ) { d = d.copy(projectId = it) }
                    // A local copy allows the smart cast; null means the new-project row is
                    // closed, and "" opens it with an empty field.
                    val name = newProjectName
                    if (name == null) {
                        TextButton(onClick = { newProjectName = "" }) { Text("+ ${str("tasks_new_project")}") }
                    } else {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            OutlinedTextField(
                                value = name, onValueChange = { newProjectName = it },
                                label = { Text(str("tasks_project_name")) }, singleLine = true, modifier = Modifier.weight(1f)
                            )
                            // onCreateProject returns the new id or null; on null nothing is
                            // added, but the name row still closes.
                            TextButton(onClick = {
                                onCreateProject(name)?.let { id ->
                                    localProjects = localProjects + TaskProject(id = id, name = name.trim())
                                    d = d.copy(projectId = id)
                                }
                                newProjectName = null
                            }) { Text(str("common_add")) }
                        }
                    }
                } else {
                    // The read-only name is looked up in localProjects, and "no project" is shown
                    // when the id matches none of them.
                    Text(localProjects.find { it.id == d.projectId }?.name ?: str("tasks_project_none"), color = Color.Gray)
                }
                FieldLabel(str("tasks_approval"))
                // A null choice leaves the task on the default approval mode; AUTO and PARENT
                // override it.
                if (!termsLocked) {
                    ChoiceChips(
                        listOf(null to str("tasks_approval_default"), ApprovalMode.AUTO to str("tasks_approval_auto"), ApprovalMode.PARENT to str("tasks_approval_parent")),
                        d.approval
                    ) { d = d.copy(approval = it) }
                }
                // Completed and awaiting tasks have no status picker, since their status is fixed
                // by completion or approval.
                if (d.lockedNote == null) {
                    FieldLabel(str("tasks_status"))
                    ChoiceChips(
                        // "done" completes a new task as it is added; an edit completes through the list.
                        listOf(null to str("tasks_status_todo"), Task.STATUS_IN_PROGRESS to str("tasks_status_in_progress")) +
                            (if (d.id == null) listOf(Task.STATUS_DONE to str("tasks_status_done")) else emptyList()),
                        d.status
                    ) { d = d.copy(status = it) }
                }
            }
        },
        confirmButton = {
            TextButton(enabled = d.title.isNotBlank() && dateOk, onClick = { onSave(d) }) {
                Text(if (d.id == null) str("tasks_add_button") else str("common_save"), fontWeight = FontWeight.Bold)
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(str("common_cancel")) } }
    )
}

@Composable
private fun ProjectEditorDialog(
    project: TaskProject,
    isNew: Boolean,
    str: (String) -> String,
    onDismiss: () -> Unit,
    onSave: (String, String?, Int) -> Unit,
) {
    var name by remember { mutableStateOf(project.name) }
    var emoji by remember { mutableStateOf(project.emoji) }
    // A bonus of 0 starts as an empty field, not "0".
    var bonus by remember { mutableStateOf(if (project.completionBonusStars > 0) project.completionBonusStars.toString() else "") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (isNew) str("tasks_new_project") else str("common_edit")) },
        text = {
            Column {
                OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text(str("tasks_project_name")) }, singleLine = true)
                FieldLabel(str("tasks_project_icon"))
                EmojiChoiceRow(
                    choices = PROJECT_EMOJI_CHOICES,
                    selected = emoji,
                    onSelect = { emoji = it },
                    labelFor = projectEmojiLabel(str),
                )
                // Only digits are kept, at most three, so the bonus ranges from 0 to 999, and an
                // empty field is saved as 0 through toIntOrNull.
                OutlinedTextField(
                    value = bonus, onValueChange = { v -> bonus = v.filter { it.isDigit() }.take(3) },
                    label = { Text(str("tasks_project_bonus")) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true
                )
            }
        },
        confirmButton = {
            TextButton(enabled = name.isNotBlank(), onClick = { onSave(name, emoji, bonus.toIntOrNull() ?: 0) }) { Text(str("common_save")) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(str("common_cancel")) } }
    )
}

/**
 * An exhaustive when over the enum, so adding a SlotReason will not compile until it gets a string
 * key here.
 */
private fun slotReasonKey(reason: SlotReason): String = when (reason) {
    SlotReason.AFTER_SCHOOL -> "slot_reason_after_school"
    SlotReason.BEFORE_SCHOOL -> "slot_reason_before_school"
    SlotReason.FREE_DAY -> "slot_reason_free_day"
    SlotReason.GAP -> "slot_reason_gap"
}

/** "Find a time": free slots before the deadline inside the planning window, one tap to book. */
@Composable
private fun FindTimeDialog(
    profile: ChildProfile,
    task: Task,
    window: com.draneren.smarttimetable.data.model.PlanningWindow,
    str: (String) -> String,
    onWindowChange: (Int, Int) -> Unit,
    onAccept: (SlotSuggestion, Boolean) -> Unit,
    onDismiss: () -> Unit,
) {
    // The reminder choice starts off on every opening and is passed along with whichever
    // suggestion is accepted.
    var remind by remember { mutableStateOf(false) }
    // Keyed on window, so after the view model saves a new window both fields reset to its
    // formatted start and end.
    var startText by remember(window) { mutableStateOf(formatHm(window.startMinutes)) }
    var endText by remember(window) { mutableStateOf(formatHm(window.endMinutes)) }
    // Suggestions are computed once per profile and task with the current date and minute;
    // changing the planning window here does not recompute them unless one of those keys changes.
    val suggestions = remember(profile, task) {
        FreeSlotEngine.findSuggestions(profile, task, isoToday(), nowMinutes())
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("🔎 ${str("task_find_time")}") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                Text(task.title, fontWeight = FontWeight.SemiBold)
                when {
                    // Without both a deadline and a positive estimate no search result is shown,
                    // only a hint asking for them.
                    task.dueDate == null || task.estimateMinutes <= 0 -> Text(str("task_needs_estimate_deadline"), color = Color.Gray)
                    suggestions.isEmpty() -> Text(str("task_no_free_slot"), color = Color(0xFFE53935))
                    else -> suggestions.forEach { s ->
                        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                            Column(Modifier.weight(1f)) {
                                Text("${s.date} ${s.startLabel()}–${s.endLabel()}", fontWeight = FontWeight.SemiBold)
                                Text(str(slotReasonKey(s.reason)), fontSize = 12.sp, color = Color.Gray)
                            }
                            // Each accept button books its own suggestion with the reminder choice
                            // as it is at the moment of the tap.
                            TextButton(onClick = { onAccept(s, remind) }) { Text(str("task_suggestion_accept")) }
                        }
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = remind, onCheckedChange = { remind = it })
                    Text(str("task_remind_at_start"), fontSize = 13.sp)
                }
                FieldLabel(str("planning_window"))
                Text(str("planning_window_hint"), fontSize = 12.sp, color = Color.Gray)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(value = startText, onValueChange = { startText = it }, singleLine = true, modifier = Modifier.width(90.dp))
                    Text(" – ")
                    OutlinedTextField(value = endText, onValueChange = { endText = it }, singleLine = true, modifier = Modifier.width(90.dp))
                    // The window is saved only when both fields parse as times; otherwise the tap
                    // does nothing, and start is not checked against end here.
                    TextButton(onClick = {
                        val s = parseHm(startText)
                        val e = parseHm(endText)
                        if (s != null && e != null) onWindowChange(s, e)
                    }) { Text(str("common_save")) }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text(str("common_close")) } }
    )
}

/**
 * Books a work block by hand: a date and a start time, lasting the task's estimate (or the
 * engine's minimum block). A block that overlaps school, an activity, an appointment or another
 * task's block is refused and the clash is shown instead.
 */
@Composable
private fun ScheduleBlockDialog(
    profile: ChildProfile,
    task: Task,
    today: String,
    str: (String) -> String,
    onSave: (TaskWorkBlock) -> Unit,
    onDismiss: () -> Unit,
) {
    val existing = task.plannedBlock()
    // The initial date is the existing block's date, else the deadline if it isn't in the past,
    // else today.
    var date by remember { mutableStateOf(existing?.date ?: task.dueDate?.takeIf { it >= today } ?: today) }
    // A new block starts at 16:00 by default; an existing one starts at its stored start time.
    var start by remember { mutableStateOf(existing?.let { formatHm(it.startMinutes) } ?: "16:00") }
    var remind by remember { mutableStateOf(existing?.remindAtStart ?: false) }
    var clashText by remember { mutableStateOf<String?>(null) }
    // The block length is the task's estimate, or the engine's minimum block when no estimate is
    // set.
    val length = if (task.estimateMinutes > 0) task.estimateMinutes else FreeSlotEngine.DEFAULT_MIN_BLOCK
    // On save the date and start must be valid or the tap is ignored; the end time is start plus
    // length, capped at midnight, so 23:30 with 60 minutes gives 1410 + 60 = 1470, which is cut to
    // 1440.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (existing == null) str("task_schedule_time") else str("task_reschedule")) },
        text = {
            Column {
                Text(task.title, fontWeight = FontWeight.SemiBold)
                // Editing the date or the start time clears any old clash message, so a warning
                // never refers to values no longer shown.
                OutlinedTextField(
                    value = date, onValueChange = { date = it; clashText = null }, singleLine = true,
                    label = { Text(str("time_schedule")) }, isError = !IsoDate.isValid(date.trim())
                )
                OutlinedTextField(
                    value = start, onValueChange = { start = it; clashText = null }, singleLine = true,
                    label = { Text(str("task_block_start")) }, isError = parseHm(start) == null
                )
                // The length can't be changed here; it comes from the estimate or the default.
                Text("${str("time_duration")}: ${Task.formatEstimate(length)}", fontSize = 13.sp, color = Color.Gray)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = remind, onCheckedChange = { remind = it })
                    Text(str("task_remind_at_start"), fontSize = 13.sp)
                }
                clashText?.let { Text("⚠ $it", color = Color(0xFFE53935)) }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                val s = parseHm(start)
                if (s == null || !IsoDate.isValid(date.trim())) return@TextButton
                val block = TaskWorkBlock(date = date.trim(), startMinutes = s, endMinutes = (s + length).coerceAtMost(24 * 60), remindAtStart = remind)
                val clash = BlockClashDetector.findClash(profile, task, block)
                if (clash != null) {
                    // The clash label is appended only when it is non-blank, so a clash without a
                    // label shows just the generic warning.
                    clashText = "${str("task_block_clash")}${if (clash.label.isNotBlank()) ": ${clash.label}" else ""}"
                } else {
                    // Only a block without a clash leaves the dialog; the dialog itself never
                    // closes, since the caller resets scheduleFor.
                    onSave(block)
                }
            }) { Text(str("common_save")) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(str("common_cancel")) } }
    )
}

/**
 * Locale.US keeps ASCII digits whatever the device locale is; the date comes from the device's
 * default time zone.
 */
internal fun isoToday(): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Calendar.getInstance().time)

/**
 * Unparseable input is returned unchanged instead of throwing, and negative days move backwards.
 */
internal fun isoPlusDays(iso: String, days: Int): String {
    val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    val cal = Calendar.getInstance()
    cal.time = fmt.parse(iso) ?: return iso
    // Adding to DAY_OF_YEAR rolls over months and years, so six days after the 28th of a 30-day
    // month is the 4th of the next month.
    cal.add(Calendar.DAY_OF_YEAR, days)
    return fmt.format(cal.time)
}

private fun nowMinutes(): Int {
    val cal = Calendar.getInstance()
    // Minutes since midnight in local time, so 14:05 gives 14 × 60 + 5 = 845.
    return cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)
}

/** "HH:mm" for minutes since midnight. */
internal fun formatHm(minutes: Int): String = String.format(Locale.US, "%02d:%02d", minutes / 60, minutes % 60)

/** Minutes since midnight from "H:mm" / "HH:mm"; null when it isn't a time of day. */
internal fun parseHm(text: String): Int? {
    val parts = text.trim().split(":")
    // Exactly one colon is required, so "9", "9:05:00" and an empty string all give null.
    if (parts.size != 2) return null
    val h = parts[0].toIntOrNull() ?: return null
    val m = parts[1].toIntOrNull() ?: return null
    // Hours must be 0 to 23 and minutes 0 to 59, so "24:00" and "7:60" are rejected while "7:5" is
    // accepted as 425.
    if (h !in 0..23 || m !in 0..59) return null
    // For example, "9:05" gives 9 × 60 + 5 = 545, which formatHm turns back into "09:05".
    return h * 60 + m
}
