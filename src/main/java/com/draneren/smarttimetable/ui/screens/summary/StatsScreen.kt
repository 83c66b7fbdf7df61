/*
 * Renders weekly statistics for one profile. A load keyed on profileId starts in the view model.
 * Coverage by category, planned totals, covered minutes, activities per day and free minutes per
 * day are then read from it, each remembered against the current profile value so they are
 * recomputed only when a new profile arrives. Category order comes from the coverage map's keys
 * and is shared by the pie slices, the legend, the percentage list and the details card, so index
 * i names the same category in all of them. Private helpers draw the summary tiles, the titled
 * cards and the ring chart.
 */
package com.draneren.smarttimetable.ui.screens.summary

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.draneren.smarttimetable.data.local.PreferencesStore
import com.draneren.smarttimetable.data.schedule.WeeklyIntervals
import com.draneren.smarttimetable.data.stats.PercentageBreakdown
import com.draneren.smarttimetable.ui.composables.ScreenHeader
import com.draneren.smarttimetable.ui.icons.ScreenIconSlot
import com.draneren.smarttimetable.util.StringResources
import java.util.Locale

/**
 * Weekly statistics of one profile: a pie of the week's time by category, category details,
 * schedule intensity per day, unscheduled hours on school days and a per-day breakdown.
 */
