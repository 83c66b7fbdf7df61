/*
 * Checks a JWT's expiry locally by base64url-decoding the middle segment and reading its exp
 * claim, without any server call.
 */
package com.draneren.smarttimetable.data.network

import com.google.gson.JsonParser

import java.nio.charset.StandardCharsets
import java.util.Base64

object JwtTokenValidator {

    fun isUnexpired(
        token: String,
        nowEpochSeconds: Long = System.currentTimeMillis() / 1000,
        clockSkewSeconds: Long = 30
    ): Boolean {
        val expiresAtEpochSeconds = expiresAtEpochSeconds(token) ?: return false
        // The skew makes a token count as expired early: with now at 1000 and skew at 30, an exp
        // of 1031 passes but 1030 fails.
        return expiresAtEpochSeconds > nowEpochSeconds + clockSkewSeconds
    }

    fun expiresAtEpochSeconds(token: String): Long? {
        return try {
            val parts = token.split('.')
            if (parts.size != 3) return null
            val payloadJson = String(
                Base64.getUrlDecoder().decode(parts[1]),
                StandardCharsets.UTF_8
            )
            JsonParser.parseString(payloadJson).asJsonObject
                .get("exp")
                ?.takeIf { it.isJsonPrimitive }
                ?.asLong
        } catch (_: Exception) {
            // Missing exp, bad base64, non-object JSON or a non-numeric exp all end up here or
            // above as null, which isUnexpired treats as expired.
            null
        }
    }
}
