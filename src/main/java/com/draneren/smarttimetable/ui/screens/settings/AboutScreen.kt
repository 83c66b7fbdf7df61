/*
 * Shows the About screen as two tabs, with a separate version page that replaces everything when
 * opened. Two saveable flags decide what is drawn: showVersion wins first, then tab 1 hands the
 * area below the tab row to InfoScreen. Only tab 0 draws the header and the scrolling column of
 * cards. The feature cards are built from key-stem lists, and each stem gives a title key and a
 * matching "_desc" key, looked up through the local str function in the current language. The
 * account card reads an account snapshot taken once, and its button calls onLogout.
 */
package com.draneren.smarttimetable.ui.screens.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.draneren.smarttimetable.data.local.AppInfo
import com.draneren.smarttimetable.data.local.PreferencesStore
import com.draneren.smarttimetable.data.security.SecurityDiagnostics
import com.draneren.smarttimetable.ui.composables.ScreenHeader
import com.draneren.smarttimetable.ui.icons.ScreenIconSlot
import com.draneren.smarttimetable.util.StringResources

/** Feature lines of the About tab, by the about_feature_* / about_coming_* key stem. */
private val CORE_FEATURES = listOf("profiles", "views", "activities", "school", "pin", "running_late", "conflict", "recurring", "copy", "reminders")
/**
 * These stems get the same about_feature_ prefix as the core list. "languages" also appears in
 * COMING_SOON, but there it gets about_coming_, so it names different strings.
 */
private val SMART_FEATURES = listOf("templates", "tasks", "stats", "focus", "academics", "export", "onboarding", "dark_mode", "languages", "about_info")
/**
 * Each stem gets the about_coming_ prefix. For example, "widget" becomes about_coming_widget, and
 * FeatureCard adds about_coming_widget_desc for its description.
 */
private val COMING_SOON = listOf("languages", "widget", "drag", "pdf", "cloud")

/**
 * About SmartTimetable: the ABOUT tab (app, version, author, working modes, features, the signed-in
 * account and sign-out) and the INFO tab, the developer [InfoScreen]. The version line opens
 * [VersionScreen].
 */
