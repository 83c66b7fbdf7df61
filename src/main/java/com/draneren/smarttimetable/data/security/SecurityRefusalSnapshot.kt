package com.draneren.smarttimetable.data.security

/** A server-issued security/account refusal that should block the active session. */
data class SecurityRefusalSnapshot(
    val httpStatus: Int,
    val reason: String,
    val endpoint: String,
    val accountEmail: String,
    val accountUserId: String,
    val capturedAt: Long,
)
