/*
 * Builds the app's navigation shell with Jetpack Compose Navigation: a column with an optional
 * offline banner above a Scaffold whose bottom bar, add button and NavHost share one controller,
 * one current route and one current profile id. AppNavigation creates that controller, the
 * preference-backed flags and the shared MutableStates (current profile, pending unlock route,
 * pending registration, kid-home latch) and passes them to AppNavHostContent, which picks the
 * start route and registers the destinations through registerRoutes. Route bodies build concrete
 * paths from the route patterns. Edit-guarded actions first store their target in the pending
 * unlock route and then open pin_entry, whose success pops itself and navigates to that target.
 * The bottom bar and the kid-mode back policy both compare the current route pattern, cut at its
 * '?', against the tab sets declared at the top.
 */
package com.draneren.smarttimetable.ui.navigation

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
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
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.draneren.smarttimetable.data.local.PreferencesStore
import com.draneren.smarttimetable.data.profile.ProfileSelection
import com.draneren.smarttimetable.data.security.SecurityGateDestination
import com.draneren.smarttimetable.ui.composables.AddKind
import com.draneren.smarttimetable.ui.composables.OfflineStatusBanner
import com.draneren.smarttimetable.ui.screens.academics.AcademicsScreen
import com.draneren.smarttimetable.ui.screens.activity.ActivityViewModel
import com.draneren.smarttimetable.ui.screens.activity.AddEditActivityScreen
import com.draneren.smarttimetable.ui.screens.appointments.AppointmentsScreen
import com.draneren.smarttimetable.ui.screens.appointments.AppointmentsViewModel
import com.draneren.smarttimetable.ui.screens.auth.ForgotPasswordScreen
import com.draneren.smarttimetable.ui.screens.auth.LoginScreen
import com.draneren.smarttimetable.ui.screens.auth.OTPVerificationScreen
import com.draneren.smarttimetable.ui.screens.auth.RegisterScreen
import com.draneren.smarttimetable.ui.screens.auth.ResetPasswordScreen
import com.draneren.smarttimetable.ui.screens.chores.ChoresScreen
import com.draneren.smarttimetable.ui.screens.daily.DailyScreen
import com.draneren.smarttimetable.ui.screens.dashboard.ParentDashboardScreen
import com.draneren.smarttimetable.ui.screens.focus.FocusTimerScreen
import com.draneren.smarttimetable.ui.screens.help.TutorialDetailScreen
import com.draneren.smarttimetable.ui.screens.help.TutorialListScreen
import com.draneren.smarttimetable.ui.screens.lock.PinEntryScreen
import com.draneren.smarttimetable.ui.screens.lock.PinSetupScreen
import com.draneren.smarttimetable.ui.screens.onboarding.OnboardingScreen
import com.draneren.smarttimetable.ui.screens.profiles.ProfilesScreen
import com.draneren.smarttimetable.ui.screens.school.ClassTimetableScreen
import com.draneren.smarttimetable.ui.screens.school.SchoolSetupScreen
import com.draneren.smarttimetable.ui.screens.settings.AboutScreen
import com.draneren.smarttimetable.ui.screens.settings.SettingsScreen
import com.draneren.smarttimetable.ui.screens.standup.DailyStandupScreen
import com.draneren.smarttimetable.ui.screens.summary.StatsScreen
import com.draneren.smarttimetable.ui.screens.tasks.TasksScreen
import com.draneren.smarttimetable.ui.screens.templates.TemplatesScreen
import com.draneren.smarttimetable.ui.screens.weekly.WeeklyScreen
import com.draneren.smarttimetable.ui.screens.weekly.WeeklyViewModel
import com.draneren.smarttimetable.ui.viewmodel.AuthViewModel
import com.draneren.smarttimetable.util.Language
import com.draneren.smarttimetable.util.StringResources
import kotlinx.coroutines.delay

/**
 * Route patterns with {placeholders}. They are compared with destination.route after AppNavigation
 * cuts it at the first '?', so each must equal the registered pattern up to its query part, or the
 * bottom bar disappears on that screen.
 */
private const val ROUTE_DASHBOARD = "dashboard"
private const val ROUTE_WEEKLY = "weekly/{profileId}"
private const val ROUTE_DAILY = "daily/{profileId}/{dayOfWeek}"
private const val ROUTE_TEMPLATES = "templates/{profileId}"
private const val ROUTE_DAILY_STANDUP = "daily_standup/{profileId}"
private const val ROUTE_TASKS = "tasks/{profileId}"
private const val ROUTE_CHORES = "chores/{profileId}"
/**
 * Registered as "appointments/{profileId}?compose={compose}". Cutting at '?' leaves exactly this
 * string, so the bar still shows on the appointments screen. The tasks and chores patterns work
 * the same way.
 */
private const val ROUTE_APPOINTMENTS = "appointments/{profileId}"
private const val ROUTE_FOCUS = "focus"
private const val ROUTE_STATS = "stats/{profileId}"
private const val ROUTE_ACADEMICS = "academics/{profileId}"
private const val ROUTE_SETTINGS = "settings"
private const val ROUTE_ABOUT = "about"
private const val ROUTE_PROFILES = "profiles"

/**
 * The route patterns that show the bottom bar. Tab sets below list patterns from this set, and a
 * route may belong to only one of them for the bottom bar to highlight one tab.
 */
