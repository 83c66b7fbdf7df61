/*
 * Draws one profile's week in Compose and hands every navigation to a callback from the caller.
 * WeeklyScreen collects language, theme, kid mode and the edit lock from PreferencesStore, and the
 * profile and selected day from WeeklyViewModel. It then builds the day strip, the selected day's
 * list, the action buttons, the link chips and a weekly summary inside one LazyColumn. The private
 * composables below are stateless and get their text through a str lookup passed in by the screen.
 * Copying runs in a dialog switched on by local state. Its confirm calls the view model, which
 * writes the copies and reloads the profile, so the screen redraws with the new counts.
 */
package com.draneren.smarttimetable.ui.screens.weekly

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.draneren.smarttimetable.data.local.PreferencesStore
import com.draneren.smarttimetable.data.model.Activity
import com.draneren.smarttimetable.ui.composables.DayToggleRow
import com.draneren.smarttimetable.ui.composables.ScreenHeader
import com.draneren.smarttimetable.ui.composables.WeekDayCell
import com.draneren.smarttimetable.ui.composables.WeekDayStrip
import com.draneren.smarttimetable.ui.icons.ScreenIconSlot
import com.draneren.smarttimetable.util.StringResources
import java.util.Locale

/**
 * The week of one profile: a day strip with each day's activity count, the selected day's
 * timetable, links to the profile's other screens and a summary of the week's hours.
 * Adding is hidden in kid mode and asks for the PIN (through the caller) while editing is locked.
 */
