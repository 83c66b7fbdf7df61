/*
 * Shows the built-in routine templates in a scrolling list, filtered by group, and lets the user
 * open one in a dialog, pick days and add it to the profile's timetable. Three pieces of
 * remembered state decide what is on screen. The group filter narrows the list, a non-null preview
 * opens the day-picking dialog, and a non-null added count opens the confirmation dialog.
 * Confirming the preview calls applyTemplate, which builds the activities and hands them to the
 * repository in one plan. Its returned count then replaces the preview dialog with the
 * confirmation.
 */
package com.draneren.smarttimetable.ui.screens.templates

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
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
import com.draneren.smarttimetable.data.activity.ActivityGroupPlan
import com.draneren.smarttimetable.data.local.JsonStorage
import com.draneren.smarttimetable.data.local.PreferencesStore
import com.draneren.smarttimetable.data.model.Activity
import com.draneren.smarttimetable.data.model.RoutineTemplate
import com.draneren.smarttimetable.data.model.TemplateGroup
import com.draneren.smarttimetable.data.repository.TimetableRepository
import com.draneren.smarttimetable.data.templates.RoutineTemplates
import com.draneren.smarttimetable.data.templates.TemplateI18n
import com.draneren.smarttimetable.ui.composables.DayToggleRow
import com.draneren.smarttimetable.ui.composables.ScreenHeader
import com.draneren.smarttimetable.ui.icons.ScreenIconSlot
import com.draneren.smarttimetable.util.StringResources
import java.util.UUID

/**
 * Ready-made routines: filter by group, preview one, choose its days and apply it. Applying adds
 * the template's activities to each chosen day, one recurring group per template activity.
 */
