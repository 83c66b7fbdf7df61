/*
 * Turns a sync health reading into coarse bucket labels and alerts for reporting. The bucket
 * functions map staleness, payload size and conflict count to fixed strings. alerts applies
 * thresholds and tags each alert with a severity. worstState returns the bucket of the
 * highest-severity alert, or the staleness bucket when nothing alerts.
 */
package com.draneren.smarttimetable.data.sync

import java.util.concurrent.TimeUnit

object SyncHealth {

    const val BREADCRUMB = "sync_health"

    const val REASON_STALE = "sync_stale"
    const val REASON_PAYLOAD_HEADROOM = "sync_payload_headroom_low"
    const val REASON_CONFLICTS = "sync_conflicts_high"

    const val OUTCOME_CONVERGED = "converged"
    const val OUTCOME_DIVERGED = "diverged"

    const val PAYLOAD_LIMIT_BYTES = 2 * 1024 * 1024

    const val PAYLOAD_ALERT_FRACTION = 0.75

    const val CONFLICT_ALERT_COUNT = 20

    fun outcome(converged: Boolean): String =
        if (converged) OUTCOME_CONVERGED else OUTCOME_DIVERGED

    fun stalenessBucket(lastSyncMillis: Long, nowMillis: Long): String {
        if (lastSyncMillis <= 0L) return "never"
        // A last sync time later than now clamps to zero days and reads as today. Days are
        // truncated to whole days, so 47 hours counts as 1 day and gives days_1_7.
        val days = TimeUnit.MILLISECONDS.toDays((nowMillis - lastSyncMillis).coerceAtLeast(0L))
        return when {
            days < 1L -> "today"
            days < 7L -> "days_1_7"
            days < 30L -> "days_7_30"
            else -> "days_30_plus"
        }
    }

    fun payloadBucket(payloadBytes: Int): String {
        // The fraction is measured against the 2 MiB limit, so 1,200,000 bytes is about 0.57 of
        // 2,097,152 and gives pct_50_75.
        val fraction = payloadBytes.toDouble() / PAYLOAD_LIMIT_BYTES
        return when {
            fraction < 0.50 -> "under_50"
            fraction < 0.75 -> "pct_50_75"
            fraction < 0.90 -> "pct_75_90"
            else -> "pct_90_plus"
        }
    }

    fun conflictBucket(conflicts: Int): String = when {
        conflicts <= 0 -> "none"
        conflicts < 5 -> "count_1_5"
        conflicts < CONFLICT_ALERT_COUNT -> "count_5_20"
        else -> "count_20_plus"
    }

    fun alerts(reading: SyncHealthReading): List<SyncHealthAlert> = buildList {
        val days = if (reading.lastSyncMillis > 0L) {
            TimeUnit.MILLISECONDS.toDays((reading.nowMillis - reading.lastSyncMillis).coerceAtLeast(0L))
        } else {
            0L
        }
        // A reading that has never synced raises no stale alert.
        if (reading.lastSyncMillis > 0L && days >= SyncPolicy.STALE_AFTER_DAYS) {
            add(SyncHealthAlert(REASON_STALE, stalenessBucket(reading.lastSyncMillis, reading.nowMillis), "medium"))
        }
        // The threshold works out to 1,572,864 bytes, three quarters of the limit.
        if (reading.payloadBytes >= (PAYLOAD_LIMIT_BYTES * PAYLOAD_ALERT_FRACTION).toInt()) {
            add(SyncHealthAlert(REASON_PAYLOAD_HEADROOM, payloadBucket(reading.payloadBytes), "high"))
        }
        if (reading.conflicts >= CONFLICT_ALERT_COUNT) {
            add(SyncHealthAlert(REASON_CONFLICTS, conflictBucket(reading.conflicts), "warning"))
        }
    }

    private val SEVERITY_RANK = listOf("warning", "medium", "high")

    fun worstState(reading: SyncHealthReading): String {
        // Alerts rank by their position in SEVERITY_RANK, so payload (high) beats stale (medium),
        // which beats conflicts (warning).
        val worst = alerts(reading).maxByOrNull { SEVERITY_RANK.indexOf(it.severity) }
        return worst?.state ?: stalenessBucket(reading.lastSyncMillis, reading.nowMillis)
    }
}