internal val BOTTOM_BAR_ROUTES: Set<String> = setOf(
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
 * Only the daily route lights the kid Today tab. In parent mode the same route falls in
 * SCHEDULE_TAB_ROUTES and lights Schedule instead.
 */
internal val TODAY_TAB_ROUTES: Set<String> = setOf(ROUTE_DAILY)

// Routes that belong to the to-do tab.
internal val TODOS_TAB_ROUTES: Set<String> = setOf(ROUTE_TASKS, ROUTE_CHORES)

// Routes that belong to the family tab.
internal val FAMILY_TAB_ROUTES: Set<String> =
    setOf(ROUTE_PROFILES, ROUTE_STATS, ROUTE_ACADEMICS, ROUTE_SETTINGS, ROUTE_ABOUT)

/**
 * Root composable of the shell. It reads preferences and the auth view model once per composition,
 * keeps the current profile in step with the stored one, and lays out the banner, the bottom bar,
 * the add button and the NavHost. The optional callbacks decide where a sign-in made inside the
 * shell leads.
 */
@Composable
fun AppNavigation(
    gateDestination: com.draneren.smarttimetable.data.security.SecurityGateDestination,
    // After a sign-in that the gate asked for (ReauthRequired).
    onReauthenticationSucceeded: (() -> Unit)? = null,
    // After a sign-in inside the open shell, e.g. once the session was invalidated.
    onReconnectionSucceeded: (() -> Unit)? = null,
    // Invoked when AuthViewModel reports that the session was invalidated.
    onSessionInvalidated: (() -> Unit)? = null,
    // Non-null while an offline renewal prompt has to be shown above the Scaffold.
    offlineRenewalPrompt: OfflineRenewalPrompt? = null,
    // Forces the offline banner's read-only line.
    forceReadOnly: Boolean = false,
) {
    // One controller for the whole shell. The bottom bar, the add button and every registered
    // route body receive this same instance, so their navigate and popBackStack calls act on one
    // back stack.
    val navController = rememberNavController()
    val navBackStackEntry by navController.currentBackStackEntryAsState()
    // Example: the registered pattern "tasks/{profileId}?compose={compose}" becomes
    // "tasks/{profileId}", which can be matched against the ROUTE_ constants and tab sets. The
    // value is null while the back stack has no entry.
    val currentRoute = navBackStackEntry?.destination?.route?.substringBefore("?")

    val context = androidx.compose.ui.platform.LocalContext.current
    // Remembered so getInstance runs only on first composition. The store's flows are then
    // collected as Compose State, so a change to language, kid mode, edit unlock or onboarding
    // recomposes this tree.
    val prefs = remember { PreferencesStore.getInstance(context) }
    // Scoped to the composition's ViewModelStoreOwner, not to a back stack entry. The login, OTP,
    // about and settings routes therefore all work with this one instance and its session stream.
    val authViewModel: AuthViewModel = androidx.lifecycle.viewmodel.compose.viewModel()
    val language = prefs.language.collectAsState()
    val kidMode = prefs.kidMode.collectAsState()
    val editUnlocked = prefs.editUnlocked.collectAsState()
    val hasCompletedOnboarding = prefs.hasCompletedOnboarding.collectAsState()
    val reduceMotion = com.draneren.smarttimetable.ui.anim.LocalReduceMotion.current

    // Pivot near the bottom-end corner, where the FAB sits.
    val fabOrigin = TransformOrigin(0.9f, 0.92f)

    // Keyed on the view model, so collection starts once and restarts only if a different instance
    // appears. The collector receives both the invalidation callback and the controller, so what
    // happens on an invalidation is decided there.
    LaunchedEffect(authViewModel) {
        authViewModel.sessionInvalidations.collect(SessionCollector(onSessionInvalidated, navController))
    }
    // A sign-in inside the shell reconnects the gate, then opens the dashboard.
    val onAuthenticationCompleted: () -> Unit = onReauthenticationSucceeded ?: {
        // Reached only when no reauth callback was given. The reconnection callback runs first,
        // then the shell moves on. popUpTo("login") inclusive removes the sign-in screen, so Back
        // from the dashboard does not return to it.
        onReconnectionSucceeded?.invoke()
        navController.navigate("dashboard") { popUpTo("login") { inclusive = true } }
    }

    // Built once per composition over JsonStorage. It is used only to list profiles and to check
    // whether the current id still exists.
    val profileRepository = remember {
        com.draneren.smarttimetable.data.repository.TimetableRepository(
            com.draneren.smarttimetable.data.local.JsonStorage(context),
        )
    }
    // Resolved a single time from the stored last id and the profiles present at first
    // composition. Later changes come from route bodies writing this state, or from the fallback
    // effect below.
    val currentProfileId = remember {
        mutableStateOf(ProfileSelection.resolve(prefs.getLastProfileId(), profileRepository.getAllProfiles()))
    }

    // Persist the active profile id whenever it changes.
    LaunchedEffect(currentProfileId.value) {
        // An empty id is never written. While no profile is selected, the stored last id keeps its
        // earlier value.
        if (currentProfileId.value.isNotEmpty()) {
            prefs.setLastProfileId(currentProfileId.value)
        }
    }

    // When the active profile no longer exists in the repository, fall back to
    // the persisted id, or the first stored profile; re-runs on every persisted-id emission.
    val persistedProfileId by prefs.lastProfileId.collectAsState()
    LaunchedEffect(persistedProfileId) {
        // The check runs only when the persisted id emits, not when the current id changes, so a
        // deleted profile is replaced only after the next emission. The persisted id is resolved
        // against the profiles stored at that moment.
        if (currentProfileId.value.isNotEmpty() &&
            profileRepository.getProfile(currentProfileId.value) == null
        ) {
            // Assigning here re-runs the persist effect above, which stores the resolved id again
            // if it is not empty.
            currentProfileId.value = ProfileSelection.resolve(persistedProfileId, profileRepository.getAllProfiles())
        }
    }

    // Holds the route to open once the PIN is accepted. pinEntryDestination reads it once and sets
    // it back to null; Cancel also clears it. Because it uses remember rather than
    // rememberSaveable, it does not outlive activity recreation, unlike the latch below.
    val pendingUnlockRoute = remember { mutableStateOf<String?>(null) }
    // Kid-mode home redirect latch; saveable so it survives recreation.
    val kidModeHomeRedirectCompleted = rememberSaveable { mutableStateOf(false) }

    // Carries email, username and password from the register route to otp_verify. It is kept in
    // memory only, which is why otpVerifyScreen sends the user back to register when it finds
    // null.
    val pendingRegistration = remember { mutableStateOf<RegistrationDraft?>(null) }

    // Compared against the pattern, so the weekly screen of any profile counts.
    val isWeeklyScreen = currentRoute == ROUTE_WEEKLY

    // The add FAB only shows on the weekly screen, outside kid mode, with editing unlocked.
    val showAddPeriodFab = isWeeklyScreen && !kidMode.value && editUnlocked.value

    // The banner takes its natural height, and the Scaffold's weight(1f) gives the rest of the
    // column to the bar, the add button and the NavHost.
    Column(modifier = Modifier.fillMaxSize()) {
    // Shown while a renewal prompt exists or read-only is forced. With only forced read-only,
    // renewalsRemaining falls back to 0 and a renew attempt still goes through verifyPinAndRenew
    // with a null prompt.
    if (offlineRenewalPrompt != null || forceReadOnly) {
        OfflineStatusBanner(
            str = { key -> translateWith(language, key) },
            readOnly = forceReadOnly,
            renewalsRemaining = offlineRenewalPrompt?.renewalsRemaining ?: 0,
            hasPin = prefs.hasPinSet(),
            onRenew = { pin -> verifyPinAndRenew(prefs, offlineRenewalPrompt, pin) },
        )
    }

    // The bottom bar and the add button are recomposed from currentRoute. Both draw nothing on
    // routes they don't serve, so the Scaffold leaves room only when they appear.
    Scaffold(
        modifier = Modifier.weight(1f),
        bottomBar = {
            AppNavigationBarContent(
                currentRoute = currentRoute.orEmpty(),
                language = language,
                navController = navController,
                kidMode = kidMode,
                currentProfileId = currentProfileId,
            )
        },
        floatingActionButton = {
            if (showAddPeriodFab) {
                // Read inside the button slot, so the string lookup happens only while the button
                // is shown.
                val addPeriodText = androidx.compose.ui.res.stringResource(com.draneren.smarttimetable.R.string.add_period)
                // Opens the templates screen for the current profile: with profile id "p1" the
                // target is "templates/p1". The id is read when the button is tapped, not when it
                // is composed.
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
        AppNavHostContent(
            navController = navController,
            gateDestination = gateDestination,
            kidMode = kidMode,
            editUnlocked = editUnlocked,
            authViewModel = authViewModel,
            prefs = prefs,
            kidHomeRedirectDone = kidModeHomeRedirectCompleted,
            currentProfileId = currentProfileId,
            hasCompletedOnboarding = hasCompletedOnboarding,
            reduceMotion = reduceMotion,
            fabOrigin = fabOrigin,
            currentRoute = currentRoute,
            context = context,
            onAuthenticationCompleted = onAuthenticationCompleted,
            pendingUnlockRoute = pendingUnlockRoute,
            pendingRegistration = pendingRegistration,
            innerPadding = innerPadding,
        )
    }
    }
}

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
    fabOrigin: TransformOrigin,
    currentRoute: String?,
    context: Context,
    hasCompletedOnboarding: State<Boolean>,
    pendingRegistration: MutableState<RegistrationDraft?>,
    currentProfileId: MutableState<String>,
    pendingUnlockRoute: MutableState<String?>,
    innerPadding: PaddingValues,
) {
    // The login gate outranks onboarding. With gate Login the graph starts on "login" even when
    // onboarding is unfinished; otherwise "onboarding" is used until the flag is set, and
    // "dashboard" after that.
    val startRoute = when {
        gateDestination == SecurityGateDestination.Login -> "login"
        !hasCompletedOnboarding.value -> "onboarding"
        else -> "dashboard"
    }
    // The four transition lambdas are remembered per reduceMotion value, so new ones are made only
    // when that setting flips. The builder is remembered on its listed keys. The MutableState
    // holders it also captures are read when a route composes or navigates, so a change of their
    // value needs no graph rebuild.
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
                // Registers every destination of the graph with the shared state. Route bodies
                // read currentProfileId, pendingUnlockRoute and pendingRegistration through these
                // holders.
                registerRoutes(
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
                )
            }
        },
    )

    // Back is intercepted whenever kidBackAction asks for something other than the default.
    val kidBackAllowed = kidMode.value
    // The raw pattern of the entry directly below the current one, with no '?' cut. kidBackAction
    // compares it with the plain string "dashboard".
    val previousRoute = navController.previousBackStackEntry?.destination?.route
    // Recomputed on each recomposition. Example: kid mode on, stack dashboard → weekly/p1, current
    // profile p1. The current pattern "weekly/{profileId}" equals kidHomePattern("p1"), so the
    // result is LEAVE_APP.
    val kidBack = kidBackAction(
        kidMode = kidBackAllowed,
        previousRoute = previousRoute,
        currentRoute = currentRoute,
        profileId = currentProfileId.value,
    )
    // Disabled for DEFAULT, so in that case Back reaches the NavHost's own handling and pops
    // normally. The kid actions replace that pop completely.
    BackHandler(enabled = kidBack != KidBack.DEFAULT) {
        handleKidBack(kidBack, context, navController, currentProfileId)
    }
}

// Forward navigation: the new screen slides in from a sixth of the width.
internal fun enterTransitionFor(
    reduceMotion: Boolean,
    scope: AnimatedContentTransitionScope<NavBackStackEntry>,
): EnterTransition =
    if (reduceMotion) {
        // With reduced motion, every transition in this set is a plain 120 ms fade.
        fadeIn(tween(120))
    } else {
        // The offset lambda receives the full width. On a 1080 px wide container the new screen
        // starts 180 px to the right and slides and fades in over 280 ms.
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
        // Negative offset: on 1080 px the old screen ends 108 px to the left while fading out over
        // the same 280 ms.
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
        // Mirror of the forward exit. On 1080 px the revealed screen starts 108 px to the left and
        // slides back into place.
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
        // Mirror of the forward enter. On 1080 px the closing screen ends 180 px to the right.
        slideOutHorizontally(tween(280)) { it / 6 } + fadeOut(tween(280))
    }

/*
 * Registers the routes of the navigation graph (login through help tutorials) on the builder.
 */
