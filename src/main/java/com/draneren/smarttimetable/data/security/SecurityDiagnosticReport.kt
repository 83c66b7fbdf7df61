/*
 * Bundles a support reference, the stored account snapshot and the rendered report text.
 */
package com.draneren.smarttimetable.data.security

data class SecurityDiagnosticReport(
    val referenceId: String,
    val account: AuthenticatedAccountSnapshot,
    val text: String,
)
