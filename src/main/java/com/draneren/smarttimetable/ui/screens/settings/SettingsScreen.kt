/*
 * Builds the parent settings screen from PreferencesStore flows, a SyncViewModel, secure storage
 * and a few remembered local states, then writes each change straight back through the store. The
 * remembered states cover the PIN flag, diagnostics consent, dialog flags, the preview ringtone,
 * and the device name and device list. Sections are drawn in a scrolling column of cards under a
 * fixed header and sync banner. Three dialogs sit outside that column, each shown by its own flag.
 * The device list is loaded once when the screen opens. Ending a device and saving a device name
 * each run in the screen's coroutine scope and share the same list and status states.
 */
package com.draneren.smarttimetable.ui.screens.settings

import android.media.Ringtone
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.draneren.smarttimetable.data.local.PreferencesStore
import com.draneren.smarttimetable.data.network.models.ManagedDevice
import com.draneren.smarttimetable.data.sync.SyncPolicy
import com.draneren.smarttimetable.observability.ReliabilityReporter
import com.draneren.smarttimetable.security.SecurePreferences
import com.draneren.smarttimetable.ui.composables.ScreenHeader
import com.draneren.smarttimetable.ui.composables.SyncDisableDialog
import com.draneren.smarttimetable.ui.icons.ScreenIconSlot
import com.draneren.smarttimetable.ui.screens.updates.SyncStatusBanner
import com.draneren.smarttimetable.ui.viewmodel.SyncViewModel
import com.draneren.smarttimetable.util.BackupUtil
import com.draneren.smarttimetable.util.DeviceFingerprint
import com.draneren.smarttimetable.util.Language
import com.draneren.smarttimetable.util.NotificationSounds
import kotlinx.coroutines.launch

/** Dark theme styles in menu order: the stored id and the suffix of its settings_dark_theme_* keys. */
private val DARK_THEME_STYLES = listOf(
    PreferencesStore.DEFAULT_DARK_THEME_ID to "classic",
    "midnight_cyan" to "midnight_cyan",
    "midnight2" to "midnight2",
    "midnight_focus" to "midnight_focus",
    "high_contrast" to "high_contrast"
)

/** Light theme styles; the default light style is the Ocean one. */
private val LIGHT_THEME_STYLES = listOf(
    PreferencesStore.DEFAULT_LIGHT_THEME_ID to "ocean",
    "sunset" to "sunset",
    "forest" to "forest",
    "candy" to "candy"
)

/**
 * Parent settings: the parent PIN, appearance, reminder sound, language, cloud sync, backup,
 * diagnostics consent, help, about, this device's name, the account's other devices and sign-out.
 * [onNavigateToParentPortal] has no entry on this screen: no string key or route names one.
 */
