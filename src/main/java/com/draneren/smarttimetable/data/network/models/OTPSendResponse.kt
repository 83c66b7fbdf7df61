/*
 * Carries an OTP send reply; missing fields default to null or zero.
 */
package com.draneren.smarttimetable.data.network.models

data class OTPSendResponse(
    val email: String? = null,
    val message: String? = null,
    val expiresIn: Int = 0,
    val resendCooldown: Int = 0,
)