@Composable
fun StatsScreen(
    profileId: String,
    onNavigateBack: () -> Unit = {},
    viewModel: StatsViewModel = viewModel(),
) {
    val context = LocalContext.current
    val prefs = remember { PreferencesStore.getInstance(context) }
    val language by prefs.language.collectAsState()
    val isDarkMode by prefs.darkMode.collectAsState()
    val profile by viewModel.profile.collectAsState()

    LaunchedEffect(profileId) { viewModel.loadProfile(profileId) }

    fun str(key: String): String = StringResources.get(language, key)
    // Minutes to hours with one decimal plus the localized short unit; for example, 90 gives 1.5
    // followed by the unit, and Locale.ROOT keeps the decimal mark a dot.
    fun hours(minutes: Int): String =
        String.format(Locale.ROOT, "%.1f%s", minutes / 60.0, str("time_hour_short"))

    val subtle = Color(if (isDarkMode) 0xFFBBBBBB else 0xFF666666)
    // Index 0 is Monday; the day loops below run 1 for Monday through 7 for Sunday and read
    // dayShort[day - 1].
    val dayShort = listOf("day_mon", "day_tue", "day_wed", "day_thu", "day_fri", "day_sat", "day_sun").map(::str)

    // Everything below is recomputed from the loaded profile; `profile` keys the reads.
    val coverage = remember(profile) { viewModel.coverageByCategory() }
    // Planned minutes per category are compared with coverage in the details card to show time
    // lost to overlaps.
    val planned = remember(profile) { viewModel.weeklyTotals() }
    val categories = coverage.keys.toList()
    // Shares are whole percentages of the covered week that add up to 100.
    val shares = PercentageBreakdown.allocate(categories.map { (coverage[it] ?: 0).toLong() })
    // Slices carry raw covered minutes, so the pie's proportions come from minutes while the
    // legend prints the rounded shares; both follow the categories order.
    val slices = categories.map {
        PieSlice(StringResources.getCategoryName(language, it.name), (coverage[it] ?: 0).toFloat(), Color(it.colorHex))
    }
    // Shown in the centre of the ring.
    val covered = remember(profile) { viewModel.coveredMinutes() }
    val perDay = remember(profile) { viewModel.activitiesPerDay() }
    // A day missing from this map counts as fully free (DAY_MINUTES) in the unscheduled card.
    val freeByDay = remember(profile) { viewModel.freeMinutesPerDayMap() }

    Column(modifier = Modifier.fillMaxSize()) {
        ScreenHeader(
            title = str("stats_title"),
            onBack = onNavigateBack,
            isDarkMode = isDarkMode,
            userName = profile?.name,
            slot = ScreenIconSlot.STATS,
        )

        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // ── Summary ──
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Counts every entry in profile.activities with no filter applied, and shows 0
                // until the profile has loaded.
                SummaryTile(Modifier.weight(1f), "${profile?.activities?.size ?: 0}", str("stats_activities"))
                // Called directly rather than remembered, so it runs on every recomposition.
                SummaryTile(Modifier.weight(1f), hours(viewModel.totalWeeklyMinutes()), str("stats_weekly_total"))
                SummaryTile(Modifier.weight(1f), "${categories.size}", str("stats_categories"))
            }

            // ── Time breakdown ──
            StatsCard(str("stats_time_breakdown")) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(contentAlignment = Alignment.Center) {
                        PieChart(slices, Modifier.size(140.dp))
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Text(hours(covered), fontWeight = FontWeight.Bold, fontSize = 16.sp)
                            Text(str("stats_total"), fontSize = 11.sp, color = subtle)
                        }
                    }
                    Spacer(Modifier.width(16.dp))
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        slices.forEachIndexed { i, slice ->
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Box(Modifier.size(10.dp).clip(CircleShape).background(slice.color))
                                Spacer(Modifier.width(6.dp))
                                Text("${slice.label} ${shares[i]}%", fontSize = 13.sp)
                            }
                        }
                    }
                }
            }

            // ── Category details ──
            StatsCard(str("stats_category_details")) {
                categories.forEachIndexed { i, category ->
                    val coveredMinutes = coverage[category] ?: 0
                    // Planned time beyond what the category actually covers was lost to overlaps.
                    val lost = ((planned[category] ?: 0) - coveredMinutes).coerceAtLeast(0)
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Box(Modifier.size(12.dp).clip(CircleShape).background(Color(category.colorHex)))
                        Spacer(Modifier.width(8.dp))
                        Column(Modifier.weight(1f)) {
                            Text(slices[i].label, fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
                            if (lost > 0) {
                                Text("${str("stats_lost")}: ${hours(lost)}", fontSize = 12.sp, color = Color(0xFFE53935))
                            }
                        }
                        Text(hours(coveredMinutes), fontSize = 14.sp)
                        Spacer(Modifier.width(10.dp))
                        Text("${shares[i]}%", fontWeight = FontWeight.Bold, fontSize = 14.sp, color = Color(category.colorHex))
                    }
                    // Bar length is the rounded share, so the bars of all categories together add
                    // up to exactly one full width.
                    LinearProgressIndicator(
                        progress = { shares[i] / 100f },
                        modifier = Modifier.fillMaxWidth(),
                        color = Color(category.colorHex),
                    )
                }
            }

            // ── Schedule intensity ──
            StatsCard(str("stats_schedule_intensity")) {
                // The busiest day sets the full bar length, and the floor of 1 keeps the division
                // defined when no day has activities; for example, counts 2 and 4 give bars at 0.5
                // and 1.0.
                val busiest = (perDay.values.maxOrNull() ?: 0).coerceAtLeast(1)
                (1..7).forEach { day ->
                    val count = perDay[day] ?: 0
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(dayShort[day - 1], modifier = Modifier.width(44.dp), fontSize = 13.sp)
                        LinearProgressIndicator(
                            progress = { count.toFloat() / busiest },
                            modifier = Modifier.weight(1f).height(8.dp).clip(RoundedCornerShape(4.dp)),
                            color = Color(0xFF42A5F5),
                        )
                        Spacer(Modifier.width(8.dp))
                        Text("$count", fontSize = 13.sp, modifier = Modifier.width(28.dp))
                    }
                }
            }

            // ── Unscheduled hours on school days ──
            StatsCard(str("stats_unscheduled_hours")) {
                // Days 1 through 5, which are Monday to Friday in dayShort's order.
                val weekdays = 1..5
                weekdays.forEach { day ->
                    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
                        Text(dayShort[day - 1], modifier = Modifier.weight(1f), fontSize = 13.sp)
                        Text(hours(freeByDay[day] ?: WeeklyIntervals.DAY_MINUTES), fontSize = 13.sp)
                    }
                }
                // Uses the same fallback as the rows, so the total equals the sum of the day
                // values shown above it.
                val freeWeekdays = weekdays.sumOf { freeByDay[it] ?: WeeklyIntervals.DAY_MINUTES }
                Spacer(Modifier.height(6.dp))
                Row(Modifier.fillMaxWidth()) {
                    Text(str("stats_total_unscheduled"), modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold, fontSize = 14.sp)
                    Text(hours(freeWeekdays), fontWeight = FontWeight.Bold, fontSize = 14.sp)
                }
                Row(Modifier.fillMaxWidth()) {
                    Text(str("stats_percent_school_time"), modifier = Modifier.weight(1f), fontSize = 13.sp, color = subtle)
                    // Integer division truncates: free minutes times 100, over five full days of
                    // DAY_MINUTES, so 42.9 percent shows as 42.
                    Text("${freeWeekdays * 100 / (weekdays.count() * WeeklyIntervals.DAY_MINUTES)}%", fontSize = 13.sp, color = subtle)
                }
                Spacer(Modifier.height(6.dp))
                Text(str("stats_unscheduled_tip"), fontSize = 12.sp, color = subtle, lineHeight = 16.sp)
            }

            // ── Daily breakdown ──
            StatsCard(str("stats_daily_breakdown")) {
                (1..7).forEach { day ->
                    val totals = viewModel.dayTotals(day)
                    // dayTotals is called for each day on every recomposition, not remembered;
                    // each entry becomes a category name plus hours, and the entries are joined by
                    // two spaces.
                    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(dayShort[day - 1], modifier = Modifier.width(44.dp), fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                        Text(
                            totals.entries.joinToString("  ") {
                                "${StringResources.getCategoryName(language, it.key.name)} ${hours(it.value)}"
                            },
                            modifier = Modifier.weight(1f),
                            fontSize = 12.sp,
                            color = subtle,
                        )
                        // The right column comes from a separate view model call for the day's
                        // activity minutes, not from summing the category totals to its left.
                        Text(hours(viewModel.activityMinutesPerDay(day)), fontSize = 13.sp)
                    }
                }
            }
            Spacer(Modifier.height(12.dp))
        }
    }
}

