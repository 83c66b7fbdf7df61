/*
 * Turns a server force-logout command, read by Gson through the serialized names, into the
 * ForceLogoutManager command model, with a fallback for each missing field. The parsed issuedAt
 * time feeds the deadline, the derived command id and the display date, so all three depend on
 * that one timestamp.
 */
package com.draneren.smarttimetable.data.network.models

import com.google.gson.annotations.SerializedName

/**
 * Response model for a force logout command.
 */
data class ForceLogoutCommandResponse(
    @SerializedName("status") 
    val status: String = "ok",
    
    @SerializedName("forceLogout") 
    val forceLogout: Boolean = false,
    
    @SerializedName("commandId") 
    val commandId: String? = null,
    
    @SerializedName("reason") 
    val reason: String? = null,
    
    @SerializedName("commandType")
    val commandType: String? = null,

    @SerializedName("reasonDetail")
    val reasonDetail: String? = null,

    @SerializedName("issuedAt")
    val issuedAt: String? = null,

    @SerializedName("logoutDeadline")
    val logoutDeadline: String? = null,
    
    @SerializedName("gracePeriodSeconds") 
    val gracePeriodSeconds: Int = 60,
    
    @SerializedName("supportEmail") 
    val supportEmail: String? = null,
    
    @SerializedName("supportUrl") 
    val supportUrl: String? = null
) {
    /**
     * Helper to parse ISO8601 issuedAt string to milliseconds
     */
    private fun parseIssuedAt(): Long {
        // A missing issuedAt counts as now, so any fallback deadline is measured from the moment
        // of conversion.
        val isoString = issuedAt ?: return System.currentTimeMillis()
        return try {
            // Parse ISO8601 format: "2026-03-21T18:45:01.628Z"
            val sdf = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", java.util.Locale.US)
            // The quoted 'Z' is matched as plain text, not as a zone, so UTC must be set here or
            // the time would be read in the device's zone.
            sdf.timeZone = java.util.TimeZone.getTimeZone("UTC")
            sdf.parse(isoString)?.time ?: System.currentTimeMillis()
        } catch (e: Exception) {
            // Reached when the string has no milliseconds, e.g. "…T18:45:01Z", which the first
            // pattern rejects.
            try {
                // Fall back to parsing without milliseconds
                val sdf = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", java.util.Locale.US)
                sdf.timeZone = java.util.TimeZone.getTimeZone("UTC")
                sdf.parse(isoString)?.time ?: System.currentTimeMillis()
            } catch (e2: Exception) {
                // Any unparseable string falls back to the current time rather than throwing.
                System.currentTimeMillis()
            }
        }
    }

    /**
     * Converts API response to internal ForceLogoutCommand model.
     */
    fun toManagerCommand(): com.draneren.smarttimetable.data.security.ForceLogoutManager.ForceLogoutCommand {
        val issuedAtMs = parseIssuedAt()
        val normalizedCommandType = commandType ?: "LOGOUT"
        // The reason comes from reason first, then reasonDetail, then a fixed default.
        val normalizedReason = reason ?: reasonDetail ?: "Force logout requested by administrator"
        // The seed feeds a name-based UUID, so a command without an id gets the same id each time
        // for the same time, type and reason.
        val issuedAtSeed = "$issuedAtMs|$normalizedCommandType|$normalizedReason"
        // An explicit deadline wins if Instant.parse accepts it; otherwise issuedAt plus the grace
        // period, with negative grace clamped to zero, e.g. 1000 ms plus 60 s gives 61000.
        val deadlineMs = logoutDeadline
            ?.let { runCatching { java.time.Instant.parse(it).toEpochMilli() }.getOrNull() }
            ?: (issuedAtMs + gracePeriodSeconds.coerceAtLeast(0) * 1000L)
        return com.draneren.smarttimetable.data.security.ForceLogoutManager.ForceLogoutCommand(
            commandId = commandId ?: java.util.UUID.nameUUIDFromBytes(issuedAtSeed.toByteArray()).toString(),
            commandType = normalizedCommandType,
            reason = normalizedReason,
            issuedAt = issuedAtMs,
            deadlineAt = deadlineMs,
            gracePeriodSeconds = gracePeriodSeconds.coerceAtLeast(0),
            formattedDate = java.text.SimpleDateFormat("MMM dd, yyyy HH:mm", java.util.Locale.getDefault())
                .format(java.util.Date(issuedAtMs))
        )
    }
}