@Composable
fun WeeklyScreen(
    profileId: String,
    viewModel: WeeklyViewModel = viewModel(key = profileId),
    onNavigateToDaily: (Int) -> Unit = {},
    onNavigateToAddActivity: () -> Unit = {},
    onNavigateToSettings: () -> Unit = {},
    onRequestUnlock: () -> Unit = {},
    onNavigateToTemplates: () -> Unit = {},
    onNavigateToStats: () -> Unit = {},
    onNavigateToAcademics: () -> Unit = {},
    onNavigateToSchoolSetup: () -> Unit = {},
    onNavigateToClassTimetable: (Int) -> Unit = {},
    onNavigateToAppointments: () -> Unit = {}
) {
    val context = LocalContext.current
    // remember keeps a single store reference across recompositions. The flows collected below
    // drive the theme, the wording and which actions appear.
    val prefs = remember { PreferencesStore.getInstance(context) }
    val language by prefs.language.collectAsState()
    val isDarkMode by prefs.darkMode.collectAsState()
    // kidMode hides the editing actions altogether. editUnlocked decides whether Copy is offered
    // and whether an empty day asks for an unlock.
    val kidMode by prefs.kidMode.collectAsState()
    val editUnlocked by prefs.editUnlocked.collectAsState()

    // Reloaded on every visit, so activities added on another screen show on return.
    LaunchedEffect(profileId) { viewModel.loadProfile(profileId) }
    // profile is null until loadProfile has run. Every view-model query below is guarded on it and
    // falls back to an empty value.
    val profile by viewModel.profile.collectAsState()
    // selectedDay indexes dayFullNames as day - 1, so it must stay in 1..7. The view model's
    // selectDay ignores any other value.
    val selectedDay by viewModel.selectedDay.collectAsState()

    // str is a local function so it can be passed as ::str to the private composables and the
    // dialog.
    fun str(key: String): String = StringResources.get(language, key)

    // Index 0 is Monday, so day d (1..7) is named by dayNames[d - 1].
    val dayNames = listOf("day_mon", "day_tue", "day_wed", "day_thu", "day_fri", "day_sat", "day_sun").map(::str)
    // Full names are used for the heading and for the busiest day. The short names label the strip
    // and the summary columns.
    val dayFullNames = listOf(
        "day_monday", "day_tuesday", "day_wednesday", "day_thursday", "day_friday", "day_saturday", "day_sunday"
    ).map(::str)
    // remember takes today only when the screen enters composition. If the screen stays open past
    // midnight, the highlight stays on the old day.
    val today = remember { viewModel.todayOfWeek() }
    // profile is read so the counts and the day's list are recomputed after each load.
    val cells = (1..7).map { day ->
        WeekDayCell(
            label = dayNames[day - 1],
            count = profile?.let { viewModel.activityCount(day) },
            // A day holding school classes carries a dot in the school colour.
            dotColor = if (profile != null && viewModel.classPeriodCount(day) > 0) Color(0xFF42A5F5) else null
        )
    }
    // The heading's count comes from this list (periodsForDay), while the strip's numbers come
    // from activityCount. These are separate view-model calls.
    val dayActivities = if (profile != null) viewModel.periodsForDay(selectedDay) else emptyList()
    // copying only switches the copy dialog on and off. It is plain remember state, kept across
    // recompositions only.
    var copying by remember { mutableStateOf(false) }

    Column(modifier = Modifier.fillMaxSize()) {
        // userName is null until the profile loads. The gear action opens settings.
        ScreenHeader(
            title = str("weekly_title"),
            showBackButton = false,
            isDarkMode = isDarkMode,
            userName = profile?.name,
            slot = ScreenIconSlot.WEEKLY,
            actions = {
                TextButton(onClick = onNavigateToSettings) { Text("⚙️", fontSize = 20.sp) }
            }
        )

        // weight(1f) makes the list fill the height left under the header and scroll on its own.
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            item {
                // Selecting a day goes straight to viewModel.selectDay. The new selectedDay then
                // recomputes the heading, the list and the copy source.
                WeekDayStrip(
                    days = cells,
                    selectedDay = selectedDay,
                    todayDay = today,
                    onSelectDay = viewModel::selectDay
                )
            }

            item {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // For example, selectedDay 3 reads dayFullNames[2], the Wednesday name.
                    Text(
                        text = dayFullNames[selectedDay - 1],
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.weight(1f)
                    )
                    Text(
                        text = "${dayActivities.size} ${str("activity_count_label")}",
                        fontSize = 13.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }

            // An empty day shows a single prompt item instead of rows.
            if (dayActivities.isEmpty()) {
                item {
                    EmptyDay(
                        str = ::str,
                        kidMode = kidMode,
                        editUnlocked = editUnlocked,
                        onBrowseTemplates = onNavigateToTemplates,
                        onUnlock = onRequestUnlock
                    )
                }
            } else {
                // Keys are activity ids, so they must be unique within the day, because LazyColumn
                // rejects duplicate keys. Every row opens the daily view for the selected day, not
                // for that activity.
                items(dayActivities, key = { it.id }) { activity ->
                    WeeklyActivityRow(activity, onClick = { onNavigateToDaily(selectedDay) })
                }
            }

            item {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    OutlinedButton(onClick = { onNavigateToDaily(selectedDay) }, modifier = Modifier.weight(1f)) {
                        Text(str("daily_timeline"))
                    }
                    // Copying writes to other days, so it needs editing unlocked, like adding.
                    if (!kidMode && editUnlocked && dayActivities.isNotEmpty()) {
                        // Copy only opens the dialog. The copy is written when the dialog
                        // confirms.
                        OutlinedButton(onClick = { copying = true }, modifier = Modifier.weight(1f)) {
                            Text("📋 ${str("common_copy")}")
                        }
                    }
                    // Kid mode is view-only: the Add action is not offered there.
                    if (!kidMode) {
                        // Unlike Copy, Add does not check editUnlocked here. It is shown whenever
                        // kid mode is off.
                        Button(onClick = onNavigateToAddActivity, modifier = Modifier.weight(1f)) {
                            Text("+ ${str("activity_add_activity")}")
                        }
                    }
                }
            }

            // The chips scroll sideways, so the row can hold more chips than fit across the
            // screen.
            item {
                Row(
                    modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Only the class timetable link receives the selected day. The other links
                    // take no argument.
                    LinkChip("🏫 ${str("class_entry_point")}") { onNavigateToClassTimetable(selectedDay) }
                    LinkChip("📅 ${str("appointments_title")}", onNavigateToAppointments)
                    LinkChip("📚 ${str("academic_title")}", onNavigateToAcademics)
                    LinkChip("📊 ${str("stats_title")}", onNavigateToStats)
                    // Templates and school setup are left out in kid mode, along with Add and
                    // Copy.
                    if (!kidMode) {
                        LinkChip("📋 ${str("activity_browse_templates")}", onNavigateToTemplates)
                        LinkChip("⏰ ${str("school_title")}", onNavigateToSchoolSetup)
                    }
                }
            }

            item {
                // Without a profile the summary gets an empty map, 0 and null, so it shows 0.0
                // hours and no busiest day.
                WeeklySummary(
                    str = ::str,
                    dayNames = dayNames,
                    dayFullNames = dayFullNames,
                    minutesPerDay = if (profile != null) viewModel.minutesPerDay() else emptyMap(),
                    totalMinutes = if (profile != null) viewModel.totalMinutes() else 0,
                    busiestDay = if (profile != null) viewModel.busiestDay() else null
                )
            }
        }
    }

    // The dialog sits outside the Column and is drawn over the screen. onCopy closes it after the
    // view model writes, and the count copyActivities returns is not used.
    if (copying) {
        // The list comes from copyableActivities, which leaves out class mirrors and the school
        // envelope, so those are never offered.
        CopyActivitiesDialog(
            activities = viewModel.copyableActivities(),
            fromDay = selectedDay,
            dayNames = dayNames,
            str = ::str,
            onCopy = { chosen, days -> viewModel.copyActivities(chosen, days); copying = false },
            onDismiss = { copying = false }
        )
    }
}

/**
 * Shows the empty-day prompt for the current mode.
 */
@Composable
private fun EmptyDay(
    str: (String) -> String,
    kidMode: Boolean,
    editUnlocked: Boolean,
    onBrowseTemplates: () -> Unit,
    onUnlock: () -> Unit
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(str("activity_no_activities"), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(4.dp))
        // The checks run in order, so kid mode wins even while editing is locked. A child never
        // sees the unlock button.
        when {
            kidMode -> Text(str("activity_ask_parent"), fontSize = 13.sp, color = Color.Gray)
            !editUnlocked -> TextButton(onClick = onUnlock) { Text(str("activity_unlock_to_add")) }
            else -> {
                Text(str("activity_tap_to_add_template"), fontSize = 13.sp, color = Color.Gray)
                TextButton(onClick = onBrowseTemplates) { Text(str("activity_browse_templates")) }
            }
        }
    }
}

