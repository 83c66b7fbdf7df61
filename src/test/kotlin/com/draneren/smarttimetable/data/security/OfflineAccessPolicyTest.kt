package com.draneren.smarttimetable.data.security

import com.draneren.smarttimetable.data.security.OfflineAccessPolicy.Decision
import com.draneren.smarttimetable.data.security.OfflineAccessPolicy.OFFLINE_GRACE_MILLIS
import com.draneren.smarttimetable.data.security.OfflineAccessPolicy.OFFLINE_HARD_LIMIT_MILLIS
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The offline window at each of its limits: grace, renewal offered, read-only, sign in again. */
class OfflineAccessPolicyTest {
    /**
     * A non-zero time is used because 0 stands for never verified.
     */
    private val verifiedAt = 1_700_000_000_000L

    /**
     * The current time is the verification time plus offlineFor.
     */
    private fun decide(renewalsUsed: Int, offlineFor: Long, hasSession: Boolean = true) =
        OfflineAccessPolicy.decide(hasSession, verifiedAt, renewalsUsed, verifiedAt + offlineFor)

    @Test
    fun graceEndsInclusivelyAndEachRenewalAddsADay() {
        // Exactly at the end of the grace period access is still full; the expiry is verifiedAt +
        // grace and no renewals are used.
        assertEquals(Decision.FullAccess(verifiedAt + OFFLINE_GRACE_MILLIS, 0), decide(0, OFFLINE_GRACE_MILLIS))
        // One millisecond later a renewal is offered: none used and two remaining, so the maximum
        // is two.
        assertEquals(Decision.RenewalOffered(0, 2), decide(0, OFFLINE_GRACE_MILLIS + 1))
        // After one renewal the window ends at twice the grace period.
        assertEquals(Decision.FullAccess(verifiedAt + 2 * OFFLINE_GRACE_MILLIS, 1), decide(1, 2 * OFFLINE_GRACE_MILLIS))
        assertEquals(Decision.RenewalOffered(1, 1), decide(1, 2 * OFFLINE_GRACE_MILLIS + 1))
        // A clock set before the last verification still counts as inside the window.
        assertEquals(Decision.FullAccess(verifiedAt + OFFLINE_GRACE_MILLIS, 0), decide(0, -60_000L))
    }

    @Test
    fun spentRenewalsGiveReadOnlyUntilTheThirtyDayCap() {
        // With both renewals spent, the time after the third grace period is read-only.
        assertEquals(Decision.ReadOnly, decide(2, 3 * OFFLINE_GRACE_MILLIS + 1))
        // A stored count above the maximum is clamped, not treated as extra renewals.
        assertEquals(Decision.ReadOnly, decide(5, 3 * OFFLINE_GRACE_MILLIS + 1))
        // The cap is exclusive: one millisecond before it is still read-only, and at the cap
        // sign-in is required.
        assertEquals(Decision.ReadOnly, decide(2, OFFLINE_HARD_LIMIT_MILLIS - 1))
        assertTrue(decide(2, OFFLINE_HARD_LIMIT_MILLIS) is Decision.ReauthRequired)
        // Unused renewals do not stretch the cap.
        assertTrue(decide(0, OFFLINE_HARD_LIMIT_MILLIS) is Decision.ReauthRequired)
    }

    @Test
    fun noSessionOrNoVerificationRequiresSignIn() {
        assertTrue(decide(0, 0L, hasSession = false) is Decision.ReauthRequired)
        // A verification time of 0 counts as never verified, even with a session.
        assertTrue(OfflineAccessPolicy.decide(true, 0L, 0, verifiedAt) is Decision.ReauthRequired)
        // A clock moved backwards cannot reopen an expired window.
        assertEquals(verifiedAt, OfflineAccessPolicy.monotonicWallTime(verifiedAt - 5_000L, verifiedAt))
    }
}
