/*
 * Sets up the app's navigation graph, starting at onboarding and leading to the parent dashboard,
 * with some dashboard actions sent through a PIN screen when editing is locked. AppNavigation
 * keeps remembered state that the destination lambdas share: the route waiting for unlock, the
 * last profile picked, and whether the kid-mode redirect has already run. Two preference flows are
 * collected as Compose state, starting from the store's current values. The dashboard callbacks
 * read those flags when they fire, so each tap uses the value at that moment.
 */
package com.draneren.smarttimetable.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.draneren.smarttimetable.data.local.PreferencesStore
import com.draneren.smarttimetable.ui.screens.dashboard.ParentDashboardScreen
import com.draneren.smarttimetable.ui.screens.onboarding.OnboardingScreen
import kotlinx.coroutines.flow.map

@Composable
fun AppNavigation(
    prefs: PreferencesStore
) {
    // Remembered so the same controller survives recomposition; every navigate and popBackStack in
    // the graph goes through it.
    val navController = rememberNavController()

    // When edit is locked, stores the route the user wanted before PIN entry.
    var pendingUnlockRoute by remember { mutableStateOf<String?>(null) }

    // Tracks the last profile the user navigated to.
    var currentProfileId by remember { mutableStateOf("default") }

    // Whether the dashboard has already redirected to the kid home screen.
    var kidHomeRedirectDone by remember { mutableStateOf(false) }

    // Reactive kid-mode flag.
    val kidMode by remember(prefs) {
        // The identity map leaves the values unchanged. Keying remember on prefs keeps one flow
        // across recompositions, so collection does not restart, while a different store instance
        // builds a new one.
        prefs.kidModeEnabledFlow
            .map { it }
    }.collectAsState(initial = prefs.isKidModeEnabled)

    // Reactive edit-unlock flag.
    val editUnlocked by remember(prefs) {
        // Until the flow emits, the flag comes from a direct read of the store, so the first frame
        // already sees the stored value.
        prefs.isEditModeUnlockedFlow
            .map { it }
    }.collectAsState(initial = prefs.isEditModeUnlocked)

    // Routes are plain strings, and per-profile routes put the profile id in a path segment, e.g.
    // weekly/p1.
    NavHost(
        navController = navController,
        startDestination = "onboarding"
    ) {
        // ── Onboarding ────────────────────────────────────────────────────
        composable("onboarding") {
            // Completion is stored before navigating. The inclusive popUpTo removes onboarding, so
            // Back from the dashboard does not show it again.
            OnboardingScreen(
                onComplete = {
                    prefs.markOnboardingComplete()
                    navController.navigate("dashboard") {
                        // Clear onboarding from back stack
                        popUpTo("onboarding") { inclusive = true }
                    }
                }
            )
        }

        // ── Onboarding replay ─────────────────────────────────────────────
        composable("onboarding_replay") {
            // Finishing returns to the previous screen.
            OnboardingScreen(
                onComplete = {
                    navController.popBackStack()
                }
            )
        }

        // ── Parent Dashboard ──────────────────────────────────────────────
        composable("dashboard") {
            // Evaluated once, so later changes of the flags do not re-trigger the redirect.
            val shouldRedirectToKidHome = remember {
                // With no keys, the result is fixed for the life of this back-stack entry. For
                // example, kidMode true and no earlier redirect gives true, while either flag
                // failing gives the parent screen.
                kidMode && !kidHomeRedirectDone
            }
            if (shouldRedirectToKidHome) {
                // Kid mode is active: leave the dashboard for the kid home screen
                // of the current profile.
                LaunchedEffect(Unit) {
                    // Set before navigating so a later dashboard entry in this composition shows
                    // the parent screen instead of redirecting again.
                    kidHomeRedirectDone = true
                    // The target profile is "default" unless the user opened a per-profile screen
                    // from the dashboard earlier.
                    navController.navigate(NavRoutes.kidHome(currentProfileId)) {
                        // Dropping the dashboard means Back from kid home does not reveal the
                        // parent screen.
                        popUpTo("dashboard") { inclusive = true }
                    }
                }
            } else {
                // Each per-profile callback saves profileId first, so a later kid-mode redirect
                // goes to that profile.
                ParentDashboardScreen(
                    onNavigateToProfiles = {
                        navController.navigate("profiles")
                    },
                    onNavigateToSettings = {
                        if (editUnlocked) {
                            navController.navigate("settings")
                        } else {
                            // The intended route is recorded, then pin_entry opens on top of the
                            // dashboard, which stays on the back stack.
                            pendingUnlockRoute = "settings"
                            navController.navigate("pin_entry")
                        }
                    },
                    onNavigateToHelp = {
                        navController.navigate("help_tutorials")
                    },
                    onNavigateToWeekly = { profileId ->
                        currentProfileId = profileId
                        navController.navigate("weekly/$profileId")
                    },
                    onNavigateToTasks = { profileId ->
                        currentProfileId = profileId
                        navController.navigate("tasks/$profileId")
                    },
                    onNavigateToChores = { profileId ->
                        currentProfileId = profileId
                        navController.navigate("chores/$profileId")
                    },
                    onNavigateToStats = { profileId ->
                        currentProfileId = profileId
                        navController.navigate("stats/$profileId")
                    },
                    onNavigateToAddActivity = { profileId ->
                        currentProfileId = profileId
                        // Opens add_activity for today's day of week (MON=1..SUN=7).
                        val today = run {
                            // Uses the device's default time zone and locale, and only the weekday
                            // is read.
                            val cal = java.util.Calendar.getInstance()
                            val javaDow = cal.get(java.util.Calendar.DAY_OF_WEEK) // SUN=1..SAT=7
                            // Sunday gives 1, which maps to 7. Wednesday gives 4, which maps to 3.
                            if (javaDow == java.util.Calendar.SUNDAY) 7 else javaDow - 1
                        }
                        if (editUnlocked) {
                            navController.navigate("add_activity/$profileId/$today")
                        } else {
                            // The saved route keeps the profile id and weekday computed at tap
                            // time, e.g. add_activity/p1/3.
                            pendingUnlockRoute = "add_activity/$profileId/$today"
                            navController.navigate("pin_entry")
                        }
                    }
                )
            }
        }

    }
}
