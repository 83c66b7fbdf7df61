/*
 * Renders a set of app screens as Android Studio design-time previews, each wrapped in
 * SmartTimetableTheme so colors and typography match the themed app. Every preview passes empty
 * lambdas for its callbacks, so interactions in the preview trigger nothing, and fixed literal
 * values for any data the screen needs. All previews share one canvas size taken from the two
 * constants below and draw a background. The functions are private and nothing in this file calls
 * them; the tooling finds them through the Preview annotation.
 */
package com.draneren.smarttimetable.ui.previews

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import com.draneren.smarttimetable.ui.theme.SmartTimetableTheme

/**
 * Preview canvas width in dp; together with PHONE_H it gives a 360 by 740 dp portrait frame used
 * by every preview here, so changing either constant resizes all of them at once.
 */
private const val PHONE_W = 360
private const val PHONE_H = 740

@Preview(widthDp = PHONE_W, heightDp = PHONE_H, showBackground = true)
@Composable
private fun FocusTimerScreenPreview() {
    SmartTimetableTheme { FocusTimerScreen() }
}

@Preview(widthDp = PHONE_W, heightDp = PHONE_H, showBackground = true)
@Composable
private fun OnboardingScreenPreview() {
    SmartTimetableTheme { OnboardingScreen(onDone = {}) }
}

@Preview(widthDp = PHONE_W, heightDp = PHONE_H, showBackground = true)
@Composable
private fun PinEntryScreenPreview() {
    SmartTimetableTheme {
        // Only the combination hasPin true with errorVersion 0 is previewed; seeing the screen
        // with other values needs another preview function with different arguments.
        PinEntryScreen(
            hasPin = true,
            onPinEntered = {},
            onForgotPin = {},
            errorVersion = 0,
        )
    }
}

@Preview(widthDp = PHONE_W, heightDp = PHONE_H, showBackground = true)
@Composable
private fun PinSetupScreenPreview() {
    SmartTimetableTheme { PinSetupScreen(onPinSet = {}) }
}

@Preview(widthDp = PHONE_W, heightDp = PHONE_H, showBackground = true)
@Composable
private fun TutorialListScreenPreview() {
    SmartTimetableTheme {
        // onTakeTest receives two arguments and ignores both, and every navigation callback is a
        // no-op, so the list renders with isPinSet true but leads nowhere.
        TutorialListScreen(
            isPinSet = true,
            onTakeTest = { _, _ -> },
            onBack = {},
            onNavigateToAbout = {},
            onNavigateToTutorials = {},
            onNavigateToVersions = {},
            onNavigateToInfo = {},
        )
    }
}

@Preview(widthDp = PHONE_W, heightDp = PHONE_H, showBackground = true)
@Composable
private fun TemplatesScreenPreview() {
    SmartTimetableTheme {
        // onUseTemplate takes three parameters, all ignored here; isPasswordMode and passwordOnly
        // are both false, so only that mode is previewed.
        TemplatesScreen(
            isPasswordMode = false,
            onUseTemplate = { _, _, _ -> },
            onSequenceFinished = {},
            onBack = {},
            onNavigateToAbout = {},
            onNavigateToTutorials = {},
            onNavigateToVersions = {},
            onNavigateToInfo = {},
            passwordOnly = false,
        )
    }
}

@Preview(widthDp = PHONE_W, heightDp = PHONE_H, showBackground = true)
@Composable
private fun AboutScreenPreview() {
    SmartTimetableTheme {
        AboutScreen(
            onBack = {},
            showBack = true,
            fromName = "",
            fromXUrl = "",
            fromGitHubUrl = "",
        )
    }
}

@Preview(widthDp = PHONE_W, heightDp = PHONE_H, showBackground = true)
@Composable
private fun InfoScreenPreview() {
    SmartTimetableTheme { InfoScreen(onBack = {}) }
}

@Preview(widthDp = PHONE_W, heightDp = PHONE_H, showBackground = true)
@Composable
private fun VersionScreenPreview() {
    SmartTimetableTheme {
        VersionScreen(
            versionText = "v1.0.1",
            buildHash = "abc1234",
            onBack = {},
        )
    }
}

@Preview(widthDp = PHONE_W, heightDp = PHONE_H, showBackground = true)
@Composable
private fun SecurityGateStatusCheckingPreview() {
    // The Checking and Failed previews pass the same subtitle and callbacks, so the state argument
    // is the only difference between the two renderings.
    SmartTimetableTheme {
        SecurityGateStatus(
            state = AppSecurityGateState.Checking,
            onRetry = {},
            onForceLogout = {},
            onExit = {},
            failureSubtitle = "Unable to reach the verification server.",
        )
    }
}

@Preview(widthDp = PHONE_W, heightDp = PHONE_H, showBackground = true)
@Composable
private fun SecurityGateStatusFailedPreview() {
    SmartTimetableTheme {
        SecurityGateStatus(
            state = AppSecurityGateState.Failed,
            onRetry = {},
            onForceLogout = {},
            onExit = {},
            failureSubtitle = "Unable to reach the verification server.",
        )
    }
}

@Preview(widthDp = PHONE_W, heightDp = PHONE_H, showBackground = true)
@Composable
private fun SecurityRefusalScreenPreview() {
    SmartTimetableTheme {
        // isDeviceRejected and isProxyActive are both false, so this preview covers just that one
        // combination; the username and device id are sample literals.
        SecurityRefusalScreen(
            isDeviceRejected = false,
            username = "Clause",
            deviceId = "Pixel-9",
            onRetryDirect = {},
            onRetryViaProxy = {},
            isProxyActive = false,
        )
    }
}

@Preview(widthDp = PHONE_W, heightDp = PHONE_H, showBackground = true)
@Composable
private fun AppDisabledScreenPreview() {
    SmartTimetableTheme {
        // The bare Modifier companion adds no size, padding or other layout changes to the screen.
        AppDisabledScreen(
            modifier = Modifier,
            versionText = "v1.0.1",
            buildHash = "abc1234",
            onExit = {},
        )
    }
}

@Preview(widthDp = PHONE_W, heightDp = PHONE_H, showBackground = true)
@Composable
private fun ForceLogoutScreenPreview() {
    SmartTimetableTheme {
        // Named arguments let this call list onExit first while passing the same version and hash
        // literals as the other previews.
        ForceLogoutScreen(
            onExit = {},
            versionText = "v1.0.1",
            buildHash = "abc1234",
        )
    }
}
