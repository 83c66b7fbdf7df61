/*
 * Scrubs free text, attributes and stack traces before they go into reliability events. text
 * redacts credential-like patterns and caps the length, attributes keeps only allowlisted keys,
 * stackTrace bounds the cause chain, and fingerprint hashes the parts into a short, stable id.
 */
package com.draneren.smarttimetable.observability

import java.security.MessageDigest
import java.util.Locale

internal object ReliabilitySanitizer {
    private val email = Regex("\\b[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,}\\b", RegexOption.IGNORE_CASE)
    private val bearer = Regex("\\bBearer\\s+[A-Za-z0-9._~+/=-]+", RegexOption.IGNORE_CASE)
    private val jwt = Regex("\\beyJ[A-Za-z0-9_-]*\\.[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+\\b")
    private val credentialUrl = Regex("\\b(https?://)[^@\\s/]+@", RegexOption.IGNORE_CASE)
    private val secretAssignment = Regex(
        "\\b(password|passwd|passcode|secret|token|jwt|otp|pin|api[-_ ]?key|authorization|cookie)\\s*[:=]\\s*[^\\s,;&]+",
        RegexOption.IGNORE_CASE,
    )
    private val whitespace = Regex("[\r\t]+")

    /**
     * The bearer rule runs before the JWT rule so that a bearer token is replaced whole. Secret
     * assignments keep their key in lowercase, so "Token: abc" becomes "token=[REDACTED]". Only
     * carriage returns and tabs become spaces. The length cap applies after redaction.
     */
    fun text(value: String, maxLength: Int): String = value
        .replace(bearer, "Bearer [REDACTED]")
        .replace(jwt, "[REDACTED_JWT]")
        .replace(email, "[REDACTED_EMAIL]")
        .replace(credentialUrl, "$1[REDACTED]@")
        .replace(secretAssignment) {
            "${it.groupValues[1].lowercase(Locale.US)}=[REDACTED]"
        }
        .replace(whitespace, " ")
        .trim()
        .take(maxLength)

    /**
     * Keys not in allowedAttributeKeys are dropped, and the kept values go through text with a
     * 120-char cap.
     */
    fun attributes(values: Map<String, String>): Map<String, String> = values
        .filterKeys { it in allowedAttributeKeys }
        .mapValues { text(it.value, 120) }

    fun stackTrace(error: Throwable): String = buildString {
        var current: Throwable? = error
        var depth = 0
        // At most three throwables are written (the error and two causes), with up to 40 frames
        // each. No further cause starts once 8,000 chars are written, and the result is cut to
        // 8,000.
        while (current != null && depth < 3 && length < 8_000) {
            if (depth > 0) appendLine("Caused by:")
            appendLine("${current::class.java.name}")
            current.stackTrace.take(40).forEach { frame ->
                appendLine("at ${frame.className}.${frame.methodName}(${frame.fileName ?: "Unknown Source"}${if (frame.lineNumber >= 0) ":${frame.lineNumber}" else ""})")
            }
            current = current.cause
            depth += 1
        }
    }.take(8_000)

    fun fingerprint(vararg parts: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(
            parts.joinToString("|").toByteArray(Charsets.UTF_8),
        )
        // SHA-256 gives 64 hex chars, cut here to 32. Parts are joined with "|", so ("a", "b") and
        // ("ab") hash differently.
        return digest.joinToString("") { "%02x".format(it) }.take(32)
    }

    private val allowedAttributeKeys = setOf(
        "method", "route", "status", "outcome", "reason_code", "attempt",
        "cf_error_origin", "cf_error_type", "had_data", "exit_at", "state", "via",
    )
}