internal fun NavGraphBuilder.registerRoutes(
    onAuthenticationCompleted: () -> Unit,
    navController: NavHostController,
    pendingRegistration: MutableState<RegistrationDraft?>,
    authViewModel: AuthViewModel,
    prefs: PreferencesStore,
    kidHomeRedirectDone: MutableState<Boolean>,
    editUnlocked: State<Boolean>,
    kidMode: State<Boolean>,
    currentProfileId: MutableState<String>,
    pendingUnlockRoute: MutableState<String?>,
    reduceMotion: Boolean,
    fabOrigin: TransformOrigin
) {
    // ── Auth ──────────────────────────────────────────────────────────────────
    composable("login") { loginDestination(onAuthenticationCompleted, navController) }
    // Registration collects the details and hands them on through pendingRegistration before
    // opening otp_verify.
    composable("register") { entry -> registerDestination(navController, pendingRegistration) }
    // Reads the draft stored by the register route and finishes through onAuthenticationCompleted,
    // the same callback login uses.
    composable("otp_verify") { entry -> otpVerifyScreen(navController, onAuthenticationCompleted, authViewModel, pendingRegistration, scope = this, entry = entry) }
    // Opens reset_password with the email encoded into the path.
    composable("forgot_password") { entry -> forgotPasswordScreen(navController, scope = this, entry = entry) }
    // The email is a path segment, so forgotPasswordScreen Uri-encodes it. deliveryUnconfirmed is
    // an optional query argument that arrives as false when left out.
    composable(
        "reset_password/{email}?deliveryUnconfirmed={deliveryUnconfirmed}",
        arguments = listOf(
            navArgument("email") { type = NavType.StringType },
            navArgument("deliveryUnconfirmed") { type = NavType.BoolType; defaultValue = false },
        ),
    ) { entry -> resetPasswordScreen(navController, scope = this, entry = entry) }

    // ── Onboarding ────────────────────────────────────────────────────────────
    composable("onboarding") { entry -> onboardingScreen(prefs, navController, scope = this, entry = entry) }
    // A separate route from "onboarding", so replaying the tutorial from settings neither marks
    // anything complete nor clears the back stack.
    composable("onboarding_view") { entry ->
        onboardingViewScreen(navController, scope = this, entry = entry)
    }

    // ── Dashboard (home) ──────────────────────────────────────────────────────
    composable("dashboard") { entry ->
        dashboardScreen(
            kidHomeRedirectDone,
            navController,
            editUnlocked,
            kidMode,
            currentProfileId,
            pendingUnlockRoute,
            scope = this,
            entry = entry,
        )
    }

    // ── Profiles ──────────────────────────────────────────────────────────────
    composable("profiles") { entry ->
        profilesRouteContent(navController, editUnlocked, currentProfileId, pendingUnlockRoute)(this, entry)
    }

    // ── Weekly timetable ──────────────────────────────────────────────────────
    composable(
        "weekly/{profileId}",
        arguments = listOf(navArgument("profileId") { type = NavType.StringType }),
        enterTransition = { enterTransition(reduceMotion)(this) },
        popExitTransition = { exitTransition(reduceMotion)(this) },
    ) { entry ->
        weeklyRoute(navController to pendingUnlockRoute, currentProfileId, editUnlocked, entry)
    }

    // ── Templates ─────────────────────────────────────────────────────────────
    composable(
        "templates/{profileId}",
        arguments = listOf(navArgument("profileId") { type = NavType.StringType }),
    ) { entry -> templatesRoute(navController to pendingUnlockRoute, entry) }

    // ── Daily timetable ───────────────────────────────────────────────────────
    composable(
        "daily/{profileId}/{dayOfWeek}",
        arguments = listOf(
            navArgument("profileId") { type = NavType.StringType },
            navArgument("dayOfWeek") { type = NavType.IntType },
        ),
    ) { entry -> dailyScreen(kidMode, editUnlocked, navController, pendingUnlockRoute, scope = this, entry = entry) }
    // Sets the shared profile from its argument while composing, so the bottom bar follows the
    // stand-up's profile.
    composable(
        "daily_standup/{profileId}",
        arguments = listOf(navArgument("profileId") { type = NavType.StringType }),
    ) { entry -> dailyStandupScreen(navController, currentProfileId, scope = this, entry = entry) }

    // ── Add / Edit activity ───────────────────────────────────────────────────
    composable(
        "add_activity/{profileId}/{dayOfWeek}",
        arguments = listOf(
            navArgument("profileId") { type = NavType.StringType },
            navArgument("dayOfWeek") { type = NavType.IntType },
        ),
        enterTransition = { enterTransition(reduceMotion, fabOrigin, this) },
        popExitTransition = { exitTransition(reduceMotion, fabOrigin, this) },
    ) { entry -> addEditActivityContent(navController, this, entry) }
    // Shares its body with add_activity. The presence of activityId is what tells editing from
    // adding. Both routes grow from and shrink toward the add button corner.
    composable(
        "edit_activity/{profileId}/{activityId}",
        arguments = listOf(
            navArgument("profileId") { type = NavType.StringType },
            navArgument("activityId") { type = NavType.StringType },
        ),
        enterTransition = { enterTransition(reduceMotion, fabOrigin, this) },
        popExitTransition = { exitTransition(reduceMotion, fabOrigin, this) },
    ) { entry -> addEditActivityContent(navController, this, entry) }

    // ── School ────────────────────────────────────────────────────────────────
    composable(
        "school_setup/{profileId}",
        arguments = listOf(navArgument("profileId") { type = NavType.StringType }),
    ) { entry -> schoolSetupContent(navController, this, entry) }
    // day is an optional query argument with default 0, so "class_timetable/{profileId}" with
    // no "?day=" still matches.
    composable(
        "class_timetable/{profileId}?day={day}",
        arguments = listOf(
            navArgument("profileId") { type = NavType.StringType },
            navArgument("day", ::configureIntArgument),
        ),
    ) { entry -> classTimetableContent(navController, this, entry) }

    // ── About ─────────────────────────────────────────────────────────────────
    composable("about") { entry -> aboutContent(navController, authViewModel, this, entry) }

    // ── Stats screen ──────────────────────────────────────────────────────────
    composable(
        "stats/{profileId}",
        arguments = listOf(navArgument("profileId") { type = NavType.StringType }),
    ) { entry -> statsContent(navController, this, entry) }

    // ── Appointments / Tasks / Chores / Academics / Focus ────────────────────
    composable(
        "appointments/{profileId}?compose={compose}",
        arguments = listOf(
            navArgument("profileId") { type = NavType.StringType },
            navArgument("compose") { type = NavType.BoolType; defaultValue = false },
        ),
    ) { entry -> appointmentsDestination(navController, pendingUnlockRoute, entry) }
    // Same optional compose query as appointments; callers may omit "?compose=" and the argument
    // arrives as false.
    composable(
        "tasks/{profileId}?compose={compose}",
        arguments = listOf(
            navArgument("profileId") { type = NavType.StringType },
            navArgument("compose") { type = NavType.BoolType; defaultValue = false },
        ),
    ) { entry -> tasksDestination(navController, pendingUnlockRoute, entry) }
    // Same optional compose query as appointments and tasks, false when the caller leaves it out.
    composable(
        "chores/{profileId}?compose={compose}",
        arguments = listOf(
            navArgument("profileId") { type = NavType.StringType },
            navArgument("compose") { type = NavType.BoolType; defaultValue = false },
        ),
    ) { entry -> ChoresRoute(navController, pendingUnlockRoute, entry) }
    // Takes only the profile id; the screen's back pops the entry.
    composable(
        "academics/{profileId}",
        arguments = listOf(navArgument("profileId") { type = NavType.StringType }),
    ) { entry -> AcademicsRoute(navController, entry) }
    // No arguments; the focus timer does not depend on a profile.
    composable("focus") { entry -> FocusTimerRoute(navController, entry) }

    // ── Settings ──────────────────────────────────────────────────────────────
    composable("settings") { entry ->
        SettingsRoute(navController, authViewModel, entry)
    }

    // ── PIN setup / entry ─────────────────────────────────────────────────────
    composable("pin_setup") { entry ->
        pinSetupDestination(navController, entry)
    }
    // Shares pendingUnlockRoute with every guarded action, which stores its target there before
    // opening this route.
    composable("pin_entry") { entry ->
        pinEntryDestination(navController, pendingUnlockRoute, entry)
    }

    // ── Help tutorials ────────────────────────────────────────────────────────
    composable("help_tutorials") { entry ->
        tutorialListDestination(navController, entry)
    }
    // The tutorial id arrives as a string argument and falls back to empty in the body.
    composable(
        "help_tutorial_detail/{tutorialId}",
        arguments = listOf(navArgument("tutorialId") { type = NavType.StringType }),
    ) { entry ->
        tutorialDetailDestination(navController, entry)
    }
}

private fun currentBackStackEntry(navBackStackEntry: State<NavBackStackEntry?>): NavBackStackEntry? = navBackStackEntry.value

private fun languageOf(language: State<Language>): Language = language.value

private fun isKidMode(kidMode: State<Boolean>): Boolean = kidMode.value

private fun isEditUnlocked(editUnlocked: State<Boolean>): Boolean = editUnlocked.value

