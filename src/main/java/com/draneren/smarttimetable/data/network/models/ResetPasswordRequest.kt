/*
 * Groups email, otp and new password as three required, non-null string fields.
 */
package com.draneren.smarttimetable.data.network.models

data class ResetPasswordRequest(
    val email: String,
    val otp: String,
    val newPassword: String
)
