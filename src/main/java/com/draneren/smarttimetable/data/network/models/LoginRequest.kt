package com.draneren.smarttimetable.data.network.models

/**
 * Sign-in request; the device fields tie the new session to this device, like VerifyOTPRequest.
 */
data class LoginRequest(
    val email: String,
    val password: String,
    val deviceId: String,
    val deviceName: String,
    val deviceLabel: String?,
    val appVersion: String,
    val osVersion: String
)
