/*
 * Builds the parent dashboard from one list of per-child snapshots. readToday asks the repository
 * for every profile and condenses each into a ChildDay. The screen keeps that list in state and
 * draws the per-child cards, the family snapshot, the attention queue and the quick actions from
 * it. A refresh counter keyed into LaunchedEffect re-reads the list after sync conflicts are
 * dismissed. A quick action runs at once when there is one child; otherwise it is parked in
 * pendingAction until a profile is chosen in a dialog.
 */
package com.draneren.smarttimetable.ui.screens.dashboard

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.draneren.smarttimetable.data.local.JsonStorage
import com.draneren.smarttimetable.data.local.PreferencesStore
import com.draneren.smarttimetable.data.model.ChildProfile
import com.draneren.smarttimetable.data.model.ChoreStatus
import com.draneren.smarttimetable.data.model.ConflictRecord
import com.draneren.smarttimetable.data.profile.ProfileSelection
import com.draneren.smarttimetable.data.repository.TimetableRepository
import com.draneren.smarttimetable.data.schedule.DailyTimeline
import com.draneren.smarttimetable.ui.components.animateGaze
import com.draneren.smarttimetable.ui.components.animateReaction
import com.draneren.smarttimetable.ui.composables.ConflictReview
import com.draneren.smarttimetable.ui.composables.ConflictSummaries
import com.draneren.smarttimetable.ui.composables.ScreenHeader
import com.draneren.smarttimetable.ui.composables.SyncConflictDialog
import com.draneren.smarttimetable.ui.icons.ScreenIconSlot
import com.draneren.smarttimetable.util.StringResources
import com.google.gson.Gson
import java.util.Calendar
import java.util.Locale
import kotlin.math.roundToInt

/** What the dashboard shows for one child today, read once per refresh. */
private data class ChildDay(
    val profile: ChildProfile,
    val activitiesToday: Int,
    val nowTitle: String?,
    val next: Pair<String, String>?,
    val tasksLeft: Int,
    val overdueTasks: Int,
    val choresLeft: Int,
    val awaiting: Int,
    val missed: Int,
    val conflicts: List<ConflictRecord>,
)

/** Quick actions offered for one profile, chosen first and then applied to a profile. */
private enum class QuickAction { ADD_ACTIVITY, TASKS, CHORES, INSIGHTS }

/**
 * The parent's home: today per child, the family snapshot, the attention queue (chores to
 * approve, missed chores, children with nothing today, sync conflicts) and quick actions. There
 * is no view model; the repository is read on each refresh.
 */
