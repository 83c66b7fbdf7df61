/*
 * Builds the app's Compose navigation: route patterns, readers for back-stack arguments, and an
 * AppNavigation composable that puts a NavHost inside a Scaffold with a bottom bar. Preferences
 * from the application's preferencesManager choose the start destination, decide whether
 * transitions slide or only fade, and say whether editing is unlocked. The profile id is tracked
 * in currentProfileId by watching every back stack entry, and it feeds both the kid-mode lookup
 * and the edit screen. The Daily screen's callbacks either go straight to the add or edit routes
 * or, when parent controls are locked, store the target in pendingUnlockRoute and open the PIN
 * route first.
 */
package com.draneren.smarttimetable.ui.navigation

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavDestination.Companion.hierarchy
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.navArgument
import androidx.navigation.compose.rememberNavController
import com.draneren.smarttimetable.ui.screens.activity.AddEditActivityScreen
import com.draneren.smarttimetable.ui.screens.daily.DailyScreen
import com.draneren.smarttimetable.ui.screens.standup.DailyStandupScreen
import kotlinx.coroutines.flow.map
import java.util.Calendar

/**
 * Placeholders in braces are filled from path segments; a dayOfWeek of 0 is read as today, both by
 * the Daily destination and by getProfileIdAndDay.
 */
val DailyRoute = "daily/{profileId}/{dayOfWeek}"
/**
 * day is an optional query argument; when it is absent, the destination's defaultValue of 1
 * applies.
 */
val ClassTimetableRoute = "class_timetable/{profileId}?day={day}"
val AddEditActivityRoute = "add_activity/{profileId}/{day}"
val StandupRoute = "standup/{profileId}"
val PinEntryRoute = "pin_entry"
val SetupRoute = "setup"

/**
 * A missing arguments bundle or a missing key gives an empty string instead of null.
 */
fun NavBackStackEntry.getStringSafe(key: String): String = arguments?.getString(key) ?: ""

/**
 * Bundle.getInt returns 0 for an absent key, and a null bundle also gives 0, so callers treat 0 as
 * not set.
 */
fun NavBackStackEntry.getIntSafe(key: String): Int = arguments?.getInt(key) ?: 0

/**
 * Reads the Daily route's arguments; the back-stack watcher calls it on every entry to pick up the
 * profile id.
 */
fun NavBackStackEntry.getProfileIdAndDay(): Pair<String, Int> {
    val profileId = getStringSafe("profileId")
    val dayArg = getIntSafe("dayOfWeek")
    // Example: with dayArg 0 on a Sunday, Calendar gives 1, so day is 7; on a Wednesday it gives
    // 4, so day is 3. A nonzero dayArg is returned unchanged, with no range check.
    val day = if (dayArg != 0) dayArg else
        if (java.util.Calendar.getInstance()[java.util.Calendar.DAY_OF_WEEK] == 1) 7
        else java.util.Calendar.getInstance()[java.util.Calendar.DAY_OF_WEEK] - 1
    return profileId to day
}

/**
 * Unlike getProfileIdAndDay, a day of 0 is returned as it is; the route's default of 1 normally
 * supplies the value.
 */
fun NavBackStackEntry.getClassTimetableDay(): Pair<String, Int> {
    val profileId = getStringSafe("profileId")
    val day = getIntSafe("day")
    return profileId to day
}

