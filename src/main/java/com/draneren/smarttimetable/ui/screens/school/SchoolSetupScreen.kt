/*
 * Draws a screen for setting up a school week: the user picks which days of the week are school
 * days, then sets a start and end time for each chosen day. All state comes from
 * SchoolSetupViewModel through two flows, schoolSetup (the chosen days and their times) and
 * selectedDay (the day being edited); every tap calls back into the view model, and the screen
 * redraws from the updated flows. Day numbers run 1 to 7 and index the Monday-first name lists.
 * Dark mode and language are read from PreferencesStore, and the labels are looked up through
 * StringResources.
 */
package com.draneren.smarttimetable.ui.screens.school

import android.app.TimePickerDialog
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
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
import com.draneren.smarttimetable.ui.composables.ScreenHeader
import com.draneren.smarttimetable.ui.icons.ScreenIconSlot
import com.draneren.smarttimetable.ui.theme.DarkSurfaceElevated
import com.draneren.smarttimetable.util.StringResources
import java.util.Locale

/**
 * Takes an optional profileId; when it is non-empty, the view model loads that profile before
 * editing starts. onDone is used both for the header back action and after saving, and
 * onOpenClasses is passed straight to the classes button.
 */
@Composable
fun SchoolSetupScreen(
    profileId: String = "",
    viewModel: SchoolSetupViewModel = viewModel(),
    onDone: () -> Unit = {},
    onOpenClasses: () -> Unit = {}
) {
    // Keying the effect on profileId runs the load once per distinct id, not on every
    // recomposition; an empty id skips loading and keeps whatever setup the view model already
    // holds.
    LaunchedEffect(profileId) {
        if (profileId.isNotEmpty()) {
            viewModel.loadProfileById(profileId)
        }
    }

    val schoolSetup by viewModel.schoolSetup.collectAsState()
    val selectedDay by viewModel.selectedDay.collectAsState()
    val context = LocalContext.current
    // remember keeps the store instance from being fetched again on each recomposition.
    val prefs = remember { PreferencesStore.getInstance(context) }
    val isDarkMode by prefs.darkMode.collectAsState()
    val language by prefs.language.collectAsState()

    // Reads the language value from the current recomposition, so a change in prefs.language
    // recomposes the screen and every label is looked up again.
    fun str(key: String): String = StringResources.get(language, key)

    // Index 0 is Monday. A day number n maps to dayNames[n - 1], so every stored day number must
    // lie in 1..7 for the lookups below.
    val dayNames = listOf(
        str("day_mon"), str("day_tue"), str("day_wed"),
        str("day_thu"), str("day_fri"), str("day_sat"),
        str("day_sun")
    )
    val dayFullNames = listOf(
        str("day_monday"), str("day_tuesday"), str("day_wednesday"),
        str("day_thursday"), str("day_friday"), str("day_saturday"),
        str("day_sunday")
    )

    Column(modifier = Modifier.fillMaxSize()) {
        ScreenHeader(
            title = str("school_title"),
            onBack = onDone,
            isDarkMode = isDarkMode,
            userName = str("header_parent"),
            slot = ScreenIconSlot.SCHOOL_SETUP
        )

        // weight(1f) gives this scrolling area whatever height is left below the header inside the
        // full-size outer Column.
        Column(
        modifier = Modifier
            .weight(1f)
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(modifier = Modifier.height(12.dp))

        Text(
            str("school_days_label"),
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold
        )
        Spacer(modifier = Modifier.height(8.dp))

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // All seven days are always shown as toggles. A chip is highlighted when its number is
            // in schoolDays, and tapping it adds or removes that number through toggleSchoolDay.
            dayNames.forEachIndexed { index, name ->
                val dayNum = index + 1
                val isSelected = schoolSetup.schoolDays.contains(dayNum)
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(12.dp))
                        .background(if (isSelected) Color(0xFF42A5F5) else Color(0xFFE0E0E0))
                        .clickable { viewModel.toggleSchoolDay(dayNum) }
                        .padding(vertical = 12.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        name,
                        fontSize = 13.sp,
                        color = if (isSelected) Color.White else Color.DarkGray,
                        fontWeight = FontWeight.Medium
                    )
                }
            }
        }

        Spacer(modifier = Modifier.height(16.dp))

        // The hours editor and the summary appear only after at least one school day is chosen.
        if (schoolSetup.schoolDays.isNotEmpty()) {
            Text(
                str("school_set_hours"),
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold
            )
            Spacer(modifier = Modifier.height(8.dp))

            Text(
                str("school_tap_to_edit"),
                fontSize = 14.sp,
                color = Color.Gray
            )

            Spacer(modifier = Modifier.height(8.dp))

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Only the chosen days get a chip here, in the order in which schoolDays iterates
                // them; the one equal to selectedDay is drawn darker and bold.
                schoolSetup.schoolDays.forEach { dayNum ->
                    val isSelected = dayNum == selectedDay
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(12.dp))
                            .background(if (isSelected) Color(0xFF1E88E5) else Color(0xFFBBDEFB))
                            .clickable { viewModel.selectDay(dayNum) }
                            .padding(vertical = 10.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            dayNames[dayNum - 1],
                            fontSize = 13.sp,
                            color = if (isSelected) Color.White else Color(0xFF1565C0),
                            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium
                        )
                    }
                }
            }

            Spacer(modifier = Modifier.height(12.dp))

            // selectedDay may not be a school day, for example right after that day was toggled
            // off. In that case no editor card is drawn until another chip or summary row is
            // tapped.
            if (schoolSetup.schoolDays.contains(selectedDay)) {
                val time = schoolSetup.getTimeForDay(selectedDay)

                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    colors = CardDefaults.cardColors(containerColor = if (isDarkMode) DarkSurfaceElevated else Color(0xFFF5F5F5))
                ) {
                    Column(modifier = Modifier.fillMaxWidth().padding(20.dp)) {
                        Text(
                            dayFullNames[selectedDay - 1],
                            fontSize = 20.sp, color = Color(0xFF1E88E5), fontWeight = FontWeight.Bold
                        )
                        Spacer(modifier = Modifier.height(16.dp))

                        Text(str("school_start_time"), fontSize = 16.sp, color = if (isDarkMode) Color(0xFFDDDDDD) else Color(0xFF333333), fontWeight = FontWeight.SemiBold)
                        Spacer(modifier = Modifier.height(8.dp))
                        // The dialog opens at the day's current start time in 24-hour mode (the
                        // last argument, true). Its callback passes the selectedDay captured when
                        // the button was composed, so the new time goes to the day shown in this
                        // card.
                        TimeButton(
                            hour = time.startHour,
                            minute = time.startMinute,
                            isDarkMode = isDarkMode,
                            onClick = {
                                TimePickerDialog(context,
                                    { _, h, m -> viewModel.updateStartTime(selectedDay, h, m) },
                                    time.startHour, time.startMinute, true).show()
                            }
                        )

                        Spacer(modifier = Modifier.height(16.dp))

                        Text(str("school_end_time"), fontSize = 16.sp, color = if (isDarkMode) Color(0xFFDDDDDD) else Color(0xFF333333), fontWeight = FontWeight.SemiBold)
                        Spacer(modifier = Modifier.height(8.dp))
                        // Works like the start button, but writes through updateEndTime. Nothing
                        // here checks that the end time comes after the start time.
                        TimeButton(
                            hour = time.endHour,
                            minute = time.endMinute,
                            isDarkMode = isDarkMode,
                            onClick = {
                                TimePickerDialog(context,
                                    { _, h, m -> viewModel.updateEndTime(selectedDay, h, m) },
                                    time.endHour, time.endMinute, true).show()
                            }
                        )
                    }
                }
            }

            Spacer(modifier = Modifier.height(16.dp))

            Text(
                str("school_summary"),
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold
            )
            Spacer(modifier = Modifier.height(8.dp))

            // Each summary row shows one school day with its times. Tapping a row selects that
            // day, the same as tapping its chip above.
            schoolSetup.schoolDays.forEach { dayNum ->
                val t = schoolSetup.getTimeForDay(dayNum)
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 3.dp)
                        .clickable { viewModel.selectDay(dayNum) },
                    shape = RoundedCornerShape(10.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = if (isDarkMode) {
                            // In dark mode the selected row gets its own colour and the others use
                            // the shared elevated surface. The light-mode branch below mirrors
                            // this with lighter colours.
                            if (dayNum == selectedDay) Color(0xFF263238) else DarkSurfaceElevated
                        } else {
                            if (dayNum == selectedDay) Color(0xFFE3F2FD) else Color(0xFFFAFAFA)
                        }
                    )
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 12.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(dayFullNames[dayNum - 1], fontSize = 15.sp, color = if (isDarkMode) Color(0xFFDDDDDD) else Color(0xFF333333), fontWeight = FontWeight.SemiBold)
                        // Locale.ROOT keeps ASCII digits whatever the device locale. For example,
                        // 8, 5, 14, 30 gives "08:05 – 14:30".
                        Text(
                            "%02d:%02d – %02d:%02d".format(
                                Locale.ROOT, t.startHour, t.startMinute, t.endHour, t.endMinute
                            ),
                            fontSize = 15.sp,
                            color = Color(0xFF1E88E5),
                            fontWeight = FontWeight.Medium
                        )
                    }
                }
            }
        }

        // This spacer and the buttons below sit outside the schoolDays check, so opening classes
        // and saving are offered even when no day is chosen.
        Spacer(modifier = Modifier.height(12.dp))

        // Class entry point
        OutlinedButton(
            onClick = onOpenClasses,
            modifier = Modifier.fillMaxWidth().height(48.dp),
            shape = RoundedCornerShape(14.dp)
        ) {
            Text("🏫  ${str("class_entry_point")}")
        }

        // Sits between the classes button and the save button, taking up any spare height in the
        // column.
        Spacer(modifier = Modifier.weight(1f))

        Spacer(modifier = Modifier.height(24.dp))

        // saveAndGenerateBlocks is called first, and then onDone runs in the same click handler
        // straight after that call returns.
        Button(
            onClick = { viewModel.saveAndGenerateBlocks(); onDone() },
            modifier = Modifier.fillMaxWidth().height(56.dp),
            shape = RoundedCornerShape(16.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF42A5F5))
        ) {
            Text(
                str("school_save_continue"),
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
    }
}

/**
 * Shows a time as a zero-padded 24-hour string, so 7 and 0 become "07:00". Opening the picker is
 * left to the caller's onClick.
 */
@Composable
private fun TimeButton(hour: Int, minute: Int, isDarkMode: Boolean, onClick: () -> Unit) {
    val timeStr = "%02d:%02d".format(Locale.ROOT, hour, minute)
    OutlinedButton(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().height(52.dp),
        shape = RoundedCornerShape(12.dp)
    ) {
        Text(timeStr, fontSize = 24.sp, color = if (isDarkMode) Color(0xFFDDDDDD) else Color(0xFF333333), fontWeight = FontWeight.Bold)
    }
}
