package com.draneren.smarttimetable.ui.navigation

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.NavigationBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import com.draneren.smarttimetable.ui.screens.help.TutorialDetailScreen
import com.draneren.smarttimetable.ui.screens.help.TutorialListScreen
import com.draneren.smarttimetable.ui.screens.lock.PinEntryScreen
import com.draneren.smarttimetable.ui.screens.lock.PinSetupScreen
import com.draneren.smarttimetable.ui.viewmodel.AuthViewModel

/**
 * Holds route patterns, so the current route must be compared in pattern form.
 */
private val TODOS_TAB_ROUTES = setOf("tasks/{profileId}", "chores/{profileId}")

private fun navigateToOnboarding(navController: NavHostController) {
    navController.navigate("onboarding_view")
}

private fun logoutUser(authViewModel: AuthViewModel) {
    authViewModel.logout()
}

@Composable
private fun AnimatedContentScope.pinSetupDestination(
    navController: NavHostController,
    backStackEntry: NavBackStackEntry
) {
    PinSetupScreen(
        onUnlocked = { navController.popBackStack() },
        onBack     = { navController.popBackStack() }
    )
}

@Composable
private fun AnimatedContentScope.pinEntryDestination(
    navController: NavHostController,
    pendingUnlockRoute: MutableState<String?>,
    backStackEntry: NavBackStackEntry
) {
    PinEntryScreen(
        onUnlocked = {
            navController.popBackStack()
            // Resume the route the user was headed to when the lock
            // fired (if any). Cleared after one use so a future
            // unlock without an explicit nav target doesn't replay
            // a stale route.
            val target = pendingUnlockRoute.value
            pendingUnlockRoute.value = null
            if (target != null) navController.navigate(target)
        },
        onBack     = {
            pendingUnlockRoute.value = null
            navController.popBackStack()
        }
    )
}

@Composable
private fun AnimatedContentScope.tutorialListDestination(
    navController: NavHostController,
    backStackEntry: NavBackStackEntry
) {
    TutorialListScreen(
        onBack        = { navController.popBackStack() },
        onOpenTutorial = { id -> navController.navigate("help_tutorial_detail/$id") }
    )
}

private fun NavArgumentBuilder.navArgumentStringType() {
    type = NavType.StringType
}

@Composable
private fun AnimatedContentScope.tutorialDetailDestination(
    navController: NavHostController,
    backStackEntry: NavBackStackEntry
) {
    // A missing argument becomes an empty id rather than null.
    val tutorialId = backStackEntry.arguments
        ?.getString("tutorialId").orEmpty()
    TutorialDetailScreen(
        tutorialId = tutorialId,
        onBack     = { navController.popBackStack() }
    )
}

/**
 * Execute a resolved [KidBack] action.
 *
 * For [KidBack.LEAVE_APP] the action is "move the host activity's task
 * to the back" rather than letting the system finish it.
 */
private fun handleKidBack(
    kidBack: KidBack,
    context: Context,
    navController: NavHostController,
    currentProfileId: MutableState<String>
) {
    when (kidBack) {
        KidBack.LEAVE_APP -> {
            // nonRoot = true moves the task back even when this activity is not its root; the
            // activity is not finished, so its state survives. Nothing happens if no Activity is
            // found.
            findActivity(context)?.moveTaskToBack(/* nonRoot = */ true)
        }
        KidBack.GO_HOME -> {
            // popUpTo("dashboard") without inclusive keeps the dashboard on the stack and drops
            // everything above it, so the next back from the kid home sees the dashboard as
            // previous route and resolves to LEAVE_APP.
            navController.navigate(kidHomeRoute(currentProfileId.value)) {
                popUpTo("dashboard")
                // Avoids stacking a second kid home entry when it is already on top.
                launchSingleTop = true
            }
        }
        // The caller is left to perform the ordinary back handling.
        KidBack.DEFAULT -> { }
    }
}

// ── Kid-mode back policy ───────────────────────────────────────────
//
// Rules:
//   1. Not in kid mode, or the previous route isn't the dashboard →
//      let the default back stack do its job.
//   2. Kid is on the kid home route (the selected profile's weekly
//      view, or the profiles picker if none) → leave the app.
//   3. Kid is anywhere else → go back to the kid home route.

fun kidBackAction(
    kidMode: Boolean,
    previousRoute: String?,
    currentRoute: String?,
    profileId: String
): KidBack {
    if (!kidMode) return KidBack.DEFAULT
    // Kid-mode overrides apply only when the entry under the current one is the dashboard; any
    // other previous route keeps normal back-stack behaviour.
    if (previousRoute != "dashboard") return KidBack.DEFAULT

    // Back from the kid home leaves the app; from anywhere else it
    // returns to the kid home.
    return if (currentRoute == kidHomePattern(profileId)) KidBack.LEAVE_APP else KidBack.GO_HOME
}

/**
 * Returns a route pattern, not a filled route, because it is compared against the current route as
 * a pattern ("weekly/{profileId}"); an empty profile id falls back to the profiles picker,
 * matching kidHomeRoute.
 */
fun kidHomePattern(profileId: String): String =
    if (profileId.isNotEmpty()) "weekly/{profileId}" else "profiles"

/**
 * Unwraps ContextWrapper layers until an Activity is reached; returns null if the chain ends
 * without one.
 */
private fun findActivity(context: Context): Activity? {
    var ctx: Context = context
    while (ctx is ContextWrapper) {
        if (ctx is Activity) return ctx
        ctx = ctx.baseContext
    }
    return null
}

/**
 * Filled counterpart of kidHomePattern: "abc" gives "weekly/abc", an empty id gives "profiles".
 */
fun kidHomeRoute(profileId: String): String =
    if (profileId.isNotEmpty()) "weekly/$profileId"
    else "profiles"

// ── NavigationBar ────────────────────────────────────────────────────────────

/**
 * Bottom navigation for the redesigned shell. The Todos tab stays
 * highlighted on both the tasks and the chores routes.
 */
@Composable
private fun NewNavigationBar(
    currentRoute: String,
    kidMode: Boolean,
    profileId: String,
    str: (String) -> String,
    onOpenTab: (String) -> Unit
) {
    val todosSelected = currentRoute in TODOS_TAB_ROUTES

    val focusSelected = currentRoute == "focus"

    NavigationBar(
        tonalElevation = 8.dp
    ) {
        newNavigationBarItems(
            kidMode, currentRoute, onOpenTab, profileId, str,
            todosSelected, focusSelected, this
        )
    }
}

/**
 * Tabs that need a profile fall back to the profiles picker while no profile is selected.
 */
private fun newNavigationBarWithProfile(profileId: String, route: String): String =
    if (profileId.isNotEmpty()) route else "profiles"
