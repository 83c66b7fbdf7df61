package com.draneren.smarttimetable.ui.navigation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Face
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.DateRange
import androidx.compose.material.icons.outlined.Face
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

// Route-group sets for the bottom-bar.
private val SCHEDULE_TAB_ROUTES: Set<String> = setOf(
    "weekly/{profileId}",
    "daily/{profileId}/{dayOfWeek}",
    "templates/{profileId}",
    "appointments/{profileId}"
)

/**
 * Kid Home is lit for the week grid and templates only. The daily route belongs to Today here, so
 * it must never also appear in this set, or both tabs would light together.
 */
private val KID_HOME_TAB_ROUTES: Set<String> = setOf(
    "weekly/{profileId}",
    "templates/{profileId}"
)
/**
 * The parent bar has no Today tab, so in parent mode this same daily route falls under
 * SCHEDULE_TAB_ROUTES instead.
 */
private val TODAY_TAB_ROUTES: Set<String> = setOf("daily/{profileId}/{dayOfWeek}")

/**
 * The Family tab stays lit on every screen listed here, but onClick always returns to "profiles",
 * which is the only route where isOnRoot is true.
 */
private val FAMILY_TAB_ROUTES: Set<String> = setOf(
    "profiles",
    "stats/{profileId}",
    "academics/{profileId}",
    "settings",
    "about"
)

/**
 * Routes are compared against the navigation pattern strings such as "weekly/{profileId}", not
 * against filled-in paths, so currentRoute must hold the pattern. A null route matches no set and
 * no equality check, so no tab is shown as selected.
 */