@Composable
fun SettingsScreen(
    onBack: () -> Unit = {},
    onNavigateToPinSetup: () -> Unit = {},
    onNavigateToAbout: () -> Unit = {},
    onNavigateToHelp: () -> Unit = {},
    onNavigateToParentPortal: () -> Unit = {},
    onSignOut: () -> Unit = {},
    onNavigateToOnboarding: () -> Unit = {},
    syncViewModel: SyncViewModel = viewModel()
) {
    val context = LocalContext.current
    val prefs = remember { PreferencesStore.getInstance(context) }
    // The language is kept as a State object as well as read by delegation, because
    // settingsScreen8StrA, settingsScreen8StrB, settingsScreen29StrA, settingsScreen29StrB,
    // settingsScreen33StrA and settingsScreen33StrB all take the State itself.
    val languageState = prefs.language.collectAsState()
    val language by languageState
    val isDarkMode by prefs.darkMode.collectAsState()
    val darkThemeStyleId by prefs.darkThemeStyleId.collectAsState()
    val lightThemeStyleId by prefs.lightThemeStyleId.collectAsState()
    val kidMode by prefs.kidMode.collectAsState()
    val mascotEnabled by prefs.mascotEnabled.collectAsState()
    val mascotStyleId by prefs.mascotStyleId.collectAsState()
    val headerEmoji by prefs.headerEmoji.collectAsState()
    val reduceMotion by prefs.reduceMotion.collectAsState()
    val reminderSoundId by prefs.reminderSoundId.collectAsState()
    val reminderAlertStyle by prefs.reminderAlertStyle.collectAsState()
    val syncEnabled by prefs.syncEnabled.collectAsState()
    val editUnlocked by prefs.editUnlocked.collectAsState()
    val syncState by syncViewModel.syncState.collectAsState()
    val freshness by syncViewModel.freshness.collectAsState()
    val str = settingsScreen8StrA(languageState)
    val scope = rememberCoroutineScope()

    // Re-read when the lock state changes, which saving, verifying or clearing a PIN all do.
    var hasPin by remember { mutableStateOf(prefs.hasPinSet()) }
    LaunchedEffect(editUnlocked) { hasPin = prefs.hasPinSet() }
    // Read once here, then re-read after each toggle. The switch therefore shows what
    // ReliabilityReporter holds after setEnabled, not just the value the user asked for.
    var diagnosticsEnabled by remember { mutableStateOf(ReliabilityReporter.isEnabled(context)) }
    var showSyncDisable by remember { mutableStateOf(false) }
    var showSignOut by remember { mutableStateOf(false) }
    var showDeviceLabel by remember { mutableStateOf(false) }

    // The playing preview is kept in a holder so that picking another sound can stop it first. The
    // effect is keyed on Unit and never restarts; its disposal is built by PreviewRingtoneDisposer
    // from this same holder.
    val previewRingtone = remember { mutableStateOf<Ringtone?>(null) }
    DisposableEffect(Unit) { PreviewRingtoneDisposer(previewRingtone) }

    // Computed once and used as the effect key, so the device list below loads once when the
    // screen enters composition.
    val deviceFingerprint = remember { DeviceFingerprint.compute(context) }
    val securePrefs = remember { SecurePreferences(context) }
    // A missing stored label becomes an empty string, which the account row then shows as the
    // info_device_name_unset text.
    val deviceLabel = remember { mutableStateOf(securePrefs.getDeviceLabel().orEmpty()) }
    val managedDeviceStatus = remember { mutableStateOf("") }
    val loadingManagedDevices = remember { mutableStateOf(false) }
    val managedDevices = remember { mutableStateOf<List<ManagedDevice>>(emptyList()) }
    LaunchedEffect(deviceFingerprint) {
        // Runs on the screen's own scope, not the effect's. While it runs, loadingManagedDevices
        // is true, which disables every end-device button.
        refreshManagedDevices(scope, deviceFingerprint, loadingManagedDevices, managedDevices)
    }

    val backupUtil = remember { BackupUtil(context) }
    // Both launchers pass null when the picker is cancelled, and nothing is written or restored
    // then. The save picker receives the suggested file name from backupUtil when launched.
    val backupLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        if (uri != null) backupUtil.writeFullBackupToUri(uri)
    }
    val restoreLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) backupUtil.restoreFromUri(uri)
    }

    val bg = if (isDarkMode) Color(0xFF121212) else Color(0xFFF5F5F5)
    val cardBg = if (isDarkMode) Color(0xFF1E1E1E) else Color.White
    val textColor = if (isDarkMode) Color(0xFFECECEC) else Color(0xFF222222)

    Column(modifier = Modifier.fillMaxSize().background(bg)) {
        ScreenHeader(
            title = str("settings_title"),
            onBack = onBack,
            isDarkMode = isDarkMode,
            userName = str("header_parent"),
            slot = ScreenIconSlot.SETTINGS
        )
        // The banner shows the view model's sync state and gets its dismiss action from
        // settingsScreen8DismissSync.
        SyncStatusBanner(syncState = syncState, onDismiss = settingsScreen8DismissSync(syncViewModel))
        Column(
            modifier = Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // hasPin picks between each pair of texts: is-set or no-pin-yet, and change or set on
            // the button.
            SettingsSection(str("settings_parent_lock"), cardBg, textColor) {
                SettingsRow(
                    title = str(if (hasPin) "settings_pin_is_set" else "settings_no_pin_yet"),
                    description = str(if (hasPin) "settings_pin_description_set" else "settings_pin_description_unset"),
                    textColor = textColor
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = onNavigateToPinSetup) {
                        Text(str(if (hasPin) "settings_pin_button_change" else "settings_pin_button_set"))
                    }
                    if (hasPin) {
                        // Both the lock and remove buttons are enabled only while editUnlocked is
                        // true. The lock label switches to the locked text once lockEdit has taken
                        // effect.
                        OutlinedButton(onClick = { prefs.lockEdit() }, enabled = editUnlocked) {
                            Text(str(if (editUnlocked) "settings_pin_button_lock_now" else "settings_pin_button_locked"))
                        }
                        // hasPin is set to false right away, so the section switches to its no-PIN
                        // texts without waiting for the lock state to change.
                        TextButton(onClick = { prefs.clearPin(); hasPin = false }, enabled = editUnlocked) {
                            Text(str("settings_pin_button_remove"))
                        }
                    }
                }
            }

            SettingsSection(str("settings_appearance"), cardBg, textColor) {
                SettingsSwitch(str("settings_dark_mode"), str("settings_dark_mode_description"), isDarkMode, textColor) { prefs.setDarkMode(it) }
                // Only the list for the current mode is shown. Each list writes its own id, so a
                // dark choice and a light choice are both kept across mode switches. For example,
                // "midnight2" reads settings_dark_theme_midnight2.
                if (isDarkMode) {
                    Text(str("settings_dark_theme_style"), color = textColor, fontWeight = FontWeight.SemiBold)
                    DARK_THEME_STYLES.forEach { (id, suffix) ->
                        SettingsChoice(
                            title = str("settings_dark_theme_$suffix"),
                            description = str("settings_dark_theme_${suffix}_description"),
                            selected = darkThemeStyleId == id,
                            textColor = textColor
                        ) { prefs.setDarkThemeStyleId(id) }
                    }
                } else {
                    Text(str("settings_light_theme_style"), color = textColor, fontWeight = FontWeight.SemiBold)
                    LIGHT_THEME_STYLES.forEach { (id, suffix) ->
                        SettingsChoice(
                            title = str("settings_light_theme_$suffix"),
                            description = str("settings_light_theme_${suffix}_description"),
                            selected = lightThemeStyleId == id,
                            textColor = textColor
                        ) { prefs.setLightThemeStyleId(id) }
                    }
                }
                SettingsSwitch(str("settings_kid_mode"), str("settings_kid_mode_description"), kidMode, textColor) { prefs.setKidMode(it) }
                SettingsSwitch(str("settings_smartcat_mascot"), str("settings_smartcat_mascot_description"), mascotEnabled, textColor) { prefs.setMascotEnabled(it) }
                if (mascotEnabled) {
                    // Any stored style other than the photo one is shown as vector. A tap flips
                    // photo to vector, and anything else to photo.
                    val photo = mascotStyleId == PreferencesStore.MASCOT_STYLE_PHOTO
                    SettingsRow(
                        title = str("settings_mascot_style"),
                        description = str(if (photo) "settings_mascot_style_photo" else "settings_mascot_style_vector"),
                        textColor = textColor,
                        modifier = Modifier.clickable {
                            prefs.setMascotStyleId(if (photo) PreferencesStore.MASCOT_STYLE_VECTOR else PreferencesStore.MASCOT_STYLE_PHOTO)
                        }
                    )
                }
                SettingsSwitch(str("settings_header_icons"), str("settings_header_icons_description"), headerEmoji, textColor) { prefs.setHeaderEmoji(it) }
                SettingsSwitch(str("settings_reduce_motion"), str("settings_reduce_motion_description"), reduceMotion, textColor) { prefs.setReduceMotion(it) }
            }

            SettingsSection(str("settings_notifications"), cardBg, textColor) {
                SettingsRow(str("settings_reminder_sound"), str("settings_reminder_sound_description"), textColor)
                NotificationSounds.options.forEach { option ->
                    SettingsChoice(str(option.titleKey), null, reminderSoundId == option.id, textColor) {
                        prefs.setReminderSoundId(option.id)
                        // The previous preview is stopped before the new one starts, so two sounds
                        // never overlap. If previewRingtone returns null, nothing plays and the
                        // holder is left empty.
                        previewRingtone.value?.stop()
                        previewRingtone.value = NotificationSounds.previewRingtone(context, option)?.also { it.play() }
                    }
                }
                SettingsRow(str("settings_alert_style"), str("settings_alert_style_description"), textColor)
                // The stored id is resolved through byId, and the result is compared with each
                // style to mark the selected one.
                NotificationSounds.AlertStyle.values().forEach { style ->
                    SettingsChoice(
                        title = str("alert_style_${style.id}"),
                        description = str("alert_style_${style.id}_description"),
                        selected = NotificationSounds.AlertStyle.byId(reminderAlertStyle) == style,
                        textColor = textColor
                    ) { prefs.setReminderAlertStyle(style.id) }
                }
                Text(str("alert_style_applies_next"), color = Color.Gray, fontSize = 12.sp)
            }

            SettingsSection(str("settings_language"), cardBg, textColor) {
                Text(str("settings_language_description"), color = Color.Gray, fontSize = 13.sp)
                // The choices show each language's displayName as it is, not a translated string.
                Language.values().forEach { lang ->
                    SettingsChoice(lang.displayName, null, language == lang, textColor) { prefs.setLanguage(lang) }
                }
            }

            SettingsSection(str("settings_cloud_sync"), cardBg, textColor) {
                SettingsRow(str("settings_cloud_sync_title"), str("settings_cloud_sync_description"), textColor)
                SettingsSwitch(str("settings_sync_switch_title"), str("settings_sync_switch_description"), syncEnabled, textColor) { on ->
                    // Turning sync off asks for the parent PIN when one is set.
                    when {
                        on -> prefs.setSyncEnabled(true)
                        hasPin -> showSyncDisable = true
                        else -> prefs.setSyncEnabled(false)
                    }
                }
                // The freshness line and the Sync now button are only drawn while sync is on.
                // Otherwise a notice replaces them.
                if (syncEnabled) {
                    Text(freshnessText(freshness, str), color = Color.Gray, fontSize = 13.sp)
                    Button(onClick = settingsScreen8SyncNow(syncViewModel)) { Text(str("settings_cloud_sync_now")) }
                } else {
                    Text(str("settings_sync_off_notice"), color = Color.Gray, fontSize = 13.sp)
                }
            }

            SettingsSection(str("settings_backup_title"), cardBg, textColor) {
                Text(str("settings_backup_description"), color = Color.Gray, fontSize = 13.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = { backupLauncher.launch(backupUtil.suggestedBackupFileName()) }) { Text(str("settings_backup_save")) }
                    OutlinedButton(onClick = { restoreLauncher.launch(arrayOf("application/json")) }) { Text(str("settings_backup_restore")) }
                }
            }

            SettingsSection(str("settings_privacy_diagnostics"), cardBg, textColor) {
                // Switching here changes the reporter's stored consent directly, with no PIN
                // check.
                SettingsSwitch(str("settings_diagnostics_title"), str("settings_diagnostics_description"), diagnosticsEnabled, textColor) {
                    ReliabilityReporter.setEnabled(context, it)
                    diagnosticsEnabled = ReliabilityReporter.isEnabled(context)
                }
            }

            SettingsSection(str("settings_help_learning"), cardBg, textColor) {
                SettingsRow(str("settings_onboarding"), str("settings_onboarding_description"), textColor, Modifier.clickable { onNavigateToOnboarding() })
                SettingsRow(str("settings_help_tutorials"), str("settings_help_tutorials_description"), textColor, Modifier.clickable { onNavigateToHelp() })
            }

            SettingsSection(str("settings_about"), cardBg, textColor) {
                SettingsRow(str("settings_about_smarttimetable"), str("settings_about_description"), textColor, Modifier.clickable { onNavigateToAbout() })
            }

            SettingsSection(str("account_section_title"), cardBg, textColor) {
                SettingsRow(
                    title = str("info_device_name"),
                    description = deviceLabel.value.ifBlank { str("info_device_name_unset") },
                    textColor = textColor,
                    modifier = Modifier.clickable { showDeviceLabel = true }
                )
                // Rows come from the last loaded list. A device with a null name is shown by its
                // deviceId.
                managedDevices.value.forEach { device ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(device.deviceName ?: device.deviceId, color = textColor, modifier = Modifier.weight(1f))
                        // endManagedDevice gets the same fingerprint, status, scope and list
                        // states, so a refresh it starts updates this list and disables these
                        // buttons while loading.
                        TextButton(onClick = {
                            scope.launch {
                                endManagedDevice(device, deviceFingerprint, managedDeviceStatus, scope, loadingManagedDevices, managedDevices)
                            }
                        }, enabled = !loadingManagedDevices.value) { Text(str("force_logout_title")) }
                    }
                }
                // The status text is hidden while it is empty, which is its starting value.
                if (managedDeviceStatus.value.isNotEmpty()) Text(managedDeviceStatus.value, color = Color.Gray, fontSize = 12.sp)
                // The row only opens the confirmation dialog; sign-out itself waits for the
                // dialog's confirm button.
                SettingsRow(str("sign_out_button"), str("sign_out_subtitle"), Color(0xFFE53935), Modifier.clickable { showSignOut = true })
            }
            Spacer(Modifier.height(24.dp))
        }
    }

    // onConfirm returns true only when verifyPin gives Success, and only then is sync switched
    // off. With a wrong PIN, sync stays on.
    if (showSyncDisable) {
        SyncDisableDialog(
            str = settingsScreen8StrB(languageState),
            onDismiss = { showSyncDisable = false },
            onConfirm = { pin ->
                (prefs.verifyPin(pin) is PreferencesStore.PinResult.Success).also { ok ->
                    if (ok) prefs.setSyncEnabled(false)
                }
            }
        )
    }
    // draft is remembered inside this branch, so it is dropped when the dialog closes. Reopening
    // the dialog starts again from the saved label.
    if (showDeviceLabel) {
        val dialogStr = settingsScreen29StrA(languageState)
        var draft by remember { mutableStateOf(deviceLabel.value) }
        AlertDialog(
            onDismissRequest = { showDeviceLabel = false },
            title = { Text(dialogStr("info_device_name_dialog_title")) },
            text = {
                Column {
                    Text(dialogStr("info_device_name_dialog_body"), fontSize = 13.sp)
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(value = draft, onValueChange = { draft = it }, singleLine = true, placeholder = { Text(dialogStr("info_device_name_hint")) })
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    deviceLabel.value = draft.trim()
                    securePrefs.saveDeviceLabel(deviceLabel.value)
                    showDeviceLabel = false
                    scope.launch { updateDeviceLabel(deviceFingerprint, deviceLabel) }
                }) { Text(settingsScreen29StrB(languageState)("action_save")) }
            },
            dismissButton = { TextButton(onClick = { showDeviceLabel = false }) { Text(dialogStr("action_cancel")) } }
        )
    }
    // Confirm closes the dialog before calling onSignOut. Both dialog and button strings come from
    // the settingsScreen33 helpers.
    if (showSignOut) {
        val dialogStr = settingsScreen33StrA(languageState)
        AlertDialog(
            onDismissRequest = { showSignOut = false },
            title = { Text(dialogStr("sign_out_dialog_title")) },
            text = { Text(dialogStr("sign_out_dialog_message")) },
            confirmButton = {
                TextButton(onClick = { showSignOut = false; onSignOut() }) {
                    Text(settingsScreen33StrB(languageState)("sign_out_confirm"), color = Color(0xFFE53935))
                }
            },
            dismissButton = { TextButton(onClick = { showSignOut = false }) { Text(dialogStr("common_cancel")) } }
        )
    }
}

