package com.draneren.smarttimetable.data.sync

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Pure, framework-free scheduling + freshness policy for background sync.
 *
 * Cadence per tier:
 *   • FREE → 12h.
 *   • PRO → 3h.
 *   • PRO_PLUS → 15min (the periodic-work floor).
 *
 * Kept pure so the cadence mapping and staleness threshold are unit-testable without a Context.
 */
object SyncPolicy {

    /** Subscription tier as far as sync scheduling is concerned. */
    enum class Tier { FREE, PRO, PRO_PLUS }

    /** Desired background cadence for a tier, in minutes. Floored at the 15-min minimum. */
    fun intervalMinutes(tier: Tier = Tier.FREE): Long {
        val desired = when (tier) {
            // With the 12-hour default this is 720 minutes, and the PRO line below gives 180.
            Tier.FREE -> TimeUnit.HOURS.toMinutes(DEFAULT_INTERVAL_HOURS)
            Tier.PRO -> TimeUnit.HOURS.toMinutes(3)
            // This tier asks for the floor itself, so the coercion below leaves it at 15 minutes.
            Tier.PRO_PLUS -> MIN_PERIODIC_INTERVAL_MINUTES
        }
        // WorkManager rejects periodic intervals below 15 minutes.
        return desired.coerceAtLeast(MIN_PERIODIC_INTERVAL_MINUTES)
    }

    /** A convergence at least this old is "stale". */
    const val STALE_AFTER_DAYS: Long = 7

    /** Default background cadence for the free tier. */
    const val DEFAULT_INTERVAL_HOURS: Long = 12

    /** Hard floor for a periodic work interval. */
    const val MIN_PERIODIC_INTERVAL_MINUTES: Long = 15

    /**
     * Freshness of the local data with respect to the last successful convergence.
     */
    sealed interface Freshness {
        /** No convergence has ever completed. */
        data object Never : Freshness

        /**
         * @param daysAgo whole days since the last convergence (≥ 0; clamped against clock skew).
         * @param stale true once [daysAgo] ≥ [STALE_AFTER_DAYS].
         * @param at the epoch-ms of that convergence, for an exact timestamp when wanted.
         */
        data class Synced(val daysAgo: Long, val stale: Boolean, val at: Long) : Freshness
    }

    /**
     * Compute freshness from a last-sync epoch-ms, [lastSyncMillis] (≤ 0L = never) and the current
     * [nowMillis]. A negative elapsed window (clock skew) clamps to "today".
     */
    fun freshness(lastSyncMillis: Long, nowMillis: Long): Freshness {
        // A lastSyncMillis of 0 or below means no convergence has ever completed, so it maps to
        // Never rather than to a huge days-ago value.
        if (lastSyncMillis <= 0L) return Freshness.Never
        // A clock set backwards would make elapsed negative; clamping to zero reports "today"
        // instead of a negative day count.
        val elapsed = (nowMillis - lastSyncMillis).coerceAtLeast(0L)
        // toDays truncates, so 6 days 23 hours gives 6 and is not yet stale; 7 days exactly gives
        // 7 and is stale.
        val days = TimeUnit.MILLISECONDS.toDays(elapsed)
        return Freshness.Synced(daysAgo = days, stale = days >= STALE_AFTER_DAYS, at = lastSyncMillis)
    }

    /** Render an epoch-ms as a `yyyy-MM-dd HH:mm:ss` string. */
    fun formatSyncedAt(millis: Long): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date(millis))

}