/**
 * A card with one bold value over a small gray label; the caller's modifier sets its width share
 * in the row.
 */
@Composable
private fun SummaryTile(modifier: Modifier, value: String, label: String) {
    Card(modifier = modifier, shape = RoundedCornerShape(12.dp)) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(value, fontWeight = FontWeight.Bold, fontSize = 18.sp, color = Color(0xFF42A5F5))
            Text(label, fontSize = 11.sp, color = Color.Gray)
        }
    }
}

/**
 * A card with a bold title and an 8 dp gap; content runs inside the same Column, so its children
 * stack under the title.
 */
@Composable
private fun StatsCard(title: String, content: @Composable () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(),
    ) {
        Column(modifier = Modifier.padding(14.dp)) {
            Text(title, fontWeight = FontWeight.Bold, fontSize = 16.sp)
            Spacer(Modifier.height(8.dp))
            content()
        }
    }
}

/** A ring chart: each slice takes its value's part of the sum of all values. */
@Composable
private fun PieChart(slices: List<PieSlice>, modifier: Modifier) {
    // Summing as Double limits float rounding over many slices before converting back to Float for
    // the sweep math.
    val total = slices.sumOf { it.value.toDouble() }.toFloat()
    Canvas(modifier = modifier) {
        // The ring is 18 percent of the smaller side thick; a 400 px square gives a stroke of 72,
        // an inset of 36 and a 328 px arc box, so the outer edge of the stroke meets the canvas
        // bounds.
        val stroke = size.minDimension * 0.18f
        val inset = stroke / 2
        val arcSize = Size(size.width - stroke, size.height - stroke)
        // With nothing to show, a full gray ring is drawn and the block exits, so no sweep is
        // divided by a zero total.
        if (total <= 0f) {
            drawArc(Color.LightGray, 0f, 360f, false, Offset(inset, inset), arcSize, style = Stroke(stroke))
            return@Canvas
        }
        // -90 degrees puts the first slice at twelve o'clock, and adding each sweep to start lays
        // the slices clockwise in list order; for example, values 30 and 90 give sweeps of 90 and
        // 270.
        var start = -90f
        slices.forEach { slice ->
            val sweep = slice.value / total * 360f
            drawArc(slice.color, start, sweep, false, Offset(inset, inset), arcSize, style = Stroke(stroke))
            start += sweep
        }
    }
}