@Composable
fun AppNavigation(
    modifier: Modifier = Modifier,
    navController: NavHostController = rememberNavController(),
    initialProfileId: String? = null
) {
    val context = LocalContext.current
    // The cast throws ClassCastException if the application object is not a SmartTimetableApp.
    val app = context.applicationContext as SmartTimetableApp
    val preferencesManager = app.preferencesManager
    // Starts as false until the preference flow emits, so the first composition can pick
    // SetupRoute as the start destination.
    val setupCompleted by preferencesManager.setupCompleted.collectAsStateWithLifecycle(false)

    val reduceMotion by preferencesManager.reduceMotion.collectAsStateWithLifecycle(
        com.draneren.smarttimetable.data.preferences.AppPreferences.REDUCE_MOTION_DEFAULT
    )

    val currentBackStackEntry by navController.currentBackStackEntryAsState()
    // This is the route pattern, such as "daily/{profileId}/{dayOfWeek}", not the filled-in path,
    // which is why the checks below compare against the constants.
    val currentRoute = currentBackStackEntry?.destination?.route

    // The bar shows before any destination exists and on every route except setup and those
    // starting with pin_entry.
    val showBottomBar = currentRoute == null ||
            (currentRoute != SetupRoute && currentRoute?.startsWith(PinEntryRoute) != true)

    val snackbarHostState = androidx.compose.runtime.remember { androidx.compose.material3.SnackbarHostState() }
    var currentProfileId by androidx.compose.runtime.remember {
        androidx.compose.runtime.mutableStateOf(initialProfileId ?: "")
    }
    // Collects each entry the controller emits; a blank profileId, as on the setup or PIN routes,
    // leaves the last known profile in place, so kid mode and the edit screen keep using it.
    androidx.compose.runtime.LaunchedEffect(currentBackStackEntry) {
        navController.currentBackStackEntryFlow.collect { entry ->
            val (profileId, _) = entry.getProfileIdAndDay()
            if (profileId.isNotBlank()) currentProfileId = profileId
        }
    }

    // Starts empty; both locked Daily paths store the route they wanted here before opening
    // PinEntryRoute.
    var pendingUnlockRoute by androidx.compose.runtime.remember {
        androidx.compose.runtime.mutableStateOf("")
    }

    // The active profile is in kid mode only when a profile in the stream matches currentProfileId
    // and is flagged as a kid profile. A missing profile counts as not kid mode. Keyed on
    // currentProfileId, so a change of profile is seen even when the stream does not emit again.
    val kidMode by remember(currentProfileId) {
        profileRepository.activeProfilesStream(groupIdProvider()?.toString())
            .map { profiles ->
                profiles.find { it.id.toString() == currentProfileId }?.isKidProfile ?: false
            }
    }.collectAsStateWithLifecycle(false)

    // Parent-controls unlock state; together with kidMode it decides which edit path the Daily
    // callbacks take.
    val editUnlocked by preferencesManager.parentControlsUnlocked.collectAsStateWithLifecycle(
        com.draneren.smarttimetable.data.preferences.AppPreferences.PARENT_CTRL_DEFAULT
    )

    // Content gets the Scaffold's inner padding only while the bottom bar shows, otherwise zero
    // padding. Host transitions slide left on forward navigation and right on pop (300 ms in, 200
    // ms out), or become 120 ms fades when reduceMotion is set.
    Scaffold(
        modifier = modifier,
        snackbarHost = { SnackbarHost(snackbarHostState) },
        bottomBar = {
            if (showBottomBar) {
                val haptic = LocalHapticFeedback.current
                val hapticTokens = LocalHapticTokens.current

                NavigationBar {
                    items.forEachIndexed { _, item ->
                        val selected = currentBackStackEntry?.destination?.hierarchy?.any {
                            it.route == item.route
                        } == true

                        NavigationBarItem(
                            icon = { androidx.compose.material3.Icon(item.icon, contentDescription = item.label) },
                            label = { Text(item.label) },
                            selected = selected,
                            colors = com.draneren.smarttimetable.ui.components.a11y.navigationBarItemColorsA11y(
                                selectedIcon = com.draneren.smarttimetable.ui.theme.LocalSemanticColors.current.navBarSelectedIcon
                            ),
                            onClick = {
                                haptic.performHapticFeedback(hapticTokens.navTap)
                                navController.navigate(item.route) {
                                    // Popping to the start destination keeps only one tab stack at
                                    // a time; saveState keeps the popped screens so restoreState
                                    // can bring them back when that tab is chosen again.
                                    popUpTo(navController.graph.startDestinationId) {
                                        saveState = true
                                    }
                                    // Tapping the tab already on top does not push a duplicate
                                    // copy.
                                    launchSingleTop = true
                                    restoreState = true
                                }
                            }
                        )
                    }
                }
            }
        }
    ) { innerPadding ->
        NavHost(
            navController = navController,
            startDestination = if (setupCompleted) DailyRoute else SetupRoute,
            modifier = Modifier.padding(
                if (showBottomBar) innerPadding
                else PaddingValues(0.dp)
            ),
            enterTransition = { if (reduceMotion) fadeIn(tween(120))
            else
                slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.Left, animationSpec = tween(300)) }, exitTransition = { if (reduceMotion) fadeOut(tween(120))
            else
                slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.Left, animationSpec = tween(200)) }, popEnterTransition = { if (reduceMotion) fadeIn(tween(120))
            else
                slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.Right, animationSpec = tween(300)) }, popExitTransition = { if (reduceMotion) fadeOut(tween(120))
            else
                slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.Right, animationSpec = tween(200)) }) {
            // Daily destination: it resolves day 0 to today, then builds remembered callbacks
            // keyed on the values they capture, so each lambda is rebuilt when pid, the day or the
            // lock state changes.
            composable(
                route = DailyRoute,
                arguments = listOf(
                    navArgument("profileId") { type = NavType.StringType },
                    navArgument("dayOfWeek") { type = NavType.IntType }
                )
            ) { backStackEntry ->
                val pid = backStackEntry.arguments?.getString("profileId") ?: ""
                val dayArg = backStackEntry.arguments?.getInt("dayOfWeek") ?: 0
                // Day 0 means today; Calendar starts the week at Sunday = 1, here Monday = 1 .. Sunday = 7
                val actualDay = if (dayArg != 0) dayArg else {
                    val cal = Calendar.getInstance()
                    val javaDow = cal[java.util.Calendar.DAY_OF_WEEK]
                    if (javaDow == 1) 7 else javaDow - 1
                }

                // Outside kid mode with edits unlocked, it opens edit_activity directly; when
                // locked, it stores that route and opens PIN entry; in kid mode the click does
                // nothing.
                val onEditActivity = remember(kidMode, editUnlocked, navController, pid) {
                    { activityId: String ->
                        if (!kidMode && editUnlocked) {
                            navController.navigate("edit_activity/$pid/$activityId")
                        } else if (!kidMode && !editUnlocked) {
                            pendingUnlockRoute = "edit_activity/$pid/$activityId"
                            navController.navigate(PinEntryRoute)
                        }
                    }
                }
                val onClassTimetable = remember(navController, pid) {
                    { day: Int -> navController.navigate("class_timetable/$pid?day=$day") }
                }
                // Adds to actualDay, so a Daily screen opened with day 0 adds to today's resolved
                // day, for example 3 on a Wednesday.
                val onAddActivity = remember(navController, pid, actualDay) {
                    {
                        navController.navigate("add_activity/$pid/$actualDay")
                    }
                }
                // Locked variant: same target path, but saved in pendingUnlockRoute and reached
                // through PinEntryRoute.
                val onAddActivityLocked = remember(pid, actualDay, navController) {
                    {
                        pendingUnlockRoute = "add_activity/$pid/$actualDay"
                        navController.navigate(PinEntryRoute)
                    }
                }
                val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
                DailyScreen(
                    profileId = pid,
                    dayOfWeek = actualDay,
                    onEditActivity = onEditActivity,
                    onOpenClassTimetable = onClassTimetable,
                    onAddActivity = onAddActivity,
                    onAddActivityLocked = onAddActivityLocked,
                    onBack = onBack
                )
            }

            // Opened from Daily with an explicit day query; a bare class_timetable path with only
            // the profile id gets day 1 from defaultValue.
            composable(
                route = ClassTimetableRoute,
                arguments = listOf(
                    navArgument("profileId") { type = NavType.StringType },
                    navArgument("day") { type = NavType.IntType; defaultValue = 1 }
                )
            ) { backStackEntry ->
                val (pid, day) = backStackEntry.getClassTimetableDay()
                val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
                ClassTimetableScreen(
                    profileId = pid,
                    initialDayOfWeek = day,
                    onBack = onBack
                )
            }

            // Overrides the host transitions so this screen scales in and out around fabOrigin,
            // falling back to 120 ms fades when reduceMotion is set.
            composable(
                route = AddEditActivityRoute,
                arguments = listOf(
                    navArgument("profileId") { type = NavType.StringType },
                    navArgument("day") { type = NavType.IntType }
                ),
                enterTransition = {
                    if (reduceMotion) fadeIn(tween(120))
                    else scaleIn(animationSpec = tween(300), transformOrigin = fabOrigin) + fadeIn(tween(300))
                },
                exitTransition = {
                    if (reduceMotion) fadeOut(tween(120))
                    else scaleOut(animationSpec = tween(240), transformOrigin = fabOrigin) + fadeOut(tween(240))
                }
            ) { backStackEntry ->
                val pid = backStackEntry.arguments?.getString("profileId") ?: ""
                val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
                // Back, template edit and close all pop the stack, so each returns to whichever
                // screen opened this one.
                val onEditTemplate: () -> Unit = remember(navController) { { navController.popBackStack() } }
                val onClose: () -> Unit = remember(navController) { { navController.popBackStack() } }
                AddEditActivityScreen(
                    profileId = pid,
                    activityId = null,
                    onBack = onBack,
                    onEditTemplate = onEditTemplate,
                    onClose = onClose
                )
            }

            // Only activityId is declared as an argument; the profile comes from currentProfileId,
            // not from this path.
            composable(
                route = "edit_activity/{profileId}/{activityId}",
                arguments = listOf(navArgument("activityId") { type = NavType.StringType })
            ) { backStackEntry ->
                val actId = backStackEntry.getStringSafe("activityId")
                // An empty id from getStringSafe becomes null before it reaches the screen.
                val actKey = actId.ifEmpty { null }
                val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
                AddEditActivityScreen(
                    profileId = currentProfileId,
                    activityId = actKey,
                    templateActivityId = null,
                    onBack = onBack,
                    onEditTemplate = {},
                    onClose = onBack
                )
            }

            composable(
                route = StandupRoute,
                arguments = listOf(
                    navArgument("profileId") { type = NavType.StringType }
                )
            ) { backStackEntry ->
                val pid = backStackEntry.arguments?.getString("profileId") ?: ""
                // Sets the shared profile id during composition, so kid mode and the edit route
                // follow the profile shown here.
                currentProfileId = pid
                // Back pushes the Daily route with day 0, which resolves to today, instead of
                // popping the stack.
                val onBack = remember(navController, pid) { { navController.navigate("daily/$pid/0") } }
                DailyStandupScreen(
                    profileId = pid,
                    onBack = onBack
                )
            }

        }
    }

}
