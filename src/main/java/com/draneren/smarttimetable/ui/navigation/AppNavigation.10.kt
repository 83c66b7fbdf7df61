package com.draneren.smarttimetable.ui.navigation

import androidx.compose.runtime.MutableState
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.draneren.smarttimetable.ui.screens.appointments.AppointmentsScreen
import com.draneren.smarttimetable.ui.screens.appointments.AppointmentsViewModel
import com.draneren.smarttimetable.ui.screens.tasks.TasksScreen

/**
 * The compose flag is an optional query argument, so "appointments/{id}" alone still matches and
 * the flag falls back to false.
 */
private const val APPOINTMENTS       = "appointments/{profileId}?compose={compose}"

/**
 * A missing profileId becomes the empty string and is passed on as is.
 */
private fun NavGraphBuilder.appointmentsDestination(
    navController: NavHostController,
    pendingUnlockRouteDelegate: MutableState<String?>,
) {
    composable(
        route     = APPOINTMENTS,
        arguments = listOf(
            navArgument("profileId") { type = NavType.StringType },
            navArgument("compose")   { type = NavType.BoolType; defaultValue = false },
        ),
    ) { backStackEntry ->
        val profileId = backStackEntry.arguments?.getString("profileId") ?: ""
        // The declared default of false already fills the flag; the elvis only covers a missing
        // arguments bundle.
        val openComposeDefault = backStackEntry.arguments?.getBoolean("compose") ?: false

        // Keyed by profile so each profile gets its own view model instance.
        val appointmentsViewModel: AppointmentsViewModel = viewModel(key = profileId)

        // Both add buttons open their target screen with compose=true, so it starts in compose
        // mode; the unlock request goes through the shared pending-route state.
        AppointmentsScreen(
            profileId               = profileId,
            viewModel               = appointmentsViewModel,
            onBackClick             = { navController.popBackStack() },
            onNavigateToTasks       = { navController.navigate("tasks/$profileId?compose=true") },
            onNavigateToChores      = { navController.navigate("chores/$profileId?compose=true") },
            onRequestUnlockForAdd   = { kind ->
                requestUnlockForAdd(navController, pendingUnlockRouteDelegate, kind, profileId)
            },
            openComposeDefault      = openComposeDefault,
        )
    }
}

private const val TASKS = "tasks/{profileId}?compose={compose}"

private fun NavGraphBuilder.tasksDestination(
    navController: NavHostController,
    pendingUnlockRouteDelegate: MutableState<String?>,
) {
    composable(
        route = TASKS,
        arguments = listOf(
            navArgument("profileId") { type = NavType.StringType },
            navArgument("compose")   { type = NavType.BoolType; defaultValue = false },
        ),
    ) { backStackEntry ->
        val profileId = backStackEntry.arguments?.getString("profileId") ?: ""
        val openComposeDefault = backStackEntry.arguments?.getBoolean("compose") ?: false

        TasksScreen(
            profileId             = profileId,
            onBackClick           = { navController.popBackStack() },
            onNavigateToChores    = {
                // Replace the tasks screen with chores instead of stacking on top of it.
                navController.navigate("chores/$profileId") {
                    // Matches the tasks route pattern, so the tasks entry itself is removed from
                    // the back stack along with anything above it; back from chores skips tasks.
                    popUpTo(TASKS) { inclusive = true }
                    // Keeps a second chores entry off the top if this fires again while chores is
                    // already showing.
                    launchSingleTop = true
                }
            },
            onNavigateToTasks        = { navController.navigate("chores/$profileId?compose=true") },
            onNavigateToAppointments = { navController.navigate("appointments/$profileId?compose=true") },
            onRequestUnlockForAdd    = { kind ->
                requestUnlockForAdd(navController, pendingUnlockRouteDelegate, kind, profileId)
            },
            openComposeDefault    = openComposeDefault,
        )
    }
}
