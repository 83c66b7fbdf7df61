package com.draneren.smarttimetable.ui.navigation

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.draneren.smarttimetable.data.local.PreferencesStore
import com.draneren.smarttimetable.ui.viewmodel.AuthViewModel

/*
 * Registers the routes of the navigation graph (login through help tutorials) on the builder.
 */
fun NavGraphBuilder.registerRoutes(
    onAuthenticationCompleted: () -> Unit,
    navController: NavHostController,
    pendingRegistration: MutableState<Boolean>,
    authViewModel: AuthViewModel,
    prefs: PreferencesStore,
    kidHomeRedirectDone: MutableState<Boolean>,
    editUnlocked: State<Boolean>,
    kidMode: State<Boolean>,
    currentProfileId: MutableState<String?>,
    pendingUnlockRoute: MutableState<String?>,
    reduceMotion: Boolean,
    fabOrigin: Long
) {
    // ── Auth ──────────────────────────────────────────────────────────────────
    composable("login") { entry ->
        loginScreen(onAuthenticationCompleted, navController, scope = this, entry = entry)
    }
    // register and otp_verify share the pendingRegistration state, and only otp_verify also gets
    // onAuthenticationCompleted and the view model.
    composable("register") { entry -> registerScreen(navController, pendingRegistration, scope = this, entry = entry) }
    // This screen receives both onAuthenticationCompleted and pendingRegistration, linking the
    // registration flow to sign-in completion.
    composable("otp_verify") { entry -> otpVerifyScreen(navController, onAuthenticationCompleted, authViewModel, pendingRegistration, scope = this, entry = entry) }
    // forgot_password gets only the controller; email and deliveryUnconfirmed reach the reset
    // screen through the reset_password route arguments.
    composable("forgot_password") { entry -> forgotPasswordScreen(navController, scope = this, entry = entry) }
    composable(
        "reset_password/{email}?deliveryUnconfirmed={deliveryUnconfirmed}",
        arguments = listOf(
            navArgument("email") { type = NavType.StringType },
            navArgument("deliveryUnconfirmed") { type = NavType.BoolType; defaultValue = false },
        ),
    ) { entry -> resetPasswordScreen(navController, scope = this, entry = entry) }

    // ── Onboarding ────────────────────────────────────────────────────────────
    composable("onboarding") { entry -> onboardingScreen(prefs, navController, scope = this, entry = entry) }
    // A separate route from "onboarding": this one is not given prefs, so it cannot read or write
    // the stored preferences that the first-run screen receives.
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
        profilesScreen(navController, editUnlocked, currentProfileId, pendingUnlockRoute, scope = this, entry = entry)
    }

    // ── Weekly timetable ──────────────────────────────────────────────────────
    composable(
        "weekly/{profileId}",
        arguments = listOf(navArgument("profileId") { type = NavType.StringType }),
        enterTransition = { weeklyEnterTransition(reduceMotion, this) },
        popExitTransition = { weeklyExitTransition(reduceMotion, this) },
    ) { entry ->
        weeklyScreen(navController, editUnlocked, currentProfileId, pendingUnlockRoute, scope = this, entry = entry)
    }

    // ── Templates ─────────────────────────────────────────────────────────────
    composable(
        "templates/{profileId}",
        arguments = listOf(navArgument("profileId") { type = NavType.StringType }),
    ) { entry -> templatesScreen(navController, scope = this, entry = entry) }

    // ── Daily timetable ───────────────────────────────────────────────────────
    composable(
        "daily/{profileId}/{dayOfWeek}",
        arguments = listOf(
            navArgument("profileId") { type = NavType.StringType },
            navArgument("dayOfWeek") { type = NavType.IntType },
        ),
    ) { entry -> dailyScreen(kidMode, editUnlocked, navController, pendingUnlockRoute, scope = this, entry = entry) }
    // Only profileId is in the path here, unlike the daily route, so no dayOfWeek reaches this
    // screen from navigation.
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
        enterTransition = { addActivityEnterTransition(reduceMotion, fabOrigin, this) },
        popExitTransition = { addActivityExitTransition(reduceMotion, fabOrigin, this) },
    ) { entry -> addActivityScreen(navController, scope = this, entry = entry) }
    // activityId is read as a string, while the add route takes an integer dayOfWeek; a route
    // built with a non-numeric day would not match add_activity.
    composable(
        "edit_activity/{profileId}/{activityId}",
        arguments = listOf(
            navArgument("profileId") { type = NavType.StringType },
            navArgument("activityId") { type = NavType.StringType },
        ),
        enterTransition = { editActivityEnterTransition(reduceMotion, fabOrigin, this) },
        popExitTransition = { editActivityExitTransition(reduceMotion, fabOrigin, this) },
    ) { entry -> editActivityScreen(navController, scope = this, entry = entry) }

    // ── School ────────────────────────────────────────────────────────────────
    composable(
        "school_setup/{profileId}",
        arguments = listOf(navArgument("profileId") { type = NavType.StringType }),
    ) { entry -> schoolSetupScreen(navController, scope = this, entry = entry) }
    // day is an optional query argument that is nullable with a null default, so
    // "class_timetable/{profileId}" with no "?day=" still matches and the screen receives null
    // rather than a chosen day.
    composable(
        "class_timetable/{profileId}?day={day}",
        arguments = listOf(
            navArgument("profileId") { type = NavType.StringType },
            navArgument("day") { type = NavType.StringType; nullable = true; defaultValue = null },
        ),
    ) { entry -> classTimetableScreen(navController, scope = this, entry = entry) }

    // ── About ─────────────────────────────────────────────────────────────────
    composable("about") { entry -> aboutScreen(navController, authViewModel, scope = this, entry = entry) }

    // ── Stats screen ──────────────────────────────────────────────────────────
    composable(
        "stats/{profileId}",
        arguments = listOf(navArgument("profileId") { type = NavType.StringType }),
    ) { entry -> statsScreen(navController, scope = this, entry = entry) }

    // ── Appointments / Tasks / Chores / Academics / Focus ────────────────────
    composable(
        "appointments/{profileId}?compose={compose}",
        arguments = listOf(
            navArgument("profileId") { type = NavType.StringType },
            navArgument("compose") { type = NavType.StringType; nullable = true; defaultValue = null },
        ),
    ) { entry -> appointmentsScreen(navController, pendingUnlockRoute, scope = this, entry = entry) }
    // Same optional compose query as appointments; callers may omit "?compose=" and the argument
    // arrives as null.
    composable(
        "tasks/{profileId}?compose={compose}",
        arguments = listOf(
            navArgument("profileId") { type = NavType.StringType },
            navArgument("compose") { type = NavType.StringType; nullable = true; defaultValue = null },
        ),
    ) { entry -> tasksScreen(navController, pendingUnlockRoute, scope = this, entry = entry) }
    // Same optional compose query as appointments and tasks, null when the caller leaves it out.
    composable(
        "chores/{profileId}?compose={compose}",
        arguments = listOf(
            navArgument("profileId") { type = NavType.StringType },
            navArgument("compose") { type = NavType.StringType; nullable = true; defaultValue = null },
        ),
    ) { entry -> choresScreen(navController, pendingUnlockRoute, scope = this, entry = entry) }
    // Unlike appointments, tasks and chores, academics takes no compose query, so a "?compose="
    // suffix would not be part of this pattern.
    composable(
        "academics/{profileId}",
        arguments = listOf(navArgument("profileId") { type = NavType.StringType }),
    ) { entry -> academicsScreen(navController, scope = this, entry = entry) }
    // focus has no profileId argument, so nothing in its route ties it to a profile.
    composable("focus") { entry -> focusScreen(navController, scope = this, entry = entry) }

    // ── Settings ──────────────────────────────────────────────────────────────
    composable("settings") { entry ->
        settingsScreen(navController, authViewModel, scope = this, entry = entry)
    }

    // ── PIN setup / entry ─────────────────────────────────────────────────────
    composable("pin_setup") { entry ->
        pinSetupScreen(navController, scope = this, entry = entry)
    }
    // pendingUnlockRoute is passed in so the PIN screen shares the same holder that dashboard,
    // profiles, weekly, daily and the list screens write to.
    composable("pin_entry") { entry ->
        pinEntryScreen(navController, pendingUnlockRoute, scope = this, entry = entry)
    }

    // ── Help tutorials ────────────────────────────────────────────────────────
    composable("help_tutorials") { entry ->
        helpTutorialsScreen(navController, scope = this, entry = entry)
    }
    // tutorialId is a required path segment; "help_tutorial_detail" without it does not match this
    // route.
    composable(
        "help_tutorial_detail/{tutorialId}",
        arguments = listOf(navArgument("tutorialId") { type = NavType.StringType }),
    ) { entry ->
        helpTutorialDetailScreen(navController, scope = this, entry = entry)
    }
}
