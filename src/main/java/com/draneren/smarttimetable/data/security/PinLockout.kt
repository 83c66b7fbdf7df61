package com.draneren.smarttimetable.data.security

/**
 * Pure, framework-free decision logic for wrong parent-PIN attempts.
 *
 * Model: the first [MAX_ATTEMPTS] wrong PINs are free. Reaching that count locks
 * entry for [BASE_LOCKOUT_MILLIS] (30 s) from the last failure; every further
 * wrong PIN after a lockout has run out doubles the wait, up to
 * [MAX_LOCKOUT_MILLIS] (15 min). The counter is cleared only by a correct PIN
 * or a new PIN, never by waiting.
 *
 * All inputs are plain values so this is unit-testable without Android.
 */
object PinLockout {

    /** Wrong attempts allowed before the first lockout. */
    const val MAX_ATTEMPTS: Int = 5

    /** Lockout after the [MAX_ATTEMPTS]th wrong PIN. */
    const val BASE_LOCKOUT_MILLIS: Long = 30_000L

    /** Upper bound of the doubling lockout. */
    const val MAX_LOCKOUT_MILLIS: Long = 15L * 60L * 1000L

    sealed interface Decision {
        /** Entry is blocked; [remainingMillis] until the next attempt may be checked. */
        data class LockedOut(val remainingMillis: Long) : Decision

        /** The attempt may be checked against the stored record. */
        data object Allowed : Decision
    }

    /** Lockout that follows [failureCount] wrong attempts; 0 below [MAX_ATTEMPTS]. */
    fun lockoutMillis(failureCount: Int): Long {
        // Failure counts 0 to 4 never lock.
        if (failureCount < MAX_ATTEMPTS) return 0L
        // Doubling stops at the cap long before the shift could overflow.
        val doublings = (failureCount - MAX_ATTEMPTS).coerceAtMost(16)
        // With 5 failures the wait is 30 s, with 6 it is 60 s, and with 9 it is 480 s. With 10 the
        // shift gives 960 s, which is capped to 900 s, and every higher count stays at 900 s.
        return (BASE_LOCKOUT_MILLIS shl doublings).coerceAtMost(MAX_LOCKOUT_MILLIS)
    }

    /**
     * A clock set backwards before [lastFailureAt] counts as no time elapsed, so it
     * can lengthen a lockout up to its full duration but never shorten it.
     */
    fun decide(failureCount: Int, lastFailureAt: Long, now: Long): Decision {
        // Counts below MAX_ATTEMPTS skip the clock entirely.
        val lockout = lockoutMillis(failureCount)
        if (lockout == 0L) return Decision.Allowed
        val elapsed = (now - lastFailureAt).coerceAtLeast(0L)
        val remaining = lockout - elapsed
        // When remaining is exactly 0 the attempt is allowed.
        return if (remaining > 0L) Decision.LockedOut(remaining) else Decision.Allowed
    }
}