/** The last-synced line for the sync section. */
private fun freshnessText(freshness: SyncPolicy.Freshness, str: (String) -> String): String = when (freshness) {
    SyncPolicy.Freshness.Never -> str("settings_sync_never")
    is SyncPolicy.Freshness.Synced -> when (freshness.daysAgo) {
        // Zero and one day get their own strings. Other counts replace "%d" in the template, so
        // daysAgo 5 puts "5" in place of "%d".
        0L -> str("settings_sync_today")
        1L -> str("settings_sync_yesterday")
        else -> str("settings_sync_days_ago").replace("%d", "${freshness.daysAgo}")
    }
}

/**
 * Every section on the screen is a card with its bold title above the caller's content, spaced 8dp
 * apart.
 */
@Composable
private fun SettingsSection(title: String, cardBg: Color, textColor: Color, content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = cardBg)
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, color = textColor, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            content()
        }
    }
}

/**
 * The caller's modifier comes first, so a clickable passed in covers the padding too. A null
 * description is simply left out.
 */
@Composable
private fun SettingsRow(title: String, description: String?, textColor: Color, modifier: Modifier = Modifier) {
    Column(modifier = modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Text(title, color = textColor, fontSize = 15.sp, fontWeight = FontWeight.Medium)
        if (description != null) Text(description, color = Color.Gray, fontSize = 13.sp)
    }
}

/**
 * The text column takes weight(1f), which keeps the switch at the row's end whatever the text
 * length.
 */
@Composable
private fun SettingsSwitch(title: String, description: String, checked: Boolean, textColor: Color, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        SettingsRow(title, description, textColor, Modifier.weight(1f))
        Spacer(Modifier.width(8.dp))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

/**
 * The row click and the radio button both call the same onClick, so tapping either selects the
 * choice.
 */
@Composable
private fun SettingsChoice(title: String, description: String?, selected: Boolean, textColor: Color, onClick: () -> Unit) {
    Row(modifier = Modifier.fillMaxWidth().clickable(onClick = onClick), verticalAlignment = Alignment.CenterVertically) {
        RadioButton(selected = selected, onClick = onClick)
        SettingsRow(title, description, textColor, Modifier.weight(1f))
    }
}
