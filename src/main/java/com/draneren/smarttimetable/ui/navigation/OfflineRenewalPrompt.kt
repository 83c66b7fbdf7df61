package com.draneren.smarttimetable.ui.navigation

/**
 * An offline session's "renew soon" notice.
 *
 * @property renewalsRemaining offline renewals left.
 * @property onRenew invoked to renew the session.
 */
data class OfflineRenewalPrompt(
    val renewalsRemaining: Int,
    val onRenew: () -> Unit,
)
