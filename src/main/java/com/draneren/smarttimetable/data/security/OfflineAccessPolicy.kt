package com.draneren.smarttimetable.data.security

import kotlin.math.max

/**
 * Pure, framework-free decision logic for the offline-continuation window.
 *
 * Model: every successful authenticated verification grants an offline window
 * of [OFFLINE_GRACE_MILLIS] (1 day). Each consumed renewal extends that window
 * by another [OFFLINE_GRACE_MILLIS]. A user gets at most [MAX_RENEWALS]
 * renewals, and the whole of that is bounded by a hard cap of
 * [OFFLINE_HARD_LIMIT_MILLIS] (30 days) since the last *authenticated* check.
 *
 * When the window lapses with no remaining renewal the decision is READ_ONLY
 * (local data readable, writes blocked). REAUTH_REQUIRED is returned when there
 * is no usable verification state (logged out / never verified) or the hard cap
 * has been exceeded.
 *
 * All inputs are plain values so this is unit-testable without Android.
 */
object OfflineAccessPolicy {

    /** Offline grace window granted per authenticated verification. */
    const val OFFLINE_GRACE_MILLIS: Long = 24L * 60L * 60L * 1000L

    /** Maximum renewals available after the initial window. */
    const val MAX_RENEWALS: Int = 2

    /** Absolute hard cap from the last authenticated check. */
    const val OFFLINE_HARD_LIMIT_MILLIS: Long = 30L * 24L * 60L * 60L * 1000L

    sealed interface Decision {
        /** Inside the current (possibly renewed) window — full local access + sync. */
        data class FullAccess(val expiresAt: Long, val renewalsUsed: Int) : Decision

        /** Current window lapsed and a renewal is still available. */
        data class RenewalOffered(val renewalsUsed: Int, val renewalsRemaining: Int) : Decision

        /** All renewals spent but still within the hard cap; local read-only. */
        data object ReadOnly : Decision

        /** Hard cap exceeded or no usable session — authenticated re-auth needed. */
        data class ReauthRequired(val reason: String) : Decision
    }

    /** Renewals remaining for a given count (clamped, never negative). */
    fun renewalsRemaining(renewalsUsed: Int): Int =
        MAX_RENEWALS - renewalsUsed.coerceIn(0, MAX_RENEWALS)

    /**
     * Never returns less than lastObservedAt, so a clock set backwards yields the last observed
     * time instead.
     */
    fun monotonicWallTime(nowMillis: Long, lastObservedAt: Long): Long =
        max(nowMillis, lastObservedAt)

    fun decide(
        hasSession: Boolean,
        lastVerifiedActiveAt: Long,
        renewalsUsed: Int,
        nowMillis: Long = System.currentTimeMillis(),
    ): Decision {
        if (!hasSession) return Decision.ReauthRequired("Sign in to continue.")
        // Zero or negative means there was never an authenticated check.
        if (lastVerifiedActiveAt <= 0L) {
            return Decision.ReauthRequired("Security verification is required before offline access can be used.")
        }

        // Hard cap: independent of renewals.
        if (nowMillis - lastVerifiedActiveAt >= OFFLINE_HARD_LIMIT_MILLIS) {
            // The boundary is inclusive, so exactly 30 days offline already requires sign-in.
            return Decision.ReauthRequired("Offline for too long. Please sign in again.")
        }

        // Clamping keeps a negative or oversized stored count from shrinking the window or
        // stretching it past three grace periods. For example, a count of 5 is treated as 2.
        val used = renewalsUsed.coerceIn(0, MAX_RENEWALS)
        // Current grace ends 24h after the last authenticated check; each
        // consumed renewal extends by another 24h, all within the hard cap.
        val windowEnd = lastVerifiedActiveAt + (used + 1) * OFFLINE_GRACE_MILLIS
        // The end is inclusive. If the last check was at T and one renewal is used, access is full
        // up to and including T + 48h. A clock earlier than the last check also lands here.
        if (nowMillis <= windowEnd) {
            return Decision.FullAccess(windowEnd, used)
        }
        // With MAX_RENEWALS at 2, the window ends at most 3 days after the check. That leaves days
        // 3–30 as ReadOnly, since the hard cap above runs first.
        return if (used < MAX_RENEWALS) {
            Decision.RenewalOffered(used, MAX_RENEWALS - used)
        } else {
            Decision.ReadOnly
        }
    }
}
