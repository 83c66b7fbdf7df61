/*
 * Hosts the authentication flow as a Compose navigation graph covering login, registration, OTP
 * verification, forgot password and reset password, with fades between destinations. Each call
 * creates its own NavHostController and obtains an AuthViewModel. The register destination stores
 * the entered email, username and password in saveable state, and the OTP destination reads them
 * back, so registration has to run before verification. Finishing login or verification either
 * calls the caller's callback or navigates to "dashboard" and drops the auth screens from the back
 * stack. A shared-transition scope and controller reach every screen through composition locals,
 * and a logout error from the view model appears as a dialog over the graph.
 */
package com.draneren.smarttimetable.ui.navigation

import android.net.Uri
import androidx.compose.animation.ExperimentalSharedTransitionApi
import androidx.compose.animation.SharedTransitionLayout
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.draneren.smarttimetable.ui.screens.auth.ForgotPasswordScreen
import com.draneren.smarttimetable.ui.screens.auth.LoginScreen
import com.draneren.smarttimetable.ui.screens.auth.OTPVerificationScreen
import com.draneren.smarttimetable.ui.screens.auth.RegisterScreen
import com.draneren.smarttimetable.ui.screens.auth.ResetPasswordScreen
import com.draneren.smarttimetable.ui.viewmodel.AuthViewModel

/**
 * startRoute is passed to NavHost as its start destination, so it should name one of the routes
 * declared in the graph below.
 */
