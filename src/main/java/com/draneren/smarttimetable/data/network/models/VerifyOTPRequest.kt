package com.draneren.smarttimetable.data.network.models

/**
 * Registration OTP Verification Request
 */
data class VerifyOTPRequest(
    val email: String,
    val username: String,
    val password: String,
    val otp: String,
    val deviceId: String? = null,
    val deviceName: String? = null,
    val deviceLabel: String? = null,
    val appVersion: String? = null,
    val osVersion: String? = null
)
