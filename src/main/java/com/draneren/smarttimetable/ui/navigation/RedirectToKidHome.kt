package com.draneren.smarttimetable.ui.navigation

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

/**
 * Redirect a kid profile to its kid home screen, popping the back stack up to
 * `dashboard`.
 *
 * The `kidHomeRedirectDone` flag is set first so the redirect runs only once.
 */
internal fun redirectToKidHome(
    navController: NavHostController,
    kidHomeRedirectDone: MutableState<Boolean>,
    currentProfileId: MutableState<String>,
) {
    // The flag is set before navigate, so a recomposition that sees the state mid-call does not
    // redirect a second time.
    kidHomeRedirectDone.value = true
    navController.navigate(kidHomeRoute(currentProfileId.value)) {
        // This is not inclusive, so dashboard stays underneath and Back from kid home returns
        // there.
        popUpTo("dashboard")
        launchSingleTop = true
    }
}
