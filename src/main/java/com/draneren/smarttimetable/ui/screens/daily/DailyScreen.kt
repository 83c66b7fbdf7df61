package com.draneren.smarttimetable.ui.screens.daily

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.draneren.smarttimetable.data.local.JsonStorage
import com.draneren.smarttimetable.data.local.PreferencesStore
import com.draneren.smarttimetable.data.model.Activity
import com.draneren.smarttimetable.data.model.ChildProfile
import com.draneren.smarttimetable.data.repository.TimetableRepository
import com.draneren.smarttimetable.data.schedule.DailyTimeline
import com.draneren.smarttimetable.data.templates.TemplateI18n
import com.draneren.smarttimetable.ui.anim.SwipeToComplete
import com.draneren.smarttimetable.ui.components.AnalogClock
import com.draneren.smarttimetable.ui.components.CountdownTimer
import com.draneren.smarttimetable.ui.composables.ScreenHeader
import com.draneren.smarttimetable.ui.icons.ScreenIconSlot
import com.draneren.smarttimetable.util.ExportUtil
import com.draneren.smarttimetable.util.StringResources
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.delay

/** Minutes a running-late shift can add, offered as chips. */
private val LATE_STEPS = listOf(5, 10, 15, 30, 60)

/**
 * One day of a profile: the timeline, and for today the clock, the current activity's countdown,
 * ticking activities done (a star each, with the reward dialog when the goal is reached) and the
 * running-late shift. Editing and adding go through the caller, which asks for the PIN while
 * editing is locked. Day 0 means today; 1 = Monday .. 7 = Sunday.
 */
