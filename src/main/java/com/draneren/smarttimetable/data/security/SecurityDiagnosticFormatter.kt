/*
 * Renders labeled fields as a plain-text report under a fixed header, keeping input order,
 * dropping sensitive-looking keys and flattening each value to one line.
 */
package com.draneren.smarttimetable.data.security

import java.util.Locale

object SecurityDiagnosticFormatter {
    private val prohibitedKeys = setOf(
        "token", "jwt", "password", "pin", "otp", "api key", "refresh token",
    )

    fun format(fields: Map<String, String>): String = buildString {
        // Substring match on the lowercased key, so "Refresh Token" or "Last PIN" is dropped.
        val safeFields = fields.filterKeys { key ->
            prohibitedKeys.none { key.lowercase(Locale.US).contains(it) }
        }
        appendLine("SMARTTIMETABLE SECURITY DIAGNOSTIC")
        appendLine("User-approved support report. No tokens, passwords, OTPs, or PINs included.")
        appendLine()
        safeFields.forEach { (key, value) -> appendLine("$key: ${sanitize(value)}") }
    }.trim()

    private fun sanitize(value: String): String =
        value.replace(Regex("""[\r\n\t]+"""), " ").trim().take(500)
}