@Composable
fun TemplatesScreen(
    profileId: String,
    onBackClick: () -> Unit = {},
    onGoHome: () -> Unit = {}
) {
    val context = LocalContext.current
    // Language and dark mode are collected as state, so changing either recomposes the screen and
    // every label is rebuilt in the new language.
    val prefs = remember { PreferencesStore.getInstance(context) }
    val language by prefs.language.collectAsState()
    val isDarkMode by prefs.darkMode.collectAsState()
    // Created once per composition with no key, so the same repository instance serves every
    // profileId this composable is shown with.
    val repository = remember { TimetableRepository(JsonStorage(context)) }
    // Keyed on profileId so the name reloads for a new profile. An unknown profile gives an empty
    // name, which hides the subtitle and sends an empty userName to the header.
    val profileName = remember(profileId) { repository.getProfile(profileId)?.name.orEmpty() }

    // Reads the language captured on this recomposition, so strings built through it follow
    // language changes.
    fun str(key: String): String = StringResources.get(language, key)

    // Names run Monday to Sunday and are handed to DayToggleRow together with the chosen day
    // values.
    val dayNames = listOf("day_mon", "day_tue", "day_wed", "day_thu", "day_fri", "day_sat", "day_sun").map(::str)
    // Remembered without a key, so the template list is fetched once for the life of this
    // composition.
    val templates = remember { RoutineTemplates.getAll() }
    // Null means no filter, and the "all" chip is shown as selected.
    var group by remember { mutableStateOf<TemplateGroup?>(null) }
    var preview by remember { mutableStateOf<RoutineTemplate?>(null) }
    // Non-null only between a successful apply and the user closing the confirmation dialog.
    var addedCount by remember { mutableStateOf<Int?>(null) }
    // Recomputed on every recomposition. With a group selected, only templates whose group equals
    // it remain, and with null all templates pass.
    val shown = templates.filter { group == null || it.group == group }

    Column(modifier = Modifier.fillMaxSize()) {
        ScreenHeader(
            title = str("templates_title"),
            onBack = onBackClick,
            isDarkMode = isDarkMode,
            userName = profileName,
            slot = ScreenIconSlot.TEMPLATES
        )
        // weight(1f) lets the list take the height left below the header and scroll within it.
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            item {
                if (profileName.isNotEmpty()) {
                    Text(str("templates_subtitle").replace("{profile}", profileName), fontWeight = FontWeight.SemiBold)
                }
                Text(str("templates_instruction"), fontSize = 13.sp, color = Color.Gray)
            }
            item {
                Row(
                    modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // Tapping a chip sets the filter rather than toggling it, so tapping the
                    // selected group again keeps it selected. Only the "all" chip clears it.
                    FilterChip(selected = group == null, onClick = { group = null }, label = { Text(str("templates_filter_all")) })
                    // Each label key is "tpl_group_" plus the lowercased entry name, so every
                    // TemplateGroup entry needs a matching string key.
                    TemplateGroup.entries.forEach { g ->
                        FilterChip(
                            selected = group == g,
                            onClick = { group = g },
                            label = { Text("${g.icon} ${str("tpl_group_" + g.name.lowercase())}") }
                        )
                    }
                }
            }
            // Shown only when the current filter matches no template.
            if (shown.isEmpty()) {
                item { Text(str("templates_no_templates"), color = Color.Gray) }
            }
            // Keying by template id keeps each card's identity when the filter changes, and
            // LazyColumn does not accept two items with the same key, so ids must be unique.
            items(shown, key = { it.id }) { template ->
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(MaterialTheme.colorScheme.surfaceVariant)
                        .clickable { preview = template }
                        .padding(12.dp)
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(template.icon, fontSize = 22.sp)
                        Spacer(Modifier.width(8.dp))
                        Text(
                            TemplateI18n.translate(language, template.name),
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.weight(1f)
                        )
                        Text(TemplateI18n.ageRange(language, template.minAge, template.maxAge), fontSize = 12.sp)
                    }
                    Text(TemplateI18n.translate(language, template.description), fontSize = 13.sp)
                    // The total is the sum of each activity's durationMinutes. For example,
                    // activities of 30, 45 and 15 minutes give 90, which is then formatted by
                    // durationShort.
                    Text(
                        "${template.activities.size} ${str("activity_count_label")} · " +
                            TemplateI18n.durationShort(language, template.activities.sumOf { it.durationMinutes() }),
                        fontSize = 12.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
        }
    }

    // Drawn outside the column, and only while a template is being previewed. Dismissing or
    // cancelling just clears preview, so nothing is added.
    preview?.let { template ->
        var days by remember(template.id) { mutableStateOf(template.defaultDays.toSet()) }
        // The days state above is keyed on template.id, so it starts again from the template's
        // default days whenever another template is previewed. Confirming is disabled with no days
        // selected. It passes the days sorted, stores the returned count and clears preview, which
        // swaps this dialog for the confirmation.
        AlertDialog(
            onDismissRequest = { preview = null },
            title = { Text("${template.icon} ${TemplateI18n.translate(language, template.name)}") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Lists every activity with its time range and translated title, in the order
                    // the template holds them.
                    template.activities.forEach { a ->
                        Text("${a.timeRange()}  ${TemplateI18n.translate(language, a.title)}", fontSize = 13.sp)
                    }
                    Spacer(Modifier.height(8.dp))
                    Text(str("activity_select_days"), fontWeight = FontWeight.SemiBold)
                    // DayToggleRow reports the whole new selection, which replaces days.
                    DayToggleRow(dayNames, days, { days = it })
                }
            },
            confirmButton = {
                Button(enabled = days.isNotEmpty(), onClick = {
                    addedCount = applyTemplate(repository, profileId, template, days.sorted(), language)
                    preview = null
                }) { Text(str("activity_add_to_days").replace("{count}", days.size.toString())) }
            },
            dismissButton = { TextButton(onClick = { preview = null }) { Text(str("common_cancel")) } }
        )
    }

    // "Done" clears the count and then calls onGoHome, while "Close" and dismissal only clear it
    // and stay on this screen.
    addedCount?.let { count ->
        AlertDialog(
            onDismissRequest = { addedCount = null },
            title = { Text("✅ " + str("templates_activities_added").replace("{count}", count.toString())) },
            confirmButton = { TextButton(onClick = { addedCount = null; onGoHome() }) { Text(str("templates_done")) } },
            dismissButton = { TextButton(onClick = { addedCount = null }) { Text(str("common_close")) } }
        )
    }
}

/**
 * Adds each template activity on every chosen day, the copies of one activity sharing a recurring
 * group, and returns how many activities were added. Titles are stored in the current language.
 */
private fun applyTemplate(
    repository: TimetableRepository,
    profileId: String,
    template: RoutineTemplate,
    days: List<Int>,
    language: com.draneren.smarttimetable.util.Language
): Int {
    // Yields one activity per pair of template activity and day, so the count is activities times
    // days. For example, 4 activities on 3 days give 12.
    val added = template.activities.flatMap { t ->
        val groupId = if (days.size > 1) UUID.randomUUID().toString() else null
        // Copies differ only in dayOfWeek. The title is translated here, so the stored text stays
        // in the language active at apply time.
        days.map { day ->
            Activity(
                title = TemplateI18n.translate(language, t.title),
                category = t.category,
                subject = t.subject,
                startHour = t.startHour,
                startMinute = t.startMinute,
                endHour = t.endHour,
                endMinute = t.endMinute,
                dayOfWeek = day,
                recurringGroupId = groupId
            )
        }
    }
    // All new activities go to the repository in one plan that only adds and removes nothing.
    repository.applyActivityPlan(profileId, ActivityGroupPlan(toAdd = added))
    // The returned count is the size of the list built here, not a figure reported back by the
    // repository.
    return added.size
}
