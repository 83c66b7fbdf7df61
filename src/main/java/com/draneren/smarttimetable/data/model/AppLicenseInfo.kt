/*
 * Holds license, trial and usage counters and derives trial progress from them; isRegistered is
 * fixed to false whatever the fields hold.
 */
package com.draneren.smarttimetable.data.model

import kotlin.ranges.coerceIn

data class AppLicenseInfo(
    val deviceHash:            String = "",
    val firstInstallTime:      Long   = 0L,
    val lastValidationTime:    Long   = 0L,
    val securityPatchDate:     String = "2026-05-08",
    val securityPatchValidDays:Int    = 30,
    val appUpdateValidDays:    Int    = 20,
    // Trial tracking
    val trialMinutesUsed:      Int    = 0,
    val trialMinutesTotal:     Int    = 600,            // 10 hours
    // Usage metrics
    val usageSessions:         Int    = 0,
    val usageMinutesTotal:     Long   = 0L
) {
    val isRegistered: Boolean get() = false
    val trialProgressFraction: Float
        get() = if (trialMinutesTotal > 0)
            (trialMinutesUsed.toFloat() / trialMinutesTotal).coerceIn(0f, 1f) else 0f
    /**
     * Floored at zero once usage passes the total.
     */
    val trialMinutesRemaining: Int get() = maxOf(0, trialMinutesTotal - trialMinutesUsed)
}
