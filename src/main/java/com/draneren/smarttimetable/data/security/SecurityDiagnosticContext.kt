package com.draneren.smarttimetable.data.security

/**
 * What the screen showing a security or sign-in failure knows about it, for
 * [SecurityDiagnostics.build]. Only state and message are required; the rest stay blank in the
 * report when unknown, and the command fields fall back to the stored force-logout command.
 */
data class SecurityDiagnosticContext(
    val state: String,
    val message: String,
    val reason: String? = null,
    val operation: String? = null,
    val attemptedAccountIdentifier: String? = null,
    val attemptedAccountUserId: String? = null,
    val failureCategory: String? = null,
    val httpStatus: Int? = null,
    val commandId: String? = null,
    val commandType: String? = null,
    val commandIssuedAt: Long? = null,
)
