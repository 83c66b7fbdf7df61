package com.draneren.smarttimetable.ui.navigation

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import com.draneren.smarttimetable.ui.screens.auth.LoginScreen
import com.draneren.smarttimetable.ui.screens.auth.RegisterScreen
import kotlinx.coroutines.delay

private fun NavGraphBuilder.loginDestination(
    onAuthenticationCompleted: (() -> Unit)?,
    navController: NavHostController
) {
    composable("login") {
        var showError by remember { mutableStateOf("") }
        // Keyed on both inputs so a new callback or controller rebuilds the lambda; an unkeyed
        // remember would keep calling the first one seen.
        val onLoginSuccess = remember(onAuthenticationCompleted, navController) {
            {
                if (onAuthenticationCompleted != null) {
                    onAuthenticationCompleted()
                } else {
                    // Removing "login" from the back stack means Back from the dashboard leaves
                    // the app instead of returning to the login form.
                    navController.navigate("dashboard") {
                        popUpTo("login") { inclusive = true }
                    }
                }
                // The trailing Unit fixes the lambda type to () -> Unit whichever branch runs.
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
        if (showError.isNotEmpty()) {
            // Clears the shown error again after a short while
            LaunchedEffect(showError) {
                delay(3000)
                showError = ""
            }
        }
    }
}

private fun NavGraphBuilder.registerDestination(
    navController: NavHostController,
    pendingRegistration: MutableState<RegistrationDraft?>
) {
    composable("register") {
        var showError by remember { mutableStateOf("") }
        val onRegister = remember(navController) {
            { email: String, username: String, password: String ->
                pendingRegistration.value = RegistrationDraft(email, username, password)
                navController.navigate("otp_verify")
                Unit
            }
        }
        val onLoginClick = remember(navController) {
            {
                // Popping "register" inclusive keeps login and register from stacking up when the
                // user switches between them repeatedly.
                navController.navigate("login") {
                    popUpTo("register") { inclusive = true }
                }
                Unit
            }
        }
        val onRegisterError = remember { { error: String -> showError = error } }
        RegisterScreen(
            onRegister = onRegister,
            onLoginClick = onLoginClick,
            onError = onRegisterError
        )
        if (showError.isNotEmpty()) {
            // Clears the shown error again after a short while
            LaunchedEffect(showError) {
                delay(3000)
                showError = ""
            }
        }
    }
}
