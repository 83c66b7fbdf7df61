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
