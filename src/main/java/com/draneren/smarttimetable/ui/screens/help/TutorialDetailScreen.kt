/*
 * Shows one tutorial, looked up by id and language in TutorialCatalog: a header, then its icon,
 * description, reading time and numbered-free list of steps inside a card. The preferences store
 * supplies the theme flag and the language, and it also receives the seen mark once the tutorial
 * resolves. An id the catalog does not resolve leaves only the header with its back action.
 */
package com.draneren.smarttimetable.ui.screens.help

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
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
 * One tutorial of [TutorialCatalog] with its steps; opening it marks it seen.
 */
@Composable
fun TutorialDetailScreen(tutorialId: String, onBack: () -> Unit = {}) {
    val context = LocalContext.current
    // Looked up once and kept across recompositions, so the flows below are collected from the
    // same store each time.
    val prefs = remember { PreferencesStore.getInstance(context) }
    val isDarkMode by prefs.darkMode.collectAsState()
    val language by prefs.language.collectAsState()
    // Resolves a key against the language read in this composition, so labels follow a language
    // change on the next recomposition.
    fun str(key: String) = StringResources.get(language, key)
    // Re-resolved only when the language or the id changes; a null result is the unknown-id case
    // handled below.
    val tutorial = remember(language, tutorialId) { TutorialCatalog.getTutorial(language, tutorialId) }

    // Keyed on the id only, so it runs when the screen enters composition or the id changes, not
    // on recomposition or a language switch; an id with no tutorial is never marked.
    LaunchedEffect(tutorialId) {
        if (tutorial != null) prefs.markTutorialSeen(tutorialId)
    }

    val bg = if (isDarkMode) Color(0xFF121212) else Color(0xFFF5F5F5)
    val cardBg = if (isDarkMode) Color(0xFF1E1E1E) else Color.White
    val textColor = if (isDarkMode) Color(0xFFECECEC) else Color(0xFF222222)

    Column(modifier = Modifier.fillMaxSize().background(bg)) {
        // Falls back to the generic help title when the lookup failed, so the header and back
        // action still appear.
        ScreenHeader(title = tutorial?.title ?: str("help_title"), onBack = onBack, isDarkMode = isDarkMode)
        // Stops the outer column after the header, which is the whole screen for an unknown id.
        if (tutorial == null) return@Column
        // weight(1f) gives the body all height left under the header, and scrolling comes before
        // padding so the padding scrolls with the content.
        Column(modifier = Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(20.dp)) {
            Text(tutorial.icon, fontSize = 48.sp)
            Spacer(Modifier.height(8.dp))
            Text(tutorial.description, color = textColor, fontSize = 15.sp)
            // For estimatedMinutes 3 this reads "3 " followed by the localized help_min_read text.
            Text("${tutorial.estimatedMinutes} ${str("help_min_read")}", color = Color(0xFF42A5F5), fontSize = 13.sp)
            Spacer(Modifier.height(20.dp))
            Text(str("help_steps"), color = textColor, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = cardBg)
            ) {
                Column(modifier = Modifier.padding(16.dp)) {
                    // Each step gets its own Text in list order; an empty list leaves the card
                    // with only its padding.
                    tutorial.steps.forEach { step ->
                        Text(step, color = textColor, fontSize = 14.sp, modifier = Modifier.padding(vertical = 6.dp))
                    }
                }
            }
        }
    }
}