private fun hasCompletedOnboarding(hasCompletedOnboarding: State<Boolean>): Boolean = hasCompletedOnboarding.value

/**
 * Reads the language state at call time. Labels computed during composition therefore follow a
 * language change on the next recomposition.
 */
private fun str(language: State<Language>, key: String): String = languageOf(language).let { currentLang -> StringResources.get(currentLang, key) }

/**
 * Writing here triggers AppNavigation's persist effect, which stores the id when it is not empty.
 */
private fun setCurrentProfileId(currentProfileId: MutableState<String>, value: String) { currentProfileId.value = value }

internal fun profileIdOf(currentProfileId: MutableState<String>): String = currentProfileId.value

private fun persistedProfileId(persistedProfileId: State<String>): String = persistedProfileId.value

private fun pendingUnlockRouteOf(pendingUnlockRoute: MutableState<String?>): String? = pendingUnlockRoute.value

private fun setPendingUnlockRoute(pendingUnlockRoute: MutableState<String?>, value: String?) { pendingUnlockRoute.value = value }

internal fun newBooleanState(): MutableState<Boolean> = mutableStateOf(false)

private fun isKidHomeRedirectDone(kidHomeRedirectDone: MutableState<Boolean>): Boolean = kidHomeRedirectDone.value

internal fun setKidHomeRedirectDone(kidHomeRedirectDone: MutableState<Boolean>, value: Boolean) { kidHomeRedirectDone.value = value }

/**
 * Maps each AddKind to its list route with compose=true, so after the PIN the list opens with its
 * composer open. Example: CHORE for "p1" stores "chores/p1?compose=true" and then opens pin_entry.
 */
private fun requestUnlockForAdd(navController: NavHostController, pendingUnlockRoute: MutableState<String?>, kind: AddKind, pid: String) {
    val target = when (kind) {
        AddKind.TASK -> "tasks/$pid?compose=true"
        AddKind.CHORE -> "chores/$pid?compose=true"
        AddKind.APPOINTMENT -> "appointments/$pid?compose=true"
    }
    // Stored before navigating, so the target is already in place when pinEntryDestination's
    // unlock callback reads it.
    setPendingUnlockRoute(pendingUnlockRoute, target)
    navController.navigate("pin_entry")
}

private fun pendingRegistrationOf(pendingRegistration: MutableState<RegistrationDraft?>): RegistrationDraft? = pendingRegistration.value

private fun setPendingRegistration(pendingRegistration: MutableState<RegistrationDraft?>, value: RegistrationDraft?) { pendingRegistration.value = value }

/**
 * Called from the banner's str lambda at each lookup, so the text follows the current language.
 */
internal fun translateWith(language: State<Language>, key: String): String {
    return StringResources.get(language.value, key)
}

// Accepts any PIN when none is set; on success runs the pending offline renewal, if any.
internal fun verifyPinAndRenew(
    prefs: PreferencesStore,
    offlineRenewal: OfflineRenewalPrompt?,
    pin: String,
): Boolean {
    // With no PIN set, any input is accepted. Otherwise only a Success result counts; every other
    // PinResult is treated as a failed check.
    val pinOk = if (!prefs.hasPinSet()) true else when (prefs.verifyPin(pin)) {
        is PreferencesStore.PinResult.Success -> true
        else -> false
    }
    // The renewal runs only after a passing check. A null prompt just returns the result.
    if (pinOk) offlineRenewal?.onRenew?.invoke()
    return pinOk
}

/**
 * Draws the bottom bar only on routes in BOTTOM_BAR_ROUTES. It reads kid mode and the current
 * profile at composition and hands the tab logic a translator and a tab-opening callback.
 */
@Composable
internal fun AppNavigationBarContent(
    currentRoute: String,
    language: State<Language>,
    navController: NavHostController,
    kidMode: State<Boolean>,
    currentProfileId: MutableState<String>,
) {
    // Routes outside BOTTOM_BAR_ROUTES get no navigation bar.
    if (currentRoute in BOTTOM_BAR_ROUTES) {
        val isKid = isKidMode(kidMode)
        val pid = profileIdOf(currentProfileId)
        // Remembered per language State object. The lambda reads the value on each call, so it
        // need not be rebuilt when the language changes.
        val translate = remember(language) { { key: String -> str(language, key) } }
        // popUpTo("dashboard") without inclusive keeps the dashboard and drops what is above it,
        // and launchSingleTop avoids stacking a second copy of the tab already on top. Example:
        // dashboard → weekly/p1 → daily/p1/3, tap Tasks → dashboard → tasks/p1.
        val onOpenTab = remember(navController) { { route: String ->
            navController.navigate(route) {
                popUpTo("dashboard")
                launchSingleTop = true
            }
        } }
        BottomNavigationBar(
            currentRoute = currentRoute,
            kidMode = isKid,
            profileId = pid,
            str = translate,
            onOpenTab = onOpenTab,
        )
    }
}

/**
 * Small add button. It appears only when asked for and when a profile is selected, and it opens
 * add_activity for the current profile on day 1.
 */
@Composable
internal fun AppNavigationFab(
    showFab: Boolean,
    navController: NavHostController,
    currentProfileId: MutableState<String>,
) {
    if (showFab && profileIdOf(currentProfileId).isNotEmpty()) {
        val onClick = remember(navController) { {
            // The profile id is read at click time, so the remembered lambda follows later profile
            // changes even though it is keyed only on the controller.
            navController.navigate("add_activity/${profileIdOf(currentProfileId)}/1")
        } }
        SmallFloatingActionButton(
            onClick = onClick,
            containerColor = MaterialTheme.colorScheme.primary,
            contentColor = MaterialTheme.colorScheme.onPrimary,
        ) { Icon(Icons.Default.Add, contentDescription = "Add") }
    }
}

/**
 * Login route body. A successful sign-in runs the supplied completion callback when there is one,
 * and otherwise goes straight to the dashboard. Register and forgot-password open their own
 * routes.
 */
@Composable
private fun loginDestination(
    onAuthenticationCompleted: (() -> Unit)?,
    navController: NavHostController
) {
    run {
        // Holds the latest error text passed to onError; an empty string means no error.
        var showError by remember { mutableStateOf("") }
        val onLoginSuccess = remember(onAuthenticationCompleted, navController) {
            {
                // The shell passes a non-null callback, so the fallback navigation only runs for
                // callers that pass null.
                if (onAuthenticationCompleted != null) {
                    onAuthenticationCompleted()
                } else {
                    navController.navigate("dashboard") {
                        popUpTo("login") { inclusive = true }
                    }
                }
                // Makes the inferred type of the lambda () -> Unit whatever the if branches
                // return.
                Unit
            }
        }
        val onRegisterClick = remember(navController) {
            {
                navController.navigate("register")
                Unit
            }
        }
        val onForgotPasswordClick = remember(navController) {
            {
                navController.navigate("forgot_password")
                Unit
            }
        }
        val onLoginError = remember { { error: String -> showError = error } }
        LoginScreen(
            onLoginSuccess = onLoginSuccess,
            onRegisterClick = onRegisterClick,
            onForgotPasswordClick = onForgotPasswordClick,
            onError = onLoginError
        )
        // The effect is keyed on the message, so a new message restarts the 3000 ms timer. Setting
        // the same text again while it is pending changes no state and does not restart it.
        if (showError.isNotEmpty()) {
            // Clears the shown error again after a short while
            LaunchedEffect(showError) {
                delay(3000)
                showError = ""
            }
        }
    }
}

/**
 * Register route body. It stores the entered details as a draft and moves to OTP verification, or
 * swaps itself for login.
 */
@Composable
private fun registerDestination(
    navController: NavHostController,
    pendingRegistration: MutableState<RegistrationDraft?>
) {
    run {
        var showError by remember { mutableStateOf("") }
        // The draft is written before navigating, so otpVerifyScreen finds it on its first
        // composition instead of redirecting.
        val onRegister = remember(navController) {
            { email: String, username: String, password: String ->
                pendingRegistration.value = RegistrationDraft(email, username, password)
                navController.navigate("otp_verify")
                Unit
            }
        }
        val onLoginClick = remember(navController) {
            {
                // popUpTo("register") inclusive removes the register entry, so Back from the login
                // screen opened here does not return to registration.
                navController.navigate("login") {
                    popUpTo("register") { inclusive = true }
                }
                Unit
            }
        }
        val onRegisterError = remember { { error: String -> showError = error } }
        RegisterScreen(
            onContinueToOTP = onRegister,
            onNavigateToLogin = onLoginClick,
            onError = onRegisterError
        )
        // Same timed clearing as in the login body: 3000 ms after the last distinct message, the
        // text is emptied.
        if (showError.isNotEmpty()) {
            // Clears the shown error again after a short while
            LaunchedEffect(showError) {
                delay(3000)
                showError = ""
            }
        }
    }
}

/**
 * Returns a composable lambda instead of drawing directly; registerRoutes invokes it at once with
 * the route's scope and entry. Choosing a profile for weekly, tasks or chores first makes it the
 * current profile.
 */
