package com.draneren.smarttimetable.ui.navigation

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.TransformOrigin
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.draneren.smarttimetable.data.local.PreferencesStore
import com.draneren.smarttimetable.data.profile.ProfileSelection
import com.draneren.smarttimetable.ui.composables.OfflineStatusBanner
import com.draneren.smarttimetable.ui.viewmodel.AuthViewModel

private const val ROUTE_DASHBOARD = "dashboard"
private const val ROUTE_WEEKLY = "weekly/{profileId}"
private const val ROUTE_DAILY = "daily/{profileId}/{dayOfWeek}"
private const val ROUTE_TEMPLATES = "templates/{profileId}"
private const val ROUTE_DAILY_STANDUP = "daily_standup/{profileId}"
private const val ROUTE_TASKS = "tasks/{profileId}"
private const val ROUTE_CHORES = "chores/{profileId}"
private const val ROUTE_APPOINTMENTS = "appointments/{profileId}"
private const val ROUTE_FOCUS = "focus"
private const val ROUTE_STATS = "stats/{profileId}"
private const val ROUTE_ACADEMICS = "academics/{profileId}"
private const val ROUTE_SETTINGS = "settings"
private const val ROUTE_ABOUT = "about"
private const val ROUTE_PROFILES = "profiles"

/**
 * Every route pattern the graph handles. Tab sets below list patterns from this set, and a route
 * may belong to only one of them for the bottom bar to highlight one tab.
 */
internal val NEW_NAV_ROUTES: Set<String> = setOf(
    ROUTE_DASHBOARD, ROUTE_PROFILES,
    ROUTE_WEEKLY, ROUTE_DAILY, ROUTE_TEMPLATES, ROUTE_DAILY_STANDUP, ROUTE_TASKS, ROUTE_CHORES,
    ROUTE_APPOINTMENTS, ROUTE_FOCUS, ROUTE_STATS,
    ROUTE_ACADEMICS, ROUTE_SETTINGS, ROUTE_ABOUT,
)

// Routes that belong to the Schedule tab.
internal val SCHEDULE_TAB_ROUTES: Set<String> = setOf(
    ROUTE_WEEKLY, ROUTE_DAILY, ROUTE_TEMPLATES, ROUTE_APPOINTMENTS,
)

// Kid-mode tab sets: Home covers either the weekly or the templates route.
internal val KID_HOME_TAB_ROUTES: Set<String> = setOf(ROUTE_WEEKLY, ROUTE_TEMPLATES)
/**
 * Kid mode only: the daily route shows as the Today tab.
 */
internal val TODAY_TAB_ROUTES: Set<String> = setOf(ROUTE_DAILY)

// Routes that belong to the to-do tab.
internal val TODOS_TAB_ROUTES: Set<String> = setOf(ROUTE_TASKS, ROUTE_CHORES)

// Routes that belong to the family tab.
internal val FAMILY_TAB_ROUTES: Set<String> =
    setOf(ROUTE_PROFILES, ROUTE_STATS, ROUTE_ACADEMICS, ROUTE_SETTINGS, ROUTE_ABOUT)