@Composable
fun ParentDashboardScreen(
    onNavigateToProfiles: () -> Unit = {},
    onNavigateToSettings: () -> Unit = {},
    onNavigateToHelp: () -> Unit = {},
    onNavigateToWeekly: (String) -> Unit = {},
    onNavigateToTasks: (String) -> Unit = {},
    onNavigateToChores: (String) -> Unit = {},
    onNavigateToStats: (String) -> Unit = {},
    onNavigateToAddActivity: (String) -> Unit = {},
) {
    val context = LocalContext.current
    // Remembered so getInstance runs once while the screen stays composed; the flows collected
    // below recompose the screen when language, theme, mascot or last profile change.
    val prefs = remember { PreferencesStore.getInstance(context) }
    val language by prefs.language.collectAsState()
    val isDarkMode by prefs.darkMode.collectAsState()
    val mascotEnabled by prefs.mascotEnabled.collectAsState()
    val lastProfileId by prefs.lastProfileId.collectAsState()
    // One repository per screen instance; readToday and both conflict-resolving callbacks share
    // it.
    val repository = remember { TimetableRepository(JsonStorage(context)) }

    // Because str reads the language state, every label resolves again when the language flow
    // emits.
    fun str(key: String): String = StringResources.get(language, key)

    // Bumped after a conflict is dismissed so the cards are read again.
    var refresh by remember { mutableIntStateOf(0) }
    // Starts empty, so the first frame shows the empty-state card until the effect below has
    // filled the list.
    var days by remember { mutableStateOf<List<ChildDay>>(emptyList()) }
    // Keyed on refresh: each increment restarts the effect, which replaces days wholesale with a
    // fresh read; nothing here moves the read to another dispatcher.
    LaunchedEffect(refresh) { days = readToday(repository) }

    var showConflicts by remember { mutableStateOf(false) }
    var pendingAction by remember { mutableStateOf<QuickAction?>(null) }

    // ProfileSelection.resolve picks the id from the saved last profile and the loaded profiles;
    // active is null when no loaded day carries that id, for example while days is still empty.
    val activeId = ProfileSelection.resolve(lastProfileId, days.map { it.profile })
    val active = days.firstOrNull { it.profile.id == activeId }

    // Maps each action to exactly one navigation callback; the when covers every enum value, so
    // adding a QuickAction forces a new branch here.
    fun run(action: QuickAction, profileId: String) {
        when (action) {
            QuickAction.ADD_ACTIVITY -> onNavigateToAddActivity(profileId)
            QuickAction.TASKS -> onNavigateToTasks(profileId)
            QuickAction.CHORES -> onNavigateToChores(profileId)
            QuickAction.INSIGHTS -> onNavigateToStats(profileId)
        }
    }

    // Secondary text colour follows the theme and is handed to TodayCard so card subtitles match.
    val subtle = Color(if (isDarkMode) 0xFFBBBBBB else 0xFF666666)

    Column(modifier = Modifier.fillMaxSize()) {
        ScreenHeader(
            title = str("dashboard_title"),
            isDarkMode = isDarkMode,
            showBackButton = false,
            slot = ScreenIconSlot.DASHBOARD,
            actions = {
                TextButton(onClick = onNavigateToProfiles) { Text(str("dashboard_nav_profiles"), fontSize = 12.sp) }
                TextButton(onClick = onNavigateToSettings) { Text(str("dashboard_nav_settings"), fontSize = 12.sp) }
                TextButton(onClick = onNavigateToHelp) { Text(str("dashboard_nav_help"), fontSize = 12.sp) }
            },
        )

        // weight(1f) gives this column the height left under the header, and verticalScroll
        // scrolls the cards inside that height.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            if (mascotEnabled) {
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) { Mascot() }
            }

            // Returning from the Column lambda skips every card below, so with no profiles only
            // the mascot and this card appear, and no action or conflict dialog can be opened.
            if (days.isEmpty()) {
                DashCard {
                    Text(str("dashboard_empty_title"), fontWeight = FontWeight.Bold, fontSize = 18.sp)
                    Spacer(Modifier.height(6.dp))
                    Text(str("dashboard_empty_desc"), fontSize = 14.sp, color = subtle)
                    Spacer(Modifier.height(12.dp))
                    Button(onClick = onNavigateToProfiles) { Text(str("dashboard_empty_create")) }
                }
                return@Column
            }

            // ── Today per child ──
            days.forEach { day -> TodayCard(day, ::str, subtle, onNavigateToWeekly) }

            // ── Family snapshot ──
            DashCard {
                Text(str("dashboard_snapshot_title"), fontWeight = FontWeight.Bold, fontSize = 17.sp)
                Text(str("dashboard_snapshot_subtitle"), fontSize = 12.sp, color = subtle)
                Spacer(Modifier.height(8.dp))
                days.forEach { day ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onNavigateToWeekly(day.profile.id) }
                            .padding(vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(day.profile.name, fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
                            Text(
                                "${day.activitiesToday} ${str("dashboard_snap_today")} · " +
                                    "${day.tasksLeft} ${str("dashboard_snap_tasks")} · " +
                                    "${day.choresLeft} ${str("dashboard_snap_chores")} · " +
                                    "${day.profile.totalStars} ${str("dashboard_snap_stars")}",
                                fontSize = 12.sp,
                                color = subtle,
                            )
                        }
                        // The flag counts chores awaiting approval, missed chores and an empty
                        // day; overdue tasks and conflicts do not raise it. Example: awaiting 0,
                        // missed 0 and activitiesToday 0 still show the flag.
                        if (day.awaiting + day.missed > 0 || day.activitiesToday == 0) {
                            Text(str("dashboard_needs_attention"), fontSize = 11.sp, color = Color(0xFFE65100))
                        }
                    }
                }
            }

            // ── Attention needed ──
            DashCard {
                Text(str("dashboard_attention_title"), fontWeight = FontWeight.Bold, fontSize = 17.sp)
                Text(str("dashboard_attention_subtitle"), fontSize = 12.sp, color = subtle)
                Spacer(Modifier.height(8.dp))
                // All three lists filter the same snapshot, so one child can appear under several
                // headings.
                val awaiting = days.filter { it.awaiting > 0 }
                val missed = days.filter { it.missed > 0 }
                val unscheduled = days.filter { it.activitiesToday == 0 }
                val conflictCount = days.sumOf { it.conflicts.size }
                // The calm message shows only when none of the four groups has anything to report.
                if (awaiting.isEmpty() && missed.isEmpty() && unscheduled.isEmpty() && conflictCount == 0) {
                    Text(str("dashboard_attention_calm"), fontSize = 14.sp, color = subtle)
                }
                if (awaiting.isNotEmpty()) {
                    // The heading sums over children while each row shows that child's own count;
                    // awaiting counts of 2 and 3 give a heading of 5 and two rows.
                    AttentionHeading("${awaiting.sumOf { it.awaiting }} ${str("dashboard_attention_awaiting")}")
                    awaiting.forEach { day ->
                        AttentionRow(
                            "${day.profile.name}: " + String.format(Locale.ROOT, str("dashboard_awaiting_short"), day.awaiting),
                        ) { onNavigateToChores(day.profile.id) }
                    }
                }
                if (missed.isNotEmpty()) {
                    AttentionHeading("${missed.sumOf { it.missed }} ${str("dashboard_attention_missed")}")
                    missed.forEach { day ->
                        AttentionRow(
                            "${day.profile.name}: " + String.format(Locale.ROOT, str("dashboard_missed_short"), day.missed),
                        ) { onNavigateToChores(day.profile.id) }
                    }
                }
                if (unscheduled.isNotEmpty()) {
                    // Counts children with no activities today, not activities; each row opens
                    // add-activity for that child.
                    AttentionHeading("${unscheduled.size} ${str("dashboard_attention_unscheduled")}")
                    unscheduled.forEach { day ->
                        AttentionRow(day.profile.name) { onNavigateToAddActivity(day.profile.id) }
                    }
                }
                if (conflictCount > 0) {
                    AttentionHeading("$conflictCount ${str("dashboard_attention_conflicts")}")
                    // One row stands for every child's conflicts; tapping it opens the combined
                    // conflict dialog.
                    AttentionRow(str("conflicts_title")) { showConflicts = true }
                }
            }

            // ── Quick actions ──
            DashCard {
                // The title names the active profile when one resolves, otherwise it falls back to
                // the generic text.
                Text(
                    if (active != null) String.format(str("dashboard_quick_actions"), active.profile.name)
                    else str("dashboard_quick_actions_generic"),
                    fontWeight = FontWeight.Bold,
                    fontSize = 17.sp,
                )
                // The hint is shown only when more than one child exists, the same case in which
                // tapping an action opens the chooser.
                if (days.size > 1) Text(str("dashboard_quick_actions_hint"), fontSize = 12.sp, color = subtle)
                Spacer(Modifier.height(8.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The order of these pairs is the left-to-right order of the buttons; each key
                    // is looked up through str.
                    listOf(
                        QuickAction.ADD_ACTIVITY to "dashboard_action_add_activity",
                        QuickAction.TASKS to "dashboard_action_tasks",
                        QuickAction.CHORES to "dashboard_action_chores",
                        QuickAction.INSIGHTS to "dashboard_action_insights",
                    ).forEach { (action, key) ->
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .clip(RoundedCornerShape(10.dp))
                                .background(Color(0xFF42A5F5).copy(alpha = 0.12f))
                                .clickable {
                                    // With one child there is nothing to choose; otherwise the
                                    // action waits for a profile.
                                    if (days.size == 1) run(action, days.first().profile.id)
                                    else pendingAction = action
                                }
                                .padding(vertical = 12.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(str(key), fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = Color(0xFF1E88E5))
                        }
                    }
                }
            }
            Spacer(Modifier.height(12.dp))
        }
    }

    // The chooser is shown only while an action is pending; dismissing or cancelling clears it
    // without navigating.
    pendingAction?.let { action ->
        AlertDialog(
            onDismissRequest = { pendingAction = null },
            title = { Text(str("dashboard_choose_profile")) },
            text = {
                Column {
                    days.forEach { day ->
                        Text(
                            day.profile.name,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // The action is cleared first so the dialog closes. The chosen
                                    // child is stored as the last profile, which later feeds
                                    // activeId through the lastProfileId flow, and then the action
                                    // navigates.
                                    pendingAction = null
                                    prefs.setLastProfileId(day.profile.id)
                                    run(action, day.profile.id)
                                }
                                .padding(vertical = 10.dp),
                            fontSize = 16.sp,
                        )
                    }
                }
            },
            confirmButton = {},
            dismissButton = {
                TextButton(onClick = { pendingAction = null }) { Text(str("dashboard_choose_profile_cancel")) }
            },
        )
    }

    // The review list is rebuilt on every recomposition while the dialog is open, so it follows
    // days after each refresh.
    if (showConflicts) {
        val reviews = days.flatMap { day ->
            val tree = Gson().toJsonTree(day.profile).asJsonObject
            day.conflicts.map { ConflictReview(it, day.profile.name, ConflictSummaries.currentEntity(it, tree)) }
        }
        // Pairs each record with its owner's id because ConflictReview carries only the profile
        // name; onDismissOne takes the first pair whose record equals the dismissed one.
        val owners = days.flatMap { day -> day.conflicts.map { it to day.profile.id } }
        // Dismissing one conflict resolves it and bumps refresh but leaves the dialog open.
        // Dismissing all resolves every profile that has conflicts, closes the dialog and
        // refreshes. Closing only hides the dialog and leaves the repository unchanged.
        SyncConflictDialog(
            conflicts = reviews,
            onDismissOne = { record ->
                owners.firstOrNull { it.first == record }?.let { repository.resolveConflict(it.second, record) }
                refresh++
            },
            onDismissAll = {
                days.filter { it.conflicts.isNotEmpty() }.forEach { repository.resolveAllConflicts(it.profile.id) }
                showConflicts = false
                refresh++
            },
            onClose = { showConflicts = false },
            str = ::str,
        )
    }
}

