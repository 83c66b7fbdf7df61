/*
 * Works out a force-logout deadline in epoch milliseconds and how many whole seconds remain until
 * it. A stored deadline wins over one derived from a start or issue time plus the grace period.
 */
package com.draneren.smarttimetable.data.security

object ForceLogoutDeadlinePolicy {
    fun remainingSeconds(deadlineAt: Long, nowMillis: Long = System.currentTimeMillis()): Int {
        if (deadlineAt <= nowMillis) return 0

        val remainingMillis = deadlineAt - nowMillis
        // Rounds up, so 1001 ms remaining gives 2 seconds; values too large for Int are capped
        // rather than overflowing.
        return ((remainingMillis + 999L) / 1000L).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
    }

    fun resolveDeadline(
        persistedDeadlineAt: Long,
        legacyCountdownStartedAt: Long,
        issuedAt: Long,
        gracePeriodSeconds: Int
    ): Long {
        if (persistedDeadlineAt > 0L) return persistedDeadlineAt

        val graceMillis = gracePeriodSeconds.coerceAtLeast(0).toLong() * 1000L
        return when {
            legacyCountdownStartedAt > 0L -> legacyCountdownStartedAt + graceMillis
            issuedAt > 0L -> issuedAt + graceMillis
            else -> 0L
        }
    }
}
