/*
 * Renders a read-only developer diagnostics screen as one monospaced text block inside a card,
 * below a shared screen header. Build details come from AppInfo, usage and trial counts from
 * LicenseStore, and account, device and active-device values from the security helpers. Dark mode,
 * language and licence info are collected as state, so changes to them recompose the screen. The
 * other sources are read once through remember and stay fixed while the screen remains in
 * composition.
 */
package com.draneren.smarttimetable.ui.screens.settings

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.draneren.smarttimetable.data.local.AppInfo
import com.draneren.smarttimetable.data.local.LicenseStore
import com.draneren.smarttimetable.data.local.PreferencesStore
import com.draneren.smarttimetable.data.security.SecurityDiagnostics
import com.draneren.smarttimetable.security.SecurePreferences
import com.draneren.smarttimetable.ui.composables.ScreenHeader
import com.draneren.smarttimetable.ui.icons.ScreenIconSlot
import com.draneren.smarttimetable.util.DeviceFingerprint
import com.draneren.smarttimetable.util.StringResources

@Composable
fun InfoScreen(onBack: () -> Unit = {}) {
    val context = LocalContext.current
    // remember has no keys, so this object and the stores below are created only once while the
    // screen stays in composition, not on every recomposition.
    val appInfo = remember { AppInfo(context) }
    val prefs = remember { PreferencesStore.getInstance(context) }
    val licenseStore = remember { LicenseStore.getInstance(context) }
    // Collecting as state makes each new value emitted by the store recompose the screen; isDark
    // picks the colour set below and lang picks the header text.
    val isDark by prefs.darkMode.collectAsState()
    val lang by prefs.language.collectAsState()
    val licenseInfo by licenseStore.info.collectAsState()
    // The account snapshot, device fingerprint and remote device count are read once, so they only
    // refresh after the screen leaves composition and is shown again.
    val accountSnapshot = remember { SecurityDiagnostics.accountSnapshot(context) }
    val deviceId = remember { DeviceFingerprint.compute(context) }
    // The result can be null, and the text block shows "unavailable" in that case.
    val remoteDeviceCount = remember { SecurePreferences(context).getActiveDeviceCount() }

    val bg = if (isDark) Color(0xFF121212) else Color(0xFFF5F5F5)
    val cardBg = if (isDark) Color(0xFF1E1E1E) else Color.White
    val textColor = if (isDark) Color(0xFFECECEC) else Color(0xFF222222)

    Column(modifier = Modifier.fillMaxSize().background(bg)) {
        // The title is a fixed English string, while the userName text is looked up for the
        // current language under the "header_parent" key.
        ScreenHeader("Developer Info", onBack, Color(0xFF42A5F5), isDark, userName = StringResources.get(lang, "header_parent"), slot = ScreenIconSlot.DEVELOPER_INFO)

        // weight(1f) gives the scrolling column whatever height the header leaves. Because padding
        // is applied after verticalScroll, the padding scrolls together with the content.
        Column(modifier = Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(20.dp)) {
            Spacer(Modifier.height(20.dp))

            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = cardBg)
            ) {
                // One monospaced Text keeps the space-padded labels lined up in a column. Every
                // appendLine adds its own line break.
                Text(
                    text = buildString {
                        appendLine("=== DEVELOPER INFO ===")
                        appendLine()
                        appendLine("Version:    ${appInfo.fullVersion}")
                        appendLine("Build Code: ${appInfo.versionCodeNumber}")
                        appendLine("Build Date: ${appInfo.buildDateDisplay}")
                        appendLine("Status:     ${appInfo.releaseStatus}")
                        appendLine("Security:   ${appInfo.securityRevision}")
                        // Only the words "active" or "expired" come from isWithinGracePeriod; the
                        // day count is printed as given.
                        appendLine("Grace:      ${appInfo.gracePeriodDays} days (${if (appInfo.isWithinGracePeriod) "active" else "expired"})")
                        appendLine("Days old:   ${appInfo.daysSinceBuild}")
                        appendLine()
                        appendLine("Developer:  ${appInfo.developerName}")
                        appendLine("Org:        ${appInfo.organisation}")
                        appendLine("Location:   ${appInfo.developmentLocation}")
                        appendLine()
                        appendLine("=== AUTHENTICATED ACCOUNT ===")
                        // ifBlank shows "unavailable" when a value is empty or contains only
                        // whitespace.
                        appendLine("Email:      ${accountSnapshot.email.ifBlank { "unavailable" }}")
                        appendLine("User ID:    ${accountSnapshot.userId.ifBlank { "unavailable" }}")
                        appendLine("Device:     $deviceId")
                        appendLine("Devices:    ${remoteDeviceCount ?: "unavailable"}")
                        appendLine()
                        appendLine("=== USAGE ===")
                        appendLine("Sessions:   ${licenseInfo.usageSessions}")
                        // Minutes are split into hours and remainder; for a whole-number total of
                        // 135, this gives "2h 15m".
                        appendLine("Total:      ${licenseInfo.usageMinutesTotal / 60}h ${licenseInfo.usageMinutesTotal % 60}m")
                        // Prints the used and total trial minutes unchanged, with no clamping or
                        // percentage.
                        appendLine("Trial used: ${licenseInfo.trialMinutesUsed} / ${licenseInfo.trialMinutesTotal} min")
                        appendLine()
                        appendLine("=== SDK ===")
                        appendLine("Target SDK: ${appInfo.targetSDK}")
                        appendLine("Min SDK:    ${appInfo.minSDK}")
                        appendLine("Compile:    ${appInfo.compileSdk}")
                    },
                    modifier = Modifier.padding(16.dp),
                    color = textColor,
                    fontSize = 11.sp,
                    fontFamily = FontFamily.Monospace,
                    lineHeight = 16.sp
                )
            }

            // Adds space after the card so the end of the scrolling content does not sit against
            // the bottom padding.
            Spacer(Modifier.height(20.dp))
        }
    }
}