/** Reads every profile with today's figures. */
private fun readToday(repository: TimetableRepository): List<ChildDay> {
    // The day of week selects today's activities and chores; the date string is used only for the
    // overdue comparison.
    val today = repository.currentDayOfWeek()
    val todayString = repository.todayString()
    val cal = Calendar.getInstance()
    // Minutes since midnight, for example 14:35 gives 14 * 60 + 35 = 875.
    val nowMinute = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)
    return repository.getAllProfiles().map { profile ->
        val activities = repository.getActivitiesForDay(profile.id, today)
        // The next activity is the earliest one starting strictly after now. At 875 with starts at
        // 875 and 900, the 900 one is next and the one starting now is excluded.
        val next = activities
            .filter { it.startMinutes() > nowMinute }
            .minByOrNull { it.startMinutes() }
        // Open tasks exclude completed tasks and tasks awaiting approval; both tasksLeft and
        // overdueTasks are counted from this list.
        val openTasks = profile.tasks.filter { !it.isCompleted && !it.awaitingApproval }
        ChildDay(
            profile = profile,
            activitiesToday = activities.size,
            nowTitle = DailyTimeline.currentActivity(profile.activities, today, nowMinute)?.title,
            next = next?.let {
                // Zero-padded start time, for example hour 9 and minute 5 give "09:05".
                it.title to String.format(Locale.ROOT, "%02d:%02d", it.startHour, it.startMinute)
            },
            tasksLeft = openTasks.size,
            overdueTasks = openTasks.count { !it.dueDate.isNullOrBlank() && it.dueDate < todayString },
            choresLeft = profile.chores.count { it.dayOfWeek == today && it.status == ChoreStatus.PENDING },
            awaiting = profile.chores.count { it.status == ChoreStatus.AWAITING_APPROVAL },
            missed = profile.chores.count { it.status == ChoreStatus.MISSED },
            conflicts = repository.conflictsFor(profile.id),
        )
    }
}

