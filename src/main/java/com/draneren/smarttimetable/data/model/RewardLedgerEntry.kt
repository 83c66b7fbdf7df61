package com.draneren.smarttimetable.data.model

import java.util.UUID

/**
 * One reward-ledger event recorded for a learner, carrying
 * revision metadata (revisionCounter, revisionDeviceId) and
 * updatedAt.
 */
data class RewardLedgerEntry(
    val id: String = UUID.randomUUID().toString(),
    val type: LedgerType,
    val description: String,
    val stars: Int = 0,
    val moneyAmount: Double = 0.0,
    val privilegeLabel: String? = null,
    /** Originating choreId, if any. */
    val sourceChoreId: String? = null,
    /** Date of the event. */
    val date: String,
    /**
     * Stable key for idempotent star issuance;
     * [OPENING_BALANCE_KEY] for the opening balance entry.
     * May be `null`.
     */
    val idempotencyKey: String? = null,
    val revisionCounter: Long = 0L,
    val revisionDeviceId: String? = null,
    val updatedAt: Long = 0L
)

/**
 * Canonical key for the opening-balance ledger entry.
 */
const val OPENING_BALANCE_KEY: String = "opening-balance"

/**
 * Derive the current star balance for a learner from their
 * complete reward ledger. Entries sharing an
 * [RewardLedgerEntry.idempotencyKey] count once (the last one
 * in list order wins); entries with a null key are summed
 * directly.
 */
fun deriveStarsFromLedger(ledger: List<RewardLedgerEntry>): Int {
    // Example: keys a=5, a=7 and a null-key entry of 2 give 7 + 2 = 9. An empty ledger gives 0.
    val latestPerKey = mutableMapOf<String, Int>()
    var keylessSum = 0

    for (entry in ledger) {
        val key = entry.idempotencyKey
        // Entries without a key are never deduplicated, so each one adds its stars.
        if (key == null) {
            keylessSum += entry.stars
        } else {
            // Repeated keys overwrite, so the last entry per key counts.
            latestPerKey[key] = entry.stars
        }
    }

    return latestPerKey.values.sum() + keylessSum
}
