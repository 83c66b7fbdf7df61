package com.draneren.smarttimetable.ui.navigation

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.draneren.smarttimetable.ui.screens.templates.TemplatesScreen
import com.draneren.smarttimetable.ui.screens.weekly.WeeklyScreen
import com.draneren.smarttimetable.ui.screens.weekly.WeeklyViewModel

private fun NavGraphBuilder.weeklyRoute(
    nav: Pair<NavHostController, MutableState<String?>>,
    currentProfileId: MutableState<String>,
    editUnlocked: State<Boolean>
) {
    val (navController, pendingUnlockRoute) = nav
        composable(
            route     = "weekly/{profileId}",
            arguments = listOf(navArgument("profileId") { type = NavType.StringType })
        ) { entry ->
            val profileId = entry.arguments?.getString("profileId") ?: ""
            // Runs on every recomposition of this destination, keeping the shared current profile
            // in step with the route argument; a missing argument stores an empty string.
            currentProfileId.value = profileId
            // Keying the ViewModel by profileId gives each profile its own WeeklyViewModel, so
            // switching profiles never reuses another profile's weekly state.
            val weeklyVm: WeeklyViewModel = viewModel(key = profileId)
            val navToDaily            = remember(navController, profileId) {
                { day: Int -> navController.navigate("daily/$profileId/$day") }
            }
            // Edit-guarded: only navigate to Add screen if currently unlocked, otherwise ask for the PIN first
            val navToAddActivity = remember(weeklyVm, editUnlocked, navController, profileId) {
                {
                    // The day is read when the lambda runs, not when it is remembered, so the Add
                    // screen opens on the day selected at click time.
                    val selectedDay = weeklyVm.selectedDay.value
                    if (isEditUnlocked(editUnlocked)) navController.navigate("add_activity/$profileId/$selectedDay")
                    else { pendingUnlockRoute.value = "add_activity/$profileId/$selectedDay"; navController.navigate("pin_entry") }
                }
            }
            // Settings always goes through PIN entry, with "settings" stored as the route to open
            // after a successful unlock.
            val navToSettings         = remember(navController) {
                { pendingUnlockRoute.value = "settings"; navController.navigate("pin_entry") }
            }
            // Clearing the pending route before PIN entry means no stored destination is left to
            // follow the unlock, unlike navToSettings.
            val navToSettingsDirect   = remember(navController) {
                { pendingUnlockRoute.value = null; navController.navigate("pin_entry") }
            }
            val navToTemplates        = remember(navController, profileId) {
                { navController.navigate("templates/$profileId") }
            }
            val navToStats            = remember(navController, profileId) {
                { navController.navigate("stats/$profileId") }
            }
            val navToAcademics        = remember(navController, profileId) {
                { navController.navigate("academics/$profileId") }
            }
            // Same guard as Add activity: when locked, the school setup route is stored and the
            // PIN screen is shown first.
            val navToSchoolSetup      = remember(editUnlocked, navController, profileId) {
                {
                    if (isEditUnlocked(editUnlocked)) navController.navigate("school_setup/$profileId")
                    else {
                        pendingUnlockRoute.value = "school_setup/$profileId"
                        navController.navigate("pin_entry")
                    }
                }
            }
            // The day travels as a query parameter, e.g. "class_timetable/p1?day=3", while
            // profileId stays a path segment.
            val navToClassTimetable   = remember(navController, profileId) {
                { day: Int -> navController.navigate("class_timetable/$profileId?day=$day") }
            }
            val navToAppointments     = remember(navController, profileId) {
                { navController.navigate("appointments/$profileId") }
            }

            WeeklyScreen(
                profileId               = profileId,
                viewModel               = weeklyVm,
                onNavigateToDaily       = navToDaily,
                onNavigateToAddActivity = navToAddActivity,
                onNavigateToSettings        = navToSettings,
                onNavigateToSettingsDirect  = navToSettingsDirect,
                onNavigateToTemplates   = navToTemplates,
                onNavigateToStats       = navToStats,
                onNavigateToAcademics   = navToAcademics,
                onNavigateToSchoolSetup = navToSchoolSetup,
                onNavigateToClassTimetable = navToClassTimetable,
                onNavigateToAppointments   = navToAppointments
            )
        }
}

/**
 * Used as the navArgument builder so the templates route declares profileId as a string, matching
 * the weekly route.
 */
private fun stringArgumentType(builder: NavArgumentBuilder) {
    builder.type = NavType.StringType
}

private fun NavGraphBuilder.templatesRoute(
    nav: Pair<NavHostController, MutableState<String?>>
) {
    val (navController, _) = nav
        composable(
            route     = "templates/{profileId}",
            arguments = listOf(navArgument("profileId", ::stringArgumentType))
        ) { entry ->
            val pid = entry.arguments?.getString("profileId") ?: ""
            // The back and home callbacks are remembered per navController so TemplatesScreen
            // receives stable lambdas across recompositions.
            TemplatesScreen(
                profileId = pid,
                onBackClick = remember(navController) { { templatesBackAction(navController) } },
                onGoHome    = remember(navController) { { templatesAltAction(navController) } }
            )
        }
}
