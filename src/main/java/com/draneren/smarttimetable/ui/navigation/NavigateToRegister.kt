/*
 * Opens the register route and pops "otp_verify" itself off the back stack, so Back skips it.
 */
package com.draneren.smarttimetable.ui.navigation

import androidx.navigation.NavHostController

internal fun navigateToRegister(navController: NavHostController) {
    navController.navigate("register") {
        popUpTo("otp_verify") { inclusive = true }
    }
}
