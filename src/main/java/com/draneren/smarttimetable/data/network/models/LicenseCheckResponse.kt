package com.draneren.smarttimetable.data.network.models

import com.google.gson.annotations.SerializedName
import java.time.Instant

/**
 * Response of the license-status call, also parsed from the body of a 403.
 * A missing isValid reads as not valid.
 */
data class LicenseCheckResponse(
    @SerializedName("status")
    val status: String = "unknown",

    @SerializedName("isValid")
    val isValid: Boolean = false,

    @SerializedName("reason")
    val reason: String? = null,

    @SerializedName("revokedAt")
    val revokedAt: String? = null,

    @SerializedName("blockedAt")
    val blockedAt: String? = null,

    @SerializedName("supportEmail")
    val supportEmail: String? = null
) {
    /**
     * Any response that is not valid counts as revoked, whatever its status says, so a 403 body
     * that leaves out isValid reads as revoked.
     */
    val isRevoked: Boolean
        get() = !isValid

    /** The server's reason, or the status when it sent none. */
    val effectiveReason: String
        get() = reason?.takeIf { it.isNotBlank() } ?: status

    /** revokedAt (else blockedAt) as epoch millis; the time of reading when neither parses. */
    val effectiveRevokedAt: Long
        get() = (revokedAt ?: blockedAt)
            ?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() }
            ?: System.currentTimeMillis()
}
