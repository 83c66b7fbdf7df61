/*
 * Maps the server's security bootstrap envelope onto a local SecurityGateState by switching on its
 * state string. A logout-required response must carry a command id and a parsable deadline. Its
 * timestamps are parsed from UTC ISO strings, and the result is wrapped with the seconds
 * remaining, as computed by ForceLogoutDeadlinePolicy. Unrecognised states, and the offline-grace
 * state, become Unknown rather than throwing.
 */
package com.draneren.smarttimetable.data.security

import com.draneren.smarttimetable.data.network.models.SecurityBootstrapResponse
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Pure mapper from the canonical security envelope to the local app security
 * state.
 */
internal object SecurityGateDecision {
    /**
     * nowMillis can be injected for testing and is the fallback time when issuedAt or effectiveAt
     * is missing or unparsable.
     */
    fun fromResponse(
        response: SecurityBootstrapResponse,
        nowMillis: Long = System.currentTimeMillis(),
    ): SecurityGateState = when (response.state) {
        "ACTIVE" -> SecurityGateState.Active
        "LOGOUT_REQUIRED" -> {
            val commandId = response.commandId
                ?: return SecurityGateState.Unknown("Force-logout command is incomplete")
            val issuedAt = parseIso(response.issuedAt) ?: nowMillis
            // Unlike issuedAt, a missing or unparsable deadline yields Unknown, because remaining
            // time cannot be computed without it.
            val deadline = parseIso(response.logoutDeadline)
                ?: return SecurityGateState.Unknown("Force-logout deadline is missing")
            val remaining = ForceLogoutDeadlinePolicy.remainingSeconds(
                deadlineAt = deadline,
                nowMillis = nowMillis,
            )
            // Here reason is preferred over reasonDetail, the reverse of the Blocked branch, and a
            // negative grace period is clamped to zero.
            SecurityGateState.LogoutRequired(
                command = ForceLogoutManager.ForceLogoutCommand(
                    commandId = commandId,
                    commandType = response.commandType ?: "LOGOUT",
                    reason = response.reason ?: response.reasonDetail ?: "Session termination required",
                    issuedAt = issuedAt,
                    deadlineAt = deadline,
                    gracePeriodSeconds = response.gracePeriodSeconds.coerceAtLeast(0),
                    formattedDate = SimpleDateFormat("MMM dd, yyyy HH:mm", Locale.getDefault())
                        .format(Date(issuedAt)),
                ),
                remainingSeconds = remaining,
            )
        }
        "REAUTH_REQUIRED" -> SecurityGateState.ReauthRequired
        "BLOCKED" -> SecurityGateState.Blocked(
            reason = response.reasonDetail ?: response.reason ?: "Access blocked",
            effectiveAt = parseIso(response.effectiveAt) ?: nowMillis,
        )
        "OFFLINE_GRACE" -> SecurityGateState.Unknown(
            "Offline grace is not enabled in this release",
        )
        else -> SecurityGateState.Unknown("Security state could not be verified")
    }

    private fun parseIso(value: String?): Long? {
        if (value == null) return null
        // The millisecond pattern is tried first, then whole seconds; a value matching neither,
        // such as one with a numeric offset instead of a literal Z, returns null.
        return listOf(
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
            "yyyy-MM-dd'T'HH:mm:ss'Z'",
        ).firstNotNullOfOrNull { pattern ->
            runCatching {
                SimpleDateFormat(pattern, Locale.US).apply {
                    // The pattern matches Z only as a literal character, so UTC must be set
                    // explicitly or the device's zone would shift the parsed time.
                    timeZone = TimeZone.getTimeZone("UTC")
                }.parse(value)?.time
            }.getOrNull()
        }
    }
}