/**
 * The time text uses Locale.ROOT and %02d, so a 9:05 to 10:30 activity reads "09:05–10:30" on
 * every device. What a click does is up to the caller.
 */
@Composable
private fun WeeklyActivityRow(activity: Activity, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .clickable(onClick = onClick)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The dot takes its colour from the activity's category.
        Box(
            Modifier
                .size(10.dp)
                .clip(CircleShape)
                .background(Color(activity.category.colorHex))
        )
        Spacer(Modifier.width(10.dp))
        Text(activity.title, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
        Text(
            String.format(
                Locale.ROOT, "%02d:%02d–%02d:%02d",
                activity.startHour, activity.startMinute, activity.endHour, activity.endMinute
            ),
            fontSize = 13.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}

@Composable
private fun LinkChip(label: String, onClick: () -> Unit) {
    // A rounded outlined button used for every link in the horizontal chip row.
    OutlinedButton(onClick = onClick, shape = RoundedCornerShape(20.dp)) { Text(label, fontSize = 13.sp) }
}

@Composable
private fun WeeklySummary(
    str: (String) -> String,
    dayNames: List<String>,
    dayFullNames: List<String>,
    minutesPerDay: Map<Int, Int>,
    totalMinutes: Int,
    busiestDay: Int?
) {
    // hours divides by 60 and keeps one decimal in Locale.ROOT, so 90 minutes shows as "1.5".
    fun hours(minutes: Int): String = String.format(Locale.ROOT, "%.1f", minutes / 60.0)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Text(str("weekly_summary"), fontWeight = FontWeight.Bold)
        Text("${str("weekly_total_hours")}: ${hours(totalMinutes)} ${str("time_hour_short")}", fontSize = 13.sp)
        if (busiestDay != null) {
            // busiestDay must be in 1..7 to index dayFullNames.
            Text("${str("weekly_busiest_day")}: ${dayFullNames[busiestDay - 1]}", fontSize = 13.sp)
        }
        Text(str("weekly_hours_per_day"), fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        Row(modifier = Modifier.fillMaxWidth()) {
            (1..7).forEach { day ->
                Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(dayNames[day - 1], fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    // A day missing from the map counts as 0 minutes and shows "0.0".
                    Text(hours(minutesPerDay[day] ?: 0), fontSize = 12.sp)
                }
            }
        }
    }
}

/**
 * Two steps: pick some of the day's activities, then the days to copy them to. The source day is
 * not offered as a target.
 */
@Composable
private fun CopyActivitiesDialog(
    activities: List<Activity>,
    fromDay: Int,
    dayNames: List<String>,
    str: (String) -> String,
    onCopy: (List<Activity>, Set<Int>) -> Unit,
    onDismiss: () -> Unit
) {
    // Every activity starts chosen. remember has no key, so this starting set is taken only the
    // first time the dialog is composed.
    var chosen by remember { mutableStateOf(activities.map { it.id }.toSet()) }
    // pickingDays switches the dialog from step one, choosing activities, to step two, choosing
    // days. Nothing switches it back, so leaving step two means cancelling.
    var pickingDays by remember { mutableStateOf(false) }
    var days by remember { mutableStateOf(emptySet<Int>()) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(str(if (pickingDays) "activity_copy_to_days" else "activity_select_to_copy")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                if (!pickingDays) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("${chosen.size} ${str("activity_count_selected")}", modifier = Modifier.weight(1f), fontSize = 13.sp)
                        // Select all restores the full set. Deselecting is done one checkbox at a
                        // time.
                        TextButton(onClick = { chosen = activities.map { it.id }.toSet() }) { Text(str("common_select_all")) }
                    }
                    activities.forEach { a ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Each toggle assigns a new immutable set, which is what triggers
                            // recomposition. Adding an id already present or removing one that is
                            // absent changes nothing.
                            Checkbox(
                                checked = a.id in chosen,
                                onCheckedChange = { on -> chosen = if (on) chosen + a.id else chosen - a.id }
                            )
                            Text(a.title)
                        }
                    }
                } else {
                    // Only days other than the source are offered. For example, fromDay 2 offers 1
                    // and 3 to 7.
                    DayToggleRow(dayNames, days, { days = it }, (1..7).filter { it != fromDay })
                }
            }
        },
        confirmButton = {
            if (!pickingDays) {
                // Next stays disabled until at least one activity is chosen.
                TextButton(enabled = chosen.isNotEmpty(), onClick = { pickingDays = true }) { Text(str("common_next")) }
            } else {
                // The filter keeps the original list order. Copy stays disabled until a day is
                // picked, and closing the dialog is left to onCopy.
                TextButton(enabled = days.isNotEmpty(), onClick = { onCopy(activities.filter { it.id in chosen }, days) }) {
                    Text(str("common_copy"))
                }
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(str("common_cancel")) } }
    )
}
