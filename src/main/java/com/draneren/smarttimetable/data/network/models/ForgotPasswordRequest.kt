package com.draneren.smarttimetable.data.network.models

/**
 * Asks for a password-reset code to be sent to the email; ResetPasswordRequest spends it.
 */
data class ForgotPasswordRequest(
    val email: String
)
