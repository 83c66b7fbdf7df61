/*
 * Lists every tutorial from TutorialCatalog for the current language as clickable cards, above a
 * row of filter chips built from the tutorials' distinct categories. The selected category is a
 * single nullable value, and the visible list is recomputed from it on each recomposition. The set
 * of seen ids comes from the preferences store as a flow, so a tutorial marked seen elsewhere
 * gains its tick as soon as the set changes. Opening a tutorial only reports its id through
 * onOpenTutorial; navigation belongs to the caller.
 */
package com.draneren.smarttimetable.ui.screens.help

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.draneren.smarttimetable.data.local.PreferencesStore
import com.draneren.smarttimetable.ui.composables.ScreenHeader
import com.draneren.smarttimetable.util.StringResources

/**
 * The help tutorials of [TutorialCatalog] in the chosen language, filterable by category; a
 * tutorial already opened carries a tick.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TutorialListScreen(onBack: () -> Unit = {}, onOpenTutorial: (String) -> Unit = {}) {
    val context = LocalContext.current
    val prefs = remember { PreferencesStore.getInstance(context) }
    val isDarkMode by prefs.darkMode.collectAsState()
    val language by prefs.language.collectAsState()
    // Ids of tutorials already opened, collected so the ticks update without reopening this
    // screen.
    val seen by prefs.tutorialsSeen.collectAsState()
    fun str(key: String) = StringResources.get(language, key)

    // The catalog is read again only when the language changes, which also rebuilds the categories
    // below.
    val tutorials = remember(language) { TutorialCatalog.all(language) }
    // Categories in catalog order; null selects every tutorial.
    val categories = remember(tutorials) { tutorials.map { it.category }.distinct() }
    // Saved across configuration changes, but keyed on language so it resets to null on a switch;
    // category names come from the localized catalog, so an old selection would otherwise match
    // nothing.
    var selectedCategory by rememberSaveable(language) { mutableStateOf<String?>(null) }
    // With categories A and B and B selected, only B's tutorials remain; with null every tutorial
    // is kept in catalog order.
    val shown = tutorials.filter { selectedCategory == null || it.category == selectedCategory }

    val bg = if (isDarkMode) Color(0xFF121212) else Color(0xFFF5F5F5)
    val cardBg = if (isDarkMode) Color(0xFF1E1E1E) else Color.White
    val textColor = if (isDarkMode) Color(0xFFECECEC) else Color(0xFF222222)

    Column(modifier = Modifier.fillMaxSize().background(bg)) {
        ScreenHeader(title = str("help_title"), onBack = onBack, isDarkMode = isDarkMode)
        // Scrolls sideways so any number of category chips fits on one row.
        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The "all" chip is selected exactly when no category is, and tapping it clears the
            // filter.
            FilterChip(
                selected = selectedCategory == null,
                onClick = { selectedCategory = null },
                label = { Text(str("help_filter_all")) }
            )
            // One chip per distinct category; tapping the selected chip again keeps it selected
            // rather than clearing it.
            categories.forEach { category ->
                FilterChip(
                    selected = selectedCategory == category,
                    onClick = { selectedCategory = category },
                    label = { Text(category) }
                )
            }
        }
        // Takes the height left under the header and chips, so only the list scrolls vertically.
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            contentPadding = androidx.compose.foundation.layout.PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Item keys are tutorial ids, which keeps each card's identity while the filter
            // changes; LazyColumn throws on duplicate keys, so ids must be unique within a
            // language.
            items(shown, key = { it.id }) { tutorial ->
                Card(
                    modifier = Modifier.fillMaxWidth().clickable { onOpenTutorial(tutorial.id) },
                    shape = RoundedCornerShape(12.dp),
                    colors = CardDefaults.cardColors(containerColor = cardBg)
                ) {
                    Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(tutorial.icon, fontSize = 32.sp)
                        Spacer(Modifier.width(16.dp))
                        Column(modifier = Modifier.weight(1f)) {
                            Text(tutorial.title, color = textColor, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                            Text(tutorial.description, color = Color.Gray, fontSize = 13.sp)
                            // For a 5-minute tutorial in category C this reads "5 <min read text>
                            // · C".
                            Text(
                                "${tutorial.estimatedMinutes} ${str("help_min_read")} · ${tutorial.category}",
                                color = Color(0xFF42A5F5),
                                fontSize = 12.sp
                            )
                        }
                        // The tick appears only for ids in the seen set; without it the row ends
                        // after the text column.
                        if (tutorial.id in seen) Text("✓", color = Color(0xFF43A047), fontSize = 20.sp)
                    }
                }
            }
        }
    }
}
