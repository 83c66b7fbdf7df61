package com.draneren.smarttimetable.ui.navigation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.draneren.smarttimetable.data.local.PreferencesStore
import com.draneren.smarttimetable.ui.composables.AddKind
import com.draneren.smarttimetable.util.Language
import com.draneren.smarttimetable.util.StringResources

private fun currentBackStackEntry(navBackStackEntry: State<NavBackStackEntry?>): NavBackStackEntry? = navBackStackEntry.value

private fun languageOf(language: State<Language>): Language = language.value

private fun isKidMode(kidMode: State<Boolean>): Boolean = kidMode.value

private fun isEditUnlocked(editUnlocked: State<Boolean>): Boolean = editUnlocked.value

private fun hasCompletedOnboarding(hasCompletedOnboarding: State<Boolean>): Boolean = hasCompletedOnboarding.value

private fun str(language: State<Language>, key: String): String = languageOf(language).let { currentLang -> StringResources.get(currentLang, key) }

private fun setProfileId(currentProfileId: MutableState<String>, value: String) { currentProfileId.value = value }

internal fun profileIdOf(currentProfileId: MutableState<String>): String = currentProfileId.value

private fun persistedProfileId(persistedProfileId: State<String>): String = persistedProfileId.value

private fun pendingUnlockRouteOf(pendingUnlockRoute: MutableState<String?>): String? = pendingUnlockRoute.value

private fun setPendingUnlockRoute(pendingUnlockRoute: MutableState<String?>, value: String?) { pendingUnlockRoute.value = value }

internal fun newBooleanState(): MutableState<Boolean> = mutableStateOf(false)

private fun isKidHomeRedirectDone(kidHomeRedirectDone: MutableState<Boolean>): Boolean = kidHomeRedirectDone.value

internal fun setKidHomeRedirectDone(kidHomeRedirectDone: MutableState<Boolean>, value: Boolean) { kidHomeRedirectDone.value = value }

private fun requestUnlockForAdd(navController: NavHostController, pendingUnlockRoute: MutableState<String?>, kind: AddKind, pid: String) {
    val target = when (kind) {
        AddKind.TASK -> "tasks/$pid?compose=true"
        AddKind.CHORE -> "chores/$pid?compose=true"
        AddKind.APPOINTMENT -> "appointments/$pid?compose=true"
    }
    // The target is stored before navigating so the PIN screen can open it after a successful
    // unlock; the compose=true flag asks the list screen to open its editor.
    setPendingUnlockRoute(pendingUnlockRoute, target)
    navController.navigate("pin_entry")
}

private fun pendingRegistrationOf(pendingRegistration: MutableState<RegistrationDraft?>): RegistrationDraft? = pendingRegistration.value

private fun setPendingRegistration(pendingRegistration: MutableState<RegistrationDraft?>, value: RegistrationDraft?) { pendingRegistration.value = value }

internal fun translateWith(language: State<Language>, key: String): String {
    val currentLang = language.value
    return StringResources.get(currentLang, key)
}

// Accepts any PIN when none is set; on success runs the pending offline renewal, if any.
internal fun verifyPinAndRenew(
    prefs: PreferencesStore,
    offlineRenewal: OfflineRenewalPrompt?,
    pin: String,
): Boolean {
    // A PinResult other than Success counts as a failure.
    val pinOk = if (!prefs.hasPinSet()) true else when (prefs.verifyPin(pin)) {
        is PreferencesStore.PinResult.Success -> true
        else -> false
    }
    // Renewal runs only after a passing check, and it also runs when no PIN is set.
    if (pinOk) offlineRenewal?.onRenew?.invoke()
    return pinOk
}

@Composable
internal fun AppNavigationBarContent(
    currentRoute: String,
    language: State<Language>,
    navController: NavHostController,
    kidMode: State<Boolean>,
    currentProfileId: MutableState<String>,
) {
    // Routes outside NEW_NAV_ROUTES get no navigation bar.
    if (currentRoute in NEW_NAV_ROUTES) {
        val isKid = isKidMode(kidMode)
        val pid = profileIdOf(currentProfileId)
        // The lambda is remembered per State object, not per value; it reads language.value on
        // each call, so a language change is picked up without rebuilding it.
        val translate = remember(language) { { key: String -> str(language, key) } }
        val onOpenTab = remember(navController) { { route: String ->
            navController.navigate(route) {
                // Popping up to the dashboard keeps it as the single base under every tab, so
                // switching tabs does not pile entries on the back stack; launchSingleTop stops a
                // second copy of a tab that is already on top.
                popUpTo("dashboard")
                launchSingleTop = true
            }
        } }
        NewNavigationBar(
            currentRoute = currentRoute,
            kidMode = isKid,
            profileId = pid,
            str = translate,
            onOpenTab = onOpenTab,
        )
    }
}

@Composable
internal fun AppNavigationFab(
    showFab: Boolean,
    navController: NavHostController,
    currentProfileId: MutableState<String>,
) {
    // The button is hidden while no profile is selected, so the add route is never built with an
    // empty id segment.
    if (showFab && profileIdOf(currentProfileId).isNotEmpty()) {
        // The profile id is read when the button is clicked, not when the lambda is built, so a
        // profile switch after the first composition still opens the right profile.
        val onClick = remember(navController) { {
            navController.navigate("add_activity/${profileIdOf(currentProfileId)}/1")
        } }
        SmallFloatingActionButton(
            onClick = onClick,
            containerColor = MaterialTheme.colorScheme.primary,
            contentColor = MaterialTheme.colorScheme.onPrimary,
        ) { Icon(Icons.Default.Add, contentDescription = "Add") }
    }
}
