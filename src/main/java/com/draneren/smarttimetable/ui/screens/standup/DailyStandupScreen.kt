/*
 * Builds the daily stand-up view for one profile. It asks the view model to load the profile and
 * keeps a clock value that a loop refreshes. The profile's non-deleted activities, with the
 * current day and minute, go to StandupProjection, which splits them into in-progress, overdue,
 * upcoming and completed lists. The screen shows three counters, then one lazy section per
 * non-empty list, or an empty-state message when the projection is empty. Language and theme come
 * from the shared preferences store, so a change there recomposes everything.
 */
package com.draneren.smarttimetable.ui.screens.standup

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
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
import com.draneren.smarttimetable.data.schedule.StandupProjection
import com.draneren.smarttimetable.ui.composables.ScreenHeader
import com.draneren.smarttimetable.ui.icons.ScreenIconSlot
import com.draneren.smarttimetable.util.StringResources
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * Today's stand-up: what is on now, what is overdue, what comes next and what is done, with the
 * day's counts on top.
 */
@Composable
fun DailyStandupScreen(
    profileId: String,
    onBack: () -> Unit = {},
    viewModel: DailyStandupViewModel = viewModel()
) {
    val context = LocalContext.current
    val prefs = remember { PreferencesStore.getInstance(context) }
    val language by prefs.language.collectAsState()
    val isDarkMode by prefs.darkMode.collectAsState()

    // Keyed on profileId, so navigating to another profile restarts the load, while recompositions
    // with the same id do not reload.
    LaunchedEffect(profileId) { viewModel.loadProfile(profileId) }
    // Null until the load delivers a profile; until then orEmpty below passes an empty activity
    // list to the projection.
    val profile by viewModel.profile.collectAsState()

    // Read again every 30 seconds, so activities move from coming up to currently and overdue.
    var now by remember { mutableStateOf(Now.read()) }
    // Keyed on Unit, the loop lives as long as the screen is in composition and is cancelled with
    // it; each assignment to now recomposes and reprojects.
    LaunchedEffect(Unit) {
        while (true) {
            delay(30_000)
            now = Now.read()
        }
    }

    fun str(key: String): String = StringResources.get(language, key)

    // Activities with a non-null deletedAt are dropped first, so they appear in no section and no
    // count; the projection is rebuilt on every recomposition, not remembered.
    val standup = StandupProjection.of(
        activities = profile?.activities.orEmpty().filter { it.deletedAt == null },
        today = now.dayOfWeek,
        nowMinuteOfDay = now.minuteOfDay,
        todayString = now.todayString
    )
    // Remaining is everything not completed; for example, 1 in progress, 2 overdue and 3 upcoming
    // give 6, and with 4 completed the total is 10.
    val remaining = standup.inProgress.size + standup.overdue.size + standup.upcoming.size
    val total = remaining + standup.completed.size

    Column(modifier = Modifier.fillMaxSize()) {
        ScreenHeader(
            title = str("standup_header"),
            onBack = onBack,
            isDarkMode = isDarkMode,
            userName = profile?.name,
            slot = ScreenIconSlot.STANDUP
        )
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            item {
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                    Stat(standup.completed.size, str("standup_stat_completed"))
                    Stat(remaining, str("standup_stat_remaining"))
                    Stat(total, str("standup_stat_total"))
                }
            }
            // When the projection is empty, the message replaces all four sections, while the
            // counters above still show.
            if (standup.isEmpty) {
                item {
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 32.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(str("standup_empty_title"), fontWeight = FontWeight.SemiBold)
                        Text(str("standup_empty_message"), color = Color.Gray)
                    }
                }
            } else {
                // Call order fixes the on-screen order of the sections, and each accent tints both
                // the section title and its rows.
                section(str("standup_section_currently"), standup.inProgress, Color(0xFF42A5F5))
                section(str("standup_section_overdue"), standup.overdue, Color(0xFFE53935))
                section(str("standup_section_coming_up"), standup.upcoming, Color(0xFF7E57C2))
                section(str("standup_section_completed"), standup.completed, Color(0xFF43A047))
            }
        }
    }
}

/**
 * One counter: the number large and bold over a small label in the theme's secondary text color.
 */
@Composable
private fun Stat(value: Int, label: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text("$value", fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Text(label, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

// A titled group of activities; an empty group is left out.
private fun LazyListScope.section(title: String, activities: List<Activity>, accent: Color) {
    if (activities.isEmpty()) return
    // Lazy list keys must be unique, so headers are keyed by title and rows by title plus activity
    // id; this stays unique as long as the four titles differ.
    item(key = "section-$title") {
        Text(title, fontSize = 16.sp, fontWeight = FontWeight.Bold, color = accent, modifier = Modifier.padding(top = 8.dp))
    }
    items(activities, key = { "$title-${it.id}" }) { a ->
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(accent.copy(alpha = 0.12f))
                .padding(12.dp)
        ) {
            Text(a.title, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            // Locale.ROOT keeps the digits ASCII on any device locale; for example, 9:05 to 10:30
            // prints 09:05–10:30.
            Text(
                String.format(Locale.ROOT, "%02d:%02d–%02d:%02d", a.startHour, a.startMinute, a.endHour, a.endMinute),
                fontSize = 13.sp
            )
        }
    }
}