/**
 * Draws one child's day. The headline is chosen from the next activity, then three metrics and a
 * strip of now, next, overdue and awaiting chips. It ends with reward progress and a button that
 * opens the weekly schedule through onOpen.
 */
@Composable
private fun TodayCard(
    day: ChildDay,
    str: (String) -> String,
    subtle: Color,
    onOpen: (String) -> Unit,
) {
    val profile = day.profile
    DashCard {
        Text(String.format(str("dashboard_childs_today"), profile.name), fontWeight = FontWeight.Bold, fontSize = 17.sp)
        Spacer(Modifier.height(4.dp))
        Text(
            when {
                // Headline priority: an upcoming activity, then no more today if anything was
                // scheduled, otherwise nothing scheduled; day.next is smart-cast because it is a
                // val read twice.
                day.next != null -> String.format(str("dashboard_next_activity"), day.next.first, day.next.second)
                day.activitiesToday > 0 -> str("dashboard_no_more_today")
                else -> str("dashboard_no_upcoming_today")
            },
            fontSize = 14.sp,
        )
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Metric("${day.activitiesToday}", str("dashboard_metric_activities"))
            Metric("${day.tasksLeft}", str("dashboard_metric_tasks_left"))
            Metric("${day.choresLeft}", str("dashboard_metric_chores_left"))
        }
        Spacer(Modifier.height(8.dp))
        // Today strip: what runs now, what comes next, what is overdue and what waits for a parent.
        Text(str("dashboard_today_strip_title"), fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // A dash fills the chip when nothing is running now or coming next.
            StripChip(str("dashboard_today_now"), day.nowTitle ?: "—", Color(0xFF66BB6A))
            StripChip(str("dashboard_today_next"), day.next?.first ?: "—", Color(0xFF42A5F5))
            StripChip(str("dashboard_today_overdue"), "${day.overdueTasks}", Color(0xFFE53935))
            StripChip(str("dashboard_today_awaiting"), "${day.awaiting}", Color(0xFFFF9800))
        }
        Spacer(Modifier.height(8.dp))
        // The goal is clamped to at least 1 so the progress division never divides by zero; a goal
        // of 0 with progress 3 gives 3 / 1 = 3f.
        val goal = profile.rewardGoal.coerceAtLeast(1)
        Text("${str("dashboard_reward_goal")}: ${profile.rewardName}", fontSize = 13.sp, color = subtle)
        LinearProgressIndicator(
            progress = { profile.rewardProgress().toFloat() / goal },
            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
            color = Color(0xFFFFB300),
        )
        // The label shows raw progress against the clamped goal, so a stored goal of 0 reads as a
        // goal of 1.
        Text(String.format(str("dashboard_stars_progress"), profile.rewardProgress(), goal), fontSize = 12.sp, color = subtle)
        TextButton(onClick = { onOpen(profile.id) }) { Text(str("dashboard_open_schedule")) }
    }
}

