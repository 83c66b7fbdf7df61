package com.draneren.smarttimetable.ui.navigation

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import com.draneren.smarttimetable.data.local.PreferencesStore
import com.draneren.smarttimetable.data.security.SecurityGateDestination
import com.draneren.smarttimetable.ui.viewmodel.AuthViewModel

// Screen body of the navigation scaffold: the start route choice, the slide and fade
// transitions, and the kid-mode back handling.
@Composable
internal fun AppNavHostContent(
    navController: NavHostController,
    gateDestination: SecurityGateDestination,
    reduceMotion: Boolean,
    onAuthenticationCompleted: () -> Unit,
    authViewModel: AuthViewModel,
    prefs: PreferencesStore,
    kidMode: State<Boolean>,
    kidHomeRedirectDone: MutableState<Boolean>,
    editUnlocked: State<Boolean>,
    fabOrigin: Long,
    currentRoute: String?,
    context: Context,
    hasCompletedOnboarding: State<Boolean>,
    pendingRegistration: MutableState<Boolean>,
    currentProfileId: MutableState<String>,
    pendingUnlockRoute: MutableState<String?>,
    innerPadding: PaddingValues,
) {
    // Login is checked first, so a locked gate always wins over an unfinished onboarding; only
    // when neither applies does the app open on the dashboard.
    val startRoute = when {
        gateDestination == SecurityGateDestination.Login -> "login"
        !hasCompletedOnboarding.value -> "onboarding"
        else -> "dashboard"
    }
    // Each transition lambda is remembered with reduceMotion as its key, so toggling the setting
    // swaps in new animations, while other recompositions hand NavHost the same lambda instances.
    NavHost(
        navController = navController,
        startDestination = startRoute,
        modifier = Modifier.padding(innerPadding),
        enterTransition = remember<AnimatedContentTransitionScope<NavBackStackEntry>.() -> EnterTransition>(reduceMotion) {
            { enterTransitionFor(reduceMotion, this) }
        },
        exitTransition = remember<AnimatedContentTransitionScope<NavBackStackEntry>.() -> ExitTransition>(reduceMotion) {
            { exitTransitionFor(reduceMotion, this) }
        },
        popEnterTransition = remember<AnimatedContentTransitionScope<NavBackStackEntry>.() -> EnterTransition>(reduceMotion) {
            { popEnterTransitionFor(reduceMotion, this) }
        },
        popExitTransition = remember<AnimatedContentTransitionScope<NavBackStackEntry>.() -> ExitTransition>(reduceMotion) {
            { popExitTransitionFor(reduceMotion, this) }
        },
        builder = remember<NavGraphBuilder.() -> Unit>(
            onAuthenticationCompleted,
            navController,
            authViewModel,
            prefs,
            kidHomeRedirectDone,
            kidMode,
            editUnlocked,
            reduceMotion,
            fabOrigin
        ) {
            {
                // The remember keys leave out pendingRegistration, currentProfileId and
                // pendingUnlockRoute; they are MutableState holders whose value is read later, so
                // the same holder objects keep the graph current without rebuilding it.
                buildNavGraph(
                    onAuthenticationCompleted = onAuthenticationCompleted,
                    navController = navController,
                    pendingRegistration = pendingRegistration,
                    authViewModel = authViewModel,
                    prefs = prefs,
                    kidHomeRedirectDone = kidHomeRedirectDone,
                    editUnlocked = editUnlocked,
                    kidMode = kidMode,
                    currentProfileId = currentProfileId,
                    pendingUnlockRoute = pendingUnlockRoute,
                    reduceMotion = reduceMotion,
                    fabOrigin = fabOrigin,
                    builder = this,
                )
            }
        },
    )

    // Back is intercepted whenever kidBackAction asks for something other than the default.
    val kidBackAllowed = kidMode.value
    // Null when the current screen is the root of the back stack, which kidBackAction receives as
    // previousRoute.
    val previousRoute = navController.previousBackStackEntry?.destination?.route
    val kidBack = kidBackAction(
        kidMode = kidBackAllowed,
        previousRoute = previousRoute,
        currentRoute = currentRoute,
        profileId = currentProfileId.value,
    )
    // Only non-default kid actions take over back; with DEFAULT the handler is disabled and the
    // NavHost pops the stack as usual.
    BackHandler(enabled = kidBack != KidBack.DEFAULT) {
        performKidBack(kidBack, context, navController, currentProfileId)
    }
}

// Forward navigation: the new screen slides in from a sixth of the width.
internal fun enterTransitionFor(
    reduceMotion: Boolean,
    scope: AnimatedContentTransitionScope<NavBackStackEntry>,
): EnterTransition =
    if (reduceMotion) {
        // With reduced motion all four directions fall back to a 120 ms fade with no sliding.
        fadeIn(tween(120))
    } else {
        // Slide offset is a share of the full width: on a 1080 px wide screen the entering screen
        // starts 180 px to the right.
        slideInHorizontally(tween(280)) { it / 6 } + fadeIn(tween(280))
    }

// Forward navigation: the old screen shifts left by a tenth of the width.
internal fun exitTransitionFor(
    reduceMotion: Boolean,
    scope: AnimatedContentTransitionScope<NavBackStackEntry>,
): ExitTransition =
    if (reduceMotion) {
        fadeOut(tween(120))
    } else {
        // The negative sign moves the old screen left; on 1080 px it travels 108 px while fading,
        // smaller than the 180 px entry, so the two screens never line up edge to edge.
        slideOutHorizontally(tween(280)) { -it / 10 } + fadeOut(tween(280))
    }

// Back navigation: the revealed screen comes back from a tenth of the width on the left.
internal fun popEnterTransitionFor(
    reduceMotion: Boolean,
    scope: AnimatedContentTransitionScope<NavBackStackEntry>,
): EnterTransition =
    if (reduceMotion) {
        fadeIn(tween(120))
    } else {
        // Mirrors the forward exit, so popping undoes the 108 px shift on 1080 px from the left.
        slideInHorizontally(tween(280)) { -it / 10 } + fadeIn(tween(280))
    }

// Back navigation: the closed screen slides out towards the right by a sixth of the width.
internal fun popExitTransitionFor(
    reduceMotion: Boolean,
    scope: AnimatedContentTransitionScope<NavBackStackEntry>,
): ExitTransition =
    if (reduceMotion) {
        fadeOut(tween(120))
    } else {
        // Mirrors the forward enter in reverse, so the closed screen leaves 180 px to the right on
        // 1080 px.
        slideOutHorizontally(tween(280)) { it / 6 } + fadeOut(tween(280))
    }