@Composable
fun AboutScreen(onNavigateBack: () -> Unit = {}, onLogout: () -> Unit = {}) {
    val context = LocalContext.current
    val prefs = remember { PreferencesStore.getInstance(context) }
    val isDarkMode by prefs.darkMode.collectAsState()
    val language by prefs.language.collectAsState()
    // Reads the current language on every call. It is passed as ::str into FeatureCard, so the
    // cards translate their own keys.
    fun str(key: String) = StringResources.get(language, key)
    val appInfo = remember { AppInfo(context) }
    // Taken once while the screen stays composed. A sign-in or sign-out that happens while the
    // screen is visible is not reflected until it is composed again.
    val account = remember { SecurityDiagnostics.accountSnapshot(context) }
    // rememberSaveable keeps the selected tab and the version flag across configuration changes,
    // such as rotation.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    var showVersion by rememberSaveable { mutableStateOf(false) }

    // The version page replaces the header, tabs and cards entirely. Its back action only clears
    // the flag, returning to whichever tab was selected.
    if (showVersion) {
        VersionScreen(onBack = { showVersion = false })
        return
    }
    // The INFO tab has no ScreenHeader. The tab row stays on top, InfoScreen fills the rest, and
    // InfoScreen's back returns to tab 0 instead of leaving AboutScreen.
    if (tab == 1) {
        Column(modifier = Modifier.fillMaxSize()) {
            AboutTabs(tab, str("about_tab_about"), str("about_tab_info")) { tab = it }
            Box(modifier = Modifier.weight(1f)) { InfoScreen(onBack = { tab = 0 }) }
        }
        return
    }

    // These are the same background, card and text colors the settings screen picks for dark and
    // light mode.
    val bg = if (isDarkMode) Color(0xFF121212) else Color(0xFFF5F5F5)
    val cardBg = if (isDarkMode) Color(0xFF1E1E1E) else Color.White
    val textColor = if (isDarkMode) Color(0xFFECECEC) else Color(0xFF222222)

    Column(modifier = Modifier.fillMaxSize().background(bg)) {
        ScreenHeader(title = str("settings_about"), onBack = onNavigateBack, isDarkMode = isDarkMode, slot = ScreenIconSlot.ABOUT)
        AboutTabs(tab, str("about_tab_about"), str("about_tab_info")) { tab = it }
        // weight(1f) gives this column the space left after the header and tabs, so only the cards
        // scroll.
        Column(
            modifier = Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Plain placeholder for the app icon.
            Box(modifier = Modifier.size(72.dp).background(Color(0xFF42A5F5), RoundedCornerShape(16.dp)))
            Text(str("about_app_name"), color = textColor, fontSize = 26.sp, fontWeight = FontWeight.Bold)
            Text(str("about_app_tagline"), color = Color.Gray, fontSize = 14.sp, textAlign = TextAlign.Center)
            // Tapping the version line sets showVersion, which on the next composition swaps the
            // whole screen for VersionScreen.
            Text(
                "${str("version_label")} ${appInfo.versionName}",
                color = Color(0xFF42A5F5),
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.clickable { showVersion = true }.padding(8.dp)
            )
            AboutCard(cardBg) {
                Text(str("about_produced_by"), color = Color.Gray, fontSize = 12.sp)
                Text("${str("about_author")}: ${str("about_author_name")}", color = textColor, fontSize = 15.sp)
                Text(str("about_company"), color = textColor, fontSize = 15.sp)
                Text(str("about_copyright"), color = Color.Gray, fontSize = 12.sp)
            }
            AboutCard(cardBg) {
                Text(str("about_working_modes"), color = textColor, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                // Each mode gives two keys. For example, "parent" reads about_parent_mode as the
                // title and about_parent_desc as the gray description.
                listOf("standard", "parent", "kid").forEach { mode ->
                    Text(str("about_${mode}_mode"), color = textColor, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    Text(str("about_${mode}_desc"), color = Color.Gray, fontSize = 13.sp)
                }
            }
            // Stems become full keys here. "pin" becomes about_feature_pin, whose description key
            // is about_feature_pin_desc.
            FeatureCard(str("about_core_features"), CORE_FEATURES.map { "about_feature_$it" }, cardBg, textColor, ::str)
            FeatureCard(str("about_smart_features"), SMART_FEATURES.map { "about_feature_$it" }, cardBg, textColor, ::str)
            FeatureCard(str("about_coming_soon"), COMING_SOON.map { "about_coming_$it" }, cardBg, textColor, ::str)
            AboutCard(cardBg) {
                // A blank email is treated as having no registered account, and the not-registered
                // line is shown instead.
                if (account.email.isNotBlank()) {
                    Text(str("about_registered_as"), color = Color.Gray, fontSize = 12.sp)
                    Text(account.email, color = textColor, fontSize = 15.sp)
                } else {
                    Text(str("about_not_registered"), color = textColor, fontSize = 15.sp)
                }
                // The sign-out button calls onLogout directly; this screen shows no confirmation
                // first.
                OutlinedButton(onClick = onLogout) { Text(str("sign_out_button")) }
            }
            Spacer(Modifier.height(16.dp))
        }
    }
}

/**
 * Tab 0 is ABOUT and tab 1 is INFO. onSelect only reports the tapped index; the caller stores it
 * in its saveable tab state.
 */
@Composable
private fun AboutTabs(selected: Int, aboutLabel: String, infoLabel: String, onSelect: (Int) -> Unit) {
    TabRow(selectedTabIndex = selected) {
        Tab(selected = selected == 0, onClick = { onSelect(0) }, text = { Text(aboutLabel) })
        Tab(selected = selected == 1, onClick = { onSelect(1) }, text = { Text(infoLabel) })
    }
}

/**
 * Every card on the About tab uses this shape, the caller's background and a 16dp padded column
 * with 4dp spacing.
 */
@Composable
private fun AboutCard(cardBg: Color, content: @Composable () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = cardBg)
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) { content() }
    }
}

/**
 * Each key gives two lines: a bulleted title, and the key plus "_desc" in gray, indented 12dp.
 */
@Composable
private fun FeatureCard(title: String, keys: List<String>, cardBg: Color, textColor: Color, str: (String) -> String) {
    AboutCard(cardBg) {
        Text(title, color = textColor, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        keys.forEach { key ->
            Text("• ${str(key)}", color = textColor, fontSize = 14.sp, fontWeight = FontWeight.Medium)
            Text(str("${key}_desc"), color = Color.Gray, fontSize = 12.sp, modifier = Modifier.padding(start = 12.dp))
        }
    }
}