/**
 * Bold blue value stacked over a small grey label, centred in its column.
 */
@Composable
private fun Metric(value: String, label: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, fontWeight = FontWeight.Bold, fontSize = 18.sp, color = Color(0xFF42A5F5))
        Text(label, fontSize = 11.sp, color = Color.Gray)
    }
}

/**
 * Tinted chip whose label uses the chip colour; maxLines = 1 keeps long activity titles to one
 * line.
 */
@Composable
private fun StripChip(label: String, value: String, color: Color) {
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .background(color.copy(alpha = 0.12f))
            .padding(horizontal = 8.dp, vertical = 4.dp),
    ) {
        Text(label, fontSize = 10.sp, color = color, fontWeight = FontWeight.Bold)
        Text(value, fontSize = 12.sp, maxLines = 1)
    }
}

@Composable
private fun AttentionHeading(text: String) {
    // Top padding separates each group heading from the rows of the group before it.
    Text(text, fontWeight = FontWeight.SemiBold, fontSize = 14.sp, modifier = Modifier.padding(top = 6.dp))
}

/**
 * Bulleted full-width row; the whole width is the tap target for onClick.
 */
@Composable
private fun AttentionRow(text: String, onClick: () -> Unit) {
    Text(
        "• $text",
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 4.dp, horizontal = 8.dp),
        fontSize = 14.sp,
    )
}

/**
 * Shared card wrapper; content goes into a padded Column, so children stack vertically.
 */
@Composable
private fun DashCard(content: @Composable () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(),
    ) {
        Column(modifier = Modifier.padding(16.dp)) { content() }
    }
}

/**
 * The SmartCat helper as a plain placeholder shape: it looks toward a tap and hops.
 */
@Composable
private fun Mascot() {
    // The four animatables are remembered so their values survive recomposition and taps keep
    // acting on the same state.
    val scope = rememberCoroutineScope()
    val gazeX = remember { Animatable(0f) }
    val gazeY = remember { Animatable(0f) }
    val react = remember { Animatable(0f) }
    val hop = remember { Animatable(0f) }
    // The offset lambda is read at placement, in pixels, with hop and vertical gaze added
    // together, so the shape moves as the animations run.
    Box(
        modifier = Modifier
            .offset { IntOffset(gazeX.value.roundToInt(), (hop.value + gazeY.value).roundToInt()) }
            .size(48.dp)
            .clip(CircleShape)
            .background(Color(0xFFFFB74D).copy(alpha = 0.6f + 0.4f * react.value))
            .clickable {
                // Both helpers get the remembered scope and this shape's animatables; the gaze and
                // the reaction are started one after the other on each tap.
                scope.animateGaze(gazeX, -6f, gazeY, 2f)
                scope.animateReaction(react, hop, 24f)
            },
    )
    Spacer(Modifier.width(4.dp))
}
