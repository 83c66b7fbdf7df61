package com.draneren.smarttimetable.ui.navigation

import androidx.navigation.NavHostController
import kotlinx.coroutines.flow.FlowCollector

// ── Session invalidation ───────────────────────────────
//
// Each emission means the session is no longer valid: the supplied callback
// handles the logout, or, without one, the user is sent to the login screen.
internal class SessionCollector(
    private val onSessionInvalidated: (() -> Unit)?,
    private val navController: NavHostController,
) : FlowCollector<Unit> {
    /**
     * Called once per emission, so a flow that emits twice logs out or navigates twice.
     */
    override suspend fun emit(value: Unit) {
        // If a callback is supplied, it replaces navigation entirely. Navigation to "login" runs
        // only when onSessionInvalidated is null.
        onSessionInvalidated?.invoke() ?: run {
            // Fallback: navigate to login and clear the whole back stack
            navController.navigate("login") {
                // popUpTo(0) with inclusive removes every entry, so Back cannot return past login.
                popUpTo(0) { inclusive = true }
                launchSingleTop = true
            }
        }
    }
}