@Composable
fun DailyScreen(
    profileId: String,
    dayOfWeek: Int,
    onEditActivity: (String) -> Unit = {},
    onOpenClassTimetable: (Int) -> Unit = {},
    onAddActivity: () -> Unit = {},
    onAddActivityLocked: () -> Unit = {},
    onBack: () -> Unit = {}
) {
    val context = LocalContext.current
    val prefs = remember { PreferencesStore.getInstance(context) }
    val language by prefs.language.collectAsState()
    val isDarkMode by prefs.darkMode.collectAsState()
    val kidMode by prefs.kidMode.collectAsState()
    val editUnlocked by prefs.editUnlocked.collectAsState()
    val repository = remember { TimetableRepository(JsonStorage(context)) }

    fun str(key: String): String = StringResources.get(language, key)

    // The clock is read again every 30 seconds, so the current activity and "next up" move on.
    var nowCal by remember { mutableStateOf(Calendar.getInstance()) }
    LaunchedEffect(Unit) {
        while (true) {
            delay(30_000)
            nowCal = Calendar.getInstance()
        }
    }
    val today = repository.currentDayOfWeek()
    val day = if (dayOfWeek in 1..7) dayOfWeek else today
    val isToday = day == today
    val nowMinute = nowCal.get(Calendar.HOUR_OF_DAY) * 60 + nowCal.get(Calendar.MINUTE)
    val todayString = repository.todayString()

    // Bumped after every write so the day is read again from storage.
    var version by remember { mutableIntStateOf(0) }
    val profile: ChildProfile? = remember(profileId, version) { repository.getProfile(profileId) }
    val activities = remember(profileId, day, version) { repository.getPeriodViewForDay(profileId, day) }
    val spillIns = remember(profile, day) { DailyTimeline.spillInto(profile?.activities.orEmpty(), day) }
    val current = if (isToday) DailyTimeline.currentActivity(activities, today, nowMinute) else null
    val nextUp = if (isToday) activities.firstOrNull { it.startMinutes() > nowMinute } else null

    var rewardFor by remember { mutableStateOf<ChildProfile?>(null) }
    var showLateDialog by remember { mutableStateOf(false) }
    var lateResult by remember { mutableStateOf<String?>(null) }

    val dayFullNames = listOf(
        "day_monday", "day_tuesday", "day_wednesday", "day_thursday", "day_friday", "day_saturday", "day_sunday"
    ).map(::str)

    fun toggleDone(activity: Activity) {
        val completed = repository.toggleActivityCompletion(profileId, activity.id)
        version++
        val updated = repository.getProfile(profileId) ?: return
        // A completion that brings the balance onto a multiple of the goal unlocks the reward.
        if (completed && updated.totalStars > 0 && updated.totalStars % updated.rewardGoal.coerceAtLeast(1) == 0) {
            rewardFor = updated
        }
    }

    Column(modifier = Modifier.fillMaxSize()) {
        ScreenHeader(
            title = if (isToday) str("time_today") else dayFullNames[day - 1],
            onBack = onBack,
            isDarkMode = isDarkMode,
            userName = profile?.name,
            slot = ScreenIconSlot.DAILY,
            actions = {
                TextButton(onClick = {
                    ExportUtil(context).exportDayAsImage(dayFullNames[day - 1], activities)
                }) { Text("📤", fontSize = 18.sp) }
            }
        )

        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            if (isToday) {
                item {
                    Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                        AnalogClock(
                            currentHour = nowCal.get(Calendar.HOUR_OF_DAY),
                            currentMinute = nowCal.get(Calendar.MINUTE),
                            activities = activities,
                            diameter = 220.dp
                        )
                        current?.let { CountdownTimer(activity = it) }
                        nextUp?.let {
                            Text(
                                "${str("activity_next_up")}: ${it.title} · ${timeRange(it)}",
                                fontSize = 14.sp,
                                fontWeight = FontWeight.SemiBold,
                                modifier = Modifier.padding(top = 8.dp)
                            )
                        }
                    }
                }
            }

            item {
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(str("daily_timeline"), fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    profile?.let { Text("⭐ ${it.totalStars}", fontWeight = FontWeight.SemiBold) }
                }
            }

            // Yesterday's overnight activities still running into this day.
            items(spillIns, key = { "spill-" + it.activity.id }) { spill ->
                Text(
                    "🌙 ${spill.activity.title} · → " + String.format(Locale.ROOT, "%02d:%02d", spill.endMinute / 60, spill.endMinute % 60),
                    fontSize = 13.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }

            if (activities.isEmpty()) {
                item {
                    Text(
                        str("daily_no_activities"),
                        modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp),
                        color = Color.Gray
                    )
                }
            }
            items(activities, key = { it.id }) { activity ->
                val done = activity.isCompletedToday(todayString)
                // Only today's activities can be ticked done; swiping right ticks one too.
                SwipeToComplete(onComplete = { if (!done) toggleDone(activity) }, enabled = isToday && !done) {
                    DailyActivityRow(
                        activity = activity,
                        isCurrent = activity.id == current?.id,
                        done = done,
                        canTick = isToday,
                        lockedLabel = str("daily_time_locked"),
                        onToggle = { toggleDone(activity) },
                        onClick = { onEditActivity(activity.id) }
                    )
                }
            }

            // School classes of the day open the class timetable on this day.
            if (profile != null && repository.getClassPeriodsForDay(profileId, day).isNotEmpty()) {
                item {
                    OutlinedButton(onClick = { onOpenClassTimetable(day) }, modifier = Modifier.fillMaxWidth()) {
                        Text("🏫 ${str("class_entry_point")}")
                    }
                }
            }

            val blocks = profile?.let { workBlocksOn(it, dateOfWeekday(day)) }.orEmpty()
            if (blocks.isNotEmpty()) {
                item { Text(str("daily_planned_work"), fontSize = 16.sp, fontWeight = FontWeight.Bold) }
                items(blocks) { (title, range) ->
                    Text("📝 $title · $range", fontSize = 13.sp)
                }
            }

            if (activities.isNotEmpty()) {
                item {
                    Text(str("daily_totals"), fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    activities.groupBy { it.category }
                        .mapValues { (_, list) -> list.sumOf { it.durationMinutes() } }
                        .entries.sortedByDescending { it.value }
                        .forEach { (category, minutes) ->
                            Row(modifier = Modifier.fillMaxWidth()) {
                                Text(StringResources.getCategoryName(language, category.name), modifier = Modifier.weight(1f), fontSize = 13.sp)
                                Text(TemplateI18n.durationShort(language, minutes), fontSize = 13.sp)
                            }
                        }
                }
            }

            item {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(top = 8.dp)) {
                    // Running late shifts today's upcoming activities; kid mode is view-only.
                    if (isToday && !kidMode) {
                        OutlinedButton(onClick = { lateResult = null; showLateDialog = true }, modifier = Modifier.fillMaxWidth()) {
                            Text("⏰ ${str("daily_running_late")}")
                        }
                    }
                    if (!kidMode) {
                        Button(
                            onClick = { if (editUnlocked) onAddActivity() else onAddActivityLocked() },
                            modifier = Modifier.fillMaxWidth()
                        ) { Text("+ ${str("activity_add_activity")}") }
                    }
                }
            }
        }
    }

    if (showLateDialog) {
        var minutes by remember { mutableIntStateOf(15) }
        AlertDialog(
            onDismissRequest = { showLateDialog = false },
            title = { Text(str("daily_running_late_question")) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(str("daily_shift_activities_message"))
                    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        LATE_STEPS.forEach { step ->
                            FilterChip(selected = step == minutes, onClick = { minutes = step }, label = { Text("+$step") })
                        }
                    }
                    Text("$minutes ${str("time_minutes")}", fontSize = 12.sp, color = Color.Gray)
                    lateResult?.let { Text(it, fontWeight = FontWeight.SemiBold) }
                }
            },
            confirmButton = {
                if (lateResult == null) {
                    TextButton(onClick = {
                        val outcome = repository.shiftDayActivities(profileId, day, nowMinute / 60, nowMinute % 60, minutes)
                        version++
                        lateResult = when {
                            outcome.moved.isEmpty() && outcome.skipped.isEmpty() -> str("daily_late_nothing")
                            outcome.skipped.isEmpty() -> str("daily_late_moved").format(outcome.moved.size)
                            else -> str("daily_late_moved").format(outcome.moved.size) + " · " +
                                str("daily_late_skipped_named").format(outcome.skipped.joinToString { it.title })
                        }
                    }) { Text(str("common_ok")) }
                } else {
                    TextButton(onClick = { showLateDialog = false }) { Text(str("common_done")) }
                }
            },
            dismissButton = {
                if (lateResult == null) TextButton(onClick = { showLateDialog = false }) { Text(str("common_cancel")) }
            }
        )
    }

    rewardFor?.let { p ->
        AlertDialog(
            onDismissRequest = { rewardFor = null },
            title = { Text("🎉 ${str("daily_reward_unlocked")}") },
            text = { Text("${p.name.ifBlank { str("daily_your_child") }} ${str("daily_earned")} ${p.rewardName}! ⭐ ${p.totalStars}") },
            confirmButton = { TextButton(onClick = { rewardFor = null }) { Text(str("daily_awesome")) } }
        )
    }
}

