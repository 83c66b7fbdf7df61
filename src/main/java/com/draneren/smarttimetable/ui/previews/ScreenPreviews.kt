package com.draneren.smarttimetable.ui.previews

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.draneren.smarttimetable.data.security.SecurityRefusalSnapshot
import com.draneren.smarttimetable.ui.screens.focus.FocusTimerScreen
import com.draneren.smarttimetable.ui.screens.help.TutorialListScreen
import com.draneren.smarttimetable.ui.screens.lock.PinEntryScreen
import com.draneren.smarttimetable.ui.screens.lock.PinSetupScreen
import com.draneren.smarttimetable.ui.screens.onboarding.OnboardingScreen
import com.draneren.smarttimetable.ui.screens.security.AppDisabledScreen
import com.draneren.smarttimetable.ui.screens.security.ForceLogoutScreen
import com.draneren.smarttimetable.ui.screens.security.SecurityGateStatusScreen
import com.draneren.smarttimetable.ui.screens.security.SecurityRefusalScreen
import com.draneren.smarttimetable.ui.screens.settings.AboutScreen
import com.draneren.smarttimetable.ui.screens.settings.InfoScreen
import com.draneren.smarttimetable.ui.screens.settings.VersionScreen
import com.draneren.smarttimetable.ui.screens.templates.TemplatesScreen
import com.draneren.smarttimetable.ui.theme.SmartTimetableTheme

/**
 * Compose `@Preview`s for the app's screens.
 *
 * Each preview renders the screen with its default arguments, or with
 * no-op callbacks where a callback is needed.
 */

// ====== Focus + Break Mode ======

@Preview(showBackground = true, name = "Focus · idle", widthDp = 412)
@Composable
private fun FocusTimerPreview() {
    // Every preview wraps its screen in SmartTimetableTheme, so colours and typography match the
    // running app. Without the wrapper the screen falls back to the bare Material defaults.
    SmartTimetableTheme {
        FocusTimerScreen()
    }
}

// ====== PIN App Lock ======

@Preview(showBackground = true, name = "PIN · setup", widthDp = 412)
@Composable
private fun PinSetupPreview() {
    SmartTimetableTheme {
        PinSetupScreen()
    }
}

/**
 * All previews use widthDp = 412 so that layouts are compared at one phone width.
 */
@Preview(showBackground = true, name = "PIN · entry", widthDp = 412)
@Composable
private fun PinEntryPreview() {
    SmartTimetableTheme {
        PinEntryScreen()
    }
}

// ====== In-App Tutorial Guidance ======

@Preview(showBackground = true, name = "Tutorial · list", widthDp = 412)
@Composable
private fun TutorialListPreview() {
    SmartTimetableTheme {
        TutorialListScreen()
    }
}

// ====== Onboarding ======

@Preview(showBackground = true, name = "Onboarding · page 1", widthDp = 412)
@Composable
private fun OnboardingPreview() {
    SmartTimetableTheme {
        OnboardingScreen()
    }
}

// ====== Templates ======

@Preview(showBackground = true, name = "Templates · list", widthDp = 412)
@Composable
private fun TemplatesPreview() {
    SmartTimetableTheme {
        // TemplatesScreen has no default for profileId, so a fixed placeholder id is passed. Any
        // non-empty string works for rendering here.
        TemplatesScreen(profileId = "preview-profile")
    }
}

// ====== App info / Settings submenu ======

@Preview(showBackground = true, name = "Settings · About", widthDp = 412)
@Composable
private fun AboutPreview() {
    SmartTimetableTheme {
        AboutScreen()
    }
}

@Preview(showBackground = true, name = "Settings · App info", widthDp = 412)
@Composable
private fun InfoPreview() {
    SmartTimetableTheme {
        InfoScreen()
    }
}

@Preview(showBackground = true, name = "Settings · Version", widthDp = 412)
@Composable
private fun VersionPreview() {
    SmartTimetableTheme {
        VersionScreen()
    }
}

// ====== Security gate + central enforcement ======

@Preview(showBackground = true, name = "Gate · verifying (loading)", widthDp = 412)
@Composable
private fun SecurityGateVerifyingPreview() {
    SmartTimetableTheme {
        // checking = true renders the in-progress state of the gate, so no retry callback is
        // passed.
        SecurityGateStatusScreen(checking = true, message = "Verifying your account...")
    }
}

@Preview(showBackground = true, name = "Gate · offline (refused)", widthDp = 412)
@Composable
private fun SecurityGateOfflinePreview() {
    SmartTimetableTheme {
        // With checking false and onRetry given, this preview shows the refused, retryable state.
        // The verifying preview passes no callback because nothing can be retried while loading.
        SecurityGateStatusScreen(
            checking = false,
            message = "We could not reach the server. Check your connection and try again.",
            onRetry = {}
        )
    }
}

@Preview(showBackground = true, name = "Policy refusal · inline banner", widthDp = 412)
@Composable
private fun SecurityRefusalPreview() {
    SmartTimetableTheme {
        // The snapshot carries HTTP status 403 and reason "account_suspended", so the banner
        // shows a refused request rather than a network failure. capturedAt is 0L only to give the
        // preview a fixed value.
        SecurityRefusalScreen(
            snapshot = SecurityRefusalSnapshot(
                httpStatus = 403,
                reason = "account_suspended",
                endpoint = "/api/v1/session/verify",
                accountEmail = "parent@example.com",
                accountUserId = "usr_preview_0001",
                capturedAt = 0L
            ),
            onAcknowledge = {}
        )
    }
}

/**
 * AppDisabledScreen and ForceLogoutScreen render with their default arguments only, so any text
 * they show comes from those defaults.
 */
@Preview(showBackground = true, name = "App disabled · maintenance", widthDp = 412)
@Composable
private fun AppDisabledPreview() {
    SmartTimetableTheme {
        AppDisabledScreen()
    }
}

@Preview(showBackground = true, name = "Force logout", widthDp = 412)
@Composable
private fun ForceLogoutPreview() {
    SmartTimetableTheme {
        ForceLogoutScreen()
    }
}
