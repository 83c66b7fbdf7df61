/*
 * Builds a six-page horizontal pager with Skip above it, page dots below and Previous/Next buttons
 * at the bottom, all driven by the pager's current page. The page index selects an accent colour,
 * an icon and a string-key prefix from three parallel lists, so each must hold PAGE_COUNT entries
 * in page order. OnboardingPage turns an index into a title, a description and a page-specific
 * block assembled from FeatureRow, Steps and NoteCard. Every text is looked up through the local
 * str function, so the walkthrough follows the language collected from the preferences store.
 * Button navigation goes through goTo, which respects the reduce-motion setting, while swiping
 * moves the pager directly.
 */
package com.draneren.smarttimetable.ui.screens.onboarding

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
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.draneren.smarttimetable.data.local.PreferencesStore
import com.draneren.smarttimetable.ui.anim.LocalReduceMotion
import com.draneren.smarttimetable.util.StringResources
import kotlinx.coroutines.launch

/** Number of walkthrough pages; the last one carries "Get Started". */
private const val PAGE_COUNT = 6

/**
 * First-run walkthrough, also used to replay it: welcome, create a profile, add activities,
 * the parent lock, settings and "ready". Skip and Get Started both call [onComplete]; marking
 * onboarding done is the caller's job.
 */
@Composable
fun OnboardingScreen(
    onComplete: () -> Unit = {},
) {
    val context = LocalContext.current
    val prefs = remember { PreferencesStore.getInstance(context) }
    val language by prefs.language.collectAsState()
    val isDarkMode by prefs.darkMode.collectAsState()
    // Read from a composition local, so goTo sees whatever value the surrounding tree provides.
    val reduceMotion = LocalReduceMotion.current

    fun str(key: String): String = StringResources.get(language, key)

    // The count is supplied as a lambda, as the pager API requires; it is fixed at PAGE_COUNT
    // here.
    val pagerState = rememberPagerState(pageCount = { PAGE_COUNT })
    val scope = rememberCoroutineScope()
    // Read from pager state, so the dots, accent and buttons follow swipes as well as button taps.
    val page = pagerState.currentPage
    // With six pages the last index is 5.
    val isLast = page == PAGE_COUNT - 1
    // Indexed by page, so pageColors needs an entry for every page index.
    val accent = pageColors[page]

    // The scroll calls suspend, so each navigation is launched in the composition's scope.
    fun goTo(target: Int) {
        scope.launch {
            // Reduced motion jumps straight to the page instead of sliding.
            if (reduceMotion) pagerState.scrollToPage(target) else pagerState.animateScrollToPage(target)
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
    ) {
        // Skip is hidden on the last page, where Get Started does the same.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.End,
        ) {
            // The 48.dp spacer stands in for the button's height so the pager below keeps its
            // position when Skip disappears.
            if (!isLast) {
                TextButton(onClick = onComplete) { Text(str("onboarding_skip"), color = Color.Gray) }
            } else {
                Spacer(Modifier.height(48.dp))
            }
        }

        // weight(1f) gives the pager the height between the top row and the dots; each page
        // scrolls vertically when its content is taller than that.
        HorizontalPager(
            state = pagerState,
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
        ) { index ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // ::str passes the local lookup, so page texts use the language of this
                // composition.
                OnboardingPage(index, ::str, isDarkMode)
            }
        }

        // Page dots
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 12.dp),
            horizontalArrangement = Arrangement.Center,
        ) {
            // One dot per page; the current one is larger and takes the page's accent, the others
            // stay light grey.
            repeat(PAGE_COUNT) { i ->
                Box(
                    modifier = Modifier
                        .padding(horizontal = 4.dp)
                        .size(if (i == page) 10.dp else 8.dp)
                        .clip(CircleShape)
                        .background(if (i == page) accent else Color.LightGray),
                )
            }
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp, vertical = 16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Previous is absent on the first page.
            if (page > 0) {
                TextButton(onClick = { goTo(page - 1) }) { Text(str("onboarding_previous")) }
            } else {
                // With SpaceBetween a lone child sits at the start, so this 1.dp spacer keeps Next
                // pushed to the end.
                Spacer(Modifier.width(1.dp))
            }
            // On the last page the same button finishes via onComplete instead of advancing, and
            // its colour follows the page accent.
            Button(
                onClick = { if (isLast) onComplete() else goTo(page + 1) },
                colors = ButtonDefaults.buttonColors(containerColor = accent),
                shape = RoundedCornerShape(12.dp),
            ) {
                Text(
                    if (isLast) str("onboarding_get_started") else str("onboarding_next"),
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

/**
 * Accent per page, indexed by page number; its size must equal PAGE_COUNT.
 */
private val pageColors = listOf(
    Color(0xFF42A5F5), Color(0xFF66BB6A), Color(0xFFFF9800),
    Color(0xFFAB47BC), Color(0xFF5C6BC0), Color(0xFF26A69A),
)

/**
 * Icon per page, in the same order as pageColors.
 */
private val pageIcons = listOf("📅", "👧", "📝", "🔒", "⚙️", "🎉")

/** The content of one page: icon, title, description and the page's own list. */
@Composable
private fun OnboardingPage(index: Int, str: (String) -> String, isDarkMode: Boolean) {
    // Shares the index with the pager, so the page and its dot get the same accent.
    val accent = pageColors[index]
    val bodyColor = Color(if (isDarkMode) 0xFFBBBBBB else 0xFF555555)
    // Prefix used to build string keys; index 3 gives onboarding_pin_title and
    // onboarding_pin_description.
    val prefix = listOf("welcome", "profile", "activity", "pin", "settings", "ready")[index]

    Spacer(Modifier.height(16.dp))
    Box(
        modifier = Modifier
            .size(96.dp)
            .clip(CircleShape)
            .background(accent.copy(alpha = 0.15f)),
        contentAlignment = Alignment.Center,
    ) {
        Text(pageIcons[index], fontSize = 44.sp)
    }
    Spacer(Modifier.height(20.dp))
    Text(
        str("onboarding_${prefix}_title"),
        fontSize = 24.sp,
        fontWeight = FontWeight.Bold,
        color = accent,
        textAlign = TextAlign.Center,
    )
    Spacer(Modifier.height(10.dp))
    Text(
        str("onboarding_${prefix}_description"),
        fontSize = 15.sp,
        lineHeight = 21.sp,
        color = bodyColor,
        textAlign = TextAlign.Center,
    )
    Spacer(Modifier.height(20.dp))

    // Indexes 0 to 4 have their own blocks; every other index, in practice the last page, falls to
    // else.
    when (index) {
        0 -> {
            FeatureRow("⚡", str("onboarding_feature_simple_setup"), str("onboarding_feature_simple_setup_desc"), accent)
            FeatureRow("🔔", str("onboarding_feature_reminders"), str("onboarding_feature_reminders_desc"), accent)
            FeatureRow("🛡️", str("onboarding_feature_control"), str("onboarding_feature_control_desc"), accent)
            Spacer(Modifier.height(12.dp))
            // Diagnostics are on by default, so the first page says so and how to turn them off.
            NoteCard(
                title = str("onboarding_diagnostics_title"),
                body = str("onboarding_diagnostics_description") + "\n" + str("onboarding_diagnostics_optout"),
                accent = accent,
            )
        }
        // Builds keys onboarding_profile_step1 to onboarding_profile_step4, shown in that order.
        1 -> Steps((1..4).map { str("onboarding_profile_step$it") }, accent)
        // Five activity steps, keys onboarding_activity_step1 to onboarding_activity_step5.
        2 -> Steps((1..5).map { str("onboarding_activity_step$it") }, accent)
        3 -> {
            Steps((1..4).map { str("onboarding_pin_step$it") }, accent)
            Spacer(Modifier.height(12.dp))
            // Passing a null title makes NoteCard show the body alone.
            NoteCard(title = null, body = str("onboarding_pin_note"), accent = accent)
        }
        4 -> {
            FeatureRow("🌙", str("onboarding_feature_dark_mode"), str("onboarding_feature_dark_mode_desc"), accent)
            FeatureRow("🧒", str("onboarding_feature_kid_mode"), str("onboarding_feature_kid_mode_desc"), accent)
            FeatureRow("🔔", str("onboarding_feature_notifications"), str("onboarding_feature_notifications_desc"), accent)
            FeatureRow("💾", str("onboarding_feature_backup"), str("onboarding_feature_backup_desc"), accent)
        }
        else -> {
            // The last page offers two pointers and a closing call to action instead of steps.
            FeatureRow("👉", str("onboarding_next_step"), str("onboarding_next_step_desc"), accent)
            FeatureRow("❓", str("onboarding_need_help"), str("onboarding_need_help_desc"), accent)
            Spacer(Modifier.height(12.dp))
            Text(
                str("onboarding_ready_cta"),
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                color = accent,
                textAlign = TextAlign.Center,
            )
        }
    }
    Spacer(Modifier.height(16.dp))
}

@Composable
private fun FeatureRow(icon: String, title: String, description: String, accent: Color) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = accent.copy(alpha = 0.08f)),
    ) {
        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(icon, fontSize = 24.sp)
            Spacer(Modifier.width(12.dp))
            Column {
                Text(title, fontWeight = FontWeight.Bold, fontSize = 15.sp)
                Text(description, fontSize = 13.sp, color = Color.Gray)
            }
        }
    }
}

@Composable
private fun Steps(steps: List<String>, accent: Color) {
    // Numbers are shown from 1, so the first step is labelled 1 although its index is 0.
    steps.forEachIndexed { i, step ->
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 5.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(28.dp)
                    .clip(CircleShape)
                    .background(accent),
                contentAlignment = Alignment.Center,
            ) {
                Text("${i + 1}", color = Color.White, fontWeight = FontWeight.Bold, fontSize = 13.sp)
            }
            Spacer(Modifier.width(12.dp))
            Text(step, fontSize = 14.sp)
        }
    }
}

@Composable
private fun NoteCard(title: String?, body: String, accent: Color) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = accent.copy(alpha = 0.12f)),
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            // Title and its gap appear only when a title is given.
            if (title != null) {
                Text(title, fontWeight = FontWeight.Bold, fontSize = 14.sp)
                Spacer(Modifier.height(4.dp))
            }
            Text(body, fontSize = 13.sp, lineHeight = 18.sp)
        }
    }
}
