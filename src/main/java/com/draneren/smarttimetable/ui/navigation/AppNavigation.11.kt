package com.draneren.smarttimetable.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import com.draneren.smarttimetable.ui.screens.academics.AcademicsScreen
import com.draneren.smarttimetable.ui.screens.chores.ChoresScreen
import com.draneren.smarttimetable.ui.screens.focus.FocusTimerScreen
import com.draneren.smarttimetable.ui.screens.settings.SettingsScreen
import com.draneren.smarttimetable.ui.viewmodel.AuthViewModel

@Composable
fun AnimatedContentScope.ChoresRoute(
    navController: NavHostController,
    pendingUnlockRoute: MutableState<String?>,
    backStack: NavBackStackEntry,
) {
    // A missing profileId argument becomes an empty string rather than null, so ChoresScreen
    // always gets a non-null id.
    val pid = backStack.arguments?.getString("profileId") ?: ""
    // The compose flag defaults to false when absent, so the screen opens without the task
    // composer.
    val compose = backStack.arguments?.getBoolean("compose") ?: false
    ChoresScreen(
        profileId = pid,
        onBack = { navController.popBackStack() },
        onNavigateToTasks = {
            navController.navigate("tasks/$pid") {
                // Removes the chores entry itself from the back stack, so back from tasks skips
                // chores; the pattern must match the chores route string exactly or nothing is
                // popped.
                popUpTo("chores/{profileId}?compose={compose}") { inclusive = true }
                // Reuses an existing top tasks entry for this profile instead of stacking a
                // duplicate.
                launchSingleTop = true
            }
        },
        onNavigateToAddTask = {
            navController.navigate("tasks/$pid?compose=true")
        },
        onNavigateToAddAppointment = {
            navController.navigate("appointments/$pid?compose=true")
        },
        onRequestUnlock = { kind -> requestUnlockForAdd(navController, pendingUnlockRoute, kind, pid) },
        initialComposeTask = compose,
    )
}

@Composable
fun AnimatedContentScope.AcademicsRoute(navController: NavHostController, backStack: NavBackStackEntry) {
    // A missing profileId argument becomes an empty string, matching the chores route.
    val pid = backStack.arguments?.getString("profileId") ?: ""
    AcademicsScreen(
        profileId = pid,
        onBack = { navController.popBackStack() },
    )
}

/**
 * The back stack entry is accepted to match the route signature but is not read.
 */
@Composable
@Suppress("UNUSED_PARAMETER")
fun AnimatedContentScope.FocusTimerRoute(navController: NavHostController, it: NavBackStackEntry) {
    FocusTimerScreen(onBack = { navController.popBackStack() })
}

@Composable
fun AnimatedContentScope.SettingsRoute(navController: NavHostController, authViewModel: AuthViewModel, it: NavBackStackEntry) {
    SettingsScreen(
        onBack = { navController.popBackStack() },
        onNavigateToPinSetup = { navController.navigate("pin_setup") },
        onNavigateToAbout = { navController.navigate("about") },
        onNavigateToHelp = { navController.navigate("help_tutorials") },
        onNavigateToParentPortal = { navController.navigate("parent_portal") },
        onSignOut = { authViewModel.signOut() },
    )
}

private fun NavArgumentBuilder.stringArgumentType() {
    type = NavType.StringType
}
