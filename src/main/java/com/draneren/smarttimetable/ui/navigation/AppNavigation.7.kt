package com.draneren.smarttimetable.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import com.draneren.smarttimetable.ui.screens.profiles.ProfilesScreen

/**
 * Builds the content lambda for the profiles destination. Each callback is remembered against its
 * keys, so ProfilesScreen keeps the same lambda instances across recompositions.
 */
@Composable
private fun profilesRouteContent(
    navController: NavHostController,
    editUnlocked: State<Boolean>,
    currentProfileId: MutableState<String>,
    pendingUnlockRoute: MutableState<String>
): @Composable (AnimatedContentScope.(backStackEntry: NavBackStackEntry) -> Unit) = {
    ProfilesScreen(
        onProfileSelected = remember(navController) {
            { profileId ->
                setCurrentProfileId(currentProfileId, profileId)
                // The current profile is stored before navigating, so screens reached from the
                // weekly route can read which profile is active; the same order holds for the
                // tasks and chores routes.
                navController.navigate("weekly/$profileId")
            }
        },
        onSettingsClick = remember(editUnlocked, navController) {
            {
                // Settings are PIN-protected: go through the PIN screen unless editing is already unlocked
                if (isEditUnlocked(editUnlocked)) {
                    navController.navigate("settings")
                } else {
                    // Record "settings" before going to the PIN screen, so the route to open after
                    // a correct PIN is known; without it the PIN screen would have nowhere to
                    // continue to.
                    setPendingUnlockRoute(pendingUnlockRoute, "settings")
                    navController.navigate("pin_entry")
                }
            }
        },
        onAboutClick = remember(navController) {
            {
                navController.navigate("about")
            }
        },
        onHelpClick = remember(navController) {
            {
                navController.navigate("help_tutorials")
            }
        },
        onTasksSelected = remember(navController) {
            { profileId ->
                setCurrentProfileId(currentProfileId, profileId)
                navController.navigate("tasks/$profileId")
            }
        },
        onChoresSelected = remember(navController) {
            { profileId ->
                setCurrentProfileId(currentProfileId, profileId)
                navController.navigate("chores/$profileId")
            }
        }
    )
}

private const val TransitionDurationMillis = 300

private const val TransitionOutDurationMillis = 220

private fun enterTransition(
    reduceMotion: Boolean
): (AnimatedContentTransitionScope<*>.() -> EnterTransition) = {
    if (reduceMotion) {
        // Reduced motion keeps only a short 120 ms fade and drops the scale, so no element grows
        // or shrinks on screen.
        fadeIn(animationSpec = tween(durationMillis = 120))
    } else {
        // The page grows from 92% to full size while fading in over 300 ms.
        scaleIn(
            animationSpec = tween(durationMillis = TransitionDurationMillis),
            initialScale = 0.92f
        ) + fadeIn(
            animationSpec = tween(durationMillis = TransitionDurationMillis)
        )
    }
}

private fun exitTransition(
    reduceMotion: Boolean
): (AnimatedContentTransitionScope<*>.() -> ExitTransition) = {
    if (reduceMotion) {
        fadeOut(animationSpec = tween(durationMillis = 120))
    } else {
        // The exit shrinks to 92% over 220 ms, shorter than the 300 ms entry, so the old page is
        // gone before the new one settles.
        scaleOut(
            animationSpec = tween(durationMillis = TransitionOutDurationMillis),
            targetScale = 0.92f
        ) + fadeOut(
            animationSpec = tween(durationMillis = TransitionOutDurationMillis)
        )
    }
}

/**
 * Declares the argument as a string, so a profile id is passed through without numeric parsing.
 */
private fun NavArgumentBuilder.configureStringArgument() {
    this.type = NavType.StringType
}
