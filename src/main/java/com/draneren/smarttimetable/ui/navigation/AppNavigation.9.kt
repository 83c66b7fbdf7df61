package com.draneren.smarttimetable.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.TransformOrigin
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import com.draneren.smarttimetable.ui.screens.activity.AddEditActivityScreen
import com.draneren.smarttimetable.ui.screens.school.ClassTimetableScreen
import com.draneren.smarttimetable.ui.screens.school.SchoolSetupScreen
import com.draneren.smarttimetable.ui.screens.settings.AboutScreen
import com.draneren.smarttimetable.ui.screens.summary.StatsScreen
import com.draneren.smarttimetable.ui.viewmodel.AuthViewModel

// --- Animation presets ---
private val TRANSITION_DURATION = 300

private fun configureStringArgument(navArgument: NavArgumentBuilder) {
    navArgument.type = NavType.StringType
}

private fun configureStringArgument2(navArgument: NavArgumentBuilder) {
    navArgument.type = NavType.StringType
}

// Scales in from the FAB position unless reduced motion is requested.
private fun enterTransition(
    reduceMotion: Boolean,
    fabOrigin: TransformOrigin,
    composable: AnimatedContentTransitionScope<NavBackStackEntry>
): EnterTransition {
    return if (reduceMotion) {
        // Reduced motion drops the scale and uses a brief 120 ms fade, independent of
        // TRANSITION_DURATION.
        fadeIn(animationSpec = tween(120))
    } else {
        scaleIn(
            animationSpec = tween(TRANSITION_DURATION),
            transformOrigin = fabOrigin
        ) + fadeIn(tween(TRANSITION_DURATION))
    }
}

// Scales back out towards the FAB position unless reduced motion is requested.
private fun exitTransition(
    reduceMotion: Boolean,
    fabOrigin: TransformOrigin,
    composable: AnimatedContentTransitionScope<NavBackStackEntry>
): ExitTransition {
    return if (reduceMotion) {
        fadeOut(animationSpec = tween(120))
    } else {
        scaleOut(
            animationSpec = tween(TRANSITION_DURATION - 60),
            transformOrigin = fabOrigin
        ) + fadeOut(tween(TRANSITION_DURATION - 60))
    }
}

@Composable
private fun addEditActivityContent(
    navController: NavHostController,
    composable: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
) {
    val pid = backStackEntry.arguments?.getString("profileId") ?: ""
    // An empty activityId is what the screen receives when the route carries none, which it can
    // use to tell adding from editing.
    val aid = backStackEntry.arguments?.getString("activityId") ?: ""
    AddEditActivityScreen(
        profileId = pid,
        activityId = aid,
        onNavigateBack = { navController.popBackStack() },
        onDeleted = { navController.popBackStack() },
        onSaved = { navController.popBackStack() }
    )
}

private fun configureStringArgument3(navArgument: NavArgumentBuilder) {
    navArgument.type = NavType.StringType
}

@Composable
private fun schoolSetupContent(
    navController: NavHostController,
    composable: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
) {
    val pid = backStackEntry.arguments?.getString("profileId") ?: ""
    SchoolSetupScreen(
        profileId = pid,
        onNavigateBack = { navController.popBackStack() },
        onConfigured = {
            navController.navigate("class_timetable/$pid")
        }
    )
}

private fun configureStringArgument4(navArgument: NavArgumentBuilder) {
    navArgument.type = NavType.StringType
}

private fun configureIntArgument(navArgument: NavArgumentBuilder) {
    // Paired with defaultValue 0 so "day" may be omitted from the route; the content reader also
    // falls back to 0, keeping both in step.
    navArgument.type = NavType.IntType
    navArgument.defaultValue = 0
}

@Composable
private fun classTimetableContent(
    navController: NavHostController,
    composable: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
) {
    // A missing profileId argument becomes an empty string, so the screen receives "" rather than
    // null and must treat that as no profile.
    val pid = backStackEntry.arguments?.getString("profileId") ?: ""
    // getInt yields 0 when "day" is absent from a present bundle, and the elvis covers a null
    // bundle, so day is always 0 or the passed value.
    val day = backStackEntry.arguments?.getInt("day") ?: 0
    ClassTimetableScreen(
        profileId = pid,
        day = day,
        onNavigateBack = { navController.popBackStack() }
    )
}

@Composable
private fun aboutContent(
    navController: NavHostController,
    authViewModel: AuthViewModel,
    composable: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
) {
    AboutScreen(
        onNavigateBack = { navController.popBackStack() },
        onLogout = {
            authViewModel.logout()
        }
    )
}

private fun configureStringArgument5(navArgument: NavArgumentBuilder) {
    navArgument.type = NavType.StringType
}

@Composable
private fun statsContent(
    navController: NavHostController,
    composable: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
) {
    val pid = backStackEntry.arguments?.getString("profileId") ?: ""
    StatsScreen(
        profileId = pid,
        onNavigateBack = { navController.popBackStack() }
    )
}
