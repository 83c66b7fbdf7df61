/*
 * Models the fixed set of states a security gate can be in. Because the interface is sealed, a
 * `when` over it can cover every case without an else branch. Several states carry the data needed
 * to act on them.
 */
package com.draneren.smarttimetable.data.security

sealed interface SecurityGateState {
    data object Checking : SecurityGateState

    data object Active : SecurityGateState

    data class LogoutRequired(
        val command: ForceLogoutManager.ForceLogoutCommand,
        val remainingSeconds: Int,
    ) : SecurityGateState

    data object ReauthRequired : SecurityGateState

    data class Blocked(
        val reason: String,
        val effectiveAt: Long,
    ) : SecurityGateState

    data class Refused(
        val snapshot: SecurityRefusalSnapshot,
    ) : SecurityGateState

    data class Unknown(
        val message: String,
    ) : SecurityGateState

    /**
     * renewalsUsed defaults to 0, so a newly created grace period counts no renewals.
     */
    data class OfflineGrace(
        val expiresAt: Long,
        val renewalsUsed: Int = 0,
    ) : SecurityGateState

    data class OfflineRenewalOffered(
        val renewalsRemaining: Int,
    ) : SecurityGateState

    data object OfflineReadOnly : SecurityGateState
}