@Composable
private fun profilesRouteContent(
    navController: NavHostController,
    editUnlocked: State<Boolean>,
    currentProfileId: MutableState<String>,
    pendingUnlockRoute: MutableState<String?>
): @Composable (AnimatedContentScope.(backStackEntry: NavBackStackEntry) -> Unit) = {
    ProfilesScreen(
        onProfileSelected = remember(navController) {
            { profileId ->
                setCurrentProfileId(currentProfileId, profileId)
                // The id is set before navigating, so the bar and the persisted id already point
                // at the chosen profile when the new screen composes.
                navController.navigate("weekly/$profileId")
            }
        },
        onSettingsClick = remember(editUnlocked, navController) {
            {
                // Settings are PIN-protected: go through the PIN screen unless editing is already unlocked
                if (isEditUnlocked(editUnlocked)) {
                    // Editing already unlocked: settings opens directly. Otherwise "settings"
                    // becomes the pending target and the PIN screen opens first.
                    navController.navigate("settings")
                } else {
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

/**
 * Duration of the scale-in used on the weekly route; paired with TransitionOutDurationMillis for
 * its pop exit.
 */
private const val TransitionDurationMillis = 300

/**
 * Exit runs 80 ms shorter than the 300 ms enter.
 */
private const val TransitionOutDurationMillis = 220

/**
 * Returns a transition lambda that the weekly route applies to itself. With motion on, the screen
 * grows from 92 % to full size while fading in over 300 ms.
 */
private fun enterTransition(
    reduceMotion: Boolean
): (AnimatedContentTransitionScope<*>.() -> EnterTransition) = {
    if (reduceMotion) {
        fadeIn(animationSpec = tween(durationMillis = 120))
    } else {
        scaleIn(
            animationSpec = tween(durationMillis = TransitionDurationMillis),
            initialScale = 0.92f
        ) + fadeIn(
            animationSpec = tween(durationMillis = TransitionDurationMillis)
        )
    }
}

/**
 * Used as the weekly route's pop exit. The screen shrinks to 92 % and fades over 220 ms.
 */
private fun exitTransition(
    reduceMotion: Boolean
): (AnimatedContentTransitionScope<*>.() -> ExitTransition) = {
    if (reduceMotion) {
        fadeOut(animationSpec = tween(durationMillis = 120))
    } else {
        scaleOut(
            animationSpec = tween(durationMillis = TransitionOutDurationMillis),
            targetScale = 0.92f
        ) + fadeOut(
            animationSpec = tween(durationMillis = TransitionOutDurationMillis)
        )
    }
}


// --- Animation presets ---
private val TRANSITION_DURATION = 300



// Scales in from the FAB position unless reduced motion is requested.
private fun enterTransition(
    reduceMotion: Boolean,
    fabOrigin: TransformOrigin,
    scope: AnimatedContentTransitionScope<NavBackStackEntry>
): EnterTransition {
    // scaleIn's default start scale is zero, so the add or edit screen grows from a point at 90 %
    // across and 92 % down, near the add button.
    return if (reduceMotion) {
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
    scope: AnimatedContentTransitionScope<NavBackStackEntry>
): ExitTransition {
    return if (reduceMotion) {
        fadeOut(animationSpec = tween(120))
    } else {
        // 300 − 60 = 240 ms, so closing the activity editor is quicker than opening it.
        scaleOut(
            animationSpec = tween(TRANSITION_DURATION - 60),
            transformOrigin = fabOrigin
        ) + fadeOut(tween(TRANSITION_DURATION - 60))
    }
}

/**
 * Body shared by the add_activity and edit_activity routes. It chooses add or edit from the
 * arguments and pops back on every exit from the editor.
 */
@Composable
private fun addEditActivityContent(
    navController: NavHostController,
    scope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
) {
    // A missing profile argument becomes an empty string instead of null.
    val pid = backStackEntry.arguments?.getString("profileId") ?: ""
    // A null activityId is what the screen receives when the route carries none (the add route),
    // which it uses to tell adding from editing; the add route's day goes to the view model.
    val aid = backStackEntry.arguments?.getString("activityId")
    // Inside a NavHost destination, viewModel() is scoped to the back stack entry, so each add or
    // edit entry gets its own ActivityViewModel.
    val viewModel: ActivityViewModel = viewModel()
    if (aid == null) {
        val day = backStackEntry.arguments?.getInt("dayOfWeek") ?: 0
        // Only days 1..7 are passed on. A missing day reads as 0 and leaves the view model's own
        // day untouched. Example: add_activity/p1/3 calls updateDayOfWeek(3).
        LaunchedEffect(day) { if (day in 1..7) viewModel.updateDayOfWeek(day) }
    }
    // Lockout, delete and save all pop one entry, returning to whichever screen opened the editor.
    AddEditActivityScreen(
        profileId = pid,
        activityId = aid,
        viewModel = viewModel,
        onLockedOut = { navController.popBackStack() },
        onDeleted = { navController.popBackStack() },
        onSaved = { navController.popBackStack() }
    )
}


/**
 * School setup route body. Done pops, and opening classes goes to the class timetable of the same
 * profile.
 */
@Composable
private fun schoolSetupContent(
    navController: NavHostController,
    scope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
) {
    // With no profile argument, pid is "" and the class timetable path built below becomes
    // "class_timetable/".
    val pid = backStackEntry.arguments?.getString("profileId") ?: ""
    SchoolSetupScreen(
        profileId = pid,
        onDone = { navController.popBackStack() },
        onOpenClasses = {
            navController.navigate("class_timetable/$pid")
        }
    )
}


/**
 * Argument config for the optional day query. With no "?day=" in the path, the entry carries 0.
 */
private fun configureIntArgument(navArgument: NavArgumentBuilder) {
    navArgument.type = NavType.IntType
    navArgument.defaultValue = 0
}

@Composable
private fun classTimetableContent(
    navController: NavHostController,
    scope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
) {
    val pid = backStackEntry.arguments?.getString("profileId") ?: ""
    // Receives the 0 default when the caller omitted "?day=", as schoolSetupContent does.
    val day = backStackEntry.arguments?.getInt("day") ?: 0
    ClassTimetableScreen(
        profileId = pid,
        initialDay = day,
        onDone = { navController.popBackStack() }
    )
}

/**
 * About route body. Back pops; logout is delegated to the shared auth view model, and no
 * navigation happens here.
 */
@Composable
private fun aboutContent(
    navController: NavHostController,
    authViewModel: AuthViewModel,
    scope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
) {
    AboutScreen(
        onNavigateBack = { navController.popBackStack() },
        onLogout = {
            authViewModel.logout()
        }
    )
}


/**
 * Stats route body; the profile comes from the path and back pops.
 */
@Composable
private fun statsContent(
    navController: NavHostController,
    scope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
) {
    val pid = backStackEntry.arguments?.getString("profileId") ?: ""
    StatsScreen(
        profileId = pid,
        onNavigateBack = { navController.popBackStack() }
    )
}

private const val APPOINTMENTS       = "appointments/{profileId}?compose={compose}"

/**
 * Appointments route body. It reads the profile and the compose flag and wires cross-links to
 * tasks and chores with their composers open. Adding through the locked path goes via the PIN.
 */
@Composable
private fun appointmentsDestination(
    navController: NavHostController,
    pendingUnlockRoute: MutableState<String?>,
    backStackEntry: NavBackStackEntry,
) {
    run {
        val profileId = backStackEntry.arguments?.getString("profileId") ?: ""
        // Example: "appointments/p1?compose=true" opens with the composer shown; "appointments/p1"
        // yields false through the registered default.
        val openComposeDefault = backStackEntry.arguments?.getBoolean("compose") ?: false

        // Keyed by profile so each profile gets its own view model instance.
        val appointmentsViewModel: AppointmentsViewModel = viewModel(key = profileId)

        AppointmentsScreen(
            profileId               = profileId,
            viewModel               = appointmentsViewModel,
            onBackClick             = { navController.popBackStack() },
            onNavigateToTasks       = { navController.navigate("tasks/$profileId?compose=true") },
            onNavigateToChores      = { navController.navigate("chores/$profileId?compose=true") },
            onRequestUnlockForAdd   = { kind ->
                requestUnlockForAdd(navController, pendingUnlockRoute, kind, profileId)
            },
            openComposeDefault      = openComposeDefault,
        )
    }
}

/**
 * popUpTo matches registered patterns, so this must be the full pattern including its query part,
 * not "tasks/{profileId}".
 */
private const val TASKS = "tasks/{profileId}?compose={compose}"

/**
 * Tasks route body. Moving to chores replaces the tasks entry, while the add shortcuts to chores
 * and appointments stack on top with compose=true.
 */
@Composable
private fun tasksDestination(
    navController: NavHostController,
    pendingUnlockRoute: MutableState<String?>,
    backStackEntry: NavBackStackEntry,
) {
    run {
        val profileId = backStackEntry.arguments?.getString("profileId") ?: ""
        val openComposeDefault = backStackEntry.arguments?.getBoolean("compose") ?: false

        TasksScreen(
            profileId             = profileId,
            onBackClick           = { navController.popBackStack() },
            onNavigateToChores    = {
                // Replace the tasks screen with chores instead of stacking on top of it.
                navController.navigate("chores/$profileId") {
                    // Example: weekly/p1 → tasks/p1, then chores gives weekly/p1 → chores/p1; Back
                    // then returns to weekly.
                    popUpTo(TASKS) { inclusive = true }
                    launchSingleTop = true
                }
            },
            onNavigateToAddChore     = { navController.navigate("chores/$profileId?compose=true") },
            onNavigateToAppointments = { navController.navigate("appointments/$profileId?compose=true") },
            onRequestUnlockForAdd    = { kind ->
                requestUnlockForAdd(navController, pendingUnlockRoute, kind, profileId)
            },
            openComposeDefault    = openComposeDefault,
        )
    }
}

/**
 * Chores route body, the mirror of tasksDestination. Its compose flag is passed to the screen as
 * the initial composer state.
 */
@Composable
fun AnimatedContentScope.ChoresRoute(
    navController: NavHostController,
    pendingUnlockRoute: MutableState<String?>,
    backStack: NavBackStackEntry,
) {
    val pid = backStack.arguments?.getString("profileId") ?: ""
    val compose = backStack.arguments?.getBoolean("compose") ?: false
    ChoresScreen(
        profileId = pid,
        onBack = { navController.popBackStack() },
        onNavigateToTasks = {
            navController.navigate("tasks/$pid") {
                // The literal pattern removes the chores entry before tasks opens, so switching
                // back and forth does not pile up entries.
                popUpTo("chores/{profileId}?compose={compose}") { inclusive = true }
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
        initialComposeChore = compose,
    )
}

/**
 * Academics route body for the profile in the path; back pops.
 */
@Composable
fun AnimatedContentScope.AcademicsRoute(navController: NavHostController, backStack: NavBackStackEntry) {
    val pid = backStack.arguments?.getString("profileId") ?: ""
    AcademicsScreen(
        profileId = pid,
        onBack = { navController.popBackStack() },
    )
}

/**
 * Focus timer route body; the entry is unused and back pops.
 */
@Composable
@Suppress("UNUSED_PARAMETER")
fun AnimatedContentScope.FocusTimerRoute(navController: NavHostController, backStackEntry: NavBackStackEntry) {
    FocusTimerScreen(onBack = { navController.popBackStack() })
}

/**
 * Settings route body. Each link pushes its route, and sign-out goes through the shared auth view
 * model.
 */
@Composable
fun AnimatedContentScope.SettingsRoute(navController: NavHostController, authViewModel: AuthViewModel, backStackEntry: NavBackStackEntry) {
    SettingsScreen(
        onBack = { navController.popBackStack() },
        onNavigateToPinSetup = { navController.navigate("pin_setup") },
        onNavigateToAbout = { navController.navigate("about") },
        onNavigateToHelp = { navController.navigate("help_tutorials") },
        onNavigateToParentPortal = { navController.navigate("parent_portal") },
        onSignOut = { authViewModel.logout() },
        onNavigateToOnboarding = { navigateToOnboarding(navController) },
    )
}



/**
 * Opens the replay route; the back stack stays as it is and the onboarding flag is not touched.
 */
private fun navigateToOnboarding(navController: NavHostController) {
    navController.navigate("onboarding_view")
}

private fun logoutUser(authViewModel: AuthViewModel) {
    authViewModel.logout()
}

/**
 * PIN setup route body; finishing and going back both pop a single entry.
 */
@Composable
private fun AnimatedContentScope.pinSetupDestination(
    navController: NavHostController,
    backStackEntry: NavBackStackEntry
) {
    PinSetupScreen(
        onDone = { navController.popBackStack() },
        onBack = { navController.popBackStack() }
    )
}

/**
 * Pops itself before resuming, so the resumed route takes the place of pin_entry. Example:
 * weekly/p1 → pin_entry with target add_activity/p1/2 ends as weekly/p1 → add_activity/p1/2.
 * Cancel clears the target and only pops.
 */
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
        onCancel   = {
            pendingUnlockRoute.value = null
            navController.popBackStack()
        }
    )
}

/**
 * Tutorial list route body; choosing a tutorial pushes its detail route.
 */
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

@Composable
private fun AnimatedContentScope.tutorialDetailDestination(
    navController: NavHostController,
    backStackEntry: NavBackStackEntry
) {
    // A missing argument becomes "", which is passed to the screen unchanged.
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
    // DEFAULT needs no work here because BackHandler is disabled for it; the branch keeps the when
    // exhaustive.
    when (kidBack) {
        KidBack.LEAVE_APP -> {
            // nonRoot = true lets the move work even when this activity is not the root of its
            // task. If no Activity is found, nothing happens.
            findActivity(context)?.moveTaskToBack(/* nonRoot = */ true)
        }
        KidBack.GO_HOME -> {
            // Same stack rule as the tab bar: keep the dashboard, drop the rest, then open the kid
            // home. Example: dashboard → chores/p1, Back → dashboard → weekly/p1.
            navController.navigate(kidHomeRoute(currentProfileId.value)) {
                popUpTo("dashboard")
                launchSingleTop = true
            }
        }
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
    // A parent's Back is never intercepted.
    if (!kidMode) return KidBack.DEFAULT
    // Only screens sitting directly on top of the dashboard are redirected. Example: dashboard →
    // weekly/p1 → daily/p1/3 has weekly below, so Back pops normally to weekly.
    if (previousRoute != "dashboard") return KidBack.DEFAULT

    // Back from the kid home leaves the app; from anywhere else it
    // returns to the kid home.
    return if (currentRoute == kidHomePattern(profileId)) KidBack.LEAVE_APP else KidBack.GO_HOME
}

/**
 * Pattern form of kidHomeRoute, for comparison with the current route pattern. Any profile's
 * weekly screen matches it when a profile is selected; with an empty id both forms are "profiles".
 */
fun kidHomePattern(profileId: String): String =
    if (profileId.isNotEmpty()) "weekly/{profileId}" else "profiles"

/**
 * Unwraps the ContextWrapper chain until an Activity appears. A compose context is often a wrapper
 * around the activity rather than the activity itself.
 */
private fun findActivity(context: Context): Activity? {
    var ctx: Context = context
    while (ctx is ContextWrapper) {
        if (ctx is Activity) return ctx
        ctx = ctx.baseContext
    }
    // Reached when a context that is not a wrapper ends the chain without an Activity.
    return null
}

/**
 * Concrete form used for navigation: "p1" → "weekly/p1", "" → "profiles".
 */
fun kidHomeRoute(profileId: String): String =
    if (profileId.isNotEmpty()) "weekly/$profileId"
    else "profiles"

// ── NavigationBar ────────────────────────────────────────────────────────────

/**
 * Bottom navigation for the shell. The Todos tab stays
 * highlighted on both the tasks and the chores routes.
 */
@Composable
private fun BottomNavigationBar(
    currentRoute: String,
    kidMode: Boolean,
    profileId: String,
    str: (String) -> String,
    onOpenTab: (String) -> Unit
) {
    // Both tasks and chores light the same tab, in either mode.
    val todosSelected = currentRoute in TODOS_TAB_ROUTES

    val focusSelected = currentRoute == "focus"

    // Works out the two selections shared by both layouts and leaves the per-mode tabs to
    // navigationBarContent.
    NavigationBar(
        tonalElevation = 8.dp
    ) {
        navigationBarContent(
            kidMode, currentRoute, onOpenTab, profileId, str,
            todosSelected, focusSelected
        )
    }
}

/**
 * With a profile selected the route passes through unchanged. With an empty id the tab opens the
 * profiles picker instead, e.g. "" yields "profiles" rather than "tasks/".
 */
private fun withProfile(profileId: String, route: String): String =
    if (profileId.isNotEmpty()) route else "profiles"

@Composable
fun RowScope.navigationBarContent(kidMode: Boolean, currentRoute: String?, onOpenTab: (String) -> Unit, profileId: String, str: (String) -> String, todosSelected: Boolean, focusSelected: Boolean) {
                // Kid mode replaces the parent tabs with Home, Today, Tasks, Focus and Standup.
                // Each tab targets a route of the current profile.
                if (kidMode) {
                    // Kid mode: Home (week grid), Today, Tasks, Focus and Standup.
                    //
                    // Standup icon is Face.
                    val showHomeSelected     = currentRoute in KID_HOME_TAB_ROUTES
                    val showTodaySelected    = currentRoute in TODAY_TAB_ROUTES
                    val showStandupSelected = currentRoute == "daily_standup/{profileId}"
                    // Taps on Home are ignored on the weekly screen but still work from templates,
                    // which also lights Home.
                    val isWeeklyRoot = currentRoute == "weekly/{profileId}"

                    // Home goes to the kid home route, the same target the kid Back action uses.
                    BottomNavItem(
                        selected = showHomeSelected,
                        isOnRoot = isWeeklyRoot,
                        onClick = remember(onOpenTab, profileId) {
                            { onOpenTab(kidHomeRoute(profileId)) }
                        },
                        filledIcon = Icons.Filled.Home,
                        outlinedIcon = Icons.Outlined.Home,
                        label = str("nav_home"),
                    )

                    BottomNavItem(
                        selected = showTodaySelected,
                        isOnRoot = false,  // Today has no internal navigation
                        onClick = remember(onOpenTab, profileId) {
                            {
                                // Day 0 makes dailyScreen resolve today's weekday. With no profile
                                // the picker opens instead.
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

                    BottomNavItem(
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
                    BottomNavItem(
                        selected = focusSelected,
                        isOnRoot = focusSelected,  // FocusTimer has no sub-route
                        onClick = remember(onOpenTab) { { onOpenTab("focus") } },
                        filledIcon = Icons.Filled.PlayArrow,
                        outlinedIcon = Icons.Outlined.PlayArrow,
                        label = str("nav_focus"),
                    )

                    // Selection and root use the same check, so the tab cannot reopen its own
                    // screen.
                    BottomNavItem(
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
                    // Weekly, daily, templates and appointments all light Schedule.
                    val showScheduleSelected = currentRoute in SCHEDULE_TAB_ROUTES
                    // Profiles, stats, academics, settings and about all light Family.
                    val showFamilySelected   = currentRoute in FAMILY_TAB_ROUTES

                    // On the dashboard the Home tab is both selected and root, so tapping it there
                    // does nothing.
                    BottomNavItem(
                        selected = showHomeSelected,
                        isOnRoot = showHomeSelected,
                        onClick = remember(onOpenTab) { { onOpenTab("dashboard") } },
                        filledIcon = Icons.Filled.Home,
                        outlinedIcon = Icons.Outlined.Home,
                        label = str("nav_home"),
                    )

                    // Only the weekly pattern is the Schedule root. From daily or templates a tap
                    // returns to the current profile's week.
                    val isOnScheduleRoot = currentRoute == "weekly/{profileId}"

                    BottomNavItem(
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

                    BottomNavItem(
                        selected = todosSelected,
                        isOnRoot = isTasksRoot,
                        onClick = remember(onOpenTab, profileId) {
                            { onOpenTab(withProfile(profileId, "tasks/$profileId")) }
                        },
                        filledIcon = Icons.Filled.CheckCircle,
                        outlinedIcon = Icons.Outlined.CheckCircle,
                        label = str("nav_tasks"),
                    )

                    // Same focus tab as kid mode; no profile is needed.
                    BottomNavItem(
                        selected = focusSelected,
                        isOnRoot = focusSelected,  // FocusTimer has no sub-route
                        onClick = remember(onOpenTab) { { onOpenTab("focus") } },
                        filledIcon = Icons.Filled.PlayArrow,
                        outlinedIcon = Icons.Outlined.PlayArrow,
                        label = str("nav_focus"),
                    )

                    // Stats, academics, settings and about light Family, and a tap from them
                    // returns to the profiles picker.
                    val isOnFamilyRoot = currentRoute == "profiles"

                    // The Family tab ignores the profile id and always targets "profiles".
                    BottomNavItem(
                        selected = showFamilySelected,
                        isOnRoot = isOnFamilyRoot,
                        onClick = remember(onOpenTab) { { onOpenTab("profiles") } },
                        filledIcon = Icons.Filled.Person,
                        outlinedIcon = Icons.Outlined.Person,
                        label = str("nav_family"),
                    )
                }
            }

// Draws a single item of the bottom navigation bar, with its icon and label.
// Taps are ignored while the item's root screen is already shown.
@Composable
private fun RowScope.BottomNavItem(
    selected: Boolean,
    isOnRoot: Boolean,
    onClick: () -> Unit,
    filledIcon: ImageVector,
    outlinedIcon: ImageVector,
    label: String
) {
    // The filled icon marks the selected tab. The click is dropped while the tab's root screen is
    // shown, which keeps launchSingleTop from being the only guard against reopening it.
    NavigationBarItem(
        selected = selected,
        onClick = { if (!isOnRoot) onClick() },
        icon = { Icon(if (selected) filledIcon else outlinedIcon, contentDescription = label) },
        label = { Text(label, style = MaterialTheme.typography.labelSmall, overflow = TextOverflow.Ellipsis, maxLines = 1) }
    )
}

/**
 * Weekly route body. It makes the path's profile the current one, keeps one WeeklyViewModel per
 * profile, and wires the links out of the week. Edit-guarded links open pin_entry with the target
 * stored.
 */
@Composable
private fun weeklyRoute(
    nav: Pair<NavHostController, MutableState<String?>>,
    currentProfileId: MutableState<String>,
    editUnlocked: State<Boolean>,
    entry: NavBackStackEntry,
) {
    // Unpacks the controller and the pending-unlock holder passed together as a Pair.
    val (navController, pendingUnlockRoute) = nav
        run {
            val profileId = entry.arguments?.getString("profileId") ?: ""
            // Written during composition, so opening another profile's week makes it current, and
            // through AppNavigation's effect also persisted.
            currentProfileId.value = profileId
            // Keyed by profile, so switching profiles inside the same entry's store does not reuse
            // the previous profile's week state.
            val weeklyVm: WeeklyViewModel = viewModel(key = profileId)
            val navToDaily            = remember(navController, profileId) {
                { day: Int -> navController.navigate("daily/$profileId/$day") }
            }
            // Edit-guarded: only navigate to Add screen if currently unlocked, otherwise ask for the PIN first
            val navToAddActivity = remember(weeklyVm, editUnlocked, navController, profileId) {
                {
                    // Read at click time, so the add screen opens on the day currently selected in
                    // the week grid.
                    val selectedDay = weeklyVm.selectedDay.value
                    if (isEditUnlocked(editUnlocked)) navController.navigate("add_activity/$profileId/$selectedDay")
                    else { pendingUnlockRoute.value = "add_activity/$profileId/$selectedDay"; navController.navigate("pin_entry") }
                }
            }
            // Unlike the dashboard, this link always asks for the PIN, even when editing is
            // already unlocked.
            val navToSettings         = remember(navController) {
                { pendingUnlockRoute.value = "settings"; navController.navigate("pin_entry") }
            }
            // Target null: after a successful PIN the entry just pops back to the week with
            // nothing resumed.
            val navToUnlock           = remember(navController) {
                { pendingUnlockRoute.value = null; navController.navigate("pin_entry") }
            }
            val navToTemplates        = remember(navController, profileId) {
                { navController.navigate("templates/$profileId") }
            }
            val navToStats            = remember(navController, profileId) {
                { navController.navigate("stats/$profileId") }
            }
            val navToAcademics        = remember(navController, profileId) {
                { navController.navigate("academics/$profileId") }
            }
            // Setup changes the timetable, so it is guarded the same way as adding an activity.
            val navToSchoolSetup      = remember(editUnlocked, navController, profileId) {
                {
                    if (isEditUnlocked(editUnlocked)) navController.navigate("school_setup/$profileId")
                    else {
                        pendingUnlockRoute.value = "school_setup/$profileId"
                        navController.navigate("pin_entry")
                    }
                }
            }
            // Example: day 2 for "p1" opens "class_timetable/p1?day=2".
            val navToClassTimetable   = remember(navController, profileId) {
                { day: Int -> navController.navigate("class_timetable/$profileId?day=$day") }
            }
            val navToAppointments     = remember(navController, profileId) {
                { navController.navigate("appointments/$profileId") }
            }

            WeeklyScreen(
                profileId               = profileId,
                viewModel               = weeklyVm,
                onNavigateToDaily       = navToDaily,
                onNavigateToAddActivity = navToAddActivity,
                onNavigateToSettings        = navToSettings,
                onRequestUnlock             = navToUnlock,
                onNavigateToTemplates   = navToTemplates,
                onNavigateToStats       = navToStats,
                onNavigateToAcademics   = navToAcademics,
                onNavigateToSchoolSetup = navToSchoolSetup,
                onNavigateToClassTimetable = navToClassTimetable,
                onNavigateToAppointments   = navToAppointments
            )
        }
}

private fun stringArgumentType(builder: NavArgumentBuilder) {
    builder.type = NavType.StringType
}

/**
 * Templates route body. Back pops one entry, and Home returns to the dashboard; the pending-unlock
 * half of the pair is unused.
 */
@Composable
private fun templatesRoute(
    nav: Pair<NavHostController, MutableState<String?>>,
    entry: NavBackStackEntry,
) {
    val (navController, _) = nav
        run {
            val pid = entry.arguments?.getString("profileId") ?: ""
            TemplatesScreen(
                profileId = pid,
                onBackClick = remember(navController) { { templatesBackAction(navController) } },
                onGoHome    = remember(navController) { { templatesGoHomeAction(navController) } }
            )
        }
}


// ── Route bodies for templates, the auth steps, onboarding, the dashboard and the day views ──

/** Templates: back pops; "home" returns to the dashboard. */
private fun templatesBackAction(navController: NavHostController) {
    navController.popBackStack()
}

/**
 * popUpTo("dashboard") without inclusive drops the entries above the existing dashboard before
 * "dashboard" is opened.
 */
private fun templatesGoHomeAction(navController: NavHostController) {
    navController.navigate("dashboard") { popUpTo("dashboard") }
}

/**
 * OTP route body. It needs the draft stored by the register route; success and leaving both clear
 * the draft so it is not reused.
 */
@Composable
@Suppress("UNUSED_PARAMETER")
private fun otpVerifyScreen(
    navController: NavHostController,
    onAuthenticationCompleted: () -> Unit,
    authViewModel: AuthViewModel,
    pendingRegistration: MutableState<RegistrationDraft?>,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    val registration = pendingRegistration.value
    // Reaching this route without a draft sends the user back to register, so Back cannot
    // return to an empty verification screen.
    if (registration == null) {
        // Navigation runs from an effect instead of during composition, and the early return draws
        // nothing in the meantime.
        LaunchedEffect(Unit) { navigateToRegister(navController) }
        return
    }
    OTPVerificationScreen(
        email = registration.email,
        username = registration.username,
        password = registration.password,
        onVerificationSuccess = {
            pendingRegistration.value = null
            onAuthenticationCompleted()
        },
        onResendOTP = { authViewModel.resendOTP(registration.email, registration.username) },
        onNavigateToLogin = {
            pendingRegistration.value = null
            navController.popBackStack()
        },
        onError = {},
        authViewModel = authViewModel,
    )
}

/**
 * Forgot-password route body. The email goes into the reset path encoded, and the delivery flag
 * goes into the query.
 */
@Composable
@Suppress("UNUSED_PARAMETER")
private fun forgotPasswordScreen(navController: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    // Uri.encode stops characters such as '/' or '?' in the email from splitting it across path or
    // query.
    ForgotPasswordScreen(
        onOTPSent = { email, deliveryUnconfirmed ->
            navController.navigate("reset_password/${Uri.encode(email)}?deliveryUnconfirmed=$deliveryUnconfirmed")
        },
        onBackToLogin = { navController.popBackStack() },
    )
}

/**
 * Reset route body. It reads the email and the delivery flag, falling back to "" and false when an
 * argument is missing.
 */
@Composable
@Suppress("UNUSED_PARAMETER")
private fun resetPasswordScreen(navController: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    ResetPasswordScreen(
        email = entry.arguments?.getString("email") ?: "",
        deliveryUnconfirmed = entry.arguments?.getBoolean("deliveryUnconfirmed") ?: false,
        onResetSuccess = {
            // Clears forgot_password and reset_password and leaves a single fresh login entry.
            navController.navigate("login") { popUpTo("login") { inclusive = true } }
        },
        onBackToForgotPassword = { navController.popBackStack() },
    )
}

/**
 * First-run onboarding. Marking the flag makes AppNavHostContent pick "dashboard" as its start
 * route from then on, and popUpTo removes onboarding so Back cannot return to it.
 */
@Composable
@Suppress("UNUSED_PARAMETER")
private fun onboardingScreen(prefs: PreferencesStore, navController: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    OnboardingScreen(
        onComplete = {
            prefs.markOnboardingComplete()
            navController.navigate("dashboard") { popUpTo("onboarding") { inclusive = true } }
        }
    )
}

// The replay from settings: finishing returns to the previous screen.
@Composable
@Suppress("UNUSED_PARAMETER")
private fun onboardingViewScreen(navController: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    OnboardingScreen(onComplete = { navController.popBackStack() })
}

// Opens add_activity for today's day of week (MON=1..SUN=7).
private fun todayDayOfWeek(): Int {
    // Calendar numbers Sunday 1 through Saturday 7 in the default time zone. Sunday maps to 7 and
    // the rest shift down by one: Monday 2 → 1, Saturday 7 → 6.
    val javaDow = java.util.Calendar.getInstance().get(java.util.Calendar.DAY_OF_WEEK) // SUN=1..SAT=7
    return if (javaDow == java.util.Calendar.SUNDAY) 7 else javaDow - 1
}

// Opens [route], or asks for the PIN first and resumes [route] after the unlock.
private fun navigateUnlocked(
    navController: NavHostController,
    editUnlocked: State<Boolean>,
    pendingUnlockRoute: MutableState<String?>,
    route: String,
) {
    // Same guard as the locked links elsewhere: open directly when unlocked, otherwise store the
    // route and open pin_entry.
    if (isEditUnlocked(editUnlocked)) navController.navigate(route)
    else {
        setPendingUnlockRoute(pendingUnlockRoute, route)
        navController.navigate("pin_entry")
    }
}

/**
 * Dashboard route body. On first entry in kid mode it hands off to the kid home; otherwise it
 * shows the parent dashboard, whose profile links first make the chosen profile current.
 */
@Composable
@Suppress("UNUSED_PARAMETER")
private fun dashboardScreen(
    kidHomeRedirectDone: MutableState<Boolean>,
    navController: NavHostController,
    editUnlocked: State<Boolean>,
    kidMode: State<Boolean>,
    currentProfileId: MutableState<String>,
    pendingUnlockRoute: MutableState<String?>,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // Read once: after the redirect the latch stays set, so returning to the dashboard later
    // shows the parent screen instead of bouncing back to kid home.
    val shouldRedirectToKidHome = remember { kidMode.value && !kidHomeRedirectDone.value }
    // The early return draws nothing while the redirect effect runs, so the parent dashboard does
    // not flash in kid mode.
    if (shouldRedirectToKidHome) {
        LaunchedEffect(Unit) { redirectToKidHome(navController, kidHomeRedirectDone, currentProfileId) }
        return
    }
    // Sets the current profile before navigating, so the bar and the persisted id already point at
    // the chosen profile.
    val open = { profileId: String, route: String ->
        setCurrentProfileId(currentProfileId, profileId)
        navController.navigate(route)
    }
    // Settings and adding an activity pass through the PIN guard; profiles, help and the
    // per-profile views open directly.
    ParentDashboardScreen(
        onNavigateToProfiles = { navController.navigate("profiles") },
        onNavigateToSettings = { navigateUnlocked(navController, editUnlocked, pendingUnlockRoute, "settings") },
        onNavigateToHelp = { navController.navigate("help_tutorials") },
        onNavigateToWeekly = { open(it, "weekly/$it") },
        onNavigateToTasks = { open(it, "tasks/$it") },
        onNavigateToChores = { open(it, "chores/$it") },
        onNavigateToStats = { open(it, "stats/$it") },
        onNavigateToAddActivity = { profileId ->
            setCurrentProfileId(currentProfileId, profileId)
            navigateUnlocked(navController, editUnlocked, pendingUnlockRoute, "add_activity/$profileId/${todayDayOfWeek()}")
        },
    )
}

/**
 * Day view route body. It resolves day 0 to today and wires editing, adding and the class
 * timetable for the profile in the path.
 */
@Composable
@Suppress("UNUSED_PARAMETER")
private fun dailyScreen(
    kidMode: State<Boolean>,
    editUnlocked: State<Boolean>,
    navController: NavHostController,
    pendingUnlockRoute: MutableState<String?>,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    val pid = entry.arguments?.getString("profileId") ?: ""
    // Day 0 means today.
    val dayArg = entry.arguments?.getInt("dayOfWeek") ?: 0
    // Example: "daily/p1/0" on a Wednesday gives 3; "daily/p1/5" stays 5.
    val day = if (dayArg != 0) dayArg else todayDayOfWeek()
    DailyScreen(
        profileId = pid,
        dayOfWeek = day,
        // Kids can never edit here, and their taps do nothing; a parent edits directly when
        // unlocked, otherwise after the PIN.
        onEditActivity = { activityId ->
            if (!isKidMode(kidMode)) {
                // The editor opens directly when unlocked, otherwise after the PIN with this route
                // resumed.
                navigateUnlocked(navController, editUnlocked, pendingUnlockRoute, "edit_activity/$pid/$activityId")
            }
        },
        onOpenClassTimetable = { d -> navController.navigate("class_timetable/$pid?day=$d") },
        onAddActivity = { navController.navigate("add_activity/$pid/$day") },
        onAddActivityLocked = {
            setPendingUnlockRoute(pendingUnlockRoute, "add_activity/$pid/$day")
            navController.navigate("pin_entry")
        },
        onBack = { navController.popBackStack() },
    )
}

@Composable
@Suppress("UNUSED_PARAMETER")
private fun dailyStandupScreen(
    navController: NavHostController,
    currentProfileId: MutableState<String>,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // An empty profile argument becomes "", which is also written into the shared current profile
    // id below.
    val pid = entry.arguments?.getString("profileId") ?: ""
    // The stand-up profile becomes the current profile as soon as this screen is shown.
    currentProfileId.value = pid
    // Back opens today's day view, whatever the stand-up was opened from.
    DailyStandupScreen(profileId = pid, onBack = { navController.navigate("daily/$pid/0") })
}
