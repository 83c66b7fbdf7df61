/*
 * Turns a refusal response body into one readable reason line, and marks request paths as
 * authentication endpoints by a case-insensitive substring match.
 */
package com.draneren.smarttimetable.data.security

import com.google.gson.Gson
import java.util.Locale

object SecurityRefusalParser {
    fun reason(
        httpStatus: Int,
        responseBody: String,
    ): String {
        // A malformed or non-JSON body makes parsing fail, which becomes null here, so the fixed
        // fallback message is used.
        val payload =
            runCatching {
                Gson().fromJson(responseBody, ErrorPayload::class.java)
            }.getOrNull()

        // Fields are tried in this order and the first non-blank one wins. Each run of CR, LF or
        // tab becomes one space, then the text is trimmed and capped at 500 chars, e.g. error "
        // Bad\n\ntoken " gives "Bad token".
        return listOf(
            payload?.reasonDetail,
            payload?.error,
            payload?.message,
            payload?.reason,
            payload?.state,
        ).firstOrNull { !it.isNullOrBlank() }
            ?.replace(Regex("[\\r\\n\\t]+"), " ")
            ?.trim()
            ?.take(500)
            ?: "The server refused this authenticated session (HTTP $httpStatus)."
    }

    /**
     * Locale.US keeps lowercasing stable under any device locale.
     */
    fun isPublicAuthenticationPath(path: String): Boolean = path.lowercase(Locale.US).contains("/api/auth/")

    private data class ErrorPayload(
        val error: String? = null,
        val message: String? = null,
        val reasonDetail: String? = null,
        val reason: String? = null,
        val state: String? = null,
    )
}
