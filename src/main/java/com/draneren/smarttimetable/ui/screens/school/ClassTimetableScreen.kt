package com.draneren.smarttimetable.ui.screens.school

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.draneren.smarttimetable.data.local.PreferencesStore
import com.draneren.smarttimetable.data.model.ClassSession
import com.draneren.smarttimetable.data.school.ClassSessionService
import com.draneren.smarttimetable.ui.composables.ScreenHeader
import com.draneren.smarttimetable.ui.icons.ScreenIconSlot
import com.draneren.smarttimetable.ui.theme.ChalkWhite
import com.draneren.smarttimetable.ui.theme.DarkBackground
import com.draneren.smarttimetable.ui.theme.DarkSurfaceElevated
import com.draneren.smarttimetable.ui.theme.MintGreen

@Composable
fun ClassTimetableScreen(
    profileId: String = "",
    initialDay: Int = 0,
    viewModel: ClassTimetableViewModel = viewModel(),
    onDone: () -> Unit = {},
) {
    // Keyed on profileId, so loading reruns when the profile changes. An empty id means no
    // profile, and nothing is loaded.
    LaunchedEffect(profileId) { if (profileId.isNotEmpty()) viewModel.load(profileId) }

    val context = LocalContext.current
    // Remembered so the store lookup runs only once per composition and is not repeated on every
    // recomposition.
    val prefs = remember { PreferencesStore.getInstance(context) }
    val isDarkMode by prefs.darkMode.collectAsState()
    val language by prefs.language.collectAsState()
    val editUnlocked by prefs.editUnlocked.collectAsState()
    val profile by viewModel.profile.collectAsState()
    val rejection by viewModel.rejection.collectAsState()

    // Every label is looked up in the current language, so the strings update when the language
    // preference changes.
    fun str(key: String): String = Strings.get(key, language)
    // Day names indexed 0 = Monday … 6 = Sunday.
    val dayNames = listOf(
        str("day_mon"), str("day_tue"), str("day_wed"), str("day_thu"),
        str("day_fri"), str("day_sat"), str("day_sun"),
    )

    var editing by remember { mutableStateOf<ClassSession?>(null) }
    var adding by remember { mutableStateOf(false) }
    // Set while the conflict-confirm dialog is shown; cleared on confirm or cancel.
    var conflictFor by remember { mutableStateOf<String?>(null) }
    // An error from trying to approve a review card.
    var approveError by remember { mutableStateOf<String?>(null) }

    // Re-run whenever the view model reports a new rejection.
    LaunchedEffect(rejection) {
        if (rejection?.reason == ClassSessionService.Reason.CONFLICTS) {
            conflictFor
        }
    }

    // Selected weekday, constrained to actual schooldays: the initial day if it is a school
    // day, else today if it is one, else the first schoolday.
    val selectableDays = viewModel.selectableDays()
    // Keyed on selectableDays, so when the schooldays change the selection is recomputed and a day
    // that is no longer shown cannot stay selected. If the list is empty the selection falls back
    // to 0.
    var selectedDay by remember(selectableDays) {
        mutableStateOf(
            listOf(initialDay, viewModel.todayOfWeek()).firstOrNull { it in selectableDays }
                ?: selectableDays.firstOrNull() ?: 0
        )
    }
    val allClasses = viewModel.classes()
    val classes = allClasses.filter { it.dayOfWeek == selectedDay }
    // Clash check runs only on the displayed day's sessions.
    val clashingIds = remember(classes) { ClassSessionService.clashingSessionIds(classes) }
    val pending = viewModel.pendingReviews()

    Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        ScreenHeader(
            title = str("class_timetable_title"),
            onBack = onDone,
            darkMode = isDarkMode,
            personName = profile?.name.orEmpty(),
            serviceKey = ScreenIconSlot.CLASS_TIMETABLE,
        )

        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(horizontal = 20.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Weekday selector — schooldays only.
            item {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // dayNames[day] assumes every selectable day is in 0..6. A value outside that
                    // range would throw here.
                    items(selectableDays) { day ->
                        val selected = day == selectedDay
                        // Counts across all days, not the filtered list, so every chip shows its
                        // own day's total whichever day is selected.
                        val count = allClasses.count { it.dayOfWeek == day }
                        // 50 percent corners turn each day chip into a pill shape.
                        val shape = androidx.compose.foundation.shape.RoundedCornerShape(50)
                        Text(
                            "${dayNames[day]}$count", modifier = Modifier.clip(shape)
                                .background(if (selected) MintGreen else DarkSurfaceElevated)
                                .clickable { selectedDay = day }
                                .padding(horizontal = 14.dp, vertical = 8.dp),
                            color = if (selected) DarkBackground else ChalkWhite, fontSize = 12.sp,
                        )
                    }
                }
            }
        }
    }

    // Editor dialog (add or edit).
    if (adding || editing != null) {
        // Shown while either flag is set. Cancel, save and delete all reset both flags, so the
        // dialog closes whichever way it ends.
        ClassEditorDialog(
            session = editing,
            selectableDays = selectableDays,
            initialDay = selectedDay,
            dayNames = dayNames,
            schoolWindow = viewModel::schoolWindow,
            str = ::str,
            onCancel = { adding = false; editing = null },
            onSave = { draft, days ->
                if (editing != null) {
                    // The `!!` is needed because `editing` is a delegated var whose smart cast the
                    // compiler will not allow. The null check above makes it non-null here.
                    viewModel.updateClass(editing!!.id, draft)
                } else {
                    // `days` is used only when adding. An edit keeps the session's id and passes
                    // just the draft.
                    viewModel.addClass(draft, days)
                }
                adding = false; editing = null
            },
            onDelete = editing?.let { s -> { viewModel.removeClass(s); adding = false; editing = null } },
            error = rejection?.let { errorText(it.reason, ::str, it.dayOfWeek, dayNames) },
        )
    }

    // Confirm dialog for a conflicting save.
    conflictFor?.let { summary ->
        AlertDialog(
            onDismissRequest = { viewModel.clearRejection(); conflictFor = null },
            title = { Text(str("conflict_title")) },
            text = { Text(str("conflict_text")) },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.confirmSave(summary)
                    conflictFor = null
                }) { Text(str("conflict_save")) }
            },
            dismissButton = {
                TextButton(onClick = { viewModel.clearRejection(); conflictFor = null }) { Text(str("btn_cancel")) }
            },
        )
    }
}
