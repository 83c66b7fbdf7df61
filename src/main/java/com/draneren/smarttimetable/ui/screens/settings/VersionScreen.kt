/*
 * Shows a read-only breakdown of the app version. Dark mode and language come from the shared
 * preferences store, and registration state comes from the license store, each collected as
 * Compose state. From these it builds a list of label-key and value pairs and draws them as rows
 * in one card under the common header. A change to language, theme or registration recomposes the
 * screen. The same AppInfo instance is reused across recompositions.
 */
package com.draneren.smarttimetable.ui.screens.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.draneren.smarttimetable.data.local.AppInfo
import com.draneren.smarttimetable.data.local.LicenseStore
import com.draneren.smarttimetable.data.local.PreferencesStore
import com.draneren.smarttimetable.ui.composables.ScreenHeader
import com.draneren.smarttimetable.ui.icons.ScreenIconSlot
import com.draneren.smarttimetable.util.StringResources

/**
 * The app version as [AppInfo] parses it: major, minor, patch, grace days, build date and age,
 * and whether this copy is registered.
 */
@Composable
fun VersionScreen(onBack: () -> Unit = {}) {
    val context = LocalContext.current
    // remember keeps one store reference across recompositions, and collecting its flows here
    // means a theme or language change made elsewhere redraws this screen.
    val prefs = remember { PreferencesStore.getInstance(context) }
    val isDarkMode by prefs.darkMode.collectAsState()
    val language by prefs.language.collectAsState()
    // Reads the collected language at each call, so every label switches when the language flow
    // emits.
    fun str(key: String) = StringResources.get(language, key)
    // Created once and reused across recompositions rather than rebuilt on every redraw.
    val appInfo = remember { AppInfo(context) }
    // The store is remembered and its info flow collected, so a registration made while the screen
    // is open updates the last row.
    val licenseInfo by remember { LicenseStore.getInstance(context) }.info.collectAsState()

    val bg = if (isDarkMode) Color(0xFF121212) else Color(0xFFF5F5F5)
    val cardBg = if (isDarkMode) Color(0xFF1E1E1E) else Color.White
    val textColor = if (isDarkMode) Color(0xFFECECEC) else Color(0xFF222222)
    // Days followed by a localized state in parentheses; for example, gracePeriodDays 14 with
    // isWithinGracePeriod true gives "14 (", then the version_grace_active text, then ")".
    val grace = "${appInfo.gracePeriodDays} (${str(if (appInfo.isWithinGracePeriod) "version_grace_active" else "version_grace_expired")})"
    // Each pair holds a string key, resolved through str when drawn, and an already formatted
    // value; list order is row order, and the registered row's value is itself a localized string.
    val rows = listOf(
        "version_full" to appInfo.fullVersion,
        "version_short" to appInfo.versionName,
        "version_major" to "${appInfo.parsed.major}",
        "version_minor" to "${appInfo.parsed.minor}",
        "version_patch" to "${appInfo.parsed.patch}",
        "version_grace" to grace,
        "version_build_date" to appInfo.buildDateDisplay,
        "version_days_old" to "${appInfo.daysSinceBuild}",
        "version_registered" to str(if (licenseInfo.isRegistered) "version_registered" else "version_unregistered")
    )

    Column(modifier = Modifier.fillMaxSize().background(bg)) {
        ScreenHeader(title = str("version_title"), onBack = onBack, isDarkMode = isDarkMode, slot = ScreenIconSlot.VERSION)
        // weight(1f) gives the scrolling area the height left under the header, so the header
        // stays fixed while the rows scroll.
        Column(modifier = Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(20.dp)) {
            Text(str("version_breakdown"), color = textColor, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Card(
                modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = cardBg)
            ) {
                Column(modifier = Modifier.padding(16.dp)) {
                    rows.forEach { (key, value) ->
                        Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                            // The label takes the remaining width, which pushes every value to the
                            // right edge so the values line up.
                            Text(str(key), color = Color.Gray, fontSize = 14.sp, modifier = Modifier.weight(1f))
                            Text(value, color = textColor, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                        }
                    }
                }
            }
        }
    }
}
