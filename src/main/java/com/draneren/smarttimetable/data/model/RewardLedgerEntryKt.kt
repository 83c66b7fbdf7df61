@file:JvmName("RewardLedgerEntryKt")

package com.draneren.smarttimetable.data.model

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