@Composable
fun RowScope.navigationBarContent(kidMode: Boolean, currentRoute: String?, onOpenTab: (String) -> Unit, profileId: String, str: (String) -> String, todosSelected: Boolean, focusSelected: Boolean) {
                if (kidMode) {
                    // Kid mode: Home (week grid), Today, Tasks, Focus and Standup.
                    //
                    // Standup icon is Face.
                    val showHomeSelected     = currentRoute in KID_HOME_TAB_ROUTES
                    val showTodaySelected    = currentRoute in TODAY_TAB_ROUTES
                    // Standup has no route set because it has no sub-routes, so a single equality
                    // check is enough for both selected and isOnRoot.
                    val showStandupSelected = currentRoute == "daily_standup/{profileId}"
                    val isWeeklyRoot = currentRoute == "weekly/{profileId}"

                    // Home can stay lit on templates while isOnRoot is false there. Only the week
                    // grid counts as the root of this tab.
                    NewNavItem(
                        selected = showHomeSelected,
                        isOnRoot = isWeeklyRoot,
                        onClick = remember(onOpenTab, profileId) {
                            { onOpenTab(kidHomeRoute(profileId)) }
                        },
                        filledIcon = Icons.Filled.Home,
                        outlinedIcon = Icons.Outlined.Home,
                        label = str("nav_home"),
                    )

                    // Today always opens with a literal 0 in the dayOfWeek slot rather than a
                    // computed day, so Today is highlighted only while the route matches the daily
                    // pattern.
                    NewNavItem(
                        selected = showTodaySelected,
                        isOnRoot = false,  // Today has no internal navigation
                        onClick = remember(onOpenTab, profileId) {
                            {
                                // The profileId in the keys is needed because the lambda captures
                                // it. Without it, a lambda remembered for an earlier profile would
                                // keep opening that profile's screens.
                                onOpenTab(withProfile(
                                    profileId, "daily/$profileId/0",
                                ))
                            }
                        },
                        filledIcon = Icons.Filled.DateRange,
                        outlinedIcon = Icons.Outlined.DateRange,
                        label = str("nav_today"),
                    )

                    val isTasksRoot = currentRoute == "tasks/{profileId}"

                    NewNavItem(
                        selected = todosSelected,
                        isOnRoot = isTasksRoot,
                        onClick = remember(onOpenTab, profileId) {
                            { onOpenTab(withProfile(profileId, "tasks/$profileId")) }
                        },
                        filledIcon = Icons.Filled.CheckCircle,
                        outlinedIcon = Icons.Outlined.CheckCircle,
                        label = str("nav_tasks"),
                    )

                    // Focus is always shown in the kid bar.
                    NewNavItem(
                        selected = focusSelected,
                        isOnRoot = focusSelected,  // FocusTimer has no sub-route
                        onClick = remember(onOpenTab) { { onOpenTab("focus") } },
                        filledIcon = Icons.Filled.PlayArrow,
                        outlinedIcon = Icons.Outlined.PlayArrow,
                        label = str("nav_focus"),
                    )

                    // The Face icon is not used by any other tab, so it cannot be confused with
                    // Home or Today.
                    NewNavItem(
                        selected = showStandupSelected,
                        isOnRoot = showStandupSelected,  // DailyStandup has no sub-route
                        onClick = remember(onOpenTab, profileId) {
                            { onOpenTab(withProfile(profileId, "daily_standup/$profileId")) }
                        },
                        filledIcon = Icons.Filled.Face,
                        outlinedIcon = Icons.Outlined.Face,
                        label = str("nav_standup"),
                    )
                } else {
                    // Parent mode: 5 top-level tabs. Each tab's `onClick` calls
                    // onOpenTab with the tab root route. `isOnRoot` indicates
                    // whether the user is currently AT the tab root.
                    val showHomeSelected     = currentRoute == "dashboard"
                    // Schedule takes in the daily, templates and appointments screens, but its
                    // root is only the week grid, as the check above the Schedule item sets out.
                    val showScheduleSelected = currentRoute in SCHEDULE_TAB_ROUTES
                    val showFamilySelected   = currentRoute in FAMILY_TAB_ROUTES

                    // Home has no sub-screens in this bar, so being selected and being on its root
                    // are the same thing.
                    NewNavItem(
                        selected = showHomeSelected,
                        isOnRoot = showHomeSelected,
                        onClick = remember(onOpenTab) { { onOpenTab("dashboard") } },
                        filledIcon = Icons.Filled.Home,
                        outlinedIcon = Icons.Outlined.Home,
                        label = str("nav_home"),
                    )

                    val isOnScheduleRoot = currentRoute == "weekly/{profileId}"

                    NewNavItem(
                        selected = showScheduleSelected,
                        isOnRoot = isOnScheduleRoot,
                        onClick = remember(onOpenTab, profileId) {
                            { onOpenTab(withProfile(profileId, "weekly/$profileId")) }
                        },
                        filledIcon = Icons.Filled.DateRange,
                        outlinedIcon = Icons.Outlined.DateRange,
                        label = str("nav_schedule"),
                    )

                    val isTasksRoot = currentRoute == "tasks/{profileId}"

                    NewNavItem(
                        selected = todosSelected,
                        isOnRoot = isTasksRoot,
                        onClick = remember(onOpenTab, profileId) {
                            { onOpenTab(withProfile(profileId, "tasks/$profileId")) }
                        },
                        filledIcon = Icons.Filled.CheckCircle,
                        outlinedIcon = Icons.Outlined.CheckCircle,
                        label = str("nav_tasks"),
                    )

                    // Focus opens the plain "focus" route with no profileId, so its remember key
                    // leaves profileId out.
                    NewNavItem(
                        selected = focusSelected,
                        isOnRoot = focusSelected,  // FocusTimer has no sub-route
                        onClick = remember(onOpenTab) { { onOpenTab("focus") } },
                        filledIcon = Icons.Filled.PlayArrow,
                        outlinedIcon = Icons.Outlined.PlayArrow,
                        label = str("nav_focus"),
                    )

                    val isOnFamilyRoot = currentRoute == "profiles"

                    NewNavItem(
                        selected = showFamilySelected,
                        isOnRoot = isOnFamilyRoot,
                        onClick = remember(onOpenTab) { { onOpenTab("profiles") } },
                        filledIcon = Icons.Filled.Person,
                        outlinedIcon = Icons.Outlined.Person,
                        label = str("nav_family"),
                    )
                }
            }