@Composable
private fun DailyActivityRow(
    activity: Activity,
    isCurrent: Boolean,
    done: Boolean,
    canTick: Boolean,
    lockedLabel: String,
    onToggle: () -> Unit,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(if (isCurrent) Color(activity.category.colorHex).copy(alpha = 0.25f) else MaterialTheme.colorScheme.surfaceVariant)
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (canTick) {
            Checkbox(checked = done, onCheckedChange = { onToggle() })
        } else {
            Spacer(Modifier.width(12.dp))
        }
        Box(Modifier.size(10.dp).clip(CircleShape).background(Color(activity.category.colorHex)))
        Spacer(Modifier.width(10.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                activity.title,
                fontWeight = FontWeight.SemiBold,
                textDecoration = if (done) TextDecoration.LineThrough else null
            )
            Text(
                timeRange(activity) + if (activity.timeLocked) " · 🔒 $lockedLabel" else "",
                fontSize = 12.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        if (done) Text("⭐", fontSize = 16.sp)
    }
}

private fun timeRange(activity: Activity): String = String.format(
    Locale.ROOT, "%02d:%02d–%02d:%02d",
    activity.startHour, activity.startMinute, activity.endHour, activity.endMinute
)

/** The yyyy-MM-dd date of [dayOfWeek] (1 = Monday) in the current week. */
private fun dateOfWeekday(dayOfWeek: Int): String {
    val cal = Calendar.getInstance()
    val javaDow = cal.get(Calendar.DAY_OF_WEEK)
    val todayDow = if (javaDow == Calendar.SUNDAY) 7 else javaDow - 1
    cal.add(Calendar.DAY_OF_MONTH, dayOfWeek - todayDow)
    return SimpleDateFormat("yyyy-MM-dd", Locale.US).format(cal.time)
}

/** Work blocks of open tasks planned on [date], as (task title, time range), by start time. */
private fun workBlocksOn(profile: ChildProfile, date: String): List<Pair<String, String>> =
    profile.tasks
        .filter { !it.isCompleted }
        .flatMap { task -> task.workBlocks.orEmpty().filter { it.date == date }.map { task to it } }
        .sortedBy { it.second.startMinutes }
        .map { (task, block) -> task.title to "${block.startLabel()}–${block.endLabel()}" }
