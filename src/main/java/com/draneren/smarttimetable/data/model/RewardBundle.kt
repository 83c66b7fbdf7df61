package com.draneren.smarttimetable.data.model

/**
 * A bundle of one or more rewards: stars, money, privilege
 * minutes and an optional badge.
 */
data class RewardBundle(
    /** Stars awarded. */
    val stars: Int = 0,

    /** Money amount awarded. */
    val moneyAmount: Double = 0.0,

    /** Free-time privilege minutes granted. 0 means none. */
    val privilegeMinutes: Int = 0,

    /** User-friendly privilege label. */
    val privilegeLabel: String? = null,

    /** Badge ID to award, if any. */
    val badgeId: String? = null
) {
    /**
     * Negative amounts also count as empty, and privilegeLabel is ignored, so a bundle carrying
     * only a label is empty.
     */
    val isEmpty: Boolean
        get() = stars <= 0 &&
                moneyAmount <= 0.0 &&
                privilegeMinutes <= 0 &&
                badgeId == null
}