@OptIn(ExperimentalSharedTransitionApi::class)
@Composable
fun AppNavigation(
    modifier: Modifier = Modifier,
    startRoute: String = "login",
    /**
     * Called once authentication has completed.
     * When null, the module navigates to "dashboard" on its own NavHostController.
     */
    onAuthenticationCompleted: (() -> Unit)? = null,
    /**
     * Insets applied to the auth screens; zero by default.
     */
    contentInsets: WindowInsets = WindowInsets(0, 0, 0, 0),
) {
    // Each AppNavigation instance owns its own NavHostController.
    val navController = rememberNavController()

    // The factory-built view model belongs to the enclosing ViewModelStoreOwner, so the same
    // instance is reused across recompositions; here it serves OTP resends and the logout error.
    val authViewModel: AuthViewModel = viewModel(factory = AuthViewModel.factory())
    // Collected as state so the dialog at the bottom appears or disappears whenever the view
    // model's logoutError changes.
    val logoutError by authViewModel.logoutError.collectAsState()

    // Kept with remember only, so it survives recomposition but is not written to saved state the
    // way the registration draft is.
    val sharedTransitionController = remember { SharedTransitionController() }
    // The custom Saver stores the draft as an ordered list of email, username and password, so it
    // can come back after the saved-state round trip; a null draft saves nothing and restores as
    // null.
    var pendingRegistration by rememberSaveable(
        stateSaver = Saver<RegistrationDraft?, List<String>>(
            save = { draft -> draft?.let { listOf(it.email, it.username, it.password) } },
            restore = { values ->
                values.takeIf { it.size >= 3 }?.let {
                    // A restored list with fewer than three entries gives null, and the OTP
                    // destination then sends the user back to register.
                    RegistrationDraft(
                        email = it[0] as String,
                        username = it[1] as String,
                        password = it[2] as String,
                    )
                }
            },
        ),
    ) { mutableStateOf<RegistrationDraft?>(null) }

    // The Box stacks the logout dialog above the navigation graph.
    Box(modifier = modifier.fillMaxSize()) {
        // SharedTransitionLayout supplies its SharedTransitionScope as this, and the provider
        // below passes it to the screens so they need no extra parameters.
        SharedTransitionLayout(modifier = Modifier.fillMaxSize()) {
            CompositionLocalProvider(
                LocalSharedTransitionScope provides this,
                LocalSharedTransitionController provides sharedTransitionController,
            ) {
                // Forward and back transitions match: incoming screens fade in over 280 ms and
                // outgoing ones fade out over 220 ms.
                NavHost(
                    navController = navController,
                    startDestination = startRoute,
                    modifier = Modifier.fillMaxSize(),
                    enterTransition = { fadeIn(animationSpec = tween(280)) },
                    exitTransition = { fadeOut(animationSpec = tween(220)) },
                    popEnterTransition = { fadeIn(animationSpec = tween(280)) },
                    popExitTransition = { fadeOut(animationSpec = tween(220)) },
                ) {

                    composable("login") {
                        // Login shows the backdrop without rain at overlay alpha 0.46; register
                        // uses rain at 0.44.
                        AnimatedBackdrop(modifier = Modifier.fillMaxSize(), showRain = false, overlayAlpha = 0.46f)
                        LoginScreen(
                            modifier = Modifier.fillMaxSize(),
                            contentInsets = contentInsets,
                            onLoginSuccess = onAuthenticationCompleted ?: {
                                // Used only when no completion callback is given; popping login
                                // inclusive keeps the back button on dashboard from returning to
                                // login.
                                navController.navigate("dashboard") {
                                    popUpTo("login") { inclusive = true }
                                }
                            },
                            onNavigateToRegister = {
                                navController.navigate("register")
                            },
                            onNavigateToForgotPassword = {
                                navController.navigate("forgot_password")
                            },
                        )
                    }

                // The draft is set before navigating so the OTP destination finds it on its first
                // composition.
                composable("register") {
                        AnimatedBackdrop(modifier = Modifier.fillMaxSize(), showRain = true, overlayAlpha = 0.44f)
                        RegisterScreen(
                            modifier = Modifier.fillMaxSize(),
                            contentInsets = contentInsets,
                            onRegistrationSuccess = { email, username, password ->
                                pendingRegistration = RegistrationDraft(
                                    email = email,
                                    username = username,
                                    password = password,
                                )
                                navController.navigate("otp_verification")
                            },
                            onNavigateToLogin = {
                                navController.navigate("login") {
                                    // Register is removed from the back stack before login is
                                    // pushed.
                                    popUpTo("register") { inclusive = true }
                                }
                            },
                        )
                    }

                composable("otp_verification") {
                        // Copied into a local so the null check below smart-casts for the whole
                        // else branch.
                        val registration = pendingRegistration
                        var showError by remember { mutableStateOf("") }

                        // With no draft, for example when the graph starts here or the restored
                        // list was too short, the effect swaps this entry for register; running it
                        // in LaunchedEffect keeps navigation out of composition.
                        if (registration == null) {
                            LaunchedEffect(Unit) {
                                navController.navigate("register") {
                                    popUpTo("otp_verification") { inclusive = true }
                                }
                            }
                        } else {
                            // Clearing the draft on success or on return to login removes the
                            // stored password from saveable state.
                            OTPVerificationScreen(
                                email = registration.email,
                                username = registration.username,
                                password = registration.password,
                                onVerificationSuccess = {
                                    pendingRegistration = null
                                    onAuthenticationCompleted?.invoke() ?: navController.navigate("dashboard") {
                                        // With a callback, invoke returns Unit, which is not null,
                                        // so the elvis branch is skipped; without one, the safe
                                        // call yields null and this navigation runs. Popping login
                                        // inclusive removes login, register and OTP from beneath
                                        // dashboard.
                                        popUpTo("login") { inclusive = true }
                                    }
                                },
                                onResendOTP = {
                                    authViewModel.resendOTP(registration.email, registration.username)
                                },
                                onNavigateToLogin = {
                                    pendingRegistration = null
                                    navController.popBackStack()
                                },
                                onError = { error ->
                                    showError = error
                                },
                            )
                        }

                    if (showError.isNotEmpty()) {
                        LaunchedEffect(showError) {
                            showError = ""
                        }
                    }
                    }

                composable("forgot_password") {
                        ForgotPasswordScreen(
                            onBackToLogin = { navController.popBackStack() },
                            onNavigateToResetPassword = { email, deliveryUnconfirmed ->
                                navController.navigate(
                                    "reset_password/${Uri.encode(email)}?deliveryUnconfirmed=$deliveryUnconfirmed",
                                )
                            },
                        )
                    }

                // Email is a required path argument; deliveryUnconfirmed is an optional query
                // argument that falls back to false when the query is absent.
                composable(
                        route = "reset_password/{email}?deliveryUnconfirmed={deliveryUnconfirmed}",
                        arguments = listOf(
                            navArgument("email") { type = NavType.StringType },
                            navArgument("deliveryUnconfirmed") {
                                type = NavType.BoolType
                                defaultValue = false
                            },
                        ),
                    ) { backStackEntry ->
                        val email = backStackEntry.arguments?.getString("email") ?: ""
                        // If the arguments bundle is null, the screen gets an empty email and
                        // false.
                        val deliveryUnconfirmed = backStackEntry.arguments?.getBoolean("deliveryUnconfirmed") ?: false
                        ResetPasswordScreen(
                            email = email,
                            deliveryUnconfirmed = deliveryUnconfirmed,
                            onResetSuccess = {
                                navController.navigate("login") {
                                    // From a stack of login, forgot_password and reset_password,
                                    // popping login inclusive clears all three, leaving only the
                                    // new login.
                                    popUpTo("login") { inclusive = true }
                                }
                            },
                            onBackToForgot = { navController.popBackStack() },
                        )
                    }

                }
            }
        }

        // Only a non-blank error opens the dialog; dismissing it or tapping OK clears the error in
        // the view model, and the next emission hides the dialog.
        if (!logoutError.isNullOrBlank()) {
            AlertDialog(
                onDismissRequest = { authViewModel.clearLogoutError() },
                title = { Text("Could not finish logout cleanly") },
                text = { Text(logoutError ?: "Your local session was cleared.") },
                confirmButton = {
                    TextButton(onClick = { authViewModel.clearLogoutError() }) {
                        Text("OK")
                    }
                },
            )
        }
    }
}