@Composable
fun AppNavigation(
    gateDestination: com.draneren.smarttimetable.data.security.SecurityGateDestination,
    onAuthenticationCompleted: (() -> Unit)? = null,
    // Invoked when AuthViewModel reports that the session was invalidated.
    onSessionInvalidated: (() -> Unit)? = null,
    // Non-null while an offline renewal prompt has to be shown above the Scaffold.
    offlineRenewal: OfflineRenewalPrompt? = null,
    // Forces the offline banner's read-only line.
    offlineReadOnly: Boolean = false,
) {
    val navController = rememberNavController()
    val navBackStackEntry by navController.currentBackStackEntryAsState()
    // Routes are compared as patterns such as "weekly/{profileId}"; anything after "?" is dropped
    // so optional query arguments never stop a route matching the tab sets above.
    val currentRoute = navBackStackEntry?.destination?.route?.substringBefore("?")

    val context = androidx.compose.ui.platform.LocalContext.current
    val prefs = remember { PreferencesStore.getInstance(context) }
    val authViewModel: AuthViewModel = androidx.lifecycle.viewmodel.compose.viewModel()
    val language by prefs.language.collectAsState()
    val kidMode by prefs.kidMode.collectAsState()
    val editUnlocked by prefs.editUnlocked.collectAsState()
    val hasCompletedOnboarding by prefs.hasCompletedOnboarding.collectAsState()
    val reduceMotion = com.draneren.smarttimetable.ui.anim.LocalReduceMotion.current

    // Pivot near the bottom-end corner, where the FAB sits.
    val fabOrigin = TransformOrigin(0.9f, 0.92f)

    // Keyed on the view model, so collection starts once and is not restarted by recompositions;
    // each invalidation first notifies the caller, then navigates.
    LaunchedEffect(authViewModel) {
        authViewModel.sessionInvalidations.collect {
            onSessionInvalidated?.invoke()
            navController.navigate("auth") {
                // Clearing everything up to and including the start destination leaves "auth"
                // alone on the back stack, so Back cannot return to screens of the invalidated
                // session.
                popUpTo(navController.graph.findStartDestination().id) { inclusive = true }
            }
        }
    }

    val profileRepository = remember {
        com.draneren.smarttimetable.data.repository.TimetableRepository(
            com.draneren.smarttimetable.data.local.JsonStorage(context),
        )
    }
    // Plain remember, not saveable: after recreation the id is resolved again from the last
    // persisted id and the profiles stored at that moment.
    val currentProfileId = remember {
        mutableStateOf(ProfileSelection.resolve(prefs.getLastProfileId(), profileRepository.getAllProfiles()))
    }

    // Persist the active profile id whenever it changes.
    LaunchedEffect(currentProfileId.value) {
        // An empty id means no profile is selected; it is never written, so a previously persisted
        // choice is kept.
        if (currentProfileId.value.isNotEmpty()) {
            prefs.setLastProfileId(currentProfileId.value)
        }
    }

    // When the active profile no longer exists in the repository, fall back to
    // the persisted id; re-runs on every persisted-id emission.
    val persistedProfileId by prefs.lastProfileId.collectAsState()
    LaunchedEffect(persistedProfileId) {
        // The check runs only when the persisted id emits, not when the current id changes, so a
        // deleted profile is replaced only after the next emission. The persisted id itself is not
        // checked against the repository.
        if (currentProfileId.value.isNotEmpty() &&
            profileRepository.getProfile(currentProfileId.value) == null
        ) {
            currentProfileId.value = persistedProfileId
        }
    }

    // Holds a route waiting for an unlock to finish; it is not saveable, so it is lost on
    // recreation.
    val pendingUnlockRoute = remember { mutableStateOf<String?>(null) }
    // Kid-mode home redirect latch; saveable so it survives recreation.
    val kidModeHomeRedirectCompleted = rememberSaveable { mutableStateOf(false) }

    val pendingRegistrationProfileId = remember { mutableStateOf<String?>(null) }

    // The bottom bar and FAB follow the current route, which is null until the first destination
    // is composed.
    val isWeeklyScreen = currentRoute == ROUTE_WEEKLY

    // The add FAB only shows on the weekly screen, outside kid mode, with editing unlocked.
    val showAddPeriodFab = isWeeklyScreen && !kidMode && editUnlocked

    Column(modifier = Modifier.fillMaxSize()) {
    // The banner sits above the Scaffold in a Column, and the Scaffold takes the remaining height,
    // so the banner never covers the bottom bar.
    if (offlineRenewal != null || offlineReadOnly) {
        OfflineStatusBanner(
            stringResolver = { key -> com.draneren.smarttimetable.ui.strings.LocalizedStrings.get(key, language) },
            readOnly = offlineReadOnly,
            renewalsRemainingSys = offlineRenewal?.renewalsRemaining ?: 0,
            hasPinSet = prefs.hasPinSet(),
            onReauthenticate = { pin ->
                val verified = prefs.verifyPin(pin)
                if (verified) offlineRenewal?.onRenewed?.invoke()
                verified
            },
        )
    }

    Scaffold(
        modifier = Modifier.weight(1f),
        bottomBar = {
            AppBottomNav(
                currentRoute = currentRoute,
                language = language,
                kidModeActive = kidMode,
                onNavigate = { route ->
                    navController.navigate(route.replace("{profileId}", currentProfileId.value)) {
                        // Re-tapping the tab of the screen already on top reuses it instead of
                        // stacking a duplicate.
                        launchSingleTop = true
                    }
                },
            )
        },
        floatingActionButton = {
            if (showAddPeriodFab) {
                // Read here so the same localized text serves both the label and the icon's
                // content description.
                val addPeriodText = androidx.compose.ui.res.stringResource(com.draneren.smarttimetable.R.string.add_period)
                androidx.compose.material3.ExtendedFloatingActionButton(
                    onClick = {
                        navController.navigate(ROUTE_TEMPLATES.replace("{profileId}", currentProfileId.value))
                    },
                    text = { androidx.compose.material3.Text(addPeriodText) },
                    icon = { androidx.compose.material3.Icon(androidx.compose.material.icons.Icons.Default.Add, addPeriodText) },
                )
            }
        },
    ) { innerPadding ->
        com.draneren.smarttimetable.ui.navigation.NavigationBody(
            navController = navController,
            gateDestination = gateDestination,
            kidMode = kidMode,
            editUnlocked = editUnlocked,
            authViewModel = authViewModel,
            prefs = prefs,
            kidModeHomeRedirectCompleted = kidModeHomeRedirectCompleted,
            currentProfileId = currentProfileId,
            hasCompletedOnboarding = hasCompletedOnboarding,
            reduceMotion = reduceMotion,
            fabOrigin = fabOrigin,
            currentRoute = currentRoute,
            context = context,
            onAuthenticationCompleted = onAuthenticationCompleted,
            pendingUnlockRoute = pendingUnlockRoute,
            pendingRegistrationProfileId = pendingRegistrationProfileId,
            innerPadding = innerPadding,
        )
    }
    }
}
